/*
 * An ImageButton that, when its first styled attribute names a KeyCode, reports presses and
 * releases of that key to a hosting context that implements KeyListener. It also draws a centred
 * single-line text label over its image, laid out at draw time in a container that is not part of
 * the view tree.
 */
package com.zalletia.remote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.Styleables;

public class KeyCodeButton extends ImageButton {
	final KeyCode keyCode;
	private LinearLayout container;
	private TextView label;
	private boolean keyCodeEnabled;

	public KeyCodeButton(final Context context) {
		this(context, null);
	}

	public KeyCodeButton(final Context context, final AttributeSet attributes) {
		super(context, attributes);

		final TypedArray a = context.obtainStyledAttributes(attributes,
				Styleables.RemoteButton);
		try {
			// Attribute index 0 must hold a KeyCode constant name; valueOf throws
			// IllegalArgumentException on any other text.
			final CharSequence keyCodeName = a.getString(0);
			if (keyCodeName != null) {
				keyCode = KeyCode.valueOf(keyCodeName.toString());
				initTouchHandling();
			} else {
				keyCode = null;
			}
		} finally {
			// The TypedArray is recycled in finally, even when valueOf throws.
			a.recycle();
		}
		initScaleType();
		container = new LinearLayout(context);
		container.setGravity(Gravity.CENTER);
		label = new TextView(context);
		label.setSingleLine();
		label.setVisibility(View.VISIBLE);
		container.setPadding(30, 0, 30, 0);
		container.addView(label);
	}

	private void initScaleType() {
		setScaleType(ScaleType.CENTER_INSIDE);
	}

	private void initTouchHandling() {
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				final Context context = getContext();
				// Touches are reported only when the hosting context implements KeyListener; other
				// actions such as move or cancel send nothing.
				if (context instanceof KeyListener) {
					final KeyListener keyListener = (KeyListener) context;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						keyListener.onKeyDown2(keyCode);
						break;
					case MotionEvent.ACTION_UP:
						keyListener.onKeyUp(keyCode);
						break;
					}
				}

				// Let the button handle the event, instead of
				// ourselves.
				return false;
			}
		});
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// The label's container is no child of this button: lay it out over the button and draw it.
		container.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		container.layout(0, 0, getWidth(), getHeight());
		container.draw(canvas);
	}

	/**
	 * invalidate is needed because the label is drawn only by onDraw.
	 */
	public void setText(int resid) {
		label.setText(resid);
		invalidate();
	}
	
	public void setText(String text){
		label.setText(text);
		invalidate();
	}
}
