/*
 * Forwards touches on the bottom strip to the remote client as slide type 0 and draws a fading
 * horizontal border trail under the finger.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class BottomPanelTouchListener implements View.OnTouchListener {

	final MouseFragment fragment;

	/**
	 * Creates a new instance of <code>BottomPanelTouchListener</code>.
	 */
	BottomPanelTouchListener(MouseFragment mouseFragment) {
		fragment = mouseFragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		int w = fragment.bottomPanel.getWidth();
		int h = fragment.bottomPanel.getHeight();
		// A base factor of 1 against the strip's own size maps strip pixels onto the remote
		// resolution.
		fragment.remoteClient.setScaleForResolution(1f, 1f, w, h);
		fragment.remoteClient.sendSlide(motionEvent, 0);
		fragment.showBottomBorders(motionEvent);
		return true;
	}
}
