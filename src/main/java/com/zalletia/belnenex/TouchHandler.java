/*
 * Forwards touches on a view to a RemoteMouseClient. For each event it first notifies the optional
 * down/up listener, then runs the optional filter, and only then passes the event to the sink, so
 * the filter sees every event before it is sent.
 */
package com.zalletia.belnenex;

import android.view.MotionEvent;
import android.view.View;

import unnamed.RemoteMouseClient;

public final class TouchHandler implements View.OnTouchListener{

	private TouchUpEventInterfaces touchUpListener;
	private TransferPosionFilter transferPosionFilter;
	private RemoteMouseClient eventSource;
	private RemoteMouseClient eventSink;
	/**
	 * With a null view no listener is registered, so the handler only gets events if attached
	 * elsewhere.
	 */
	public TouchHandler(View v, RemoteMouseClient eventSink) {
		this.eventSink = eventSink;
		if (v != null) {
			v.setOnTouchListener(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(this.touchUpListener!=null){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.touchUpListener.onTouchDown();
				break;
			case MotionEvent.ACTION_UP:
				this.touchUpListener.onTouchUp();
				break;
			}
		}
		if(this.transferPosionFilter!=null){
			this.transferPosionFilter.filterEvent(event);
		}
			this.eventSink.sendTouch(event);
		
		// Returning true consumes the event, which keeps the rest of the gesture after ACTION_DOWN
		// coming to this listener.
		return true;
	}
	
	public void setTouchInterface(TouchUpEventInterfaces touchUpListener){
		this.touchUpListener = touchUpListener;
	}
	public void setTransferPosionFilter(TransferPosionFilter transferPosionFilter){
		this.transferPosionFilter = transferPosionFilter;
	}

	public interface TouchUpEventInterfaces{
		public void onTouchDown();
		public void onTouchUp();
		
	}

	public interface TransferPosionFilter{
		public void filterEvent(MotionEvent event);
	}
}
