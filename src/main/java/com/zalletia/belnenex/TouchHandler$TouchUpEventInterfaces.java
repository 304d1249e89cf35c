package com.zalletia.belnenex;

/**
 * Called by TouchHandler on ACTION_DOWN and ACTION_UP, before the event is sent.
 */
public interface TouchHandler$TouchUpEventInterfaces{
	public void onTouchDown();
	public void onTouchUp();
	
}
