/*
 * Draws a floating handle window that shows an icon and turns touches on it into launcher actions
 * sent to MainService.openSideLauncher. These are a deferred single tap, a double tap, a long
 * press and four fling directions, each with its own key code. The constructor builds the
 * WindowManager layout parameters from saved preferences, and the caller reads them through
 * getWindowLayoutParams. Later moves and resizes change the same bounds rectangle and layoutParams
 * and persist them with savePosition. onTouchEvent lets the GestureDetector see each event first
 * and falls back to the down, move, up and cancel handlers only when the detector does not consume
 * it. Runnables posted on one Handler decide between tap and long press, sharing the armed,
 * pressed, moving and ignoreGesture flags.
 */
package com.lansator.litesub.sidelauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FloatingHandleView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener{
	
	Context context;
	View selfView;
	WindowManager windowManager;
	WindowManager.LayoutParams layoutParams;
	GestureDetector gestureDetector;
	Display display;
	/**
	 * Neither flag is read within this class; launched becomes true once launchAction opens the
	 * launcher.
	 */
	public boolean enabled = false;
	public boolean launched = false;
	public int sourceId = -1;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, used as the origin for the drag threshold in
	 * onTouchMove.
	 */
	public float touchDownX = 0;
	public float touchDownY = 0;
	private boolean touching = false;
	/**
	 * Smallest width or height allowed while resizing; the constructor and resetPosition set it to
	 * an eighth of the shorter display side, so a 1080x1920 display gives 135.
	 */
	int edgeMargin = 50;
	/**
	 * Largest area in pixels the handle may cover; it is recomputed as half the display area, so
	 * 1080x1920 gives 1036800.
	 */
	int maxArea = 460800;

	/**
	 * pressed means a drag is moving the handle, moving means the resize mode started by beginMove
	 * is active, and ignoreGesture makes onTouchMove drop events after a gesture has fired, until
	 * the next down.
	 */
	boolean pressed = false;
	private boolean ignoreGesture = false;
	
	Rect bounds = new Rect();
	Bitmap icon;

	String iconFileName = null;
	int iconAlpha = 100;
	int backgroundColor = 0x00000000;
	boolean flashOnTouch = false;
	boolean lockX = false;
	boolean lockY = false;

	boolean moving = false;
	/**
	 * Edges picked by onTouchDown in resize mode; onTouchMove moves only the picked edges.
	 */
	boolean snapLeft = false;
	boolean snapRight = false;
	boolean snapTop = false;
	boolean snapBottom = false;
	
	/**
	 * Caller-supplied preference keys under which position and size are stored.
	 */
	String keyX = null;
	String keyY = null;
	String keyWidth = null;
	String keyHeight = null;
	
	Handler handler = new Handler();
	
	/**
	 * The constructor replaces the delay with setting*100+100 ms; a higher flingSensitivity lowers
	 * the speed a fling must reach.
	 */
	private int longPressDelay = 2000;
	private int flingSensitivity = 40;

	/**
	 * A single tap is confirmed only after this many milliseconds pass without a second tap, and
	 * motion counts as a drag only after this long from the down.
	 */
	private final int tapWindowMs = 200;
	private boolean armed = false;
	/**
	 * Kept squared so the check needs no square root: a move must reach 70 px from the down point
	 * before dragging starts.
	 */
	private final int dragThresholdSq = 70 * 70;
	/**
	 * Number of extra redraws that keep the shrunken icon visible after a launch.
	 */
	private int flashFrames = 0;

	   
    Paint paint = new Paint();  
  	
  	/**
  	 * Negative, so Rect.inset(inset, inset) grows a rectangle by 30 px per side when entering
  	 * resize mode and inset(-inset, -inset) shrinks it back.
  	 */
  	int inset = -30;
	
	  	
  	public FloatingHandleView( Context context,
  												WindowManager windowManager,
											  	String keyX, String keyY,
											  	String keyWidth, String keyHeight,
											  	String iconFileName,
											  	boolean enabled,
											  	int windowType,
											  	int sourceId,
											  	int longPressDelay,
                                                int flingSensitivity,
                                                boolean lockX,
                                                boolean lockY,
                                                int iconAlpha,
                                                int backgroundColor,
                                                boolean flashOnTouch)
  	{
  		super(context);
  		
  		this.context = context;
  		this.selfView = this;
  		this.windowManager = windowManager;
  		this.sourceId = sourceId;
  		
  		this.keyX = keyX;
  		this.keyY = keyY;
  		this.keyWidth = keyWidth;
  		this.keyHeight = keyHeight;
  		
  		display = this.windowManager.getDefaultDisplay();
  		
  		gestureDetector = new GestureDetector(this.context, this);
  		
  		this.enabled = enabled;
  		this.iconFileName = iconFileName;
  		
  		this.setBackgroundColor(0x00ffffff);
  		// Converts the stored setting to milliseconds, so 5 gives 600 ms and 0 gives 100 ms.
  		this.longPressDelay = longPressDelay * 100 + 100;
  		
  		this.flingSensitivity = flingSensitivity;
  		
  		this.iconAlpha = iconAlpha;
  		this.backgroundColor = backgroundColor;
  		
  		this.lockX = lockX;
  		this.lockY = lockY;

        this.flashOnTouch = flashOnTouch;

        // アイコン画像を読み込む（無ければ既定のアイコン）
		if(icon != null){
			icon.recycle();
			icon = null;
		}
		
		// Reads the icon from the app's private files directory; if the file is absent, can't be
		// opened or is too large to decode, icon stays null and the bundled drawable is used.
		if(iconFileName != null){
			File file = new File(context.getFilesDir()+ "/" + iconFileName);
			if(file != null && file.exists()){
				FileInputStream is = null;
				try {
					is = context.openFileInput(iconFileName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if(is != null){
					try {
						icon = BitmapFactory.decodeStream(is);
					} catch (OutOfMemoryError oome) {
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if(icon == null) icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_litesub_icon);
  		
  		// layoutParamsを編集
  		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
  		
  		layoutParams = new WindowManager.LayoutParams();
  		// Width and height are saved in pixels and default to 130.
  		layoutParams.width = pref.getInt(keyWidth, 130);
  		layoutParams.height = pref.getInt(keyHeight, 130);

  		// NOT_FOCUSABLE and NOT_TOUCH_MODAL let the rest of the screen keep its input, and
  		// WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE, which onTouchCancel uses to leave resize
  		// mode.
  		layoutParams.flags = 
  			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
  			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
  			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
    		WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
  			
  		layoutParams.format = PixelFormat.TRANSLUCENT;
  			
    	layoutParams.type = windowType;
    	layoutParams.windowAnimations = 0;
  			
		edgeMargin = Math.min( display.getWidth(), display.getHeight() ) / 8;
		maxArea = display.getWidth() * display.getHeight() / 2;
		
  		// Position is saved as a percentage of the display, so 50 on a 1080-wide display puts
  		// bounds.left at 540.
  		int xPos = pref.getInt(keyX, 50);
		int yPos = pref.getInt(keyY, 50);
		int left = xPos * display.getWidth() / 100;
		int top = yPos * display.getHeight() / 100;
  		bounds.set( left, top, left + layoutParams.width , top + layoutParams.height );
  		boolean enlarged = false;
		// Each dimension is first clamped to the display, then the area is capped at maxArea by
		// shortening the smaller side.
		if(bounds.width() > display.getWidth()){
			bounds.right = bounds.left + display.getWidth();
			layoutParams.width = display.getWidth();
			enlarged = true;
		}
		if(bounds.height() > display.getHeight()){
			bounds.bottom = bounds.top + display.getHeight();
			layoutParams.height = display.getHeight();
			enlarged = true;
		}
		// On 1080x1920 (maxArea 1036800) a 1080x1200 handle is taller than wide, so its width
		// becomes 1036800/1200 = 864.
		if( bounds.height() * bounds.width() > maxArea ){ 
			if( bounds.height() > bounds.width() ) {    
				bounds.right = bounds.left + maxArea / bounds.height();
				layoutParams.width = maxArea / bounds.height();
			}else{       
				bounds.bottom = bounds.top + maxArea / bounds.width();
				layoutParams.height = maxArea / bounds.width();
			}
			enlarged = true;
		}

		// Writes the corrected size back so the next construction starts from it.
		if(enlarged){
			savePosition();
		}
	  		
  		// The window is placed by the centre of bounds, and every later update does the same.
  		layoutParams.x = bounds.centerX();
  		layoutParams.y = bounds.centerY();
    }
  	
  	  	
  	/**
  	 * Handles ACTION_CANCEL and ACTION_OUTSIDE. It ends a drag by saving the position, and it
  	 * leaves resize mode by shrinking bounds back by 30 px per side, clearing the edge choices and
  	 * applying the layout, so a touch outside the handle finishes a resize.
  	 */
  	private boolean onTouchCancel( MotionEvent ev ) {
		if ( pressed ) {
			pressed = false;
			touching = false;
				  savePosition();
			this.invalidate();
		}

		if ( moving ) {
			moving = false;

			Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate( 50 );

			snapLeft = false;
			snapRight = false;
			snapTop = false;
			snapBottom = false;
			bounds.inset( -inset, -inset );
		  	layoutParams.x = bounds.centerX();
		  	layoutParams.y = bounds.centerY();
		  	layoutParams.width = bounds.width();
		  	layoutParams.height = bounds.height();
   		windowManager.updateViewLayout(this,layoutParams);
			this.invalidate();
			savePosition();
		}

 		return true;
	}
  	  
  	  	
  	/**
  	 * Runs only when the GestureDetector did not consume the down, so the second down of a double
  	 * tap skips it.
  	 */
  	private boolean onTouchDown(MotionEvent event)
  	{
  		touching = true;
 		if (pressed) {
  			pressed = false;
  		}
 		invalidate();

        // 通知バー隠す
        Intent intent = new Intent(context.getApplicationContext(), MainService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("hide_notification_bar");
        context.startService(intent);

  		// The down time lets onTouchMove wait tapWindowMs before treating motion as a drag.
  		ignoreGesture = false;
		lastTapTime = System.currentTimeMillis();
		// リセット
		snapLeft = false;
		snapRight = false;
		snapTop = false;
		snapBottom = false;
		
		// Set on every down that reaches here; onTouchUp schedules the single tap only while it
		// is set, and any drag, long press or double tap clears it.
		armed = true;
	 	// Removing the pending tasks first means a new touch cancels a tap still waiting from the
	 	// previous one and leaves a single long press pending.
	 	handler.removeCallbacks(tapTask);
	 	handler.removeCallbacks(longPressTask);
	 	// 長押し判定
		handler.postDelayed(longPressTask, longPressDelay);

  		
  		// ドラッグ後のサイズ変更
		if ( moving ) { 
		  	// x and y are view-local. An edge is picked when the touch lies beyond it or within 90
		  	// px of it (three times the inset). On a 190 px wide handle, a touch at x=150 picks
		  	// only the right edge, while a touch at the centre picks none and so resizes nothing.
		  	int x = (int) event.getX();
		  	int y = (int) event.getY();
		  	int w = layoutParams.width;
		  	int h = layoutParams.height;
			int i = Math.abs( inset * 3 );
			if (x < 0) snapLeft = true;
			if (x > bounds.width() ) snapRight = true;
			if (y < 0) snapTop = true;
			if (y > bounds.height() ) snapBottom = true;
			if ( Math.abs( x ) < i ) snapLeft = true;
			if ( Math.abs( w - x ) < i ) snapRight = true;
			if ( Math.abs( y ) < i ) snapTop = true;
			if ( Math.abs( h - y ) < i ) snapBottom = true;
  		}

		return false;
	}


	/**
	 * Stores left and top as truncated percentages of the display, so 545 of 1080 becomes 50, and
	 * width and height in pixels; commit writes synchronously.
	 */
	private void savePosition() {
		// 設定更新
 		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
 		
 		int ix = ( bounds.left * 100 / display.getWidth() );
 		int iy = ( bounds.top * 100 / display.getHeight() );
 		int iw = layoutParams.width;
 		int ih = layoutParams.height;
 		
		editor.putInt(keyX, ix);
 		editor.putInt(keyY, iy);
 		editor.putInt(keyWidth, iw);
 		editor.putInt(keyHeight, ih);
 		
 		editor.commit();
	}
  	
		  	  	  	
  	private boolean onTouchMove(MotionEvent event)
  	{
  		if(ignoreGesture){ return true;
  		}else{
  		// x and y are the raw touch point measured from the display centre; bounds is moved and
  		// resized in these same coordinates.
  		int x = (int)event.getRawX() - display.getWidth() / 2;
  		int y = (int)event.getRawY() - display.getHeight() / 2;
  				
		float fvx = event.getRawX(), fvy = event.getRawY();
		// Outside resize mode, motion under 70 px from the down point is swallowed; dx 50 and dy
		// 40 give 4100, which is below 4900.
		if (!moving) {
		  float dx = touchDownX - fvx, dy = touchDownY - fvy;
			// 移動量が小さい間はドラッグとして扱わない
			if (dx * dx + dy * dy < dragThresholdSq) return true;
		}
  		
		// Motion within 200 ms of the down returns false and changes nothing.
		if ( System.currentTimeMillis() - lastTapTime > tapWindowMs) {
			if ( moving ) {
				armed = false;
		
				boolean ch = false;
				boolean chV = false;
				
				// Left wins over right, and top over bottom, when both were picked. Each moved
				// edge stays at least edgeMargin from the opposite edge: with right at 400 and
				// edgeMargin 135, a finger at 300 leaves left at 265. The area cap then pulls the
				// edge back to maxArea divided by the other dimension.
				if ( snapLeft ) {
					ch = true;
					if ( bounds.right - x <= edgeMargin ) {
						x = bounds.right - edgeMargin;
					}
					bounds.left = x;
					if ( bounds.height() * bounds.width() > maxArea ) {
						bounds.left = bounds.right - (maxArea / bounds.height());
					}
			  	layoutParams.x = bounds.centerX();
			  	layoutParams.width = bounds.width();
				}
				if ( !ch && snapRight ) {
					ch = true;
					if ( x - bounds.left <= edgeMargin ) {
						x = bounds.left + edgeMargin;
					}
					bounds.right = x;
					if ( bounds.height() * bounds.width() > maxArea ) {
						bounds.right = bounds.left + (maxArea / bounds.height());
					}
			  	layoutParams.x = bounds.centerX();
			  	layoutParams.width = bounds.width();
				}
				if ( snapTop ) {
					chV = true;
					if ( bounds.bottom - y <= edgeMargin ) {
						y = bounds.bottom - edgeMargin;
					}
					bounds.top = y;
					if ( bounds.height() * bounds.width() > maxArea ) {
						bounds.top = bounds.bottom - (maxArea / bounds.width());
					}
			  	layoutParams.y = bounds.centerY();
			  	layoutParams.height = bounds.height();
				}
				if ( !chV && snapBottom ) {
					chV = true;
					if ( y - bounds.top <= edgeMargin ) {
						y = bounds.top + edgeMargin;
					}
					bounds.bottom = y;
					if ( bounds.height() * bounds.width() > maxArea ) {
						bounds.bottom = bounds.top + (maxArea / bounds.width());
					}
			  	layoutParams.y = bounds.centerY();
			  	layoutParams.height = bounds.height();
				}
		
  		windowManager.updateViewLayout(this,layoutParams);
				return true;
			}
		
  		  	// With both axes locked, the handle never enters the dragging state, so the move is
  		  	// ignored.
  		  	if ( !pressed && !(lockX && lockY) ) {
  				pressed = true;
  			invalidate();
  		}
  			// Dragging cancels the pending tap and long press and centres bounds on the finger
  			// along each unlocked axis.
  			if (pressed) {
				armed = false;
				handler.removeCallbacks(longPressTask);
				
				if ( !lockX ) {
		  		bounds.left = x - layoutParams.width/2;
		  		bounds.right = x + layoutParams.width/2;
				}
				if ( !lockY ) {
		  		bounds.top = y - layoutParams.height/2;
		  		bounds.bottom = y + layoutParams.height/2;
				}
		  	layoutParams.x = bounds.centerX();
		  	layoutParams.y = bounds.centerY();

				windowManager.updateViewLayout(this, layoutParams);
				return true;
			}else{
				return true;
		}
	}else{
			return false;
  		}
		}
  	}
  	  	
  	
	/**
	 * Time of the last down handled by onTouchDown, reset to 0 by onTouchUp.
	 */
	long lastTapTime;
	
		
	/**
	 * Returning false keeps the GestureDetector from consuming downs, so onTouchDown still runs.
	 */
	@Override
	public boolean onDown(MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event, MotionEvent event2, float v,
			float v2)
	{
		// Ignored while dragging. Otherwise the pending tap and long press are cancelled and
		// ignoreGesture blocks further moves. The faster axis then picks the direction against a
		// threshold of (100 - flingSensitivity) * 10 px/s, which is 600 for sensitivity 40; slower
		// flings launch nothing.
		if(!pressed){
				handler.postDelayed(longPressTask, longPressDelay);
				armed = false;
				handler.removeCallbacks(tapTask);
				handler.removeCallbacks(longPressTask);
				ignoreGesture = true;
				// Fling感度設定
				int vth = (100-flingSensitivity)*10;
				int vno = -(100-flingSensitivity)*10;
				if(Math.abs(v) > Math.abs(v2)){
					if(v > vth){
						// 右にフリック->21
						launchAction(21);
					}else if(v < vno){
						// 左にフリック->20
						launchAction(20);
					}
				}else{
					if(v2 > vth){
						// 下にフリック->22
						launchAction(22);
					}else if(v2 < vno){
						// 上にフリック->23
						launchAction(23);
					}
				}
		}
		touching = false;
		invalidate();

		// Returning false lets the same ACTION_UP also reach onTouchUp.
		return false;
	}

	/**
	 * Does nothing in resize mode. Otherwise it opens the side launcher with this handle's
	 * sourceId and the gesture code, and starts a three-frame flash in onDraw.
	 */
	void launchAction(int key_code)
	{
		if ( !moving ) {
			launched = true;
		MainService.openSideLauncher(context, true, 0, sourceId, key_code);
		MainService.launching = true;
		flashFrames = 3;
		touching = false;
		invalidate();
	}
		}
		
	
	/**
	 * Restores the default 130 px handle at the 50% position, recomputing edgeMargin and maxArea
	 * from the current display, then applies and saves it.
	 */
	public void resetPosition()
	{
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate( 50 );

		layoutParams.width = 130;
		layoutParams.height = 130;
		edgeMargin = Math.min( display.getWidth(), display.getHeight() ) / 8;
		maxArea = display.getWidth() * display.getHeight() / 2;
		int xPos = 50;
  	int yPos = 50;
		int left = xPos * display.getWidth() / 100;
		int top = yPos * display.getHeight() / 100;
  	bounds.set( left, top, left + layoutParams.width , top + layoutParams.height );
  	layoutParams.x = bounds.centerX();
  	layoutParams.y = bounds.centerY();
	windowManager.updateViewLayout(this,layoutParams);
		savePosition();
		invalidate();
	}
	
	
	// タッチ終了
	private boolean onTouchUp(MotionEvent event){
		// Ends a drag by saving its position. A tap that is still armed is confirmed only if no
		// second tap cancels tapTask within tapWindowMs, and lifting the finger cancels the long
		// press.
		lastTapTime = 0;
		boolean handled = false;
		if (pressed) {
			pressed = false;
			touching = false;
			  savePosition();
			handled = true;
			invalidate();
		}
		if (armed) {
			handler.postDelayed(tapTask, tapWindowMs);
		}
		handler.removeCallbacks(longPressTask);
		return handled;
	}
	
	
	
	// 長押し時の処理
	private Runnable longPressTask = new Runnable() {
		
		// Fires longPressDelay after a down unless an up, drag, fling or double tap removed it; in
		// resize mode or mid-drag it launches nothing.
		public void run() {
			handler.removeCallbacks(tapTask);
			handler.removeCallbacks(longPressTask);
			if ( !moving ) {
				armed = false;
				ignoreGesture = true;
				if (!pressed) {
					launchAction(26);
				}
			}
		}
		
	};
	
	
	// シングルタップ確定時の処理
	private Runnable tapTask = new Runnable()
	{
		@Override
		public void run() {
			// In resize mode, a confirmed tap leaves that mode, shrinking bounds by 30 px per side
			// and saving. Otherwise it launches code 24 unless a drag is in progress.
			if(armed){
			armed = false;

				handler.removeCallbacks(tapTask);
				ignoreGesture = true;
				
				if(moving){
					moving = false;

				Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate( 50 );

				snapLeft = false;
				snapRight = false;
				snapTop = false;
				snapBottom = false;
				bounds.inset( -inset, -inset );
			  	layoutParams.x = bounds.centerX();
			  	layoutParams.y = bounds.centerY();
			  	layoutParams.width = bounds.width();
			  	layoutParams.height = bounds.height();
       		windowManager.updateViewLayout(selfView,layoutParams);
				invalidate();
			        savePosition();
				}else{
				  if(!pressed) launchAction(24);
					
					if ( pressed ) {
						pressed = false;
						touching = false;
			      savePosition();
						invalidate();
					}
				}
			}
		}
	};
	
	
	/**
	 * Enters resize mode by growing bounds 30 px per side around the same centre, so 130x130
	 * becomes 190x190 and the edges are easier to grab. A call while already moving does nothing.
	 */
	public void beginMove() {
		if ( !moving ) {
			Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate( 50 );

			bounds.inset( inset, inset );
			layoutParams.x = bounds.centerX();
			layoutParams.y = bounds.centerY();
			layoutParams.width = bounds.width();
			layoutParams.height = bounds.height();
			windowManager.updateViewLayout(selfView,layoutParams);
			moving = true;
			touching = false;
			invalidate();
		}
	}


	/**
	 * Called on the second down of a double tap. Returning true makes onTouchEvent skip
	 * onTouchDown for that down, and clearing armed stops the following up from scheduling a
	 * single tap. Launches code 25 unless dragging.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		handler.removeCallbacks(tapTask);
		handler.removeCallbacks(longPressTask);
		armed = false;
		ignoreGesture = true;

		if(!pressed){
			launchAction(25);
		}
		return true;
	}

	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return false;
	}

	
	// 表示
	@Override  
	protected void onDraw(Canvas canvas) {  
	    super.onDraw(canvas);

	    RectF rc = new RectF(this.getLeft(), this.getTop(), this.getRight(), this.getBottom() );
	    
	    // In resize mode, a cyan frame is drawn 30 px inside the view, matching the size before
	    // beginMove grew it; rc stays shrunk, so the icon is drawn inside that frame too.
	    if( moving ) {
	    	int inset = this.inset;
	    	paint.setStrokeWidth(10);
	    	paint.setStyle(  Paint.Style.STROKE );
	    	paint.setColor( 0xFF00FFFF );
	    	rc.inset(-inset, -inset);
			canvas.drawRect( rc, paint );
	    }
	    
	    // While dragging, a translucent yellow rectangle with 30 px corner radius marks the
	    // handle.
	    if( pressed ) {

	    	int inset = this.inset;
	    	
	    	paint.setStyle( Paint.Style.FILL_AND_STROKE );
		  	paint.setColor( 0x23FFFF00 );
			canvas.drawRoundRect( rc, -inset, -inset,paint );
	    }
	    
	    
	    if ( !moving && flashOnTouch && ( touching || ( flashFrames > 0 ) ) ) {
		    	// While touched, the icon shrinks by 4 px per side, or by 6 px while dragging.
		    	// Each flash frame requests one more redraw until flashFrames reaches zero.
		    	int inset = pressed ? - this.inset / 5 : - this.inset / 7;
		    	rc.inset(inset, inset);
				if ( flashFrames > 0 ) {
					flashFrames--;
					invalidate();
				}
	    }

	    // The background fill is drawn only when its colour has a nonzero alpha.
	    if (Color.alpha(backgroundColor) != 0){
		    	paint.setStyle( Paint.Style.FILL );
	   		  	paint.setColor( backgroundColor );
	   		  	canvas.drawRect( rc, paint );
	    }

	   	BitmapDrawable drawable = new BitmapDrawable(icon);
	   	if(drawable != null){
		   	// iconAlpha is a percentage, so 50 gives a drawable alpha of 127.
		   	drawable.setAlpha(255 * iconAlpha / 100);
		   	drawable.setBounds((int)rc.left, (int)rc.top, (int)rc.right, (int)rc.bottom);
		   	drawable.draw(canvas);
	   	}

	    
	}

	  	
	  
	@Override
	public void onLongPress(MotionEvent e)
	{
	  // 放っておく
	}
		  

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
	  return false;
	}
	 	

	@Override
	public void onShowPress(MotionEvent e)
	{
	  // 放っておく
	}

	
	/**
	 * Clears a drag state left over on the up; returns false so onTouchUp still arms the deferred
	 * tap.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (pressed) {
			pressed = false;
			touching = false;
			  savePosition();
			invalidate();
		}
		return false;
	}

	

	/**
	 * Returns the same layoutParams object that moves and resizes change in place.
	 */
	public WindowManager.LayoutParams getWindowLayoutParams()
	{
		return layoutParams;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean processed = false;
		if ( windowManager != null )
		{
			// Of the detector callbacks here, only onDoubleTap returns true, so every other event
			// also reaches the handlers below.
			if (gestureDetector.onTouchEvent(event)) {
				processed = true;
			}
			else {
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				  touchDownX = event.getRawX();
				  touchDownY = event.getRawY();
					processed = onTouchDown(event);
					break;
	
				case MotionEvent.ACTION_UP:
					processed = onTouchUp(event);
					break;
	
				case MotionEvent.ACTION_MOVE:
					processed = onTouchMove(event);
					break;
	
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					processed = onTouchCancel(event);
					break;
			}
			}
		}
		return processed;
	}
}
