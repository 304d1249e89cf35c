package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Hides the touch ball when its fade ends, clears its animation and takes it out of the layout.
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
	public void onAnimationEnd(Animation animation) {
		ballView.setVisibility(View.GONE);
		ballView.clearAnimation();
		((ViewGroup) ballView.getParent()).removeView(ballView);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
