package com.lansator.litesub.sidelauncher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The touch strip inside an ignition bar (SideLauncherView). It draws itself in its colour and
 * reports each gesture as the registered_app slot it selects: 1001 horizontal swipe, 1002 scroll
 * down, 1003 scroll up, 1004 single tap, 1005 double tap, 1006 long press.
 */
public class SwipeGestureView extends View {

	public interface StartListener {
		void onGestureAction(float y, int velocity);
		void onLongPressed();
	}

	public static final int SLOT_SWIPE = 1001;
	public static final int SLOT_SCROLL_DOWN = 1002;
	public static final int SLOT_SCROLL_UP = 1003;
	public static final int SLOT_SINGLE_TAP = 1004;
	public static final int SLOT_DOUBLE_TAP = 1005;
	public static final int SLOT_LONG_PRESS = 1006;

	StartListener listener;
	Paint paint = new Paint();
	Handler handler = new Handler();
	int color;
	boolean longTap;
	int longPressDelay;
	// Distances in px a finger must travel for a swipe / a scroll; below tapSlop a touch is a tap.
	float dragThresholdX;
	float dragThresholdY;
	float tapSlop;
	int yCenter = 0;

	boolean tempMark = false;
	boolean tempMarkLong = false;
	boolean tempPositionMode = false;

	float downX, downY;
	float tapY;
	boolean tracking = false;
	boolean fired = false;
	boolean tapPending = false;

	/**
	 * dragX, dragY and sensitivity are 0..100 settings (higher is more sensitive); delay is the
	 * long-press setting in tenths of a second plus 100 ms, as FloatingHandleView reads it.
	 */
	public SwipeGestureView(Context context, DisplayMetrics metrics, int color, boolean longTap, int delay, int dragX, int dragY, int sensitivity) {
		super(context);
		this.color = color;
		this.longTap = longTap;
		this.longPressDelay = delay * 100 + 100;
		this.dragThresholdX = metrics.density * (8 + (100 - dragX) * 72 / 100);
		this.dragThresholdY = metrics.density * (8 + (100 - dragY) * 72 / 100);
		this.tapSlop = metrics.density * (4 + (100 - sensitivity) * 16 / 100);
	}

	public void setOnStartListenter(StartListener listener) {
		this.listener = listener;
	}

	public void setYCenter(int y) {
		this.yCenter = y;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setTempMarkState(boolean state, boolean isLong) {
		this.tempMark = state;
		this.tempMarkLong = isLong;
	}

	public void setTempPositionMode(boolean mode) {
		this.tempPositionMode = mode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(tempMark ? (tempMarkLong ? Color.MAGENTA : Color.CYAN) : color);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		if (tempPositionMode) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(Color.WHITE);
			canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, paint);
		}
	}

	private final Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (tracking && !fired) {
				fired = true;
				if (listener != null) {
					listener.onLongPressed();
					listener.onGestureAction(downY, SLOT_LONG_PRESS);
				}
			}
		}
	};

	private final Runnable singleTapRunnable = new Runnable() {
		@Override
		public void run() {
			// Reported for the first touch, without marking a second touch that may be under way.
			tapPending = false;
			if (listener != null) {
				listener.onGestureAction(tapY, SLOT_SINGLE_TAP);
			}
		}
	};

	void fire(float y, int slot) {
		fired = true;
		handler.removeCallbacks(longPressRunnable);
		// A tap still waiting for its double is part of this gesture now.
		tapPending = false;
		handler.removeCallbacks(singleTapRunnable);
		if (listener != null) {
			listener.onGestureAction(y, slot);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (tempPositionMode) {
			// The owner moves the bar in this mode; no gesture is reported.
			return true;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				tracking = true;
				fired = false;
				if (longTap) {
					handler.postDelayed(longPressRunnable, longPressDelay);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (tracking && !fired) {
					float dx = event.getRawX() - downX;
					float dy = event.getRawY() - downY;
					if (Math.abs(dx) >= dragThresholdX && Math.abs(dx) >= Math.abs(dy)) {
						fire(event.getRawY(), SLOT_SWIPE);
					} else if (Math.abs(dy) >= dragThresholdY) {
						fire(event.getRawY(), dy > 0 ? SLOT_SCROLL_DOWN : SLOT_SCROLL_UP);
					} else if (Math.abs(dx) > tapSlop || Math.abs(dy) > tapSlop) {
						handler.removeCallbacks(longPressRunnable);
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
				handler.removeCallbacks(longPressRunnable);
				if (tracking && !fired
						&& Math.abs(event.getRawX() - downX) <= tapSlop && Math.abs(event.getRawY() - downY) <= tapSlop) {
					if (tapPending) {
						tapPending = false;
						handler.removeCallbacks(singleTapRunnable);
						fire(event.getRawY(), SLOT_DOUBLE_TAP);
					} else {
						tapPending = true;
						tapY = event.getRawY();
						handler.postDelayed(singleTapRunnable, ViewConfiguration.getDoubleTapTimeout());
					}
				}
				tracking = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(longPressRunnable);
				tracking = false;
				return true;
		}
		return super.onTouchEvent(event);
	}
}
