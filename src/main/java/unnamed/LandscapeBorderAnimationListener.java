package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Hides a bottom-panel border image when its fade ends and takes it out of the layout.
 */
class LandscapeBorderAnimationListener implements Animation.AnimationListener {
	final MouseFragment fragment;
	private final ImageView landscapeBorderView;

	/**
	 * Creates a new instance of <code>LandscapeBorderAnimationListener</code>.
	 */
	LandscapeBorderAnimationListener(MouseFragment mouseFragment, ImageView view) {
		fragment = mouseFragment;
		landscapeBorderView = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		landscapeBorderView.setVisibility(View.GONE);
		((ViewGroup) landscapeBorderView.getParent()).removeView(landscapeBorderView);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
