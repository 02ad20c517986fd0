/*
 * Shows a floating panel that reads and changes the system screen brightness and a tinted dimming
 * overlay, and lets the user drag it on screen or tap outside it to close it. The constructor
 * inflates the layout, loads the current brightness, auto mode and overlay settings into the
 * widgets, and attaches listeners. Those listeners write to Settings.System and default shared
 * preferences, start MainService with start/stop overlay actions, and restyle the shared
 * MainService.blackFilterView in place. setUp must run before the panel is used: it stores the
 * context and window that several listeners read, sizes and places the panel from percentages, and
 * wires the close button. onTouch drags the panel by changing layoutPosition's padding, and the
 * ratio getters turn the current geometry back into percentages.
 */
package com.lansator.litesub.sidelauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.settings.ColorPickerDialog;

/**
 * One instance is the touch listener for itself and four inner layouts; onTouch tells them apart
 * by view id and acts only for layoutBrightnessControl and layoutPosition.
 */
public class BrightnessChangeViewLayout extends LinearLayout implements View.OnTouchListener {

	/**
	 * Stays null until setUp runs; the listeners that reach it through
	 * BrightnessChangeViewLayout.this.context need setUp to have run first.
	 */
	private Context context;
	/**
	 * The window whose screenBrightness is set so a seek bar change shows at once; when null, only
	 * the system setting is written.
	 */
	private Window window;

	LinearLayout layoutParent;
	LinearLayout layoutPosition;
	LinearLayout layoutBrightnessSheet;
	LinearLayout layoutBrightnessControl;
	LinearLayout layoutMain;
	
	private CheckBox autoBrightnessCheckBox;
	private CheckBox blackFilterCheckBox;
	private ImageView closeButton;
	/**
	 * Panel offset in pixels, kept equal to layoutPosition's left and top padding.
	 */
	private int marginTop = 0;
	private int marginLeft = 0;
	private boolean longPressed = false;
	/**
	 * Raw screen coordinates of the last touch event, so each move applies only the change since
	 * the previous event.
	 */
	private float touchDownX;
	private float touchDownY;
	private int dragDirection = 1;
	private int dragScale = 1;
	/**
	 * Set by any drag and cleared only in setUp, so it reports whether the panel moved since the
	 * last setUp.
	 */
	private boolean moved = false;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private DisplayMetrics displayMetrics = null;
	private CloseListener closeListener = null;
	private PositionListener positionListener = null;
	/**
	 * The no-argument Handler posts to the looper of the thread that builds the view, which is
	 * where the long-press runnable runs.
	 */
	private Handler handler = new Handler();

	public interface CloseListener {
		void onClose();
	}

	public interface PositionListener {
		void onPositionChanged();
	}

	public boolean isMoved(){
		return moved;
	}
	
	public BrightnessChangeViewLayout(final Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating with this as root attaches brightness_layout's views as children, so
		// findViewById on this view finds them.
		View view = inflate(context, R.layout.brightness_layout, this);

		this.layoutParent = (LinearLayout) view.findViewById(R.id.layoutParent);
		this.layoutPosition = (LinearLayout) view.findViewById(R.id.layoutPosition);
		this.layoutMain = (LinearLayout) view.findViewById(R.id.layoutMain);
		this.layoutBrightnessSheet = (LinearLayout) view.findViewById(R.id.layoutBrightnessSheet);
		this.layoutBrightnessControl = (LinearLayout) view.findViewById(R.id.layoutBrightnessControl);

		// Registering layoutMain and layoutBrightnessSheet makes them reach onTouch, which returns
		// false for them because no branch matches their ids.
		layoutBrightnessControl.setOnTouchListener(this);
		layoutMain.setOnTouchListener(this);
		layoutBrightnessSheet.setOnTouchListener(this);
		layoutPosition.setOnTouchListener(this);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// Get current auto brightness enabling/disabling state 
		int auto_brightness = 0;
		try {
			// If the mode setting is missing, auto_brightness stays 0 and is not treated as
			// automatic.
			auto_brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			// keep the default value
		}
		
		// Get current brightness ratio
		int brightness_value = 0;
		try {
			brightness_value = android.provider.Settings.System.getInt(
					context.getContentResolver(), 
					android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			// keep the default value
		}
		// Turns the system value (0..255) into a percent for the seek bar, rounding down: 128
		// gives 12800/255 = 50.19, so 50.
		int brightness = (int) ((brightness_value * 100f) / 255f);

		autoBrightnessCheckBox = (CheckBox) findViewById(R.id.checkBoxBrightnessAutoConf);
		final SeekBar seekBarBrightnessConf = (SeekBar) findViewById(R.id.seekBarBrightnessConf);
		final TextView textViewBrightnessRatio = (TextView) findViewById(R.id.textViewBrightnessRatio);

		// Set the current auto brightness state to the checkbox	
		if( auto_brightness == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
			// The checkbox is set before its listener is attached, so loading the current state
			// writes nothing back to Settings.
			autoBrightnessCheckBox.setChecked(true);
		}
		else{
			autoBrightnessCheckBox.setChecked(false);
		}

		// Set the current brightness ratio value to the seek bar and text view
		seekBarBrightnessConf.setProgress(brightness);
		// Like the checkbox, the seek bar gets its value before its listener is attached, so the
		// initial value is not written back.
		textViewBrightnessRatio.setText(String.valueOf(brightness) + "%");

		// Set the callback codes for the auto brightness checkbox
		autoBrightnessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
				// Writing system settings needs the write-settings grant; without it putInt throws
				// SecurityException, the exception is swallowed and the checkbox stays changed
				// while the system mode does not.
				if(isChecked){
					android.provider.Settings.System.putInt(
							context.getContentResolver(), 
							android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 
							Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				}
				else{
					android.provider.Settings.System.putInt(
							context.getContentResolver(), 
							android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				}
				} catch (SecurityException e) {
					// write-settings access not granted yet
				}
			}
		});

		// Set the callback codes for the brightness ratio seek bar
		seekBarBrightnessConf.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Inverse of the load conversion, also rounding down: progress 50 gives
						// 127.5, stored as 127, so a load followed by a save can lower the value
						// by one.
						int brightness_value = (int) ((progress * 255f) / 100f);
						textViewBrightnessRatio.setText(String.valueOf(progress) + "%");
						try {
						android.provider.Settings.System.putInt(
								context.getContentResolver(), 
								android.provider.Settings.System.SCREEN_BRIGHTNESS, 
								brightness_value);
						} catch (SecurityException e) {
							// write-settings access not granted yet
						}

						// apply on the screen immediately if possible
						if( BrightnessChangeViewLayout.this.window != null){
							WindowManager.LayoutParams layoutParams = BrightnessChangeViewLayout.this.window.getAttributes();
							// The floor keeps the window from going fully dark: progress 0 gives
							// 0/255 = 0, raised to 0.05; progress 100 gives 255/255 = 1.0.
							layoutParams.screenBrightness = Math.max(0.05f, brightness_value / 255f );
							BrightnessChangeViewLayout.this.window.setAttributes(layoutParams);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				}
				);

		// From API 23 onward, writing system settings needs a per-app grant; when it is missing,
		// the system screen for this package opens each time the panel is built.
		if( Build.VERSION.SDK_INT >= 23 ){
		     if( !Settings.System.canWrite(getContext()) ){
		          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		          intent.setData(Uri.parse("package:"+getContext().getPackageName()));
		          getContext().startActivity(intent);
		     }
		}
		
		
		// ======================================================================================
		// Black Filter
		
		blackFilterCheckBox = (CheckBox) findViewById(R.id.checkBoxBlackFilterConf);
		final SeekBar blackFilterBar = (SeekBar) findViewById(R.id.seekBarBlackFilterConf);
		final Button blackFilterColorButton = (Button) findViewById(R.id.buttonBlackFilterColor);

		boolean black_filter_enabled = pref.getBoolean("black_filter_enabled", false);
		blackFilterCheckBox.setChecked(black_filter_enabled);
		// The overlay's seek bar and color button are shown only while the overlay is enabled,
		// both here and in the checkbox listener.
		blackFilterBar.setVisibility(black_filter_enabled ? View.VISIBLE : View.GONE);
		blackFilterColorButton.setVisibility(black_filter_enabled ? View.VISIBLE : View.GONE);

		int percent = 0;
		int backgroundTransparencyIndex = pref.getInt("black_filter_ratio", 0);		// [0 ... 200]
		// The stored ratio runs 0..200 and the seek bar 0..100: a stored 150 gives 150*100/200 =
		// 75.
		percent = (int)((backgroundTransparencyIndex) * 100f / 200f);		// [0 ... 100]
		blackFilterBar.setProgress(percent);

		// Set the callback codes for the black filter checkbox
		blackFilterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// enable the black filter seek bar
					blackFilterBar.setVisibility(View.VISIBLE);
					blackFilterColorButton.setVisibility(View.VISIBLE);

					// start the black filter to be applied to the screen
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor edit = pref.edit();
					edit.putBoolean("black_filter_enabled", true);
					// commit writes synchronously, so the flag is saved before MainService is
					// asked to start the overlay.
					edit.commit();
		            // Uses the field context set by setUp, not the constructor's parameter, so
		            // this toggle needs setUp to have run.
		            Intent i = new Intent(BrightnessChangeViewLayout.this.context, MainService.class);
		            i.setAction("com.lansator.litesub.controller.MainService.start_black_filter");
		            BrightnessChangeViewLayout.this.context.startService(i);
				}
				else{
					// disable the black filter seek bar
					blackFilterBar.setVisibility(View.GONE);
					blackFilterColorButton.setVisibility(View.GONE);

					// disable the black filter to stop to be applied to the screen
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor edit = pref.edit();
					edit.putBoolean("black_filter_enabled", false);
					edit.commit();
		            Intent i = new Intent(BrightnessChangeViewLayout.this.context, MainService.class);
		            i.setAction("com.lansator.litesub.controller.MainService.stop_black_filter");
		            BrightnessChangeViewLayout.this.context.startService(i);
				}
			}
		});

		// Set the callback codes for the Black filter level seek bar
		blackFilterBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Doubles the percent into the 0..200 range used as the overlay's alpha,
						// so at 100% the alpha is 200 of 255 and the screen is never fully
						// covered: progress 75 gives 150.
						int backgroundTransparencyIndex = (int)((progress) * 200f / 100f);		// [0 ... 200]

						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor edit = pref.edit();
						edit.putInt("black_filter_ratio", backgroundTransparencyIndex);
						edit.commit();

						// change the black filter ratio if the black filter has been applied
						if( MainService.blackFilterView != null){					
							// Only the red, green and blue parts of the saved color are used; the
							// alpha always comes from the ratio.
							int color = pref.getInt("black_filter_color", Color.BLACK);
							int red = Color.red(color);
							int green =  Color.green(color);
							int blue = Color.blue(color);
							// The overlay is changed only if MainService has a view; otherwise
							// only the preference is saved, which the service can read when it
							// starts the overlay.
							MainService.blackFilterView.setBackgroundColor(Color.argb(backgroundTransparencyIndex,red,green,blue));
				            WindowManager.LayoutParams blackFilterLayoutParams;
				            // Before API 26 the overlay uses TYPE_SYSTEM_OVERLAY; from 26 it must
				            // use TYPE_APPLICATION_OVERLAY, with not-focusable and not-touchable
				            // flags so touches pass through the overlay.
				            if( Build.VERSION.SDK_INT < 26 ){
				                blackFilterLayoutParams = new WindowManager.LayoutParams(
				                		WindowManager.LayoutParams.MATCH_PARENT, 
				                		WindowManager.LayoutParams.MATCH_PARENT, 
				                		WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				                		WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				                		PixelFormat.TRANSLUCENT);
				            }
				            else{
				                blackFilterLayoutParams = new WindowManager.LayoutParams(
				                		WindowManager.LayoutParams.MATCH_PARENT, 
				                		WindowManager.LayoutParams.MATCH_PARENT, 
				                		WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				                		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				                		PixelFormat.TRANSLUCENT);                
				            }
				            WindowManager mWindowManager = (WindowManager) BrightnessChangeViewLayout.this.context.getSystemService(Context.WINDOW_SERVICE);
				            // Fresh full-screen params are built for each update; updateViewLayout
				            // expects blackFilterView to be attached to this window manager
				            // already.
				            mWindowManager.updateViewLayout(MainService.blackFilterView, blackFilterLayoutParams);
						}	
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				}
				);

		// OnClick callback for the color picker button
		blackFilterColorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The field context must be a BrightnessChangeActivity, or this cast throws
				// ClassCastException; removeAd runs before the dialog is built.
				BrightnessChangeActivity a = (BrightnessChangeActivity) BrightnessChangeViewLayout.this.context; 
				a.removeAd();
				
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				// The dialog opens on the saved color, and black is passed as the default color.
				final int currentColor = pref.getInt("black_filter_color", Color.BLACK);
				int defaultColor = Color.BLACK;
				
				com.lansator.litesub.settings.ColorPickerDialog cpd = 
						new com.lansator.litesub.settings.ColorPickerDialog(
								BrightnessChangeViewLayout.this.context, 
								currentColor, 
								defaultColor, 
								getResources().getString(R.string.sidelauncher_background_color_title), 
								false,
								new ColorPickerDialog.ColorPickerListener() {
									
									@Override
									public void onColorSelected(ColorPickerDialog dialog, int colorNew) {
										
										SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
										SharedPreferences.Editor edit = pref.edit();
										edit.putInt("black_filter_color", colorNew);
										edit.commit();

										int red = Color.red(colorNew);
										int green =  Color.green(colorNew);
										int blue = Color.blue(colorNew);

										// change the black filter color if the black filter has been applied
										if( MainService.blackFilterView != null){					
											// A new color keeps the saved ratio as alpha, so
											// changing color never changes the dimming level.
											int backgroundTransparencyIndex  = pref.getInt("black_filter_ratio", 0);
											MainService.blackFilterView.setBackgroundColor(Color.argb(backgroundTransparencyIndex,red,green,blue));
								            WindowManager.LayoutParams blackFilterLayoutParams;
								            if( Build.VERSION.SDK_INT < 26 ){
								                blackFilterLayoutParams = new WindowManager.LayoutParams(
								                		WindowManager.LayoutParams.MATCH_PARENT, 
								                		WindowManager.LayoutParams.MATCH_PARENT, 
								                		WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
								                		WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
								                		PixelFormat.TRANSLUCENT);
								            }
								            else{
								                blackFilterLayoutParams = new WindowManager.LayoutParams(
								                		WindowManager.LayoutParams.MATCH_PARENT, 
								                		WindowManager.LayoutParams.MATCH_PARENT, 
								                		WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
								                		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
								                		PixelFormat.TRANSLUCENT);                
								            }
								            WindowManager mWindowManager = (WindowManager) BrightnessChangeViewLayout.this.context.getSystemService(Context.WINDOW_SERVICE);
								            mWindowManager.updateViewLayout(MainService.blackFilterView, blackFilterLayoutParams);
										}	

									}
									
									@Override
									public void onCancelled(ColorPickerDialog dialog) {
									}
								}
								);
				cpd.show();
			}
		});
	}

	/**
	 * Percent arguments become pixels from the display metrics: with a 1080 px wide screen and
	 * widthConfRatio 80, the panel is 864 px wide; only the width is applied to
	 * layoutBrightnessControl, and height is used only to clamp the top margin. Always returns
	 * true.
	 */
	public boolean setUp(Context context, Window window, int widthConfRatio,int heightConfRatio, int marginLeftConfRatio, int marginTopConfRatio, boolean fForceDefaultConf) {

		moved = false;

		this.context = context; 
		this.window = window;

		this.displayMetrics = this.context.getResources().getDisplayMetrics();
		this.screenWidth = (this.displayMetrics == null) ? 0 : this.displayMetrics.widthPixels;
		this.screenHeight = (this.displayMetrics == null) ? 0 : this.displayMetrics.heightPixels;
		
		int width = this.screenWidth * widthConfRatio / 100;
		int height = this.screenHeight * heightConfRatio / 100;

		// The auto-brightness checkbox is shown only when fForceDefaultConf is true.
		this.autoBrightnessCheckBox.setVisibility(fForceDefaultConf ? VISIBLE : GONE);
		
		// Makes this view's own touches go to onTouch too; they match neither handled id and
		// return false.
		setOnTouchListener(this);

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.layoutBrightnessControl.getLayoutParams();
		layoutParams.width = width;

		this.layoutBrightnessControl.setLayoutParams(layoutParams);

		// close button listener
		this.closeButton = (ImageView)findViewById(R.id.imageViewBrightnessClose);
		this.closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if( BrightnessChangeViewLayout.this.closeListener != null){
					BrightnessChangeViewLayout.this.closeListener.onClose();
				}
			}
		});

		// Position setting 
		// calculate left and top directly from Ratio in percentage with compensation for the out of screen position
		this.marginLeft = this.screenWidth * marginLeftConfRatio / 100;
		this.marginTop = this.screenHeight * marginTopConfRatio / 100;
		// Keeps the panel on screen: marginLeftConfRatio 90 on 1080 px gives 972, but with a width
		// of 864 it is clamped to 1080 - 864 = 216.
		this.marginLeft = Math.min(Math.max(this.marginLeft, 0), this.screenWidth - width);
		this.marginTop = Math.min(Math.max(this.marginTop, 0), this.screenHeight - height);
		// Position is stored as layoutPosition's padding, with the left and top offsets and their
		// negations on the right and bottom; a drag later resets right and bottom to 0.
		this.layoutPosition.setPadding(this.marginLeft, this.marginTop, -this.marginLeft, -this.marginTop);

		return true;
	}

	/**
	 * Uses the sheet's laid-out height, which is 0 before layout; the result is clamped to 0..100,
	 * and 0 is returned when the screen height is unknown.
	 */
	public int getHeightRatio() {
		int height = this.layoutBrightnessSheet.getHeight();			
		int ratio = (this.screenHeight > 0) ? height*100/this.screenHeight : 0;
		return Math.min(Math.max(ratio, 0), 100);
	}

	public int getMerginLeftRatio() {
		// Integer division rounds down: a margin of 216 px on a 1080 px screen gives 20.
		int ratio = (this.screenWidth > 0) ? marginLeft*100/this.screenWidth : 0;
		return Math.min(Math.max(ratio, 0), 100);
	}

	public int getMerginTopRatio() {
		int ratio = (this.screenHeight > 0) ? marginTop*100/this.screenHeight : 0;
		return Math.min(Math.max(ratio, 0), 100);
	}

	public int getWidthRatio() {
		int width = this.layoutBrightnessSheet.getWidth();
		int ratio = (screenWidth > 0) ?  width*100/this.screenWidth : 0;
		return Math.min(Math.max(ratio, 0), 100);
	}

	/**
	 * Returning true on ACTION_DOWN is what makes the view receive the later move and up events of
	 * the same gesture.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		boolean handled = false;

		if(view.getId() == this.layoutBrightnessControl.getId()){

			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				this.touchDownX = event.getRawX();
				this.touchDownY = event.getRawY();
				// Margins are reloaded from the live padding so a drag starts from where the panel
				// really is.
				this.marginTop = layoutPosition.getPaddingTop();
				this.marginLeft = layoutPosition.getPaddingLeft();
				// Holding for a second without moving sets longPressed; any move, cancel or up
				// removes the pending runnable.
				this.handler.postDelayed(this.longPressRunnable, 1000);
				// Records which half the touch began in (1 for left, -1 for right) and resets
				// dragScale; onTouch does not read either value.
				this.dragDirection = (event.getX() < layoutBrightnessControl.getWidth() / 2) ? 1 : -1;
				this.dragScale = 1;
				handled = true;
				break;

			case MotionEvent.ACTION_MOVE:
				this.handler.removeCallbacks(this.longPressRunnable);
				float moveX = event.getRawX();
				float moveY = event.getRawY();
				// The panel follows the finger: moving right by 30 px gives dx = -30, so
				// marginLeft grows by 30.
				float dx = this.touchDownX - moveX;
				float dy = this.touchDownY - moveY;
				marginLeft -= (int)dx;
				marginTop -= (int)dy;
				int actualWidth = layoutMain.getWidth();
				int actualHeight = layoutMain.getHeight();
				// Clamped so layoutMain stays inside layoutPosition; if the panel is larger than
				// the container the upper bound is negative and the margin becomes negative.
				marginLeft = Math.min(Math.max(marginLeft, 0), layoutPosition.getWidth() - actualWidth);
				marginTop = Math.min(Math.max(marginTop, 0), layoutPosition.getHeight() - actualHeight);
				layoutPosition.setPadding(marginLeft, marginTop, 0, 0);
				// Stores the current point so the next move adds only its own change and the steps
				// do not add up twice.
				this.touchDownX = moveX;
				this.touchDownY = moveY;
				this.moved = true;
				break;

			case MotionEvent.ACTION_CANCEL:
				this.handler.removeCallbacks(this.longPressRunnable);
				break;

			case MotionEvent.ACTION_UP:
				this.handler.removeCallbacks(this.longPressRunnable);
				if( longPressed ){
					this.longPressed = false;
				}
				// The position listener is called on every release, even without a drag; isMoved
				// tells whether the panel moved.
				if( this.positionListener != null){
					this.positionListener.onPositionChanged();
				}
				break;
			}
		}

		if(view.getId() == this.layoutPosition.getId()){
			// Only the first touch of a gesture is checked, so a drag that passes over the
			// backdrop does not close the panel.
			if( event.getAction() != MotionEvent.ACTION_DOWN ){
				return handled;
			}
			float currentX, currentY;
			currentX = event.getX();
			currentY = event.getY();
			int actualWidth = layoutMain.getWidth();
			int actualHeight = layoutMain.getHeight();
			// Hit box with a margin: 7 px before the panel's left and top edges and 14 px after
			// its size. With marginLeft 216 and width 648, x from 209 to 877 counts as inside.
			boolean isInBrightnessPanel = 
					(currentX > marginLeft - 7) && (currentX < marginLeft + actualWidth + 14) &&
					(currentY > marginTop - 7 ) && (currentY < marginTop + actualHeight + 14);
			// A tap outside the panel closes it only when a close listener is set.
			if( !isInBrightnessPanel && this.closeListener != null ){
				this.closeListener.onClose();
			}
		}

		return handled;
	}

	public void setOnCloseButtonPressedListener(CloseListener listener) {
		this.closeListener = listener;	
	}

	public void setOnPositionChangedListener(PositionListener listener) {
		this.positionListener = listener;		
	}

	/**
	 * Runs on the handler 1000 ms after ACTION_DOWN unless a move, cancel or up removes it first;
	 * ACTION_UP clears the flag again.
	 */
	public final Runnable longPressRunnable = new Runnable() {
		public void run() {
			longPressed = true;
		}
	};

}
