package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Hides a right-panel border image when its fade ends and takes it out of the layout.
 */
class PortraitBorderAnimationListener implements Animation.AnimationListener {
	final MouseFragment fragment;
	private final ImageView portraitBorderView;

	/**
	 * Creates a new instance of <code>PortraitBorderAnimationListener</code>.
	 */
	PortraitBorderAnimationListener(MouseFragment mouseFragment, ImageView view) {
		fragment = mouseFragment;
		portraitBorderView = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		portraitBorderView.setVisibility(View.GONE);
		((ViewGroup) portraitBorderView.getParent()).removeView(portraitBorderView);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
