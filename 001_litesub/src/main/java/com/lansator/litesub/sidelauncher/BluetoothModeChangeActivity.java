/*
 * Switches the Bluetooth adapter to its opposite state with no visible screen: it vibrates once,
 * disables an enabled adapter or enables a disabled one, sets sidelauncher_db_updated_flag, and
 * finishes inside onCreate.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.DebugLog;

public class BluetoothModeChangeActivity extends Activity {
    /**
     * Used when the resource array cannot be found.
     */
    private static final long[] DEFAULT_VIBRATE_PATTERN = { 0, 1, 40, 41 };
    private Vibrator vibrator;
    private long[] vibratePattern;

    /**
     * Reads an int array resource and widens it element by element into the long[] that
     * Vibrator.vibrate takes.
     */
    private long[] loadVibratePattern(int id) {
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
        }
        if (pattern == null) {
            return DEFAULT_VIBRATE_PATTERN;
        }

        long[] tmpPattern = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmpPattern[i] = pattern[i];
        }

        return tmpPattern;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		DebugLog.logWithCaller(Log.ERROR, "BluetoothModeChangeActivity!");

        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        vibratePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);

	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A repeat index of -1 plays the pattern once, before the toggle.
        vibrator.vibrate(vibratePattern, -1);
	    // The default adapter is null on devices without Bluetooth; then only the vibration and
	    // the flag happen.
	    if(bluetoothAdapter != null) {
			if( bluetoothAdapter.isEnabled() ) {
				bluetoothAdapter.disable();
			} else {
				bluetoothAdapter.enable();
			}
	    }

		// Set whether or not an adapter was present to toggle.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("sidelauncher_db_updated_flag", true);
		editor.commit();

	    finish();
	}
}
