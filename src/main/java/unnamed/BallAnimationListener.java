package unnamed;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Hides the touch ball when its fade ends. The view stays in the layout; only its visibility and
 * animation are cleared.
 */
class BallAnimationListener implements Animation.AnimationListener {
	final MouseFragment fragment;
	private final ImageView ballView;

	/**
	 * Creates a new instance of <code>BallAnimationListener</code>.
	 */
	BallAnimationListener(MouseFragment mouseFragment, ImageView view) {
		fragment = mouseFragment;
		ballView = view;
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		ballView.setVisibility(View.GONE);
		ballView.clearAnimation();
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}
}
