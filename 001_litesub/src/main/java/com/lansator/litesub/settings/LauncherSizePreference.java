/*
 * Custom preference row that inflates a launcher layout settings panel and binds it directly to
 * the default SharedPreferences. On each onBindView, bindViews loads the stored column and row
 * counts, tile and icon size factors, position mode, maximum page count and three checkbox flags
 * into the widgets. It then attaches listeners that write each change back with commit. Both seek
 * bars use this object as their listener: onProgressChanged only refreshes the percentage text,
 * while onStopTrackingTouch also saves the value, which is why the step buttons call it themselves
 * after setProgress.
 */
package com.lansator.litesub.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;

public class LauncherSizePreference 
	extends Preference 
	implements SeekBar.OnSeekBarChangeListener {
	private Context context;
    private LayoutInflater layoutInflater;
    private View rootView;
    
    // タイルデータの個数設定
    private ImageButton addColumnButton;
    private ImageButton removeColumnButton;
    private ImageButton addRowButton;
    private ImageButton removeRowButton;
    private TextView columnCountText;
    private TextView rowCountText;
    /**
     * Stored column count; the screen shows it plus one, so the range 0 to 9 appears as 1 to 10.
     */
    private int columnCount;
    /**
     * Stored row count; the screen shows it plus two, so the range -1 to 8 appears as 1 to 10.
     */
    private int rowCount;
    private final int minColumnCount = 0;
    private final int minRowCount = -1;
    private final int maxColumnCount=9;
    private final int maxRowCount=8;
    
    private RadioGroup tilePositionGroup;
    private RadioButton absolutePositionButton;
    private RadioButton relativePositionButton;
    
    private SeekBar tileSizeSeekBar;
    private TextView tileSizeValueText;
    private ImageButton tileSizeUpButton;
    private ImageButton tileSizeDownButton;
    private SeekBar iconSizeSeekBar;
    private TextView iconSizeValueText;
    private ImageButton iconSizeUpButton;
    private ImageButton iconSizeDownButton;
    /**
     * Tile size progress used when none is stored; it is shown as 80 percent because the label
     * adds 30.
     */
    private final int defaultTileSizeFactor=50;

    
    public LauncherSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
    
    /**
     * Looks every widget up in the given view and overwrites the cached fields, so after a rebind
     * the listeners and seek bar callbacks act on the newest view. Each preference write here
     * commits synchronously.
     */
    private void bindViews(final View view){
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        addColumnButton = (ImageButton)view.findViewById(R.id.imageButton_add_column);
        removeColumnButton = (ImageButton)view.findViewById(R.id.imageButton_remove_column);
        addRowButton = (ImageButton)view.findViewById(R.id.imageButton_add_row);
        removeRowButton = (ImageButton)view.findViewById(R.id.imageButton_remove_row);
        tilePositionGroup = (RadioGroup)view.findViewById(R.id.radioGroup_tile_position);
        absolutePositionButton = (RadioButton)view.findViewById(R.id.radioButton_absolutePosition);
        relativePositionButton= (RadioButton)view.findViewById(R.id.radioButton_relativePosition);
        
        columnCountText = (TextView)view.findViewById(R.id.textView_column);
        rowCountText = (TextView)view.findViewById(R.id.textView_row);

        // コントローラのサイズ//
        tileSizeSeekBar = (SeekBar)view.findViewById(R.id.seekBar_tile_size_factor);
        tileSizeValueText = (TextView)view.findViewById(R.id.textView_tile_size_factor_value);
        int progress = prefs.getInt("sidelauncher_view_tile_size_factor", defaultTileSizeFactor);
        tileSizeSeekBar.setProgress(progress);
        // Labels the tile size as progress plus 30 percent, so the default 50 reads 80%.
        tileSizeValueText.setText(String.valueOf(progress+30)+"%");

        // アイコンのサイズ//
        iconSizeSeekBar = (SeekBar)view.findViewById(R.id.seekBar_icon_size_factor);
        iconSizeValueText = (TextView)view.findViewById(R.id.textView_icon_size_factor_value);
        progress = prefs.getInt("sidelauncher_view_icon_size_factor", 75);
        iconSizeSeekBar.setProgress(progress);
        // Labels the icon size as progress plus 20 percent, so the default 75 reads 95%.
        iconSizeValueText.setText(String.valueOf(progress+20)+"%");
        tileSizeUpButton = (ImageButton)view.findViewById(R.id.imageButtonTileSizeUp);
        tileSizeDownButton = (ImageButton)view.findViewById(R.id.imageButtonTileSizeDown);

        
        // Both counts default to 2, which shows as 3 columns and 4 rows.
        columnCount = prefs.getInt("sidelauncher_view_icon_count_per_column", 2);
        columnCountText.setText(String.valueOf(columnCount+1));
        rowCount = prefs.getInt("sidelauncher_view_icon_count_per_row", 2);
        rowCountText.setText(String.valueOf(rowCount+2));
        iconSizeUpButton = (ImageButton)view.findViewById(R.id.imageButtonIconSizeUp);
        iconSizeDownButton = (ImageButton)view.findViewById(R.id.imageButtonIconSizeDown);
        
        
        addColumnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each count button vibrates for 50 ms before it changes the count.
				Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE); 
				vibrator.vibrate(50);    	
				// Clamps at maxColumnCount: at 9, another press keeps 9 (shown as 10) and still
				// rewrites the same value.
				if( (columnCount+1) > maxColumnCount) {
					columnCount = maxColumnCount;
				}else{
					columnCount++;
				}
				columnCountText.setText(String.valueOf(columnCount+1));
		        SharedPreferences.Editor editor = PreferenceManager
		            .getDefaultSharedPreferences(getContext())
		            .edit();
		        editor.putInt("sidelauncher_view_icon_count_per_column", columnCount);
		        editor.commit();
			}
		});
        removeColumnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE); 
				vibrator.vibrate(50);				
				// The lower bound here is the literal 0, which matches minColumnCount.
				if( (columnCount-1) < 0) {
					columnCount = 0;
				}else{
					columnCount--;
				}
				columnCountText.setText(String.valueOf(columnCount+1));
		        SharedPreferences.Editor editor = PreferenceManager
		            .getDefaultSharedPreferences(getContext())
		            .edit();
		        editor.putInt("sidelauncher_view_icon_count_per_column", columnCount);
		        editor.commit();
			}
		});
        addRowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE); 
				vibrator.vibrate(50);				
				if( (rowCount+1) > maxRowCount) {
					rowCount = maxRowCount;
				}else{
					rowCount++;
				}
				rowCountText.setText(String.valueOf(rowCount+2));
		        SharedPreferences.Editor editor = PreferenceManager
		            .getDefaultSharedPreferences(getContext())
		            .edit();
		        editor.putInt("sidelauncher_view_icon_count_per_row", rowCount);
		        editor.commit();
			}
		});
        removeRowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE); 
				vibrator.vibrate(50);    			
				// Rows may go down to minRowCount, -1, which the label shows as 1.
				if( (rowCount-1) < minRowCount) {
					rowCount = minRowCount;
				}else{
					rowCount--;
				}
				rowCountText.setText(String.valueOf(rowCount+2));
		        SharedPreferences.Editor editor = PreferenceManager
		            .getDefaultSharedPreferences(getContext())
		            .edit();
		        editor.putInt("sidelauncher_view_icon_count_per_row", rowCount);
		        editor.commit();
			}
		});

        // Tile Size Seek Barの設定
        tileSizeSeekBar.setOnSeekBarChangeListener(this);
        iconSizeSeekBar.setOnSeekBarChangeListener(this);

        tileSizeDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = tileSizeSeekBar.getProgress();
				progress--;
				// Clamps at 0 before setProgress. setProgress alone only reaches
				// onProgressChanged, so the onStopTrackingTouch call below is what stores the new
				// value.
				if( progress < 0 )progress = 0;
				tileSizeSeekBar.setProgress(progress);
				tileSizeSeekBar.invalidate();
				
				onStopTrackingTouch(tileSizeSeekBar);
			}
		});
        tileSizeUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = tileSizeSeekBar.getProgress();
				int max = tileSizeSeekBar.getMax();
				progress++;
				// The upper limit comes from the bar's own getMax, so it follows whatever maximum
				// the layout sets.
				if( progress > max )progress = max;
				tileSizeSeekBar.setProgress(progress);
				tileSizeSeekBar.invalidate();
				onStopTrackingTouch(tileSizeSeekBar);
			}
		});
        iconSizeDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = iconSizeSeekBar.getProgress();
				progress--;
				if( progress < 0 )progress = 0;
				iconSizeSeekBar.setProgress(progress);
				iconSizeSeekBar.invalidate();
				// Uses the same step-then-save pattern as the tile buttons, so the icon factor is
				// written under its own key.
				onStopTrackingTouch(iconSizeSeekBar);
			}
		});
        iconSizeUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int progress = iconSizeSeekBar.getProgress();
				int max = iconSizeSeekBar.getMax();
				progress++;
				if( progress > max )progress = max;
				iconSizeSeekBar.setProgress(progress);
				iconSizeSeekBar.invalidate();
				onStopTrackingTouch(iconSizeSeekBar);
			}
		});

		
        // Absolute position is selected when the flag has never been stored.
        if(prefs.getBoolean("sidelauncher_menu_position_fix", true) == true){
        	absolutePositionButton.setChecked(true);
        	relativePositionButton.setChecked(false);
        }else{
        	absolutePositionButton.setChecked(false);
        	relativePositionButton.setChecked(true);        	
        }
        absolutePositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        SharedPreferences.Editor editor = PreferenceManager
			            .getDefaultSharedPreferences(getContext())
			            .edit();
			        editor.putBoolean("sidelauncher_menu_position_fix", true);
			        editor.commit();
			        
	        	// Commits before calling MainService.openSideLauncher and passes the same boolean
	        	// that was just stored.
	        	MainService.openSideLauncher(getContext(), true, 2, -1, -1);
			}
		});
        relativePositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        SharedPreferences.Editor editor = PreferenceManager
			            .getDefaultSharedPreferences(getContext())
			            .edit();
			        editor.putBoolean("sidelauncher_menu_position_fix", false);
			        editor.commit();
			   
	        	// Mirrors the absolute button but stores and passes false.
	        	MainService.openSideLauncher(getContext(), false, 2, -1, -1);
			}
		});

        Spinner spinner = (Spinner)view.findViewById(R.id.spinner_max_page_count);
        final String pageCountValue = prefs.getString("sidelauncher_max_page_count", "2");
        String[] pageLists = view.getResources().getStringArray(R.array.entries_list_sidelauncher_max_page_count);
        String[] pageValueLists = view.getResources().getStringArray(R.array.entryvalues_list_sidelauncher_max_page_count);
        // Selects the index whose entry value equals the stored string. With no match the first
        // entry stays selected; with duplicate matches the last one wins.
        int selectNo = 0;
        for( int i = 0 ;i<pageLists.length;i++){
        	if(pageCountValue.equals(pageValueLists[i])) selectNo = i;
        }
        spinner.setSelection(selectNo);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
		        // Saves the page count as the position plus one rather than reading the entry
		        // values array, so position 0 stores "1".
		        String page = String.valueOf(position+1);

		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putString("sidelauncher_max_page_count", page);
		        editor.commit();
		        
		        int cp = prefs.getInt("sidelauncher_current_page", 0);
		        // Keeps the current page inside the new range: with a page count of 2 and a stored
		        // current page of 3, it becomes 1.
		        if( cp >= Integer.parseInt(page)){
		        	editor.putInt("sidelauncher_current_page", (Integer.parseInt(page))-1);
		        	editor.commit();
		        }
		        
            	// Looks the checkboxes up in the bound view; the two page options are enabled only
            	// when more than one page is allowed.
            	CheckBox cb = (CheckBox)view.findViewById(R.id.checkBox_start_first_page);
            	if( cb != null ){
            		if( Integer.parseInt(page) > 1 ){
            			cb.setEnabled(true);
            		}else{
            			cb.setEnabled(false);
            		}
            	}
		        
            	cb = (CheckBox)view.findViewById(R.id.checkBox_page_fix_on_edit_mode);
            	if( cb != null ){
            		if( Integer.parseInt(page) > 1 ){
            			cb.setEnabled(true);
            		}else{
            			cb.setEnabled(false);
            		}
            	}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        
        // Each checkbox is set from its stored flag before its listener is attached, so restoring
        // the state writes nothing back.
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.sidelauncher_launcher_tile_disable_auto_size);
        checkBox.setChecked(prefs.getBoolean("sidelauncher_launcher_tile_disable_auto_size", false));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putBoolean("sidelauncher_launcher_tile_disable_auto_size", isChecked);
			    editor.commit();
			}        	
        });
        
        checkBox = (CheckBox)view.findViewById(R.id.checkBox_start_first_page);
        checkBox.setChecked(prefs.getBoolean("sidelauncher_start_page_first", false));
        // Integer.parseInt throws if the stored page count string is not a number.
        if( Integer.parseInt(pageCountValue) > 1 ){
        	checkBox.setEnabled(true);
        }else{
        	checkBox.setEnabled(false);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putBoolean("sidelauncher_start_page_first", isChecked);
			    editor.commit();
			}        	
        });
        
        checkBox = (CheckBox)view.findViewById(R.id.checkBox_page_fix_on_edit_mode);
        checkBox.setChecked(prefs.getBoolean("sidelauncher_page_fix_on_edit_mode", false));
        if( Integer.parseInt(pageCountValue) > 1 ){
        	checkBox.setEnabled(true);
        }else{
        	checkBox.setEnabled(false);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
			    editor.putBoolean("sidelauncher_page_fix_on_edit_mode", isChecked);
			    editor.commit();
			}        	
        });
	}
    
    @Override
    protected void onBindView(View v) {
        // bindViews runs before the standard Preference binding, so the cached fields already
        // point at this view when the superclass binds it.
        bindViews(v);
        
        super.onBindView(v);
    }
    
    @Override
    protected View onCreateView(final ViewGroup parent) {
        // Inflates without attaching to the parent; the framework places the returned view, and a
        // reference is kept in rootView.
        rootView = layoutInflater.inflate(R.layout.preference_launcher_size, null, false);
        return rootView;
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Updates only the label while the bar moves, including during setProgress calls from the
		// step buttons; saving is left to onStopTrackingTouch.
		if( seekBar.equals(tileSizeSeekBar)){
			tileSizeValueText.setText(String.valueOf(progress+30)+"%");
		}else if( seekBar.equals(iconSizeSeekBar)){
			iconSizeValueText.setText(String.valueOf(progress+20)+"%");
		}else{
			return;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress;
		// Writes the bar's final progress under its own key and refreshes its label; a bar that
		// matches neither known bar is ignored.
		if( seekBar.equals(tileSizeSeekBar)){
			progress = seekBar.getProgress();
			tileSizeValueText.setText(String.valueOf(progress+30)+"%");
	        SharedPreferences.Editor editor = PreferenceManager
	                .getDefaultSharedPreferences(getContext())
	                .edit();
	        editor.putInt("sidelauncher_view_tile_size_factor", progress);
	        editor.commit();
		}else if( seekBar.equals(iconSizeSeekBar)){
			progress = seekBar.getProgress();
			iconSizeValueText.setText(String.valueOf(progress+20)+"%");
	        SharedPreferences.Editor editor = PreferenceManager
	                .getDefaultSharedPreferences(getContext())
	                .edit();
	        editor.putInt("sidelauncher_view_icon_size_factor", progress);
	        editor.commit();			
		}
		else{
			return;
		}
	}
}
