/*
 * Keeps a crop frame in image pixels and maps it to the view through a fit-and-centre matrix,
 * which is rebuilt on every draw and every touch. setImage and setAspect reset the frame. The
 * touch handling turns the view point back into image pixels, then moves the frame or resizes it
 * from the corner held opposite the one grabbed. getCropRect hands out a copy of the frame in
 * image pixels.
 */
package com.lansator.litesub.sidelauncher.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the image fitted into the view with the crop frame over it. The frame is kept in the
 * image's own pixels, so the crop does not depend on the view's size. Dragging inside the frame
 * moves it; dragging a corner resizes it, keeping the aspect when one is set.
 */
public class CropImageView extends View {

	private Bitmap bitmap;
	/**
	 * Image pixel coordinates; the move and resize steps keep it within 0..width and 0..height of
	 * the bitmap.
	 */
	private final RectF crop = new RectF();
	// Width / height of the frame, 0 for a free frame.
	private float aspect;
	private boolean circle;

	/**
	 * Image-to-view transform, recomputed from the current view size each time it is used.
	 */
	private final Matrix toView = new Matrix();
	private final Paint shade = new Paint();
	private final Paint frame = new Paint();

	// 0: none, 1: move, 2: corner
	private int dragMode;
	/**
	 * anchor is the fixed corner during a resize; last is the previous touch point, in image
	 * pixels.
	 */
	private float anchorX, anchorY, lastX, lastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shade.setColor(0x99000000);
		frame.setColor(Color.WHITE);
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		frame.setAntiAlias(true);
	}

	public void setImage(Bitmap image, float aspectRatio) {
		bitmap = image;
		aspect = aspectRatio;
		resetCrop();
	}

	public void setAspect(float aspectRatio) {
		aspect = aspectRatio;
		resetCrop();
	}

	public void setCircle(boolean on) {
		circle = on;
		invalidate();
	}

	public RectF getCropRect() {
		// A copy, so callers cannot move the frame by changing the returned rect.
		return new RectF(crop);
	}

	/** The largest frame of the aspect that fits, centred; a free frame starts at 80%. */
	private void resetCrop() {
		if (bitmap == null) {
			return;
		}
		// Example: 4000x3000 with aspect 1 gives cw 4000 and ch 4000, which is taller than 3000,
		// so both become 3000 and the frame is (500,0,3500,3000). A free frame gives
		// (400,300,3600,2700).
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		float cw, ch;
		if (aspect > 0) {
			cw = w;
			ch = w / aspect;
			if (ch > h) {
				ch = h;
				cw = h * aspect;
			}
		} else {
			cw = w * 0.8f;
			ch = h * 0.8f;
		}
		crop.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
		invalidate();
	}

	private float scale() {
		// Before layout the view size is 0; returning 1 avoids a zero scale and a matrix that
		// cannot be inverted.
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return 1f;
		}
		// Fit-inside scale. For a 1080x1500 view and a 2160x1500 bitmap it is min(0.5, 1.0) = 0.5.
		return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
	}

	private void updateMatrix() {
		float s = scale();
		toView.setScale(s, s);
		// Centres the scaled image. In the example above the shift is (0, 375).
		toView.postTranslate((getWidth() - bitmap.getWidth() * s) / 2, (getHeight() - bitmap.getHeight() * s) / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		updateMatrix();
		canvas.drawBitmap(bitmap, toView, null);
		RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF r = new RectF(crop);
		toView.mapRect(image);
		toView.mapRect(r);
		// Four bands shade the image outside the frame: full width above and below it, then frame
		// height to its left and right.
		canvas.drawRect(image.left, image.top, image.right, r.top, shade);
		canvas.drawRect(image.left, r.bottom, image.right, image.bottom, shade);
		canvas.drawRect(image.left, r.top, r.left, r.bottom, shade);
		canvas.drawRect(r.right, r.top, image.right, r.bottom, shade);
		if (circle) {
			canvas.drawOval(r, frame);
		}
		canvas.drawRect(r, frame);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return false;
		}
		updateMatrix();
		float s = scale();
		Matrix toImage = new Matrix();
		// The inverse maps the touch from view pixels into the bitmap's pixels, which is where the
		// frame lives.
		toView.invert(toImage);
		float[] p = { event.getX(), event.getY() };
		toImage.mapPoints(p);
		float x = p[0], y = p[1];
		// 24dp of finger tolerance converted to image pixels. At density 3 and scale 0.5 it is
		// 144. It is also the smallest side a resize allows.
		float slop = 24 * getResources().getDisplayMetrics().density / s;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragMode = 0;
			float[][] corners = { { crop.left, crop.top }, { crop.right, crop.top },
					{ crop.left, crop.bottom }, { crop.right, crop.bottom } };
			// Corners are indexed 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, so 3 - i
			// is always the diagonal opposite. When the frame is small enough that several corners
			// match, the last one wins.
			for (int i = 0; i < 4; i++) {
				if (Math.abs(x - corners[i][0]) < slop && Math.abs(y - corners[i][1]) < slop) {
					// The opposite corner stays put.
					anchorX = corners[3 - i][0];
					anchorY = corners[3 - i][1];
					dragMode = 2;
				}
			}
			// Corners win over the inside, so a grab near a corner resizes rather than moves.
			if (dragMode == 0 && crop.contains(x, y)) {
				dragMode = 1;
			}
			lastX = x;
			lastY = y;
			// Returning false for a touch outside the frame means the view gets none of that
			// gesture's later events.
			return dragMode != 0;
		case MotionEvent.ACTION_MOVE:
			if (dragMode == 1) {
				// The step is clamped so the frame stops at the image edge. With crop.left 10, a
				// drag of -30 moves it by only -10.
				float dx = Math.max(-crop.left, Math.min(x - lastX, bitmap.getWidth() - crop.right));
				float dy = Math.max(-crop.top, Math.min(y - lastY, bitmap.getHeight() - crop.bottom));
				crop.offset(dx, dy);
			} else if (dragMode == 2) {
				resizeTo(x, y, slop);
			}
			lastX = x;
			lastY = y;
			invalidate();
			return true;
		default:
			// Up, cancel and other actions end the drag.
			dragMode = 0;
			return true;
		}
	}

	private void resizeTo(float x, float y, float min) {
		x = Math.max(0, Math.min(x, bitmap.getWidth()));
		y = Math.max(0, Math.min(y, bitmap.getHeight()));
		// Both sides are at least min, so the frame never collapses to zero.
		float w = Math.max(min, Math.abs(x - anchorX));
		float h = Math.max(min, Math.abs(y - anchorY));
		if (aspect > 0) {
			// The side that needs less room decides, so the frame stays inside the image.
			float room = (x < anchorX) ? anchorX : bitmap.getWidth() - anchorX;
			float roomY = (y < anchorY) ? anchorY : bitmap.getHeight() - anchorY;
			// The width grows to match the height at the aspect, then is capped by the room on
			// both axes. Anchor (1000,1000), bitmap 3000x2000, touch (1800,1500), aspect 1: w 800
			// and h 500 give 800, the room is min(2000, 1000) = 1000, so w = 800 and h = 800.
			w = Math.min(Math.max(w, h * aspect), Math.min(room, roomY * aspect));
			h = w / aspect;
		}
		// A touch left of or above the anchor grows the frame that way; otherwise it grows right
		// or down.
		float left = (x < anchorX) ? anchorX - w : anchorX;
		float top = (y < anchorY) ? anchorY - h : anchorY;
		crop.set(left, top, left + w, top + h);
	}
}
