/*
 * Builds an edge strip for a side launcher: a LinearLayout holding one SwipeGestureView child,
 * sized and vertically centred from width, height, alignment and offset settings, which reports
 * gestures back through the StartListener callbacks. A swipe records its y position and asks
 * MainService to open the side launcher; a long press asks it to close. Horizontal and vertical
 * placement are kept as ratios of the display size. They are loaded from and saved to the default
 * SharedPreferences under separate portrait and landscape keys, and a position-fix preference
 * chooses which keys apply. recalculateLayout repeats the sizing after a rotation or a settings
 * change. Two timed modes share one Handler: a temporary mark on the strip, and a temporary
 * position mode in which vertical drags move the ignition bar windows held in MainService's state.
 */
package com.lansator.litesub.sidelauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.DebugLog;
import com.lansator.litesub.controller.MainService;

public class SideLauncherView extends LinearLayout implements SwipeGestureView.StartListener {
	Context context;
	public Display display;
	/**
	 * Fractions of display height and width; getYPosition and getXMargin scale them to pixels for
	 * the current display.
	 */
	float yPositionRatio = 0.5f;
	float xMarginRatio = 0.1f;
	/**
	 * Y of the last swipe, or -1 when unset; getYPosition uses it only when the position-fix
	 * preference is off.
	 */
	float fixedY = -1f;
	boolean rightSide = true;
	boolean portrait = true;
	/**
	 * yCenter is the strip's vertical centre, which is passed to the child; yOffset is the y of
	 * the strip's top edge, which getYPosition adds to fixedY.
	 */
	int yCenter = 0;
	int yOffset = 0;

	public boolean dragging = false;

	public int launcherId = -1;

	int normalColor = Color.WHITE;

	Handler handler = new Handler();
	/**
	 * Milliseconds without movement before temporary position mode ends; each move that changes
	 * the position restarts this timer.
	 */
	final int tempPositionDelay = 2500;

	boolean tempPositionMode = false;
	boolean tempMark = false;
	/**
	 * Milliseconds a short or long temporary mark stays shown before exitTempMarkRunnable clears
	 * it.
	 */
	final int shortMarkDelay = 1500;
	final int longMarkDelay = 3500;


	/**
	 * Reads the rotation once to choose portrait or landscape preference keys, then builds the
	 * strip with both temporary modes off.
	 */
	public SideLauncherView(Context context, int mode, WindowManager wm, boolean showMenu, boolean rightSide, int width
			,int height, int menuAlign, float menuOffset, int color, boolean longTap, int delay, int dragX, int dragY, int sensitivity, int id) {
		super(context);

		this.context = context;

		display = wm.getDefaultDisplay();
		this.launcherId = id;
		this.rightSide = rightSide;

		this.normalColor = color;

		final int ro = display.getRotation();
		if (ro == Surface.ROTATION_0 || ro == Surface.ROTATION_180 ){
			this.portrait = true;
		}else{
			this.portrait = false;
		}


		addMenuView(context, showMenu, rightSide, width, height, menuAlign, menuOffset, color, longTap, delay, dragX, dragY, sensitivity);

		tempPositionMode = false;
		tempMark = false;
	}

	/**
	 * When showMenu is false no child is added, and later getChildAt(0) lookups return null. Width
	 * is in scaled dp: width 50 gives 2 + 50*36/100 = 20 with integer division, which is then
	 * multiplied by scaledDensity. Height is a percentage of the display height: height 50 gives 5
	 * + 4750/100 = 52, or 52% of the display. The offset is menuOffset multiplied by the display
	 * height in pixels.
	 */
	@SuppressLint("ResourceType")
	private void addMenuView(Context context, boolean showMenu, boolean rightSide, int width, int height, int menuAlign, float menuOffset, int color, boolean longTap, int delay, int dragX, int dragY, int sensitivity)
	{
		if (showMenu) {
			display.getWidth();
			int menuHeight = display.getHeight();

			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			SharedPreferences ref = PreferenceManager.getDefaultSharedPreferences(context);
			int menu_width = (int) (metrics.scaledDensity * (2 + width * 36 / 100));
			int menu_height = (int) ((5 + height * 95 / 100) * menuHeight / 100);
			int offset = (int) (menuOffset * menuHeight);

			SwipeGestureView transparentView = new SwipeGestureView(context, metrics, color, longTap, delay, dragX, dragY, sensitivity);
			transparentView.setId(R.dimen.colorpicker_hueWidth);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(menu_width, menu_height);
			// Example with a 2000 px display, a 1000 px strip and offset 100. Centre gives yCenter
			// 900 and yOffset 400. Bottom gives yCenter 1400 and yOffset 900. Top ignores a
			// positive offset, giving 500 and 0. Only negative offsets move a top strip, and only
			// positive ones move a bottom strip.
			switch (menuAlign) {
				case 1:
					// 画面中央をAlignの基準にして、それに+-したY軸値をOffsetにする
					yCenter = menuHeight / 2 - offset;
					yOffset = yCenter - menu_height / 2;
					break;
				case 2:
					// Align Bottom
					yCenter = menuHeight - menu_height / 2 - ((offset > 0) ? offset : 0);
					yOffset = menuHeight - menu_height - ((offset > 0) ? offset : 0);
					break;
				case 0:
				default:
					// Align Top
					// デフォルトもTOP
					yCenter = menu_height / 2 - ((offset < 0) ? offset : 0);
					yOffset = -((offset < 0) ? offset : 0);
					break;
			}
			transparentView.setYCenter(yCenter);

			addView(transparentView, 0, params);

			// Registers this view so that swipes reach onGestureAction and long presses reach
			// onLongPressed.
			transparentView.setOnStartListenter(this);

			// With the position-fix preference off, both orientations read the same x key (the
			// landscape-named adjust key, default 0.15). With it on, each orientation has its own
			// key with default 0.1.
			final boolean aspectRatioCorrection = ref.getBoolean("sidelauncher_menu_position_fix", true);
			if (portrait) {
				yPositionRatio = ref.getFloat("sidelauncher_view_y_position_ratio_portrait", 0.5f);
				// The round trip through pixels truncates the ratio to a whole pixel: 0.5 on a
				// 1999 px display becomes 999 px, stored as 999/1999.
				setYPositionRatio(yPositionRatio);
				if (!aspectRatioCorrection){
					xMarginRatio = ref.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);
				}else{
					xMarginRatio = ref.getFloat("sidelauncher_view_x_position_ratio_portrait", 0.1f);
				}
			} else {
				yPositionRatio = ref.getFloat("sidelauncher_view_y_position_ratio_landscape", 0.5f);
				setYPositionRatio(yPositionRatio);
				if (!aspectRatioCorrection){
					xMarginRatio = ref.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);
				}else{
					xMarginRatio = ref.getFloat("sidelauncher_view_x_position_ratio_landscape", 0.1f);
				}
			}
		}
	}

	public void resetFixedY(){
		this.fixedY = -1f;
	}

	public void setYPositionRatio(float ratio) {
		int pos = (int) (display.getHeight() * ratio);
		setYPosition(pos);
	}

	@Override
	public void onGestureAction(float y, int velocity) {
		DebugLog.logWithCaller(Log.ERROR, "SideLauncherServiceView! y =" + y);
		this.dragging = true;
		this.fixedY = y;
		MainService.openSideLauncher(getContext(), rightSide, 0, launcherId, velocity);
	}

	/**
	 * Stores pixels as a fraction of the height, e.g. 600 on a 2000 px display gives 0.3.
	 */
	public void setYPosition(int y) {
		yPositionRatio = (float) y / display.getHeight();
	}

	/**
	 * Fetches the display again because the rotation may have changed since construction. It
	 * reloads the ratios for the current orientation from preferences, which replaces any unsaved
	 * values. It then recomputes the strip centre with the same formulas as addMenuView and passes
	 * it to the child if there is one; the child's layout size is not changed here.
	 */
	public void recalculateLayout(int mode, int height, int menuAlign, float menuOffset)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		final int ro = display.getRotation();
		final SharedPreferences ref = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean aspectRatioCorrection = ref.getBoolean("sidelauncher_menu_position_fix", true);
		if (ro == Surface.ROTATION_0 || ro == Surface.ROTATION_180 ){
			this.portrait = true;
			yPositionRatio = ref.getFloat("sidelauncher_view_y_position_ratio_portrait", 0.5f);
			if (!aspectRatioCorrection){
				xMarginRatio = ref.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);
			}else{
				xMarginRatio = ref.getFloat("sidelauncher_view_x_position_ratio_portrait", 0.1f);
			}
		}else{
			this.portrait = false;
			yPositionRatio = ref.getFloat("sidelauncher_view_y_position_ratio_landscape", 0.5f);
			if (!aspectRatioCorrection){
				xMarginRatio = ref.getFloat("sidelauncher_view_x_position_adjust_landscape", 0.15f);
			}else{
				xMarginRatio = ref.getFloat("sidelauncher_view_x_position_ratio_landscape", 0.1f);
			}
		}
		int menu_height = (5 + height * 95 / 100);
		int HEIGHT = display.getHeight();
		menu_height = (int) (menu_height * HEIGHT / 100);
		int offset = (int) (menuOffset * HEIGHT);

		switch (menuAlign) {
			case 1:
				// 画面中央をAlignの基準にして、それに+-したY軸値をOffsetにする
				yCenter = HEIGHT / 2 - offset;
				yOffset = yCenter - menu_height / 2;
				break;
			case 2:
				// Align Bottom
				yCenter = HEIGHT - menu_height / 2 - ((offset > 0) ? offset : 0);
				yOffset = HEIGHT - menu_height - ((offset > 0) ? offset : 0);
				break;
			case 0:
			default:
				// Align Top
				// デフォルトもTOP
				yCenter = menu_height / 2 - ((offset < 0) ? offset : 0);
				yOffset = -((offset < 0) ? offset : 0);
				break;
		}

		SwipeGestureView transparentView = (SwipeGestureView) this.getChildAt(0);
		if (transparentView != null){
			transparentView.setYCenter(yCenter);
		}
		setYPositionRatio(yPositionRatio);
	}

	/**
	 * Turning the mark on cancels and reposts the single timer, so repeated calls extend it rather
	 * than stack: 1500 ms for a short mark, 3500 ms for a long one. Without the child view the
	 * flag changes but no timer is started.
	 */
	public void setTempMark(boolean state, boolean isLongMark){
		tempMark = state;
		if (tempMark == true) {
			SwipeGestureView transparentView = (SwipeGestureView) this.getChildAt(0);
			if (transparentView != null) {
				transparentView.setTempMarkState(true, isLongMark);
				transparentView.invalidate();

				handler.removeCallbacks(exitTempMarkRunnable);
				int exitTempMarkDelay = shortMarkDelay;
				if(isLongMark == true){
					exitTempMarkDelay = longMarkDelay;
				}
				handler.postDelayed(exitTempMarkRunnable , exitTempMarkDelay);
			}
		}
		else{
			SwipeGestureView transparentView = (SwipeGestureView) this.getChildAt(0);
			if (transparentView != null) {
				transparentView.setTempMarkState(false, false);
				transparentView.invalidate();
			}

		}
	}

	/**
	 * Writes the current ratios back under the current orientation's keys. The y ratio is saved
	 * only when the position-fix preference is on; with it off, only the shared x key is written.
	 * commit() writes synchronously on the calling thread.
	 */
	public void savePosition(){
		final SharedPreferences ref = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean aspectRatioCorrection = ref.getBoolean("sidelauncher_menu_position_fix", true);
		SharedPreferences.Editor edit = ref.edit();
		if (aspectRatioCorrection){
			String keyY = (portrait ? "sidelauncher_view_y_position_ratio_portrait" : "sidelauncher_view_y_position_ratio_landscape");
			edit.putFloat(keyY, yPositionRatio);
		}
		String keyX = (portrait ? (aspectRatioCorrection? "sidelauncher_view_x_position_ratio_portrait" : "sidelauncher_view_x_position_adjust_landscape")
				: (aspectRatioCorrection? "sidelauncher_view_x_position_ratio_landscape" : "sidelauncher_view_x_position_adjust_landscape"));
		edit.putFloat(keyX, xMarginRatio);
		edit.commit();
	}

	@Override
	public void onLongPressed() {
		MainService.closeSideLauncher(getContext(), true, false, false, null);
	}

	/**
	 * Tracking state for temporary position mode: whether the first pointer is down, and its last
	 * raw y.
	 */
	boolean touchActive = false;
	float touchY = 0;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// Only in temporary position mode does this view track pointer id 0 itself; every event
		// still goes on to the children through super, so gestures keep working.
		if(tempPositionMode) {
			//一時位置移行モードだったら処理する
			int eventIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int id = event.getPointerId(eventIndex);

			if (id == 0) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						touchActive = false;
						touchY = 0;
						break;
					case MotionEvent.ACTION_DOWN:
						touchActive = true;
						touchY = event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						if(!touchActive) {
							touchY = event.getRawY();
							touchActive = true;
						}
						break;
				}
			}
			if (id == 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
				MainService.IgnitionBarState state = MainService.getIgnitionBarState();

				if (state != null) {
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

					//高さ方向の移動量が計算したいので高さを取得する。分母だから0だったら移動しない。
					int h = display.getHeight();
					WindowManager.LayoutParams layoutParams = state.layoutParams;
					if (h != 0) {
						//移動量を計算する
						float yRatio = (float) (touchY - event.getRawY()) / h;
						if (state.position == 2) {
							// 位置が下側の場合の移動量の符号は反転させる
							yRatio = -yRatio;
						}
						// touchY is updated on every move so that the next event measures only its
						// own change.
						touchY = event.getRawY();
						if (yRatio != 0) {
							// Restarting the 2500 ms timer on each effective move ends the mode
							// 2.5 s after the last movement.
							handler.removeCallbacks(exitTempPositionRunnable);
							handler.postDelayed(exitTempPositionRunnable, tempPositionDelay);
							state.positionAdjust -= yRatio;
							layoutParams.verticalMargin = state.positionAdjust;
							// state.position 0, 1 and 2 map to top, centre and bottom gravity; any
							// other value falls back to centre.
							int gravity = Gravity.CENTER_VERTICAL;
							if (state.position == 0) {
								gravity = Gravity.TOP;
							} else if (state.position == 1) {
								gravity = Gravity.CENTER_VERTICAL;
							}
							else if (state.position == 2) {
								gravity = Gravity.BOTTOM;
							}
							// The same LayoutParams object serves both sides, with its gravity
							// switched before each update. Each strip is then resized with the
							// adjusted offset, negated except for bottom alignment.
							if (state.rightView != null) {
								layoutParams.gravity = gravity | Gravity.RIGHT;
								wm.updateViewLayout(state.rightView, layoutParams);
								state.rightView.recalculateLayout(state.thickness, state.length, state.position, (state.position == 2) ? state.positionAdjust : -state.positionAdjust);
							}
							if (state.leftView != null) {
								layoutParams.gravity = gravity | Gravity.LEFT;
								wm.updateViewLayout(state.leftView, layoutParams);
								state.leftView.recalculateLayout(state.thickness, state.length, state.position, (state.position == 2) ? state.positionAdjust : - state.positionAdjust);
							}
						}
					}
				}

			}
		}

		return super.dispatchTouchEvent(event);
	}

	public boolean getTempMark(){
		return tempMark;
	}

	public boolean getTempPositionMode(){
		return tempPositionMode;
	}

	/**
	 * Both runnables check their flag first, so a run left pending after the mode was already
	 * turned off does nothing.
	 */
	private Runnable exitTempPositionRunnable = new Runnable() {
		@Override
		public void run() {
			if (tempPositionMode == true) {
				handler.removeCallbacks(exitTempPositionRunnable);
				setTempPositionMode(false);
			}
		}
	};

	private Runnable exitTempMarkRunnable = new Runnable() {
		@Override
		public void run() {
			if (tempMark == true) {
				handler.removeCallbacks(exitTempMarkRunnable);
				setTempMark(false, false);
			}
		}
	};


	/**
	 * Pixel margin from the stored ratio and the current display width, e.g. 0.1 on a 1080 px wide
	 * display gives 108.
	 */
	public int getXMargin() {
		return (int) (display.getWidth() * xMarginRatio);
	}

	/**
	 * With the position-fix preference on, the result is the stored ratio multiplied by the
	 * display height. With it off, it follows the swipe: the first call after a reset stores half
	 * the height in fixedY and returns that. Later calls return fixedY plus yOffset, e.g. fixedY
	 * 800 and yOffset 400 give 1200.
	 */
	public int getYPosition() {
		int yPos;
		int height = display.getHeight();
		getChildAt(0).getHeight();
		yPos = (int) (height * yPositionRatio);

		final SharedPreferences ref = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean aspectRatioCorrection = ref.getBoolean("sidelauncher_menu_position_fix", true);

		if (!aspectRatioCorrection) {
			if (fixedY < 0) {
				fixedY = height / 2;
				yPos = (int) fixedY;
			} else {
				yPos = (int) fixedY + yOffset;
			}
		}
		return yPos;
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}


	/**
	 * Turning the mode on paints the strip red and starts the 2500 ms exit timer; turning it off
	 * restores the colour given to the constructor. Without the child view the flag still changes
	 * but no timer starts, so the mode stays on until it is set off explicitly.
	 */
	public void setTempPositionMode(boolean status){
		tempPositionMode = status;
		if (tempPositionMode == true) {
			SwipeGestureView transparentView = (SwipeGestureView) this.getChildAt(0);
			if (transparentView != null) {
				transparentView.setTempPositionMode(true);
				transparentView.setColor(Color.RED);
				transparentView.invalidate();

				handler.removeCallbacks(exitTempPositionRunnable);
				handler.postDelayed(exitTempPositionRunnable , tempPositionDelay);
			}
		}
		else{
			SwipeGestureView transparentView = (SwipeGestureView) this.getChildAt(0);
			if (transparentView != null) {
				transparentView.setTempPositionMode(false);
				transparentView.setColor(normalColor);
				transparentView.invalidate();
			}

		}
	}

	/**
	 * Stores pixels as a fraction of the display width, e.g. 108 on a 1080 px wide display gives
	 * 0.1.
	 */
	public void setXMargin(int leftMargin) {
		xMarginRatio = (float) leftMargin / display.getWidth();
	}

}
