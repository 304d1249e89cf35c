package unnamed;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Hides a right-panel border image when its fade ends. The view stays attached to the layout and
 * is only made invisible.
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
	public void onAnimationEnd(Animation arg0) {
		portraitBorderView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}
}
