package com.lansator.litesub.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.google.android.gms.ads.AdView;
import com.lansator.litesub.R;
import com.lansator.litesub.controller.AdScheduler;
import com.lansator.litesub.sidelauncher.SideLauncherDbHelper;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class SettingsTabSideLauncherActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	
	private final int iconSize;
	Context context;
	private List<AppItem> appItemList;
	private List<Boolean> appCheckedList;
	
	// Manage ads
	private boolean changed = false;
	private AdView adView = null;
	private boolean isAdShown;
	
    /**
     * Callback method called when activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
		isAdShown = false;
		if(adView != null){
			// Child views are removed before destroy(), and the field is cleared so that no later
			// callback touches a destroyed view.
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
    }
    /**
     * Callback method called when activity is suspended.
     */
    @Override
    protected void onPause() {
    	// The ad is paused before super.onPause(). The listener is unregistered here to pair with
    	// the registration in onResume.
    	if(adView != null)adView.pause();
		isAdShown = false;
		super.onPause();
		// Unregister change listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }
    
    
    /**
     * Callback method called when preference tree is clicked.
     */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		
		if(preference != null){
			// The ignition bar settings screen calls sendTempMarkBar with true and returns at
			// once.
			if(preference.getKey().equals("sidelauncher_ignition_bar1_settings")){
				sendTempMarkBar(0,true);
				return true;
			}
			// The bar colour preference calls sendTempMarkBar with false and falls through. Every
			// path returns true.
			if(preference.getKey().equals("sidelauncher_view_ignition_bar_color")){
				sendTempMarkBar(0,false);
			}
    	}
    	return true;
	}
    
    /**
     * Callback method called when activity is resumed.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
    	isAdShown = true;

    	// super.onResume() runs before the ad is resumed and the change listener is registered.
    	// onPause undoes both in the reverse order.
    	super.onResume();
		if(adView != null)adView.resume();
	    // Register change listener
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    // Show ad if preference remove_ad is not set
	    if((!preferences.getBoolean("remove_ad", false)) && AdScheduler.isOpenAdDue(context)){
			if(adView == null){
				// The banner is created at most once per activity instance. Later resumes reuse it
				// even if the ad conditions change.
				adView = SettingsTabControllerActivity.createBannerAd(this);
			}
		}
		
	    // The English locale is re-applied on every resume and changes the process default locale.
	    // Summaries built in onCreate were resolved before this runs.
	    if (preferences.getBoolean("change_to_english", false)) {
	    	Locale locale = Locale.ENGLISH;
		    Locale.setDefault(locale);
		    Configuration config = new Configuration();
		    config.locale = locale;
		    getBaseContext().getResources().updateConfiguration(config,
		          getBaseContext().getResources().getDisplayMetrics());
		}
    }
    
    /**
     * An event listener which is called when the floating icon image preference is clicked
     */

    private static class FloatingIconImageClickListener implements OnPreferenceClickListener{
		/**
		 * The activity is held only through a weak reference, so the listener does not keep it
		 * alive.
		 */
		private WeakReference<SettingsTabSideLauncherActivity> activityRef;
		FloatingIconImageClickListener(SettingsTabSideLauncherActivity activity) { activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if(preference.getKey().equals("sidelauncher_view_floating_icon_image_change")){
				// 501 is the request code passed to the icon picker for the floating icon image.
				activityRef.get().showIconPickerDialog(501);
			}
			return true;
		}
    }
    
	private static class PageNameChangeClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	PageNameChangeClickListener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
    	
        public boolean onPreferenceClick(Preference preference) {
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), PageNameChangeActivity.class);
            settingsRef.get().startActivity(intent);
            return true;
        }
    };


	private static class PageChangeSoundClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	PageChangeSoundClickListener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		
        public boolean onPreferenceClick(Preference preference) {
        	//Open sound selecting activity
        	int index = 4;
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), SoundSelectionDialogActivity.class);
        	intent.putExtra("index", index);
            // All sound pickers share request code 550. Only the "index" extra tells them apart: 0
            // ignition bar, 1 floating icon, 2 tile open, 3 item select, 4 page change.
            settingsRef.get().startActivityForResult(intent,550);
        	
        	return true;
        }
    };
    
	/**
     * An event listener which is called when the preference is clicked
     */
    private static class ItemSelectSoundClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	ItemSelectSoundClickListener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		
        public boolean onPreferenceClick(Preference preference) {
        	//Open sound selecting activity
        	int index = 3;
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), SoundSelectionDialogActivity.class);
        	intent.putExtra("index", index);
            // Index 3 is the tile item-select sound slot.
            settingsRef.get().startActivityForResult(intent,550);
        	
        	return true;
        }
    };
    /**
     * An event listener which is called when the preference is clicked
     */
    private static class SoundSelectionIndex2Listener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	SoundSelectionIndex2Listener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
    	
        public boolean onPreferenceClick(Preference preference) {
        	//Open sound selecting activity
        	int index = 2;
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), SoundSelectionDialogActivity.class);
        	intent.putExtra("index", index);
            // Index 2 is the tile-open sound slot.
            settingsRef.get().startActivityForResult(intent,550);
        	
        	return true;
        }
    };
    /**
     * An event listener which is called when the preference is clicked
     */
    private static class FloatingIconSoundClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	FloatingIconSoundClickListener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		
        public boolean onPreferenceClick(Preference preference) {
        	//Open sound selecting activity
        	int index = 1;
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), SoundSelectionDialogActivity.class);
        	intent.putExtra("index", index);
            // Index 1 is the floating icon sound slot.
            settingsRef.get().startActivityForResult(intent,550);
        	
        	return true;
        }
    };
    /**
     * An event listener which is called when the preference is clicked
     */
    private static class IgnitionBarSoundClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	IgnitionBarSoundClickListener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		
        public boolean onPreferenceClick(Preference preference) {
        	//Open sound selecting activity
        	int index = 0;
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), SoundSelectionDialogActivity.class);
        	intent.putExtra("index", index);
            // Index 0 is the ignition bar sound slot.
            settingsRef.get().startActivityForResult(intent,550);
        	
        	return true;
        }
    };
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    addPreferencesFromResource(R.xml.preference_sidelauncher);
	    // context must be assigned before the preference lookups below and before onResume uses
	    // it.
	    context = this;
	    
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Ignition bar
		int longPressInt;

		// Ignition bar screen
		PreferenceScreen ignitionBarScreen = (PreferenceScreen)findPreference("sidelauncher_ignition_bar1_settings");
		boolean option8 = preferences.getBoolean("sidelauncher_view_ignition_bar_enabled", true);
		// The summary is first set from a string resource and then read back. This is why
		// getSummary() returns resolved text that can be wrapped in a coloured span.
		ignitionBarScreen.setSummary((option8)?R.string.sidelauncher_ignition_bar_enabled:R.string.sidelauncher_ignition_bar_disabled);
		SpannableString  s = new SpannableString(ignitionBarScreen.getSummary());
	    int color = (option8)?Color.argb(255, 0, 100, 100):Color.argb(255, 50, 50, 50);
	    s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
		// The coloured span replaces the plain summary: teal when enabled, grey when disabled.
		ignitionBarScreen.setSummary(s);

		// Ignition bar side
		ListPreference listPref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_side");
		String value = preferences.getString("sidelauncher_view_ignition_bar_side", "0");
		String [] array = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_side);
		String [] arrayValue = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_side);
		String matched_value="";
		// The entries and entry-values arrays are walked with one index, so the values array must
		// be at least as long as the entries array. If nothing matches, the summary stays empty;
		// if several match, the last one wins.
		for(int ii=0; ii<array.length; ii++){
			if(value.equals(arrayValue[ii]))matched_value=array[ii];
		}
		
		// The list's default is set to the value currently stored, not to a fixed default.
		listPref.setDefaultValue(value);
		listPref.setSummary(matched_value);
		
		// Ignition bar orientation control
		listPref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_orientation_control");
		value = preferences.getString("sidelauncher_view_ignition_bar_orientation_control", "0");
		array = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_orientation_control);
		arrayValue = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_orientation_control);
		matched_value="";
		for(int ii=0; ii<array.length; ii++){
			if(value.equals(arrayValue[ii]))matched_value=array[ii];
		}
		
		listPref.setDefaultValue(value);
		listPref.setSummary(matched_value);
		
		// Ignition bar position
		listPref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_position");
		value = preferences.getString("sidelauncher_view_ignition_bar_position", "1");
		array = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_position);
		arrayValue = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_position);
		matched_value="";
		for(int ii=0; ii<array.length; ii++){
			if(value.equals(arrayValue[ii]))matched_value=array[ii];
		}
		
		listPref.setDefaultValue(value);
		listPref.setSummary(matched_value);
		
		// Ignition bar length
		SeekBarPreference pref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_length_factor");
		int len_value = preferences.getInt("sidelauncher_view_ignition_bar_length_factor", 47);
		pref.setDefaultValue(len_value);
		// Maps the stored 0..100 slider value to a 5..100 percent label with integer division. For
		// example, the default 47 gives 95*47/100 = 44, plus 5, so "49%". Multiplying before
		// dividing keeps the result from collapsing to 5.
		len_value = (100 - 5)*len_value/100+5; // int2percent
		pref.setSummary(String.valueOf(len_value)+"%");
		
		// Ignition bar position adjust
		pref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_positon_adjust_factor");
        len_value = preferences.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor", 25);
        // The position offset is centred on 25, so the default shows 0%. Only positive offsets get
        // an explicit "+"; negative ones already carry their "-" from String.valueOf, e.g. 20
        // shows "-5%".
        len_value-=25;
        pref.setSummary(len_value>0?"+"+String.valueOf(len_value)+"%":String.valueOf(len_value)+"%");
        
		// Ignition bar thickness
		pref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_thickness_factor");
		len_value = preferences.getInt("sidelauncher_view_ignition_bar_thickness_factor", 44);
		pref.setDefaultValue(len_value);
		// The label is 2 plus 36% of the stored value, truncated. The default 44 gives 1584/100 =
		// 15, plus 2, so 17. A stored 100 would give 38.
		len_value = 2+len_value*36/100;
		pref.setSummary(String.valueOf(len_value));
		
		// Wiping sensitivity
		pref = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_swipe_sensitivity");
        len_value = preferences.getInt("sidelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
        // Sensitivity is centred on 50, so the stored default reads as 0 and lower values read as
        // negative.
        len_value-=50;
        pref.setSummary(String.valueOf(len_value));
        
		// Scrolling sensitivity
		pref = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_scroll_sensitivity");
        len_value = preferences.getInt("sidelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
        // Same centring as the swipe sensitivity: 50 is shown as 0.
        len_value-=50;
        pref.setSummary(String.valueOf(len_value));

		// Long press duration
		pref = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_long_press_duration");
		len_value = preferences.getInt("sidelauncher_ignition_bar_gesture_long_press_duration", 5);
		// Each slider step is 100 ms on top of a 100 ms floor. The default 5 shows "600 ms".
		len_value=len_value*100+100;
		pref.setSummary(String.valueOf(len_value)+" ms");
		
		pref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
		longPressInt = preferences.getInt("sidelauncher_view_ignition_bar_haptics_vibration_time", 50);
		pref.setSummary(String.valueOf(longPressInt)+"msec");
		// The vibration time slider is only editable while haptic feedback is on. For the ignition
		// bar that feedback defaults to true.
		pref.setEnabled((preferences.getBoolean("sidelauncher_view_ignition_bar_haptics_feedback", true)));

		// Set gesture
		Preference prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_scroll_horizontal");
		// Each gesture summary is looked up by a fixed numeric slot: 1001..1006 for ignition bar
		// gestures, 2001..2002 for tile flicks, 3020..3026 for floating icon gestures and 4000 for
		// the home key swipe.
		prefPage.setSummary(getAppNameByIndex(1001));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_scroll_down");
		prefPage.setSummary(getAppNameByIndex(1002));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_scroll_up");
		prefPage.setSummary(getAppNameByIndex(1003));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_single_tap");
		prefPage.setSummary(getAppNameByIndex(1004));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_double_tap");
		prefPage.setSummary(getAppNameByIndex(1005));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_long_press");
		prefPage.setSummary(getAppNameByIndex(1006));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));

		
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_launcher_tile_gesture_flick_down");
		prefPage.setSummary(getAppNameByIndex(2001));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_launcher_tile_gesture_flick_up");
		prefPage.setSummary(getAppNameByIndex(2002));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		
		
		
		// Tile size
		pref = (SeekBarPreference) findPreference("sidelauncher_tileedge_thickness");
		len_value = preferences.getInt("sidelauncher_tileedge_thickness", 12);
		pref.setDefaultValue(len_value);
		float thickness = (float)len_value;
		// Each step is a quarter unit, so the default 12 shows "3.0".
		thickness = thickness * (float)0.25;
		pref.setSummary(String.valueOf(thickness));
		
		// Setup floating icon screen
		PreferenceScreen floatingIconScreen = (PreferenceScreen)findPreference("sidelauncher_floating_icon1_settings");
		option8 = preferences.getBoolean("sidelauncher_view_floating_icon_enabled", false);
		floatingIconScreen.setSummary((option8)?R.string.sidelauncher_ignition_bar_enabled:R.string.sidelauncher_ignition_bar_disabled);
		s = new SpannableString(floatingIconScreen.getSummary());
	    color = (option8)?Color.argb(255, 0, 100, 100):Color.argb(255, 50, 50, 50);
	    s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
		floatingIconScreen.setSummary(s);

		// Set "long press" duration
		pref = (SeekBarPreference) findPreference("sidelauncher_floating_icon_gesture_long_press_duration");
		len_value = preferences.getInt("sidelauncher_floating_icon_gesture_long_press_duration", 20);
		// Same 100 ms step and floor as the ignition bar long press. The default 20 shows "2100
		// ms".
		len_value=len_value*100+100;
		pref.setSummary(String.valueOf(len_value)+" ms");
		
		// Set flick sensitivity
		pref = (SeekBarPreference) findPreference("sidelauncher_floating_icon_gesture_flick_sensitivity");
		len_value = preferences.getInt("sidelauncher_floating_icon_gesture_flick_sensitivity", 40);
		// The 10 is added before multiplying, so the label is (v+10)*10. The default 40 gives 500,
		// and a stored 0 gives 100.
		len_value+=10;
		len_value*=10;
		pref.setSummary(String.valueOf(len_value));

		// Set transparency
		pref = (SeekBarPreference) findPreference("sidelauncher_view_floating_icon_transparency");
		len_value = preferences.getInt("sidelauncher_view_floating_icon_transparency", 100);
		pref.setSummary(String.valueOf(len_value)+"%");
		

		prefPage = (Preference) findPreference("sidelauncher_view_floating_icon_image_change");
		prefPage.setOnPreferenceClickListener(new FloatingIconImageClickListener(this));

		prefPage = (Preference) findPreference("sidelauncher_view_floating_icon_size_change");
		prefPage.setOnPreferenceClickListener(new IconSizeClickListener(this));

		IntValueChangePreference iconVPref = (IntValueChangePreference) findPreference("sidelauncher_view_floating_icon_width");
		iconVPref.setSummary(String.valueOf(preferences.getInt("sidelauncher_view_floating_icon_width", 130)));

		iconVPref = (IntValueChangePreference) findPreference("sidelauncher_view_floating_icon_height");
		iconVPref.setSummary(String.valueOf(preferences.getInt("sidelauncher_view_floating_icon_height", 130)));

		prefPage = (Preference) findPreference("sidelauncher_view_floating_icon_size_position_reset");
		prefPage.setOnPreferenceClickListener(new ResetFloatingIconClickListener(this));

		
		// Floating icon orientation
		listPref = (ListPreference) findPreference("sidelauncher_view_floating_icon_orientation_control");
		value = preferences.getString("sidelauncher_view_floating_icon_orientation_control", "0");
		array = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_orientation_control);
		arrayValue = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_orientation_control);
		matched_value="";
		for(int ii=0; ii<array.length; ii++){
			if(value.equals(arrayValue[ii]))matched_value=array[ii];
		}
		
		listPref.setDefaultValue(value);
		listPref.setSummary(matched_value);
		
		pref = (SeekBarPreference) findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
		longPressInt = preferences.getInt("sidelauncher_view_floating_icon_haptics_vibration_time", 50);
		pref.setSummary(String.valueOf(longPressInt)+"msec");
		// Unlike the ignition bar, floating icon haptics default to off, so this slider starts
		// disabled.
		pref.setEnabled((preferences.getBoolean("sidelauncher_view_floating_icon_haptics_feedback", false)));
		
		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_flick_left");
		prefPage.setSummary(getAppNameByIndex(3020));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_flick_right");
		prefPage.setSummary(getAppNameByIndex(3021));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_flick_up");
		// Flick up uses slot 3023 and flick down uses 3022, which is not key order. Keep each
		// pairing exactly as written.
		prefPage.setSummary(getAppNameByIndex(3023));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_flick_down");
		prefPage.setSummary(getAppNameByIndex(3022));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_single_tap");
		prefPage.setSummary(getAppNameByIndex(3024));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_double_tap");
		prefPage.setSummary(getAppNameByIndex(3025));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_long_press");
		prefPage.setSummary(getAppNameByIndex(3026));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));
		
		prefPage = (Preference) findPreference("sidelauncher_homekey_swipe_start");
		prefPage.setSummary(getAppNameByIndex(4000));
		prefPage.setOnPreferenceClickListener(new HomeKeySwipeClickListener(this));
		
		PreferenceScreen homekeySwipeScreen = (PreferenceScreen) findPreference("pref_sidelauncher_homekey_swipe_start");
		// The home key swipe screen is only enabled on API 16 and above.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			homekeySwipeScreen.setEnabled(true);
		} else {
			homekeySwipeScreen.setEnabled(false);
		}

		
		// Set Ignition bar sound
		prefPage = (Preference) findPreference("sidelauncher_view_ignition_bar_sound");
		int index = preferences.getInt("sidelauncher_view_ignition_bar_sound", -1);
		// Stored sound index -1 means no sound. Other indices are shown 1-based, so index 0
		// appears as "Sound 1".
		prefPage.setSummary(index==-1?getString(R.string.sidelauncher_gesture_settings_no_action):getString(R.string.sound)+" "+String.valueOf(index+1));		
        prefPage.setOnPreferenceClickListener(new IgnitionBarSoundClickListener(this));
		
		// Set floating icon sound
		prefPage = (Preference) findPreference("sidelauncher_view_floating_icon_sound");
		index = preferences.getInt("sidelauncher_view_floating_icon_sound", -1);
		prefPage.setSummary(index==-1?getString(R.string.sidelauncher_gesture_settings_no_action):getString(R.string.sound)+" "+String.valueOf(index+1));
        prefPage.setOnPreferenceClickListener(new FloatingIconSoundClickListener(this));

	    //Set summary on the "tile open" sound preference
		prefPage = (Preference) findPreference("sidelauncher_tile_start_tile_sound");
		index = preferences.getInt("sidelauncher_tile_start_tile_sound", -1);
		prefPage.setSummary(index==-1?getString(R.string.sidelauncher_gesture_settings_no_action):getString(R.string.sound)+" "+String.valueOf(index+1));
        prefPage.setOnPreferenceClickListener(new SoundSelectionIndex2Listener(this));
        
	    //Set summary on the "tile item select" sound preference
		prefPage = (Preference) findPreference("sidelauncher_tile_item_select_sound");
		index = preferences.getInt("sidelauncher_tile_item_select_sound", -1);
		prefPage.setSummary(index==-1?getString(R.string.sidelauncher_gesture_settings_no_action):getString(R.string.sound)+" "+String.valueOf(index+1));
	    prefPage.setOnPreferenceClickListener(new ItemSelectSoundClickListener(this));

	    //Set summary on the "page change" sound preference
		prefPage = (Preference) findPreference("sidelauncher_tile_page_change_sound");
		index = preferences.getInt("sidelauncher_tile_page_change_sound", -1);
		prefPage.setSummary(index==-1?getString(R.string.sidelauncher_gesture_settings_no_action):getString(R.string.sound)+" "+String.valueOf(index+1));
	    prefPage.setOnPreferenceClickListener(new PageChangeSoundClickListener(this));
	    
	    //Ignition bar blacklist
	    PreferenceScreen blacklistScreen = (PreferenceScreen)findPreference("sidelauncher_blacklist_ignition_bar_settings");
	    blacklistScreen.setOnPreferenceClickListener(new ActivityIndexZeroClickListener(this));
		String applications = preferences.getString("sidelauncher_blacklist_ignition_bar_settings", "");
	    // An empty blacklist string means no apps are listed and is shown as disabled. Any
	    // non-empty value is shown as enabled.
	    blacklistScreen.setSummary((!applications.isEmpty())?R.string.sidelauncher_ignition_bar_enabled:R.string.sidelauncher_ignition_bar_disabled);
	    s =  new SpannableString(blacklistScreen.getSummary());
	    color = (!applications.isEmpty())?Color.argb(255, 0, 100, 100):Color.argb(255, 50, 50, 50);
	    s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
	    blacklistScreen.setSummary(s);

		//Floating icon blacklist
	    blacklistScreen = (PreferenceScreen)findPreference("sidelauncher_blacklist_floating_icon_settings");
	    blacklistScreen.setOnPreferenceClickListener(new ActivityIndexOneClickListener(this));
		applications = preferences.getString("sidelauncher_blacklist_floating_icon_settings", "");
	    // Same empty-means-disabled rule as the ignition bar blacklist.
	    blacklistScreen.setSummary((!applications.isEmpty())?R.string.sidelauncher_ignition_bar_enabled:R.string.sidelauncher_ignition_bar_disabled);
	    s =  new SpannableString(blacklistScreen.getSummary());
	    color = (!applications.isEmpty())?Color.argb(255, 0, 100, 100):Color.argb(255, 50, 50, 50);
	    s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
	    blacklistScreen.setSummary(s);
	    
	    pref = (SeekBarPreference) findPreference("sidelauncher_blacklist_monitoring_interval");
	    int init_value = preferences.getInt("sidelauncher_blacklist_monitoring_interval", 9);
		pref.setDefaultValue(init_value);
		// The interval label is (v+1)*100 ms, so a stored 0 still shows 100 ms and the default 9
		// shows 1000ms.
		pref.setSummary(String.valueOf((init_value+1)*100)+"ms");
		
		
		boolean bgEnabled = preferences.getBoolean("sidelauncher_background_image_enable", false);
		
	    //Background image "portrait" and "landscape" setting
	    IconPreferenceScreen ics1 = (IconPreferenceScreen) findPreference("sidelauncher_background_image_portrait");
	    IconPreferenceScreen ics2 = (IconPreferenceScreen) findPreference("sidelauncher_background_image_landscape");
	    SeekBarPreference trans = (SeekBarPreference) findPreference("sidelauncher_background_image_transparency");
	    len_value = preferences.getInt("sidelauncher_background_image_transparency", 100);
	    trans.setSummary(String.valueOf(len_value)+"%");
	    
	    ics1.setOnPreferenceClickListener(new BackgroundImageClickListener(this));
	    ics2.setOnPreferenceClickListener(new BackgroundImageClickListener(this));
		// Reflect settings to ui
	    ics1.setEnabled(bgEnabled);
	    ics2.setEnabled(bgEnabled);
	    trans.setEnabled(bgEnabled);
	    
	    // Show a downsampled preview of the portrait background image as icon
	    String portraitFile = preferences.getString("sidelauncher_bgimage_portrait.png", "");
	    // The stored value is a file name in app-private storage. An empty name means no image was
	    // chosen and no preview is loaded.
	    if(!portraitFile.equals("")){
	    	InputStream stream;
	    	try {
	    		stream = context.openFileInput(portraitFile);
	    	} catch (FileNotFoundException ex) {
	    		ex.printStackTrace();
	    		stream = null;
	    	}
	    	if(stream != null){
	    		try {
	    			BitmapFactory.Options options = new BitmapFactory.Options();
	    			// The image is decoded at 1/8 width and height (1/64 of the pixels), which is
	    			// enough for an icon-sized preview.
	    			options.inSampleSize = 8;
	    			Bitmap bitmap = null;
	    			try {
	    				// If decoding runs out of memory, the error is swallowed and the
	    				// preference keeps its default icon.
	    				bitmap = BitmapFactory.decodeStream(stream, null, options);
	    			} catch (OutOfMemoryError ex) {
	    			}
	    			if(bitmap != null){
	    				BitmapDrawable drawable = new BitmapDrawable(bitmap);
	    				drawable.setAntiAlias(true);
	    				drawable.setFilterBitmap(true);
	    				if(!bgEnabled){
	    					// When background images are disabled, the preview is drawn nearly
	    					// transparent (30 of 255) to match the disabled entry.
	    					drawable.setAlpha(30);
	    				}
	    				ics1.setIcon(drawable);
	    			}
	    			// The stream is closed only on this path, after decoding. The IOException from
	    			// close is just logged.
	    			stream.close();
	    		} catch (IOException ex) {
	    			ex.printStackTrace();
	    		}
	    	}
	    }
	    
	    // Show a downsampled preview of the landscape background image as icon
	    String landscapeFile = preferences.getString("sidelauncher_bgimage_landscape.png", "");
	    if(!landscapeFile.equals("")){
	    	InputStream stream;
	    	try {
	    		stream = context.openFileInput(landscapeFile);
	    	} catch (FileNotFoundException ex) {
	    		ex.printStackTrace();
	    		stream = null;
	    	}
	    	if(stream != null){
	    		try {
	    			BitmapFactory.Options options = new BitmapFactory.Options();
	    			// Same 1/8 downsampling as the portrait preview.
	    			options.inSampleSize = 8;
	    			Bitmap bitmap = null;
	    			try {
	    				bitmap = BitmapFactory.decodeStream(stream, null, options);
	    			} catch (OutOfMemoryError ex) {
	    			}
	    			if(bitmap != null){
	    				BitmapDrawable drawable = new BitmapDrawable(bitmap);
	    				drawable.setAntiAlias(true);
	    				drawable.setFilterBitmap(true);
	    				if(!bgEnabled){
	    					// Dimmed to 30 of 255 while background images are off, as for
	    					// portrait.
	    					drawable.setAlpha(30);
	    				}
	    				ics2.setIcon(drawable);
	    			}
	    			stream.close();
	    		} catch (IOException ex) {
	    			ex.printStackTrace();
	    		}
	    	}
	    }
	    
	    //Timeout
	    pref = (SeekBarPreference) findPreference("sidelauncher_timeout");
	    init_value = preferences.getInt("sidelauncher_timeout", 120);
		pref.setDefaultValue(init_value);
		// The timeout label is (v*4+100)/100 seconds. The default 120 gives 580/100 = 5.8. The
		// float cast must come before the division, or the fraction is lost and 5 is shown.
		pref.setSummary(String.valueOf(((float)(init_value*4+100))/100)+"seconds");
		// The timeout slider is only editable when "no timeout" is off. That flag defaults to
		// true, so the slider starts disabled.
		pref.setEnabled((!preferences.getBoolean("sidelauncher_no_timeout", true)));

		// Menu open vibration
		pref = (SeekBarPreference) findPreference("sidelauncher_menu_haptics_vibration_time");
		boolean open_vibrate_enabled = preferences.getBoolean("sidelauncher_menu_haptics_feedback", false);
		pref.setEnabled(open_vibrate_enabled);
		longPressInt = preferences.getInt("sidelauncher_menu_haptics_vibration_time", 50);
		pref.setSummary(String.valueOf(longPressInt)+"msec");

		// Background icon size
		pref = (SeekBarPreference) findPreference("sidelauncher_background_icon_size");
		len_value = preferences.getInt("sidelauncher_background_icon_size", 60);
		pref.setDefaultValue(len_value);
		// The icon size label is offset by 10 percent, so the default 60 shows "70%".
		pref.setSummary(String.valueOf(len_value+10)+"%");
		pref.setEnabled(preferences.getBoolean("sidelauncher_background_icon", false));
	     
	    //Title strings size
	    pref = (SeekBarPreference) findPreference("sidelauncher_title_size");
		len_value = preferences.getInt("sidelauncher_title_size", 25);
		// The label is stored value*4/10 as a float. The default 25 becomes 100 and shows "10.0".
		// The float cast keeps the tenth.
		len_value=len_value*4;
        pref.setSummary(String.valueOf((float)len_value/10));
        
		boolean title_no = preferences.getBoolean("sidelauncher_no_title", false);
		ColorPickerPreference color_pref_title = (ColorPickerPreference) findPreference("sidelauncher_title_color");
		SeekBarPreference pref_title = (SeekBarPreference) findPreference("sidelauncher_title_selected_adjust");
		CheckBoxPreference pref_lower_title = (CheckBoxPreference) findPreference("sidelauncher_lower_title");
		// Here pref is still the title size slider. Every title control is disabled together when
		// titles are turned off.
		pref.setEnabled(!title_no);
		color_pref_title.setEnabled(!title_no);
		pref_lower_title.setEnabled(!title_no);
		pref_title.setEnabled(!title_no);

		//Page strings size
	    pref = (SeekBarPreference) findPreference("sidelauncher_page_size");
		len_value = preferences.getInt("sidelauncher_page_size", 25);
		// Same scaling as the title size: the default 25 shows "10.0".
		len_value=len_value*4;
        pref.setSummary(String.valueOf((float)len_value/10));
        
		boolean no_page = preferences.getBoolean("sidelauncher_no_page", false);
		ColorPickerPreference color_pref_page = (ColorPickerPreference) findPreference("sidelauncher_page_color");
		// Here pref is the page size slider. It and the page colour are disabled together when
		// page labels are off.
		pref.setEnabled(!no_page);
		color_pref_page.setEnabled(!no_page);
		
		//Page name change button
		prefPage = (Preference) findPreference("sidelauncher_page_name_change");
	    prefPage.setOnPreferenceClickListener(new PageNameChangeClickListener(this));
	    
	    //Set menu animation bar enabled/disabled status
		boolean anime_setting = preferences.getBoolean("sidelauncher_menu_animation", false);
		((SeekBarPreference) findPreference("sidelauncher_animation_speed")).setEnabled(anime_setting);
		((CheckBoxPreference) findPreference("sidelauncher_menu_animation_light_ignition")).setEnabled(anime_setting);
		
		//Set page animation bar enabled/disabled status
		anime_setting = preferences.getBoolean("sidelauncher_menu_animation_page", true);
		((SeekBarPreference) findPreference("sidelauncher_animation_page_speed")).setEnabled(anime_setting);
	    
	    // Open the activity to change icon ON/OFF setting
	    prefPage = (Preference) findPreference("switch_icon_settings");
	    prefPage.setOnPreferenceClickListener(new OpenIconSettingsClickListener(this));
	    
	    //Delete all items on tile button
		prefPage = (Preference) findPreference("sidelauncher_delete_all_items_on_tile");
	    prefPage.setOnPreferenceClickListener(new DeleteAllItemsClickListener(this));
	    
	    CheckBoxPreference monitor_check = (CheckBoxPreference) findPreference("sidelauncher_softkeyboard_monitor_enabled");
	    // Below Ice Cream Sandwich, the soft keyboard monitor is forced off. setChecked(false)
	    // also writes false if the checkbox is persistent.
	    if(Build.VERSION_CODES.ICE_CREAM_SANDWICH > android.os.Build.VERSION.SDK_INT){
	    	monitor_check.setEnabled(false);
	    	monitor_check.setChecked(false);
	    }
	    
	    SeekBarPreference seek_pref = (SeekBarPreference) findPreference("sidelauncher_ecomode_battery_threshold");
	    int value_xy = preferences.getInt("sidelauncher_ecomode_battery_threshold", 30);
	    seek_pref.setSummary(String.valueOf(value_xy)+"%"+"\n"+getString(R.string.sidelauncher_ecomode_battery_threshold_summary));
	    
		Preference blackfilter_offtimer_pref = (Preference) findPreference("sidelauncher_blackfilter_offtimer");
		blackfilter_offtimer_pref.setOnPreferenceClickListener(new BlackFilterOffTimerClickListener(this));
		String blackfilter_str;
	    // The off-timer summary shows both times only when the timer is enabled. Missing start or
	    // end times default to 0 before formatting.
	    if(preferences.getBoolean("black_filter_offtimer_enabled", false)){
			int start_time = preferences.getInt("black_filter_offtimer_starttime", 0);
			int end_time = preferences.getInt("black_filter_offtimer_endtime", 0);
			String start_str,end_str;
			start_str = SettingsBackup.formatTime(start_time);
			end_str = SettingsBackup.formatTime(end_time);
			blackfilter_str = getString(R.string.on)+"  "+start_str+"->"+end_str;
		}
		else{
			blackfilter_str = getString(R.string.off);
		}
	    blackfilter_offtimer_pref.setSummary(blackfilter_str);

		//Save database to SD card
		prefPage = (Preference) findPreference("sidelauncher_save_db_to_sd");
	    prefPage.setOnPreferenceClickListener(new SaveToSdClickListener(this));
		s =  new SpannableString(prefPage.getTitle());
	    s.setSpan(new ForegroundColorSpan(0xffcc6600), 0, s.length(), 0);
	    prefPage.setTitle(s);
	    
	    //Revert database from SD card
	    prefPage = (Preference) findPreference("sidelauncher_revert_db_from_sd");
	    prefPage.setOnPreferenceClickListener(new RevertDbClickListener(this));
	    // The revert option is enabled only if a saved backup exists. This is checked once, when
	    // the screen is created.
	    prefPage.setEnabled(SideLauncherDbHelper.hasSavedBackup(context));
		s =  new SpannableString(prefPage.getTitle());
	    s.setSpan(new ForegroundColorSpan(0xff660066), 0, s.length(), 0);
	    prefPage.setTitle(s);

        //Show SD save folder
	    prefPage = (Preference) findPreference("sidelauncher_sd_save_folder_show");
	    prefPage.setOnPreferenceClickListener(new ExportFolderClickListener(this));
	    
	    //new shortcut button
	    prefPage = (Preference) findPreference("sidelauncher_new_shortcut_delete");
	    prefPage.setOnPreferenceClickListener(new DeleteShortcutClickListener(this));
	}
	
	 /**
     * An event listener which is called when the ignition bar blacklist is clicked
     */
    private class ActivityIndexZeroClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> activityRef;
    	ActivityIndexZeroClickListener(SettingsTabSideLauncherActivity activity) { activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		@Override
		public boolean onPreferenceClick(Preference preference) {
			int index = 0;
    		// Blacklist index 0 is the ignition bar list. It matches the preference this listener
    		// is attached to in onCreate.
    		checkAppListUpdate(activityRef.get(),index);
			return true;
        }
    };
    /**
     * An event listener which is called when the floating icon blacklist is clicked
     */
    private class ActivityIndexOneClickListener implements OnPreferenceClickListener{
    	
    	private WeakReference<SettingsTabSideLauncherActivity> activityRef;
    	ActivityIndexOneClickListener(SettingsTabSideLauncherActivity activity) { activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		@Override
		public boolean onPreferenceClick(Preference preference) {
			int index = 1;
    		// Blacklist index 1 is the floating icon list.
    		checkAppListUpdate(activityRef.get(),index);
			return true;
        }
    };
	
    /**
     * Opens the activity to change icon ON/OFF setting.
     */
    private static class OpenIconSettingsClickListener implements OnPreferenceClickListener{
    	private WeakReference<Activity> activityRef;
    	OpenIconSettingsClickListener(Activity activity) { activityRef = new WeakReference<Activity>(activity); }
		@Override
		public boolean onPreferenceClick(Preference preference) {
			 Intent intent = new Intent(Intent.ACTION_MAIN);
	    	 intent.setClass(activityRef.get(), SwitchIconSettingsActivity.class);
		     // REORDER_TO_FRONT brings an existing SwitchIconSettingsActivity forward instead of
		     // stacking a second copy.
		     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		     activityRef.get().startActivity(intent);
			return true;
        }
    };
	
	
	
}
