package com.lansator.litesub.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.BaseAdapter;
import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;

/**
 * サイドランチャーの設定画面
 */
public class SettingsTabSideLauncherActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * This must be set before any preference change arrives, because every MainService Intent
     * built in the listener takes it as the package context.
     */
    Context context;

    /**
     * Each branch handles one preference key and returns. A key that matches no branch reaches the
     * final return and does nothing. Every cast expects the preference under that key to be of the
     * cast type, and a missing key makes findPreference return null and the call after it fail.
     * Most branches refresh the summary first and then restart the overlay through the "show"
     * action.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key){
        Intent si;
        if(key.equals("sidelauncher_view_ignition_bar_enabled")){
        	((CheckBoxPreference)findPreference("sidelauncher_view_ignition_bar_enabled")).setChecked(prefs.getBoolean(key, true));
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            // This blocks the calling thread for 500 ms. If the sleep is interrupted, the
            // exception is only printed, and startService still runs right after it.
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	PreferenceScreen ip_screen = (PreferenceScreen) findPreference("sidelauncher_ignition_bar1_settings");
        	boolean enabled = prefs.getBoolean("sidelauncher_view_ignition_bar_enabled", true);
        	// The summary must be set from the string resource first, because the next step reads
        	// it back with getSummary to wrap it in a colored span. Changing the order would color
        	// the old text.
        	ip_screen.setSummary(enabled ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);
        	// メイン画面更新
        	SpannableString sstr = new SpannableString(ip_screen.getSummary());
        	// The span covers the whole summary: argb(255,0,100,100) when enabled and
        	// argb(255,50,50,50) when disabled.
        	sstr.setSpan((new ForegroundColorSpan(enabled ? Color.argb(255, 0, 100, 100) : Color.argb(255, 50, 50, 50))), 0, sstr.length(), 0);
        	ip_screen.setSummary(sstr);
        	((BaseAdapter)((PreferenceScreen)findPreference("pref_parent")).getRootAdapter()).notifyDataSetChanged();
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_orientation_control")){
        	// If the stored value is not in entryValues, the summary stays empty. The loop does
        	// not break, so the last matching index wins. Indexing entryValues by entries.length
        	// needs both arrays to be the same length, or it throws.
        	String old_key = prefs.getString("sidelauncher_view_ignition_bar_orientation_control", "0");
            // The floating icon orientation branch reuses these same orientation arrays.
            String[] entries = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_orientation_control);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_orientation_control);
            String entry_summary = "";
            for(int i = 0; i < entries.length; i++){
                if(old_key.equals(entryValues[i])) entry_summary = entries[i];
            }
            ListPreference ip_list_pref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_orientation_control");
            ip_list_pref.setSummary(entry_summary);
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }	
        if(key.equals("sidelauncher_view_ignition_bar_side")){
        	String old_key = prefs.getString("sidelauncher_view_ignition_bar_side", "0");
            String[] entries = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_side);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_side);
            String entry_summary = "";
            for(int i = 0; i < entries.length; i++){
                if(old_key.equals(entryValues[i])) entry_summary = entries[i];
            }
            ListPreference ip_list_pref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_side");
            ip_list_pref.setSummary(entry_summary);
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_position")){
        	String old_key = prefs.getString("sidelauncher_view_ignition_bar_position", "1");
            String[] entries = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_position);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_position);
            String entry_summary = "";
            for(int i = 0; i < entries.length; i++){
                if(old_key.equals(entryValues[i])) entry_summary = entries[i];
            }
            ListPreference ip_list_pref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_position");
            ip_list_pref.setSummary(entry_summary);
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_length_factor")){
        	//length_ignition_barは画面に更新が必要
            int factor;
        	factor = prefs.getInt("sidelauncher_view_ignition_bar_length_factor", 47);	//少し長い目の標準
        	((SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_length_factor")).setSummary(String.valueOf(95 * factor / 100 + 5) + "%");
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            // Seek bar branches wait 100 ms before restarting the service, while switch and list
            // branches wait 500 ms.
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_positon_adjust_factor")){
        	//negative_positon 変更も画面に更新が必要
            int adjustment;
        	adjustment = prefs.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor", 25);
        	// A stored value of 25 is the zero point. Example: 30 shows "+5%", 20 shows "-5%",
        	// where the minus comes from String.valueOf, and 25 shows "0%" with no plus sign.
        	if (adjustment - 25 > 0) {
        		((SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_positon_adjust_factor")).setSummary("+" + String.valueOf(adjustment - 25) + "%");
        	}else{
        		((SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_positon_adjust_factor")).setSummary(String.valueOf(adjustment - 25) + "%");
        	}
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_thickness_factor")){
        	//thickness of ignition bar 変更も画面に更新が必要
            int thickness;
        	thickness = prefs.getInt("sidelauncher_view_ignition_bar_thickness_factor", 44); //ちょい小さめの標準
        	((SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_thickness_factor")).setSummary(String.valueOf(2 + thickness*36/100));
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_color")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_haptics_feedback")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            // After the restart, the vibration time bar is enabled only while haptic feedback is
            // on. This branch does not call sendTempMarkBar.
            startService(si);
      	    //Ignition Barのvibrationタイミング変更に対応
            SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
            spref.setEnabled(prefs.getBoolean("sidelauncher_view_ignition_bar_haptics_feedback", true));
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_haptics_vibration_time")){
            SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
            spref.setSummary(String.valueOf(prefs.getInt("sidelauncher_view_ignition_bar_haptics_vibration_time", 50)) + " msec");
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
       	    return;
        }
        if(key.equals("sidelauncher_ignition_bar_gesture_swipe_sensitivity")){
        	SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_swipe_sensitivity");
            int thickness;
        	thickness = prefs.getInt("sidelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
        	// The summary is centered on 50. Example: 50 shows "0", 30 shows "-20" and 70 shows
        	// "20".
        	target_preference.setSummary(String.valueOf(thickness - 50));
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_ignition_bar_gesture_scroll_sensitivity")){
        	SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_scroll_sensitivity");
            int thickness;
        	thickness = prefs.getInt("sidelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
        	target_preference.setSummary(String.valueOf(thickness - 50));
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            return;
        }
        if(key.equals("sidelauncher_ignition_bar_gesture_long_press_duration")){
        	SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_long_press_duration");
            int duration;
        	// Each step is 100 ms, starting at 100. Example: the default 5 gives 100 + 500 = 600
        	// ms.
        	duration = 100 + prefs.getInt("sidelauncher_ignition_bar_gesture_long_press_duration", 5) * 100;
        	target_preference.setSummary(String.valueOf(duration) + " ms");
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_enabled")) {
        	((CheckBoxPreference)findPreference("sidelauncher_view_floating_icon_enabled")).setChecked(prefs.getBoolean(key, false));
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	PreferenceScreen ipi_screen = (PreferenceScreen) findPreference("sidelauncher_floating_icon1_settings");
        	boolean enabled = prefs.getBoolean("sidelauncher_view_floating_icon_enabled", true);
        	ipi_screen.setSummary(enabled ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);
        	// メイン画面更新
        	SpannableString sstr = new SpannableString(ipi_screen.getSummary());
        	sstr.setSpan((new ForegroundColorSpan(enabled ? Color.argb(255, 0, 100, 100) : Color.argb(255, 50, 50, 50))), 0, sstr.length(), 0);
        	ipi_screen.setSummary(sstr);
        	((BaseAdapter)((PreferenceScreen)findPreference("pref_parent")).getRootAdapter()).notifyDataSetChanged();
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_orientation_control")){
        	String old_key = prefs.getString("sidelauncher_view_floating_icon_orientation_control", "0");
            String[] entries = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_orientation_control);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_orientation_control);
            String entry_summary = "";
            for(int i = 0; i < entries.length; i++){
                if(old_key.equals(entryValues[i])) entry_summary = entries[i];
            }
            ListPreference ip_list_pref = (ListPreference) findPreference("sidelauncher_view_floating_icon_orientation_control");
            ip_list_pref.setSummary(entry_summary);
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }	
        if(key.equals("sidelauncher_view_floating_icon_haptics_feedback")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            // The vibration time bar follows the switch. When the key is absent, it is treated as
            // off.
            boolean enabled = prefs.getBoolean("sidelauncher_view_floating_icon_haptics_feedback", false);
            SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
            target_preference.setEnabled(enabled);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_haptics_vibration_time")){
        	SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
            spref.setSummary(String.valueOf(prefs.getInt("sidelauncher_view_floating_icon_haptics_vibration_time", 50)) + " msec");
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_floating_icon_gesture_long_press_duration")){
        	SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_floating_icon_gesture_long_press_duration");
            int duration;
        	// The same step rule as the ignition bar long press applies here. The default 20 gives
        	// 100 + 2000 = 2100 ms.
        	duration = 100 + prefs.getInt("sidelauncher_floating_icon_gesture_long_press_duration", 20) * 100;
        	target_preference.setSummary(String.valueOf(duration) + " ms");
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_floating_icon_gesture_flick_sensitivity")){
        	SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_floating_icon_gesture_flick_sensitivity");
            int duration;
        	// Example: the default 40 gives 10 * (40 + 10) = 500, and 0 gives 100.
        	duration = 10 * (prefs.getInt("sidelauncher_floating_icon_gesture_flick_sensitivity", 40)+10);
        	target_preference.setSummary(String.valueOf(duration));
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_fixed_position_x")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_fixed_position_y")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_effect")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_bg_color")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_transparency")){
            SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_view_floating_icon_transparency");
            spref.setSummary(String.valueOf(prefs.getInt("sidelauncher_view_floating_icon_transparency", 100) + "%"));
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_width")){
            //変更内容を適用(ルータ）
        	IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_width");
        	int wd = prefs.getInt("sidelauncher_view_floating_icon_width", 130);
            p.setSummary(String.valueOf(wd));
            // The stored value is pushed back into the preference as well as the summary, so the
            // displayed number and the widget value agree.
            p.setValue(wd);
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_height")){
            //変更内容を適用(ルータ）
        	IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_height");
        	int ht = prefs.getInt("sidelauncher_view_floating_icon_height", 130);
            p.setSummary(String.valueOf(ht));
            p.setValue(ht);
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_blacklist_ignition_bar_settings")){
        	PreferenceScreen ip_screen = (PreferenceScreen) findPreference("sidelauncher_blacklist_ignition_bar_settings");
        	// For the blacklist, a non-empty stored string counts as enabled, and an absent key
        	// reads as empty, which counts as disabled.
        	String enabled = prefs.getString("sidelauncher_blacklist_ignition_bar_settings", "");
        	ip_screen.setSummary(!enabled.isEmpty() ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);
        	// メイン画面更新
        	SpannableString sstr = new SpannableString(ip_screen.getSummary());
        	sstr.setSpan((new ForegroundColorSpan(!enabled.isEmpty() ? Color.argb(255, 0, 100, 100) : Color.argb(255, 50, 50, 50))), 0, sstr.length(), 0);
        	ip_screen.setSummary(sstr);
            //PreferenceScreenのRootAdapterを更新して再描画
            ((BaseAdapter)((PreferenceScreen)findPreference("sidelauncher_blacklist_settings")).getRootAdapter()).notifyDataSetChanged();
        	return;
        }
        if(key.equals("sidelauncher_blacklist_floating_icon_settings")){
        	PreferenceScreen ip_screen = (PreferenceScreen) findPreference("sidelauncher_blacklist_floating_icon_settings");
        	String enabled = prefs.getString("sidelauncher_blacklist_floating_icon_settings", "");
        	ip_screen.setSummary(!enabled.isEmpty() ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);
        	// メイン画面更新
        	SpannableString sstr = new SpannableString(ip_screen.getSummary());
        	sstr.setSpan((new ForegroundColorSpan(!enabled.isEmpty() ? Color.argb(255, 0, 100, 100) : Color.argb(255, 50, 50, 50))), 0, sstr.length(), 0);
        	ip_screen.setSummary(sstr);
            //PreferenceScreenのRootAdapterを更新して再描画
            ((BaseAdapter)((PreferenceScreen)findPreference("sidelauncher_blacklist_settings")).getRootAdapter()).notifyDataSetChanged();
        	return;
        }
        // The new interval goes straight into the static MainService.pollIntervalMs and no service
        // Intent is sent. Example: stored 9 gives (9+1)*100 = 1000 ms, and stored 0 gives 100 ms.
        if(key.equals("sidelauncher_blacklist_monitoring_interval")){
        	int factor;
        	factor = prefs.getInt("sidelauncher_blacklist_monitoring_interval", 9);
        	((SeekBarPreference)findPreference("sidelauncher_blacklist_monitoring_interval")).setSummary(String.valueOf((factor+1)*100) + "ms");
        	//ps_blacklistのポーリング間隔に適用する
        	MainService.pollIntervalMs = (factor+1)*100;
        	return;
        }
        if(key.equals("sidelauncher_tileedge_thickness")){
            int factor;
        	factor = prefs.getInt("sidelauncher_tileedge_thickness", 12);
        	((SeekBarPreference)findPreference("sidelauncher_tileedge_thickness")).setSummary(String.valueOf(factor*0.25f));
        	return;
        }
        if(key.equals("sidelauncher_no_timeout")){
        	boolean f = prefs.getBoolean("sidelauncher_no_timeout", true);
        	((SeekBarPreference)findPreference("sidelauncher_timeout")).setEnabled(!f);
        	return;
        }
        if(key.equals("sidelauncher_timeout")){
            int factor;
            factor = prefs.getInt("sidelauncher_timeout", 120);
        	((SeekBarPreference)findPreference("sidelauncher_timeout")).setSummary(String.valueOf((float)(100+factor*4)/100f) + "seconds");
        	return;
        }
        // The commit inside this branch fires this listener again, synchronously when it runs on
        // the main thread, with key "sidelauncher_db_updated_flag". No branch matches that key, so
        // the nested call falls through to the final return and does not loop.
        if(key.equals("sidelauncher_menu_haptics_feedback")){
      	    //更新フラグを書き込む
        	SharedPreferences.Editor editor_tmp = prefs.edit();
        	editor_tmp.putBoolean("sidelauncher_db_updated_flag", true);
        	editor_tmp.commit();
      	    //Menuのvibrationタイミング変更に対応
            SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_menu_haptics_vibration_time");
            spref.setEnabled(prefs.getBoolean("sidelauncher_menu_haptics_feedback", false));
        	return;
        }
        // Like the haptics switch above, this sets "sidelauncher_db_updated_flag". The nested
        // listener call for that key matches no branch and returns, so the write cannot recurse.
        if(key.equals("sidelauncher_menu_haptics_vibration_time")){
            int howlong;
            howlong = prefs.getInt("sidelauncher_menu_haptics_vibration_time", 50);
            ((SeekBarPreference)findPreference("sidelauncher_menu_haptics_vibration_time")).setSummary(String.valueOf(howlong)+"msec");
            //更新フラグを書き込む
            SharedPreferences.Editor editor_tmp = prefs.edit();
            editor_tmp.putBoolean("sidelauncher_db_updated_flag", true);
            editor_tmp.commit();
            return;
        }
        if(key.equals("sidelauncher_background_icon_size")){
            int icon_size;
            icon_size = prefs.getInt("sidelauncher_background_icon_size", 60);
            ((SeekBarPreference)findPreference("sidelauncher_background_icon_size")).setSummary(String.valueOf(icon_size+10)+"%");
            return;
        }
        if(key.equals("sidelauncher_background_icon")){
            SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_background_icon_size");
            spref.setEnabled(prefs.getBoolean("sidelauncher_background_icon", false));
        	return;
        }
        if(key.equals("sidelauncher_background_image_enable")){
        	boolean enable_control;
        	enable_control = prefs.getBoolean("sidelauncher_background_image_enable", false);
        	IconPreferenceScreen ps_portrait   = (IconPreferenceScreen) findPreference("sidelauncher_background_image_portrait");
        	IconPreferenceScreen ps_landscape  = (IconPreferenceScreen) findPreference("sidelauncher_background_image_landscape");
        	SeekBarPreference spref = (SeekBarPreference)findPreference("sidelauncher_background_image_transparency");
            ps_portrait.setEnabled(enable_control);
            // The icon can be null, so it is checked first. When disabled, alpha 30 dims it, and
            // 255 restores it fully.
            if (ps_portrait.getIcon() != null) ps_portrait.getIcon().setAlpha(enable_control ? 255 : 30);
        	ps_landscape.setEnabled(enable_control);
        	if (ps_landscape.getIcon() != null) ps_landscape.getIcon().setAlpha(enable_control ? 255 : 30);
        	spref.setEnabled(enable_control);
            return;
        }
        if(key.equals("sidelauncher_background_image_transparency")){
        	int transparency = prefs.getInt("sidelauncher_background_image_transparency", 100);
            ((SeekBarPreference)findPreference("sidelauncher_background_image_transparency")).setSummary(String.valueOf(transparency) + "%");
            return;
        }
        if(key.equals("sidelauncher_title_size")){
        	int fontsize = prefs.getInt("sidelauncher_title_size", 25);
            ((SeekBarPreference)findPreference("sidelauncher_title_size")).setSummary(String.valueOf((float)fontsize * 4f/10f));
            return;
        }
        if(key.equals("sidelauncher_no_title")){
        	boolean f = prefs.getBoolean("sidelauncher_no_title", false);
        	ColorPickerPreference cpf = (ColorPickerPreference)findPreference("sidelauncher_title_color");
        	SeekBarPreference spf = (SeekBarPreference)findPreference("sidelauncher_title_size");
        	CheckBoxPreference cbp = (CheckBoxPreference)findPreference("sidelauncher_lower_title");
        	SeekBarPreference sbp = (SeekBarPreference)findPreference("sidelauncher_title_selected_adjust");
        	// When titles are hidden, all four title settings (size, selected adjust, lower title,
        	// color) are locked together.
        	spf.setEnabled(!f);
        	sbp.setEnabled(!f);
        	cbp.setEnabled(!f);
        	cpf.setEnabled(!f);
        	return;
        }
        if(key.equals("sidelauncher_page_size")){
        	int fontsize = prefs.getInt("sidelauncher_page_size", 25);
            ((SeekBarPreference)findPreference("sidelauncher_page_size")).setSummary(String.valueOf((float)fontsize * 4f/10f));
            return;
        }
        if(key.equals("sidelauncher_no_page")){
        	boolean f = prefs.getBoolean("sidelauncher_no_page", false);
        	ColorPickerPreference cpf = (ColorPickerPreference)findPreference("sidelauncher_page_color");
        	SeekBarPreference spf = (SeekBarPreference)findPreference("sidelauncher_page_size");
        	// When page labels are hidden, their size and color settings are locked.
        	spf.setEnabled(!f);
        	cpf.setEnabled(!f);
        	return;
        }
        if(key.equals("sidelauncher_menu_animation")){
            boolean animation_enable = prefs.getBoolean("sidelauncher_menu_animation", false);
            ((SeekBarPreference)findPreference("sidelauncher_animation_speed")).setEnabled(animation_enable ? true : false);
            ((CheckBoxPreference)findPreference("sidelauncher_menu_animation_light_ignition")).setEnabled(animation_enable ? true : false);
        	return;
        }	
        if(key.equals("sidelauncher_menu_animation_page")){
            SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_animation_page_speed");
            spref.setEnabled(prefs.getBoolean("sidelauncher_menu_animation_page", true));
            return;
        }
        if(key.equals("sidelauncher_softkeyboard_monitor_enabled")) {
        	// A full action string chooses between starting and stopping the soft keyboard
        	// monitor. This branch sends the Intent with no sleep and without the "show" action.
        	if(prefs.getBoolean("sidelauncher_softkeyboard_monitor_enabled", false) == true){
        		si = new Intent(context, MainService.class);
        		si.setAction("com.lansator.litesub.controller.MainService.start_softkeyboard_monitor");
        	}else{
        		si = new Intent(context, MainService.class);
        		si.setAction("com.lansator.litesub.controller.MainService.stop_softkeyboard_monitor");
        	}
        	startService(si);
        	return;
        }
        if(key.equals("sidelauncher_ecomode_battery_threshold")){
        	int threshold = prefs.getInt("sidelauncher_ecomode_battery_threshold", 40);
        	((SeekBarPreference)findPreference("sidelauncher_ecomode_battery_threshold")).setSummary(String.valueOf(threshold)+"%\n"+getString(R.string.sidelauncher_ecomode_battery_threshold_summary));
        	return;
        }
        // Keys not listed above, including "sidelauncher_db_updated_flag", are ignored here.
        return;
    }
}
