package com.zalletia.belnenex;

import android.view.MotionEvent;

/**
 * Sees each touch event before it is sent; edits are forwarded too.
 */
public interface TouchHandler$TransferPosionFilter{
	public void filterEvent(MotionEvent event);
}
