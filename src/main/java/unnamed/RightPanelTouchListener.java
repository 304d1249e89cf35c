/*
 * Forwards touches on the right strip to the remote client as slide type 1 and draws a fading
 * vertical border trail under the finger.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class RightPanelTouchListener implements View.OnTouchListener {
	final MouseFragment fragment;

	/**
	 * Creates a new instance of <code>RightPanelTouchListener</code>.
	 */
	RightPanelTouchListener(MouseFragment mouseFragment) {
		fragment = mouseFragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		int w = fragment.rightPanel.getWidth();
		int h = fragment.rightPanel.getHeight();
		// A base factor of 1 against the strip's own size maps strip pixels onto the remote
		// resolution.
		fragment.remoteClient.setScaleForResolution(1f, 1f, w, h);
		fragment.remoteClient.sendSlide(motionEvent, 1);
		fragment.showRightBorders(motionEvent);
		return true;
	}
}
