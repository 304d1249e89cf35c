package com.zalletia.belnenex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Gallery;

/**
 * Image gallery of the image control screen. Besides paging it turns the user's gestures into
 * remote actions for its listener: a pinch scales the picture on the box, a drag while zoomed in
 * moves it, a touch stops the slideshow and a long press asks to make the picture the box's
 * desktop.
 */
public class MyGallery extends Gallery {

	public interface ScaleOrTranslateListener {
		// sx and sy are the zoom reached by the pinch, never below mininumZoom
		void onScale(float sx, float sy, float mininumZoom);

		// dx and dy are the finger's move in pixels; startZoom is the zoom it moves at
		void onTranslate(float dx, float dy, float startZoom);

		void onPlayStopped(Boolean pending);

		void onDesktopRequested();
	}

	// the picture's own size, fitted to the screen
	private static final float MIN_ZOOM = 1.0f;

	// Set by any touch; the slideshow thread ends when it sees it. The screen clears both flags
	// when it starts a slideshow.
	volatile boolean pendingStop;
	// onPlayStopped has been sent since the flags were last cleared
	boolean stopPending;
	// the next item view shows its own picture even during a slideshow (the user moved the gallery)
	boolean pendingSelect;

	private ScaleOrTranslateListener listener;
	private final ScaleGestureDetector scaleDetector;
	private float zoom = MIN_ZOOM;
	// a second finger came down: the gesture is a pinch until the last finger is lifted
	private boolean multiTouch;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom = Math.max(MIN_ZOOM, zoom * detector.getScaleFactor());
				if (listener != null) {
					listener.onScale(zoom, zoom, MIN_ZOOM);
				}
				return true;
			}
		});
		// only a two-finger pinch scales (no double-tap-and-drag)
		scaleDetector.setQuickScaleEnabled(false);
	}

	public void setScaleOrTranslateListener(ScaleOrTranslateListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pendingStop = true;
			if (!stopPending) {
				stopPending = true;
				if (listener != null) {
					listener.onPlayStopped(pendingStop);
				}
			}
		}
		scaleDetector.onTouchEvent(event);
		if (event.getPointerCount() > 1 && !multiTouch) {
			multiTouch = true;
			// the gallery drops the scroll, tap or long press it had started with the first finger
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (multiTouch) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				multiTouch = false;
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (zoom > MIN_ZOOM) {
			// zoomed in: a drag moves the picture instead of paging
			if (listener != null) {
				listener.onTranslate(-distanceX, -distanceY, zoom);
			}
			return true;
		}
		pendingSelect = true;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (zoom > MIN_ZOOM) {
			return true;
		}
		pendingSelect = true;
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (listener != null) {
			listener.onDesktopRequested();
		}
	}
}
