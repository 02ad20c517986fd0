/*
 * Flips the system auto-rotate setting each time it is launched, shows the new state as an ON or
 * OFF toast, raises the shared-preference flag "sidelauncher_db_updated_flag" and finishes without
 * showing any screen of its own. On API 23 and later, if the app may not write system settings, it
 * opens the system page for granting that instead, and no toggle happens on that launch.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.DebugLog;

/**
 * Toggles the system auto-rotate setting and shows the new state.
 */
public class DispOrientationModeChangeActivity extends Activity {

	private static final long[] orientationCodes = { 0, 1, 40, 41 };
	/**
	 * Returns the raw ACCELEROMETER_ROTATION value, which is 1 when auto-rotate is on and 0 when
	 * it is off, or -1 when the setting is missing and the exception is caught.
	 */
	public int getAutoRotate(){
		int screenMode = -1;

		try{
			screenMode = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION );
		}catch(android.provider.Settings.SettingNotFoundException e){
			e.printStackTrace();
		}

		return screenMode;
	}

	public void setAutoRotate(boolean bSet){
		android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, bSet?1:0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DebugLog.logWithCaller(Log.ERROR, "DispOrientationModeChangeActivity!");

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext()))
		{
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse("package:" + this.getPackageName()));
			startActivity(intent);

		}
		else
		{
			// Any value other than 1, including the -1 for a missing setting, counts as off, so
			// this launch turns rotation on.
			if (getAutoRotate() == 1)
			{
				setAutoRotate(false);
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.app_name_disp_orientation_change) + " : OFF",
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				setAutoRotate(true);
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.app_name_disp_orientation_change) + " : ON",
						Toast.LENGTH_SHORT).show();
			}

			// The same flag is set by IconChangeDialogActivity.saveIcon. It is written only when
			// the setting was actually toggled, and commit writes it synchronously before finish.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editSet = prefs.edit();
			editSet.putBoolean("sidelauncher_db_updated_flag", true);
			editSet.commit();
		}

		finish();
	}
}
