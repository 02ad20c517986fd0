/*
 * Dispatches a single incoming intent action to one operation, then closes itself. Depending on
 * the action it does one of three things: saves the service run flags and starts or stops
 * MainService, sends a command action to MainService or KeyAccessibilityService, or opens one of
 * the side-launcher activities. Actions that drive the running service first check the
 * "service_start" preference and show a toast if it is false. Numeric extras may arrive as ints or
 * as strings, so each is read as an int first, then parsed from a string, then clamped where a
 * range applies. A toast names the action when it is unrecognized, null or lacks required extras,
 * and every path ends in finish().
 */
package com.lansator.litesub.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.KeyAccessibilityService;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.locknow.LockNowPrepareActivity;
import com.lansator.litesub.sidelauncher.AppLauncherDialogActivity;
import com.lansator.litesub.sidelauncher.BluetoothModeChangeActivity;
import com.lansator.litesub.sidelauncher.BrightnessChangeActivity;
import com.lansator.litesub.sidelauncher.CurrentTasksListDialogActivity;
import com.lansator.litesub.sidelauncher.DataTransportModeChangeActivity;
import com.lansator.litesub.sidelauncher.DispOrientationModeChangeActivity;
import com.lansator.litesub.sidelauncher.LightChangeActivity;
import com.lansator.litesub.sidelauncher.MemoryOptimizeActivity;
import com.lansator.litesub.sidelauncher.MirrorQuickActivity;
import com.lansator.litesub.sidelauncher.NetworkRecoveryActivity;
import com.lansator.litesub.sidelauncher.RingerModeChangeActivity;
import com.lansator.litesub.sidelauncher.SideLauncherSwitchActivity;
import com.lansator.litesub.sidelauncher.WiFiModeChangeActivity;

public class IntentActivity extends Activity {
    /**
     * Holds this activity, assigned at the start of onCreate and used as the context for most of
     * the intents built below.
     */
    Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;

        // Each recognized branch sets this to true. If it is still false after dispatch, the
        // closing toast reports the action name, and an empty name when there is no intent or no
        // action.
        boolean isValid = false;
        String action = null;
        Intent serviceIntent;
        Bundle bundleIntent;
        Intent steroidIntent;
        Intent lIntent = getIntent();
        if(lIntent != null){
            action = lIntent.getAction();
            if (action != null) {
                // Sentinel meaning "no int value found" for hide_seconds. It lets the code tell a
                // missing or non-int key apart from a real number.
                final int SPACE_INTEGER = -1;
                // Reused for each optional extra in the BrightnessChange branch. It is true only
                // when the parsed value is not the -1 "absent" marker.
                boolean valueGiven;
                int newAuto;
                int newBrightness;
                int newFilterAlpha, newFilterColor, newFilerEnabled;
                int newStartPage;
                // The "service_start" flag read here is the one written by the StartService and
                // StopService branches below.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                // Both flags are committed synchronously before the service intent is sent, so
                // later reads of service_start in this or other actions already see true.
                if(action.equals("StartService")){
                    isValid = true;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("service_start_pre",true);
                    editor.putBoolean("service_start",true);
                    editor.commit();
                    serviceIntent = new Intent(activityContext, MainService.class);
                    serviceIntent.setAction("com.lansator.litesub.controller.MainService.start_service");
                    startService(serviceIntent);
                } else if(action.equals("StopService")){
                    isValid = true;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("service_start_pre",false);
                    editor.putBoolean("service_start",false);
                    editor.commit();
                    sendBroadcast(new Intent("com.lansator.litesub.controller.MainService.stop_service"));
                } else if(action.equals("HideBarsIcons")){
                    isValid = true;
                    // Without the service_start flag nothing is launched and only the toast
                    // appears. isValid is already true, so the invalid-action toast is not shown
                    // as well.
                    if (settings.getBoolean("service_start", false)) {//start?
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the application context rather than from an activity.
                        serviceIntent = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
                        // This branch and ShowBarsIcons differ only in this extra: false here,
                        // true there.
                        serviceIntent.putExtra("show",false);
                        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(serviceIntent);
                        isValid = true;
                    } else {//not start
                        Toast.makeText(
                            this,
                            R.string.service_is_not_running_and_request_start,
                            Toast.LENGTH_LONG).show();
                    }
                } else if(action.equals("ShowBarsIcons")){
                    isValid = true;
                    if (settings.getBoolean("service_start", false)) {//start?
                        serviceIntent = new Intent(getApplicationContext(), SideLauncherSwitchActivity.class);
                        serviceIntent.putExtra("show",true);
                        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(serviceIntent);
                    } else {//not start
                        Toast.makeText(
                            this,
                            R.string.service_is_not_running_and_request_start,
                            Toast.LENGTH_LONG).show();
                    }
                } else if(action.equals("HideBarsIconsSecond")){
                    isValid = true;
                    if (settings.getBoolean("service_start", false)) {//start?
                        // Without extras nothing is sent and no toast appears, because isValid was
                        // already set.
                        bundleIntent = lIntent.getExtras();
                        int seconds = SPACE_INTEGER;

                        if (bundleIntent != null) {
                            //無いとき返る値は-1としてみる
                            seconds = bundleIntent.getInt("hide_seconds", seconds);
                            if(seconds == SPACE_INTEGER)
                            {
                                //可能性として文字列の時がある。
                                String secondsStr = bundleIntent.getString("hide_seconds", "0");
                                if(secondsStr != null)
                                {
                                    // A non-numeric string falls back to -1, which the clamp below
                                    // turns into 0.
                                    try { seconds = Integer.valueOf(secondsStr); } catch (NumberFormatException e) { seconds = SPACE_INTEGER; }
                                }
                            }
                            // Clamps the time to 0..360 seconds. For example "-5" becomes 0 and
                            // 500 becomes 360.
                            if(seconds < 0)
                            {
                                seconds = 0;
                            }
                            else if(seconds > 360)
                            {
                                seconds = 360;
                            }
                            steroidIntent = new Intent(getApplicationContext(), MainService.class);
                            steroidIntent.setAction("hide");
                            // MainService receives milliseconds. 30 seconds becomes 30000, and the
                            // 360-second maximum gives 360000, which fits easily in an int.
                            steroidIntent.putExtra("hide_seconds", seconds * 1000);
                            startService(steroidIntent);
                        }
                    } else {//not start
                        Toast.makeText(
                            this,
                            R.string.service_is_not_running_and_request_start,
                            Toast.LENGTH_LONG).show();
                    }
                } else if(action.equals("EnableSwitchBar")){
                    isValid = true;
                    // EnableSwitchBar and EnableSwitchIcon send the same service action. They
                    // differ only in bar_icon_number: 0 here, 4 in the next branch.
                    if (settings.getBoolean("service_start", false) == false) {//start?
                        Toast.makeText(
                                this,
                                R.string.service_is_not_running_and_request_start,
                                Toast.LENGTH_LONG).show();
                    } else{
                        serviceIntent = new Intent(getApplicationContext(), MainService.class);
                        serviceIntent.setAction("enable_switch_bar_icon");
                        serviceIntent.putExtra("bar_icon_number", 0);
                        startService(serviceIntent);
                    }
                } else if(action.equals("EnableSwitchIcon")){
                    isValid = true;
                    if (settings.getBoolean("service_start", false) == false) {//start?
                        Toast.makeText(
                                this,
                                R.string.service_is_not_running_and_request_start,
                                Toast.LENGTH_LONG).show();
                    } else{
                        serviceIntent = new Intent(getApplicationContext(), MainService.class);
                        serviceIntent.setAction("enable_switch_bar_icon");
                        serviceIntent.putExtra("bar_icon_number", 4);
                        startService(serviceIntent);
                    }
                } else if(action.equals("ShowTile")){
                    isValid = true;
                    if (settings.getBoolean("service_start", false) == false) {//start?
                        Toast.makeText(
                                this,
                                R.string.service_is_not_running_and_request_start,
                                Toast.LENGTH_LONG).show();
                    } else{
                        // Without extras no tile request is sent, yet the action still counts as
                        // valid.
                        bundleIntent = lIntent.getExtras();
                        final int SPECIAL_INTEGER = 100;
                        if(bundleIntent != null){
                            //無いとき返る値は基本-1とするが、1から始める都合上100とする。
                            newStartPage = bundleIntent.getInt("start_page", SPECIAL_INTEGER);
                            newStartPage -= 1;
                            // A page sent as a string gets the same minus-one shift, so string
                            // "3" and int 3 both yield 2. An int of exactly 100 lands here too and
                            // is treated like a missing key.
                            if(newStartPage == SPECIAL_INTEGER - 1){
                                //可能性として文字列の時がある。
                                String pageStr = bundleIntent.getString("start_page", "0");
                                if(pageStr != null){
                                    // A non-numeric string gives -1, which is then turned into -2
                                    // like a missing page. No other range check is applied, so an
                                    // int 50 is sent as 49.
                                    try { newStartPage = Integer.valueOf(pageStr) - 1; } catch (NumberFormatException e) { newStartPage = -1; }
                                }
                            }
                            // Both a missing page (string default "0") and a page 0 end up as -1,
                            // and are sent on as -2 instead.
                            if(newStartPage == -1)
                            {
                                newStartPage = -2;
                            }
                            steroidIntent = new Intent(getApplicationContext(), MainService.class);
                            steroidIntent.setAction("start_tile");
                            // The mode and touch_index extras are fixed at 0 and -2 for this
                            // action. Only launcher_page depends on the input.
                            steroidIntent.putExtra("mode", 0);
                            steroidIntent.putExtra("launcher_page", newStartPage);
                            steroidIntent.putExtra("touch_index", -2);
                            startService(steroidIntent);
                        }
                    }
                } else if(action.equals("AppLauncher")){
                    // This branch and all the ones after it run whether or not service_start is
                    // true.
                    isValid = true;
                    serviceIntent = new Intent(activityContext, AppLauncherDialogActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(serviceIntent);
                } else if(action.equals("TaskListStandard")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, CurrentTasksListDialogActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // TaskListStandard and TaskListDialog open the same activity and differ only
                    // in this boolean: true here, false in the next branch.
                    serviceIntent.putExtra("isDefaultRecentApps", true);
                    startActivity(serviceIntent);
                } else if(action.equals("TaskListDialog")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, CurrentTasksListDialogActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    serviceIntent.putExtra("isDefaultRecentApps", false);
                    startActivity(serviceIntent);
                } else if(action.equals("SMS")){
                    isValid = true;
                    // The SMS app is found by MIME type with ACTION_MAIN. The intent is started
                    // from this activity's own context, so no NEW_TASK flag is added.
                    serviceIntent = new Intent(Intent.ACTION_MAIN);
                    serviceIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(serviceIntent);
                } else if(action.equals("ScreenOff")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext
                            , LockNowPrepareActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(serviceIntent);
                } else if(action.equals("OpenStatusbar")){
                    isValid = true;
                    // The status bar actions and the settings panel are forwarded to MainService
                    // as service action strings. Nothing is checked here before sending.
                    serviceIntent = new Intent(activityContext.getApplicationContext(), MainService.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.setAction("show_notification_bar");
                    startService(serviceIntent);
                } else if(action.equals("ForceShowStatusbar")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext.getApplicationContext(), MainService.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.setAction("SWITCH_FORCE_NOTIFICATION_BAR");
                    startService(serviceIntent);
                } else if(action.equals("Home")){
                    isValid = true;
                    serviceIntent = new Intent(Intent.ACTION_MAIN);
                    serviceIntent.addCategory(Intent.CATEGORY_HOME);
                    // setFlags replaces any existing flags rather than adding to them. The intent
                    // resolves to the device's home activity through CATEGORY_HOME.
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(serviceIntent);
                } else if(action.equals("Back")){
                    isValid = true;
                    // Back is not handled here. It is passed to KeyAccessibilityService as the
                    // go_back action.
                    serviceIntent = new Intent(activityContext.getApplicationContext(), KeyAccessibilityService.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.setAction("go_back");
                    startService(serviceIntent);
                } else if(action.equals("RingerSwitch")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, RingerModeChangeActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(serviceIntent);
                } else if(action.equals("WiFi")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, WiFiModeChangeActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(serviceIntent);
                } else if(action.equals("Bluetooth")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, BluetoothModeChangeActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(serviceIntent);
                } else if(action.equals("ScreenOrientation")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, DispOrientationModeChangeActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(serviceIntent);
                } else if(action.equals("MobileConnection")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, DataTransportModeChangeActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(serviceIntent);
                } else if(action.equals("ConnectionRecovery")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, NetworkRecoveryActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(serviceIntent);
                } else if(action.equals("BrightnessDialog")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, BrightnessChangeActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // BrightnessChangeActivity serves three actions: the isDlg extra here,
                    // isSwitchBF in BlackFilterSwitch, and the individual value extras in
                    // BrightnessChange.
                    serviceIntent.putExtra("isDlg", true);
                    startActivity(serviceIntent);
                } else if(action.equals("BlackFilterSwitch")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, BrightnessChangeActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    serviceIntent.putExtra("isSwitchBF", true);
                    startActivity(serviceIntent);
                } else if(action.equals("BrightnessChange")){
                    // The intent is built before the extras are checked, but it is started only
                    // inside the extras block. Without extras the activity is not opened.
                    serviceIntent = new Intent(activityContext, BrightnessChangeActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    bundleIntent = lIntent.getExtras();
                    // Without extras the action counts as invalid
                    if(bundleIntent != null)
                    {
                        isValid = true;
                        //無いとき返る値は基本-1とする
                        newAuto = bundleIntent.getInt("isAuto", -1);
                        if(newAuto == -1){
                            //可能性として文字列の時がある。
                            String autoStr = bundleIntent.getString("isAuto", "-1");
                            if(autoStr != null){
                                try { newAuto = Integer.valueOf(autoStr); } catch (NumberFormatException e) { newAuto = -1; }
                            }
                        }
                        valueGiven = newAuto != -1;
                        if(valueGiven){
                            // Only 1 maps to true, and any other present value maps to false. For
                            // example "0" or 2 both send isAuto false.
                            serviceIntent.putExtra("isAuto", newAuto == 1);
                        }

                        newBrightness = bundleIntent.getInt("brightness_value", -1);
                        if(newBrightness == -1){
                            //可能性として文字列の時がある。
                            String brightnessStr = bundleIntent.getString("brightness_value", "-1");
                            if(brightnessStr != null)
                            {
                                try { newBrightness = Integer.valueOf(brightnessStr); } catch (NumberFormatException e) { newBrightness = -1; }
                            }
                        }

                        valueGiven = newBrightness != -1;
                        if(valueGiven){
                            // Clamps the brightness to 0..255. The -1 marker never reaches this
                            // point, but -7 becomes 0 and 300 becomes 255.
                            if(newBrightness < 0)
                            {
                                newBrightness = 0;
                            }
                            if(newBrightness > 255)
                            {
                                newBrightness = 255;
                            }
                            serviceIntent.putExtra("brightness_value", newBrightness);
                        }

                        newFilerEnabled = bundleIntent.getInt("black_filter_enabled", -1);
                        if(newFilerEnabled == -1){
                            //可能性として文字列の時がある。
                            String filerEnabledStr = bundleIntent.getString("black_filter_enabled", "-1");
                            if(filerEnabledStr != null){
                                try { newFilerEnabled = Integer.valueOf(filerEnabledStr); } catch (NumberFormatException e) { newFilerEnabled = -1; }
                            }
                        }
                        valueGiven = newFilerEnabled != -1;
                        if(valueGiven){
                            // The same rule as isAuto applies here: 1 enables the filter, and any
                            // other present value disables it.
                            serviceIntent.putExtra("black_filter_enabled", newFilerEnabled == 1);
                        }

                        newFilterAlpha = bundleIntent.getInt("black_filter_ratio", -1);
                        if(newFilterAlpha == -1){
                            //可能性として文字列の時がある。
                            String alphaStr = bundleIntent.getString("black_filter_ratio", "-1");
                            if(alphaStr != null){
                                try { newFilterAlpha = Integer.valueOf(alphaStr); } catch (NumberFormatException e) { newFilterAlpha = -1; }
                            }
                        }
                        valueGiven = newFilterAlpha != -1;
                        if(valueGiven){
                            // The filter ratio is clamped to 0..255 in the same way as brightness.
                            // For example "400" is sent as 255.
                            if(newFilterAlpha < 0)
                            {
                                newFilterAlpha = 0;
                            }
                            if(newFilterAlpha > 255)
                            {
                                newFilterAlpha = 255;
                            }
                            serviceIntent.putExtra("black_filter_ratio", newFilterAlpha);
                        }

                        newFilterColor = bundleIntent.getInt("black_filter_color", -1);
                        if(newFilterColor == -1){
                            //可能性として文字列の時がある。
                            String colorStr = bundleIntent.getString("black_filter_color", "-1");
                            if(colorStr != null){
                                try { newFilterColor = Integer.valueOf(colorStr); } catch (NumberFormatException e) { newFilterColor = -1; }
                            }
                        }
                        valueGiven = newFilterColor != -1;
                        if(valueGiven){
                            // The color is forwarded as given, with no clamp. Because -1 marks
                            // absence, an int color of exactly -1 is never forwarded.
                            serviceIntent.putExtra("black_filter_color", newFilterColor);
                        }
                        // This is the only place in the BrightnessChange branch that starts the
                        // activity. It runs after all five optional values have been added.
                        startActivity(serviceIntent);
                    }
                } else if(action.equals("Light")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, LightChangeActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(serviceIntent);
                } else if(action.equals("MemoryCleaner")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, MemoryOptimizeActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(serviceIntent);
                } else if(action.equals("SettingsPanel")){
                    isValid = true;
                    // Another MainService command sent without the service_start check. The action
                    // string selects the settings panel.
                    serviceIntent = new Intent(activityContext.getApplicationContext(), MainService.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.setAction("open_settings_panel");
                    startService(serviceIntent);
                } else if(action.equals("Mirror")){
                    isValid = true;
                    serviceIntent = new Intent(activityContext, MirrorQuickActivity.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(serviceIntent);
                }

            }//if (action != null) {
        }//if(...

        // This is reached for a null intent, a null action, an unknown action, or BrightnessChange
        // without extras. The text falls back to an empty name when the action is null.
        if(isValid == false) {
            Toast.makeText(
                this,
                "Description is invalid. Please confirm the action name "
                        + (action != null ? action: "") + ".",
                Toast.LENGTH_LONG).show();
        }
        // finish() runs on every path, so this activity never stays on screen. Any activities or
        // services started above are launched before it closes.
        finish();
    }
}
