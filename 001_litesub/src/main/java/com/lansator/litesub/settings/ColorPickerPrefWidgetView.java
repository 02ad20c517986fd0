/*
 * Draws a 1dp black square outline inside a 24dp box at the view's top-left corner.
 */
package com.lansator.litesub.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPrefWidgetView extends View {

	float size;
	float stroke_width;
	Paint paint;

	public ColorPickerPrefWidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);

		float density = context.getResources().getDisplayMetrics().density;
		// Both sizes round to whole pixels: at density 2.625, size = floor(63.5) = 63 and stroke =
		// floor(3.125) = 3, so the outline spans 3 to 60.
		size = (float)Math.floor(24 * density + 0.5f);
		stroke_width = (float)Math.floor(1 * density + 0.5f);

		paint = new Paint();

		paint.setColor(0xff000000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke_width);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawRect(stroke_width,stroke_width,size-stroke_width,size-stroke_width,paint);
	}

}
