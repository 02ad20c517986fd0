/*
 * Presents one screen of side-launcher settings and writes every change straight into the default
 * SharedPreferences with commit(). onCreate looks up the fixed widgets and attaches their
 * listeners. onResume reloads the stored values into those widgets and attaches the color and
 * bar-adjustment buttons, so the screen reflects the preferences each time the activity returns.
 * Seek bars, including the three created inside the adjustment dialog, all report to this
 * activity, and onStopTrackingTouch is where their values are saved. Changes to the ignition bar's
 * look are followed by a "show" request and a temporary mark request to MainService.
 */
package com.lansator.litesub.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;

import java.util.Locale;

/**
 * Acts as the single OnSeekBarChangeListener for five seek bars; the callbacks tell them apart by
 * comparing the seekBar argument with the fields below.
 */
public class QuickSettingsActivity extends Activity implements OnSeekBarChangeListener{
	
	/**
	 * Set to this activity at the start of onCreate; used as the dialog owner for the tutorial and
	 * as the Intent context in onStopTrackingTouch.
	 */
	Context context;
	
	private TextView tileSizeValueText;
	private SeekBar tileSizeSeekBar;
	private TextView iconSizeValueText;
	private SeekBar iconSizeSeekBar;
	
	private TextView columnValueText, rowValueText;
	/**
	 * Stored column index, kept from 0 to maxColumnIndex and shown as index+1. It is read from
	 * preferences once, in onCreate.
	 */
	private int iconsPerColumn;
	/**
	 * Stored row index, kept from unsetIndex to maxRowIndex and shown as index+2. It is read in
	 * onResume, so it is zero until the first onResume.
	 */
	private int iconsPerRow;
	
	/**
	 * These six bar fields stay null until the adjustment dialog is opened, and each opening
	 * points them at a freshly inflated view. While they are null, the equals checks in the seek
	 * bar callbacks never match them.
	 */
	private TextView barLengthValueText;
	private SeekBar barLengthSeekBar;
   	private TextView adjLengthValueText;
   	private SeekBar adjLengthSeekBar;
   	private TextView thicknessValueText;
    private SeekBar thicknessSeekBar;
    
    private ImageView closeImage;
    
    private View colorSample;
    
    /**
     * Serves both as the lower bound of the column index and as the bar index sent with every
     * temporary mark request.
     */
    private final int initialIndex = 0;
    /**
     * Rows may go one below zero: -1 displays 1 row, just as column index 0 displays 1 column, so
     * both cover 1 to 10 on screen.
     */
    private final int unsetIndex = -1;
    private final int maxColumnIndex = 9;
    private final int maxRowIndex = 8;
    /**
     * Default tile progress when nothing is stored; 50 + 30 displays 80%.
     */
    private final int defaultTileSize = 50;
    
    private ImageButton addColumnButton;
    private ImageButton removeColumnButton;
    private ImageButton addRowButton;
    private ImageButton removeRowButton;
    
    private ImageButton barLengthUpButton;
    private ImageButton barLengthDownButton;
    private ImageButton adjLengthUpButton;
    private ImageButton adjLengthDownButton;
    private ImageButton thicknessUpButton;
    private ImageButton thicknessDownButton;
    
    private ImageButton tileSizeUpButton;
    private ImageButton tileSizeDownButton;
    private ImageButton iconSizeUpButton;
    private ImageButton iconSizeDownButton;
    
    Button ignitionPosAdjButton;
    Button ignitionColorButton;
    
    Button tilePositionButton;
    /**
     * Makes repeated onResume calls on the same instance show the first-install tutorial once. As
     * a plain field it starts false again whenever a new activity object is created.
     */
    private boolean tutorialShown = false;
    
    /**
     * Builds a dialog with only an OK button around the tutorial_longpress layout, shown with the
     * info icon and an empty title, on a black background. It uses the context field, so it can
     * only run after onCreate has set it.
     */
    private void showLongPressTutorial(){
    	AlertDialog dialog = new AlertDialog.Builder(context)
    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
    	.create();
    	
    	dialog.setIcon(R.drawable.ic_menu_info);
    	dialog.setTitle("");
    	LayoutInflater li=LayoutInflater.from(getApplicationContext());
    	View longpressView=li.inflate(R.layout.tutorial_longpress, null);
    	longpressView.setBackgroundColor(Color.BLACK);
    	dialog.setView(longpressView);
    	
    	dialog.show();

    	
    	
    }
    
    /**
     * Starts MainService with action temp_mark_bar and the bar index. Every call in this activity
     * passes initialIndex.
     */
    private void sendTempMarkBar(int index,boolean isLong){
    	
		Intent intent = new Intent(getApplicationContext(),MainService.class);
		intent.putExtra("bar_index", index);
		// The is_long extra is put only when isLong is true, so for a short mark the extra is
		// absent rather than false.
		if(isLong){
			intent.putExtra("is_long", true);
		}
		intent.setAction("temp_mark_bar");
		startService(intent);
    	
    	
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Assigned before any listener is built, since the listeners and the tutorial dialog read
    	// it.
    	this.context = this;
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.preference_quick_settings);

		closeImage = (ImageView)findViewById(R.id.imageViewClose);
		
		closeImage.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v){
				QuickSettingsActivity.this.finish();
			}
		});
		

		ignitionPosAdjButton = (Button)findViewById(R.id.button_ignition_bar_pos_adj);
		ignitionColorButton = (Button)findViewById(R.id.button_ignition_bar_color);
		tilePositionButton = (Button)findViewById(R.id.button_tile_position_change);
		
		// Final so the spinner and check box listeners below can keep using this instance.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
			addColumnButton = (ImageButton)findViewById(R.id.imageButton_add_column);
			removeColumnButton = (ImageButton)findViewById(R.id.imageButton_remove_column);
			addRowButton = (ImageButton)findViewById(R.id.imageButton_add_row);
			removeRowButton = (ImageButton)findViewById(R.id.imageButton_remove_row);
			
			columnValueText = (TextView)findViewById(R.id.textView_column);
			rowValueText = (TextView)findViewById(R.id.textView_row);
			tileSizeSeekBar = (SeekBar)findViewById(R.id.seekBar_tile_size_factor);
	        tileSizeValueText = (TextView) findViewById(R.id.textView_tile_size_factor_value);
	        iconSizeSeekBar = (SeekBar)findViewById(R.id.seekBar_icon_size_factor);
	        iconSizeValueText = (TextView) findViewById(R.id.textView_icon_size_factor_value);
	        
	        tileSizeUpButton = (ImageButton)findViewById(R.id.imageButtonTileSizeUp);
	        tileSizeDownButton = (ImageButton)findViewById(R.id.imageButtonTileSizeDown);
	        
	        // Only the column count is read here; its label is written in onResume together with
	        // the row count, which is read there. The default 2 displays 3 columns.
	        iconsPerColumn = prefs.getInt("sidelauncher_view_icon_count_per_column", 2);
	        iconSizeUpButton = (ImageButton)findViewById(R.id.imageButtonIconSizeUp);
	        iconSizeDownButton = (ImageButton)findViewById(R.id.imageButtonIconSizeDown);
	        
			colorSample = (View) findViewById(R.id.button_ignition_bar_color_sample);

	    	
	        addColumnButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v){
					// Each press vibrates for 50 ms. The index is then clamped at maxColumnIndex:
					// at 9, another press keeps 9 and the label stays 10.
					Vibrator vibrator = (Vibrator)getApplicationContext().getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(50);
					if(iconsPerColumn+1>maxColumnIndex){
						iconsPerColumn = maxColumnIndex;
					}else{
						iconsPerColumn++;
					}
					// The label and the stored index are written on every press, even when
					// clamped, so the preference always matches the label.
					columnValueText.setText(String.valueOf(iconsPerColumn+1));

					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(QuickSettingsActivity.this.getApplicationContext()).edit();
		            editor.putInt("sidelauncher_view_icon_count_per_column" , iconsPerColumn);
		            editor.commit();
					
				}
			});
			
			
			removeColumnButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v){
					Vibrator vibrator = (Vibrator)getApplicationContext().getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(50);
					// Lower clamp at initialIndex: from 0 a press stays at 0, which shows 1
					// column.
					if(iconsPerColumn-1<initialIndex){
						iconsPerColumn = initialIndex;
					}else{
						iconsPerColumn--;
					}
					columnValueText.setText(String.valueOf(iconsPerColumn+1));

					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(QuickSettingsActivity.this.getApplicationContext()).edit();
			        editor.putInt("sidelauncher_view_icon_count_per_column" , iconsPerColumn);
			        editor.commit();
				}
			});
			
			addRowButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v){
					Vibrator vibrator = (Vibrator)getApplicationContext().getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(50);
					// Clamped at maxRowIndex 8, which shows 10 rows.
					if(iconsPerRow+1>maxRowIndex){
						iconsPerRow = maxRowIndex;
					}else{
						iconsPerRow++;
					}
					// Rows display index+2 while columns display index+1, so the two stored values
					// use different offsets.
					rowValueText.setText(String.valueOf(iconsPerRow+2));
					
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(QuickSettingsActivity.this.getApplicationContext()).edit();
			        editor.putInt("sidelauncher_view_icon_count_per_row" , iconsPerRow);
			        editor.commit();
					
				}
			});
			
			removeRowButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v){
					Vibrator vibrator = (Vibrator)getApplicationContext().getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(50);
					// Clamped at unsetIndex: from 0 one press gives -1 and the label 1, and
					// further presses stay there.
					if(iconsPerRow-1<unsetIndex){
						iconsPerRow = unsetIndex;
					}else{
						iconsPerRow--;
					}
					rowValueText.setText(String.valueOf(iconsPerRow+2));
					

					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(QuickSettingsActivity.this.getApplicationContext()).edit();
			        editor.putInt("sidelauncher_view_icon_count_per_row" , iconsPerRow);
			        editor.commit();
				}
			});
			
			
		    // Both size bars report to this activity: onProgressChanged updates their labels while
		    // dragging, and onStopTrackingTouch saves them.
		    tileSizeSeekBar.setOnSeekBarChangeListener(this);
		    iconSizeSeekBar.setOnSeekBarChangeListener(this);
		    
		    // The arrow buttons step the bar by one within 0 and getMax(). setProgress only leads
		    // to onProgressChanged, which updates the label without saving, so the buttons call
		    // onStopTrackingTouch themselves to store the value.
		    tileSizeDownButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v){
					int progress = tileSizeSeekBar.getProgress();
					int min = 0;
					if(progress - 1 < min){
						progress = min;
					}else{
						progress -= 1;
					}
					
					tileSizeSeekBar.setProgress(progress);
					tileSizeSeekBar.invalidate();
					
					onStopTrackingTouch(tileSizeSeekBar);
				
				}
			});
			
			
		    // Same step upward; at getMax() the press keeps the value but still saves it.
		    tileSizeUpButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v){
					int progress = tileSizeSeekBar.getProgress();
					int max = tileSizeSeekBar.getMax();
					if(progress + 1 >max){
						progress = max;
					}else{
						progress += 1;
					}
					
					tileSizeSeekBar.setProgress(progress);
					tileSizeSeekBar.invalidate();
					
					onStopTrackingTouch(tileSizeSeekBar);
				
				}
			});

			
			// The key saved for this bar is chosen inside onStopTrackingTouch from the seek bar
			// passed in, here sidelauncher_view_icon_size_factor.
			iconSizeDownButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v){
					int progress = iconSizeSeekBar.getProgress();
					int min = 0;
					if(progress - 1 < min){
						progress = min;
					}else{
						progress -= 1;
					}
					
					iconSizeSeekBar.setProgress(progress);
					iconSizeSeekBar.invalidate();
					
					onStopTrackingTouch(iconSizeSeekBar);
				
				}
			});
			
		    iconSizeUpButton.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v){
					int progress = iconSizeSeekBar.getProgress();
					int max = iconSizeSeekBar.getMax();
					if(progress + 1 >max){
						progress = max;
					}else{
						progress += 1;
					}
					
					iconSizeSeekBar.setProgress(progress);
					iconSizeSeekBar.invalidate();
					
					onStopTrackingTouch(iconSizeSeekBar);
				
				}
			});
		    
		    
		    // Commits sidelauncher_menu_position_fix as true before asking MainService to open the
		    // side launcher, so the flag is already stored when the launcher opens.
		    tilePositionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editor.putBoolean("sidelauncher_menu_position_fix", true);
	            	editor.commit();
					
					MainService.openSideLauncher(getApplicationContext(), true, 2, -1, -1);
				}
			});
			
		    //一端目のスピナーの初期化
			Spinner spinner = (Spinner) findViewById(R.id.spinner_sidelauncher_view_ignition_bar_side);
			// Maps the position to the stored string through the entryvalues array, so the
			// spinner's order must match that array. After the commit, the UI thread sleeps 500
			// ms, then the service is asked to show and the bar is briefly marked. onResume calls
			// setSelection on this spinner, so this listener can also run when the screen is
			// restored, repeating the store and both service requests.
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	           	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	           		String[] values = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_side);
	           		String value = values[pos];
	           		// 値の保存		
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putString("sidelauncher_view_ignition_bar_side" , value);
	                editor.commit();

					Intent intent = new Intent(getApplicationContext(),MainService.class);
					intent.setAction("show");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					startService(intent);
					sendTempMarkBar(initialIndex,false);
					
				}
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			
			//2端目のスピナーの初期化
			spinner = (Spinner) findViewById(R.id.spinner_sidelauncher_view_ignition_bar_position);
			// Same flow as the side spinner, storing the chosen string under
			// sidelauncher_view_ignition_bar_position.
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	           	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	           		String[] values = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_position);
	           		String value = values[pos];
	           		// 値の保存		
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putString("sidelauncher_view_ignition_bar_position" , value);
	                editor.commit();

					Intent intent = new Intent(getApplicationContext(),MainService.class);				
					intent.setAction("show");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					startService(intent);
					sendTempMarkBar(initialIndex,false);
					
				}
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			
			//page count にまつわる項目の設定
			Spinner spinnerPageCount = (Spinner) findViewById(R.id.spinner_max_page_count);
			// The page count is the position plus one, stored as a string, so the spinner's first
			// entry must mean one page.
			spinnerPageCount.setOnItemSelectedListener(new OnItemSelectedListener() {
	           	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	           		String value = String.valueOf(pos+1);
	           		// 値の保存		
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putString("sidelauncher_max_page_count" , value);
	                editor.commit();
	                
	                // Pages are counted from zero here, hence maxPage-1. For example, with current
	                // page 3 and position 1, the maximum is 2 and the current page is pulled back
	                // to 1.
	                int currentPage = prefs.getInt("sidelauncher_current_page",0);
	                int maxPage = Integer.parseInt(value);
	                if(currentPage >= maxPage){
	                	editor.putInt("sidelauncher_current_page", maxPage-1);
	                    editor.commit();
	                }
	                
	                //page countが複数の場合のみ有効にする
	                //一ページ目から起動する
	                CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox_start_first_page);
	                // The two page-related check boxes are enabled only when there is more than
	                // one page. The null checks let this listener run even if a box is not found.
	                if(checkBox!=null){
	                	if(Integer.parseInt(value)>1){
	                		checkBox.setEnabled(true);
	                	}else{
	                		checkBox.setEnabled(false);
	                	}
	                }
	                
	                //page fix on edit mode ,page countが複数の場合のみ有効にする
	                //編集中にページを固定する
	                CheckBox checkBoxPageFix = (CheckBox)findViewById(R.id.checkBox_page_fix_on_edit_mode);
	                if(checkBoxPageFix!=null){
	                	if(Integer.parseInt(value)>1){
	                		checkBoxPageFix.setEnabled(true);
	                	}else{
	                		checkBoxPageFix.setEnabled(false);
	                	}
	                }               
	                
	                
	                
	        		
				}
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			
			//auto size disable
			CheckBox checkBoxAutoSizeDisable = (CheckBox)findViewById(R.id.sidelauncher_launcher_tile_disable_auto_size);
			// Each check box writes its new state straight to its preference. When onResume
			// restores a state that differs from the box's current one, the listener fires and
			// writes back the value just read.
			checkBoxAutoSizeDisable.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		           	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		               SharedPreferences.Editor editor = prefs.edit();
		               editor.putBoolean("sidelauncher_launcher_tile_disable_auto_size",isChecked);
		               editor.commit();
					}
			});
			
			//一ページ目から始める
			CheckBox checkBoxStartFirstPage = (CheckBox)findViewById(R.id.checkBox_start_first_page);
			checkBoxStartFirstPage.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		           	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		               SharedPreferences.Editor editor = prefs.edit();
		               editor.putBoolean("sidelauncher_start_page_first",isChecked);
		               editor.commit();
					}
			});
			
			// Key sidelauncher_lower_title, restored in onResume along with the other boxes.
			CheckBox checkBoxOverwriteTitle = (CheckBox)findViewById(R.id.checkBox_sidelauncher_lower_title_title);
			checkBoxOverwriteTitle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		           	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		               SharedPreferences.Editor editor = prefs.edit();
		               editor.putBoolean("sidelauncher_lower_title",isChecked);
		               editor.commit();
					}
			});
			
			CheckBox checkBoxPageFixOnEditMode = (CheckBox)findViewById(R.id.checkBox_page_fix_on_edit_mode);
			checkBoxPageFixOnEditMode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		           	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		               SharedPreferences.Editor editor = prefs.edit();
		               editor.putBoolean("sidelauncher_page_fix_on_edit_mode",isChecked);
		               editor.commit();
					}
			});

			
			//一瞬ignition_barを表示する
			Handler handler = new Handler(); 
			// About 1.5 seconds after creation the bar is marked once with the long flag, unlike
			// the short marks sent after each change.
			handler.postDelayed(new Runnable() { 
				@Override 
				public void run() { 
					sendTempMarkBar(initialIndex,true);
				} 
			}, 1500); 


	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}

	/**
	 * Only refreshes labels; nothing is stored here. Tile shows progress+30%, so 0 gives 30%; icon
	 * shows progress+20%. Bar length uses integer math: progress 47 gives 47*95/100 = 44, plus 5
	 * is 49%, and 0 gives 5%. Adjustment is centered on 25: 30 shows +5%, 25 shows 0%, 20 shows
	 * -5%, with a plus sign only above zero. Thickness 44 gives 44*36/100 = 15, plus 2 is 17,
	 * shown without a unit.
	 */
	@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (seekBar.equals(tileSizeSeekBar)) {
        	tileSizeValueText.setText(String.valueOf(progress+30)+"%");
        } else if (seekBar.equals(iconSizeSeekBar)) {
        	iconSizeValueText.setText(String.valueOf(progress+20)+"%");
        } else if (seekBar.equals(this.barLengthSeekBar)) {
        	int value = progress*95/100+5;
        	barLengthValueText.setText(String.valueOf(value)+"%");
        } else if (seekBar.equals(this.adjLengthSeekBar)) {
        	int base = 25;
        	int value = progress-base;
        	String replaceString = "";
        	if(value>0){
        		replaceString = "+" + String.valueOf(value);
        	}else{
        		replaceString = String.valueOf(value);
        	}
        	
        	adjLengthValueText.setText(replaceString+"%");
        } else if (seekBar.equals(this.thicknessSeekBar)) {
        	thicknessValueText.setText(String.valueOf(progress*36/100+2));
        }
	}

	@Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // 何もしない
    }

	/**
	 * Saves the raw progress, not the displayed value, under the bar's key and rewrites the label
	 * with the same formula as onProgressChanged. For the three ignition bar settings it then
	 * sleeps 100 ms on the UI thread, asks MainService to show and marks the bar; tile and icon
	 * size are only stored. The arrow buttons call this directly, so every step is saved as well.
	 */
	@Override
    public void onStopTrackingTouch(SeekBar seekBar) {
		Intent intent;
        if (seekBar.equals(tileSizeSeekBar)) {

            // 値の保存
        	int progress = seekBar.getProgress();
        	// The label is set here too because button presses reach this method without a drag.
        	tileSizeValueText.setText(String.valueOf(progress+30)+"%");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putInt("sidelauncher_view_tile_size_factor" , progress);
            editor.commit();
            
            
        } else if (seekBar.equals(iconSizeSeekBar)) {
        	
            // 値の保存
        	int progress = seekBar.getProgress();
        	iconSizeValueText.setText(String.valueOf(progress+20)+"%");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putInt("sidelauncher_view_icon_size_factor" , progress);
            editor.commit();
            
        } else if (seekBar.equals(barLengthSeekBar)) {
        	
            // 値の保存
        	int progress = seekBar.getProgress();
        	int value = progress*95/100+5;
        	barLengthValueText.setText(String.valueOf(value)+"%");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // Stored as progress, so a label of 49% is saved as 47.
            editor.putInt("sidelauncher_view_ignition_bar_length_factor" , progress);
            editor.commit();

            // Uses the context field set in onCreate, which is this activity.
            intent = new Intent(context,MainService.class);				
			intent.setAction("show");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startService(intent);
			sendTempMarkBar(initialIndex,false);
            
        } else if (seekBar.equals(adjLengthSeekBar)) {
        	// 値の保存
        	int progress = seekBar.getProgress();
        	
        	int base = 25;
        	
        	int value = progress-base;
        	String replaceString = "";
        	if(value>0){
        		replaceString = "+" + String.valueOf(value);
        	}else{
        		replaceString = String.valueOf(value);
        	}
        	adjLengthValueText.setText(replaceString+"%");
        	
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // Saved as raw progress, so +5% is stored as 30; the adjustment dialog reads this same
            // key when it opens.
            editor.putInt("sidelauncher_view_ignition_bar_positon_adjust_factor" , progress);
            editor.commit();
            
        	intent = new Intent(context,MainService.class);				
			intent.setAction("show");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startService(intent);
			sendTempMarkBar(initialIndex,false);
            
        } else if (seekBar.equals(thicknessSeekBar)) {
        	// 値の保存
        	int progress = seekBar.getProgress();
        	thicknessValueText.setText(String.valueOf(progress*36/100+2));
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // Stores progress 44 even though the label shows 17.
            editor.putInt("sidelauncher_view_ignition_bar_thickness_factor" , progress);
            editor.commit();
            
        	intent = new Intent(context,MainService.class);				
			intent.setAction("show");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startService(intent);
			sendTempMarkBar(initialIndex,false);
            
        } 
    }
	
	/**
	 * Reloads every control from the preferences each time the activity comes to the front. It
	 * also binds the color and adjustment buttons again, replacing their previous listeners, and
	 * handles the first-install extra last.
	 */
	@Override
	protected void onResume(){
		super.onResume();
	
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When change_to_english is set, the JVM default locale and the base context's resource
        // configuration are both switched to English. This happens after onCreate has already
        // inflated the layout.
        if(prefs.getBoolean("change_to_english", false)){
            Locale loc = Locale.ENGLISH;
            Locale.setDefault(loc);

            Configuration config = new Configuration();
            config.locale = loc;            
            getBaseContext().getResources().updateConfiguration(config, 

                  getBaseContext().getResources().getDisplayMetrics());   
        }

		// Shadows the field of the same name. The picker, the dialog builder and the seek bar
		// listener cast below all use this local, which is this activity.
		final Context context = this;

		// The ignition bar counts as enabled by default. When it is disabled, the whole block of
		// bar settings is hidden with GONE and takes no space.
		boolean isIgnitionBarEnabled = prefs.getBoolean("sidelauncher_view_ignition_bar_enabled" , true);
		LinearLayout ignitionSettings = (LinearLayout)findViewById(R.id.layout_ignition_settings);
		if(isIgnitionBarEnabled){
			ignitionSettings.setVisibility(View.VISIBLE);
		}else{
			ignitionSettings.setVisibility(View.GONE);
		}
		
		int tileSize = prefs.getInt("sidelauncher_view_tile_size_factor" , defaultTileSize);
		// setProgress updates the label through onProgressChanged only when the progress actually
		// changes, so the explicit setText covers the unchanged case.
		tileSizeSeekBar.setProgress(tileSize);
		tileSizeValueText.setText(String.valueOf(tileSize+30)+"%");

		int iconSize = prefs.getInt("sidelauncher_view_icon_size_factor" , 75);
		iconSizeSeekBar.setProgress(iconSize);
		iconSizeValueText.setText(String.valueOf(iconSize+20)+"%");
		

		// Uses the iconsPerColumn read in onCreate; the row index is read fresh on each resume.
		columnValueText.setText(String.valueOf(iconsPerColumn+1));
		iconsPerRow = prefs.getInt("sidelauncher_view_icon_count_per_row",2);
		rowValueText.setText(String.valueOf(iconsPerRow+2));
		
		// Same default as defColor in the color button's listener.
		int ignitionBarColor = prefs.getInt("sidelauncher_view_ignition_bar_color",0x3fffff00);
		colorSample.setBackgroundColor(ignitionBarColor);

		
		//一端目のスピナーの初期化
		int spinnerValue = 0;
		Spinner spinner = (Spinner) findViewById(R.id.spinner_sidelauncher_view_ignition_bar_side);
		String ignitionBarSide = prefs.getString("sidelauncher_view_ignition_bar_side", "0");
		String[] entrys = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_side);
		String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_side);
		// Finds the saved value among the entry values. The loop runs over the entries array's
		// length, so both arrays must have the same length. With no match the first item is
		// selected, and with duplicates the last match wins.
		for(int i=0,length=entrys.length;i<length;i++){
			if(ignitionBarSide.equals(entryValues[i])){
				spinnerValue = i;
			}
		}

		spinner.setSelection(spinnerValue);
		
		//2端目のスピナーの初期化
		spinnerValue = 0;
		spinner = (Spinner) findViewById(R.id.spinner_sidelauncher_view_ignition_bar_position);
		// The default position string is "1", while the side default is "0".
		String ignitionBarPosition = prefs.getString("sidelauncher_view_ignition_bar_position", "1");
		entrys = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_position);
		entryValues = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_position);
		for(int i=0,length=entrys.length;i<length;i++){
			if(ignitionBarPosition.equals(entryValues[i])){
				spinnerValue = i;
			}
		}
		spinner.setSelection(spinnerValue);
		
		//ページカウントの設定
		spinnerValue = 0;
		spinner = (Spinner) findViewById(R.id.spinner_max_page_count);
		// Defaults to "2". This string is also parsed below to enable the page check boxes, so it
		// must be numeric.
		String pageCountString = prefs.getString("sidelauncher_max_page_count", "2");
		entrys = getResources().getStringArray(R.array.entries_list_sidelauncher_max_page_count);
		entryValues = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_max_page_count);
		for(int i=0,length=entrys.length;i<length;i++){
			if(pageCountString.equals(entryValues[i])){
				spinnerValue = i;
			}
		}
		spinner.setSelection(spinnerValue);
		
		//auto size 
		boolean checked = prefs.getBoolean("sidelauncher_launcher_tile_disable_auto_size", false);
		CheckBox checkBox = (CheckBox)findViewById(R.id.sidelauncher_launcher_tile_disable_auto_size);
		checkBox.setChecked(checked);
		
		//一ページ目から始める
		checkBox = (CheckBox)findViewById(R.id.checkBox_start_first_page);
		checked = prefs.getBoolean("sidelauncher_start_page_first", false);
		checkBox.setChecked(checked);
        // Same rule as in the page-count listener: enabled only for more than one page.
        if(Integer.parseInt(pageCountString)>1){
            checkBox.setEnabled(true);
        }else{
            checkBox.setEnabled(false);
        }
		
        //編集中はページ位置を固定する
        checkBox = (CheckBox)findViewById(R.id.checkBox_page_fix_on_edit_mode);
		checked = prefs.getBoolean("sidelauncher_page_fix_on_edit_mode", false);
		checkBox.setChecked(checked);
        if(Integer.parseInt(pageCountString)>1){
            checkBox.setEnabled(true);
        }else{
            checkBox.setEnabled(false);
        }

		
		//サイドランチャータイトルを下方にずらす
		checkBox = (CheckBox)findViewById(R.id.checkBox_sidelauncher_lower_title_title);
		checked = prefs.getBoolean("sidelauncher_lower_title", false);
		checkBox.setChecked(checked);
		
		// A click marks the bar, then opens the picker at the stored color, with defColor as its
		// default. A chosen color updates the sample view and is committed; after a 100 ms pause
		// the service is asked to show and the bar is marked again. Cancelling changes nothing.
		ignitionColorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				sendTempMarkBar(initialIndex,false);
				int defColor = 0x3fffff00;
				int color = prefs.getInt("sidelauncher_view_ignition_bar_color", defColor);

				ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, color, defColor, getResources().getString(R.string.sidelauncher_view_ignition_bar_color_title),true,
		  				new ColorPickerDialog.ColorPickerListener() {

		  					@Override
		  					public void onColorSelected(ColorPickerDialog dialog, int selectedColor) {
		  						colorSample.setBackgroundColor(selectedColor);


		  					  	SharedPreferences.Editor editor = prefs.edit();
		  		               	editor.putInt("sidelauncher_view_ignition_bar_color" , selectedColor);
		  		               	editor.commit();

		  		               	Intent intent = new Intent(getApplicationContext(),MainService.class);
		  		               	intent.setAction("show");
		  						try {
		  							Thread.sleep(100);
		  						} catch (InterruptedException e) {
		  							e.printStackTrace();
		  						}
		  						startService(intent);
		  						sendTempMarkBar(initialIndex,false);
		  					}

		  					@Override
		  					public void onCancelled(ColorPickerDialog dialog) {
		  					}
		  				}
					);
		  		
		  		colorPickerDialog.show();
			}
		});
		
		// Each click inflates a new adjustment view and points the six bar fields at its widgets,
		// so the seek bar callbacks act on the dialog that is open. The stored values are loaded
		// before any listener is attached.
		ignitionPosAdjButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater li=LayoutInflater.from(getApplicationContext());
				View difView=li.inflate(R.layout.preference_quick_settings_ignition_adj, null);

				sendTempMarkBar(initialIndex,false);

				barLengthSeekBar = (SeekBar)difView.findViewById(R.id.seekBar_bar_length_factor);
		        barLengthValueText = (TextView)difView.findViewById(R.id.textView_bar_length_factor_value);
		        
		    	barLengthUpButton = (ImageButton)difView.findViewById(R.id.imageButtonBarLengthUp);
		        barLengthDownButton = (ImageButton)difView.findViewById(R.id.imageButtonBarLengthDown);
		        
		        adjLengthSeekBar = (SeekBar)difView.findViewById(R.id.seekBar_adj_length_factor);
		        adjLengthValueText = (TextView)difView.findViewById(R.id.textView_adj_length_factor_value);
		        
		    	adjLengthUpButton = (ImageButton)difView.findViewById(R.id.imageButtonAdjLengthUp);
		        adjLengthDownButton = (ImageButton)difView.findViewById(R.id.imageButtonAdjLengthDown);
		        
		        thicknessSeekBar = (SeekBar)difView.findViewById(R.id.seekBar_thickness_factor);
		        thicknessValueText = (TextView)difView.findViewById(R.id.textView_thickness_factor_value);
		        
		    	thicknessUpButton = (ImageButton)difView.findViewById(R.id.imageButtonThicknessUp);
		        thicknessDownButton = (ImageButton)difView.findViewById(R.id.imageButtonThicknessDown);
		        
				//initialize ignition bar settings
		        int ignitionBarLengthFactor = prefs.getInt("sidelauncher_view_ignition_bar_length_factor" , 47);
				barLengthSeekBar.setProgress(ignitionBarLengthFactor);
				barLengthValueText.setText(String.valueOf(ignitionBarLengthFactor*95/100+5)+"%");
				
		        int ignitionBarAdjLengthFactor = prefs.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor" , 25);
		        adjLengthSeekBar.setProgress(ignitionBarAdjLengthFactor);
				int base = 25;
            	
            	int value = ignitionBarAdjLengthFactor-base;
            	String replaceString = "";
            	if(value>0){
            		replaceString = "+" + String.valueOf(value);
            	}else{
            		replaceString = String.valueOf(value);
            	}
				adjLengthValueText.setText(replaceString+"%");
				
		        int ignitionBarThickness = prefs.getInt("sidelauncher_view_ignition_bar_thickness_factor" , 44);
		        thicknessSeekBar.setProgress(ignitionBarThickness);
		        thicknessValueText.setText(String.valueOf(ignitionBarThickness*36/100+2));
		        
		        
		        //複数回SeekBarをタッチした際には、同じコンテキストでリスナするようにしておく
			    barLengthSeekBar.setOnSeekBarChangeListener((OnSeekBarChangeListener)context);
			    adjLengthSeekBar.setOnSeekBarChangeListener((OnSeekBarChangeListener)context);
			    thicknessSeekBar.setOnSeekBarChangeListener((OnSeekBarChangeListener)context);
			    
			    // Steps by one within 0 and getMax() and saves through onStopTrackingTouch, as the
			    // size buttons do.
			    barLengthDownButton.setOnClickListener(new OnClickListener(){
					
					@Override
					public void onClick(View v){
						int progress = barLengthSeekBar.getProgress();
						int min = 0;
						if(progress - 1 < min){
							progress = min;
						}else{
							progress -= 1;
						}
						
						barLengthSeekBar.setProgress(progress);
						barLengthSeekBar.invalidate();
						
						onStopTrackingTouch(barLengthSeekBar);
					
					}
				});
				
			    barLengthUpButton.setOnClickListener(new OnClickListener(){
					
					@Override
					public void onClick(View v){
						int progress = barLengthSeekBar.getProgress();
						int max = barLengthSeekBar.getMax();
						if(progress + 1 >max){
							progress = max;
						}else{
							progress += 1;
						}
						
						barLengthSeekBar.setProgress(progress);
						barLengthSeekBar.invalidate();
						
						onStopTrackingTouch(barLengthSeekBar);
					
					}
				});

				
			    adjLengthDownButton.setOnClickListener(new OnClickListener(){
					
					@Override
					public void onClick(View v){
						int progress = adjLengthSeekBar.getProgress();
						int min = 0;
						if(progress - 1 < min){
							progress = min;
						}else{
							progress -= 1;
						}
						
						adjLengthSeekBar.setProgress(progress);
						adjLengthSeekBar.invalidate();
						
						onStopTrackingTouch(adjLengthSeekBar);
					
					}
				});
						
			    adjLengthUpButton.setOnClickListener(new OnClickListener(){
					
					@Override
					public void onClick(View v){
						int progress = adjLengthSeekBar.getProgress();
						int max = adjLengthSeekBar.getMax();
						if(progress + 1 >max){
							progress = max;
						}else{
							progress += 1;
						}
						
						adjLengthSeekBar.setProgress(progress);
						adjLengthSeekBar.invalidate();
						
						onStopTrackingTouch(adjLengthSeekBar);
					
					}
				});
			    thicknessDownButton.setOnClickListener(new OnClickListener(){
					
					@Override
					public void onClick(View v){
						int progress = thicknessSeekBar.getProgress();
						int min = 0;
						if(progress - 1 < min){
							progress = min;
						}else{
							progress -= 1;
						}
						
						thicknessSeekBar.setProgress(progress);
						thicknessSeekBar.invalidate();
						
						onStopTrackingTouch(thicknessSeekBar);
					
					}
				});
						
				thicknessUpButton.setOnClickListener(new OnClickListener(){
					
					@Override
					public void onClick(View v){
						int progress = thicknessSeekBar.getProgress();
						int max = thicknessSeekBar.getMax();
						if(progress + 1 >max){
							progress = max;
						}else{
							progress += 1;
						}
						
						thicknessSeekBar.setProgress(progress);
						thicknessSeekBar.invalidate();
						
						onStopTrackingTouch(thicknessSeekBar);
					
					}
				});
				
				// The dialog has only a close button, and values are saved as they change, so
				// closing needs no extra step. setView with zero spacing lets the view reach the
				// dialog's edges.
				AlertDialog dialog = new AlertDialog.Builder(context)
		    	.setPositiveButton(R.string.sidelauncher_app_current_tasks_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
		    	.create();
		    	
		    	dialog.setTitle(R.string.sidelauncher_view_ignition_bar_position_adjust_factor_title);
		    	dialog.setView(difView,0,0,0,0);
				dialog.show();

			}
		});
		
		// Acts only when the launching intent carries firstInstall set to true. It asks
		// MainService to show the status bar icon, shows the long-press tutorial, and sets
		// tutorialShown so later resumes of this instance skip both.
		if(this.getIntent()!=null && this.getIntent().getExtras()!=null){
			Bundle extras = getIntent().getExtras();
			if(extras.getBoolean("firstInstall", false)){
				if(!tutorialShown){
					Intent intent = new Intent(this,MainService.class);
					intent.setAction("com.lansator.litesub.controller.MainService.show_statusbar_icon");
					startService(intent);
					
					showLongPressTutorial();
					tutorialShown = true;
				}
			}
		}
		
		
	}


}
