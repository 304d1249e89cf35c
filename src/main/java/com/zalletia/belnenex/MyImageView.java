package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Gallery image that can be turned on screen by the rotate buttons. The angle adds up (mod 360);
 * at 90 and 270 degrees the image is shrunk, when needed, so that it still fits the view.
 */
public class MyImageView extends ImageView {

	private int degrees;

	public MyImageView(Context context) {
		super(context);
	}

	public void rotate(int degrees) {
		this.degrees = (this.degrees + degrees) % 360;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (degrees == 0 || getDrawable() == null) {
			super.onDraw(canvas);
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		canvas.save();
		canvas.rotate(degrees, cx, cy);
		if (degrees % 180 != 0) {
			// the drawn image's bounds, turned a quarter, must fit inside the view
			RectF shown = new RectF(getDrawable().getBounds());
			getImageMatrix().mapRect(shown);
			if (shown.width() > 0 && shown.height() > 0) {
				float fit = Math.min(1f, Math.min(getWidth() / shown.height(), getHeight() / shown.width()));
				canvas.scale(fit, fit, cx, cy);
			}
		}
		super.onDraw(canvas);
		canvas.restore();
	}
}
