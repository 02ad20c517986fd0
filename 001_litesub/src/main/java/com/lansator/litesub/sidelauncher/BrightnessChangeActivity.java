/*
 * Picks one of three paths from the extras in onCreate: a positioned brightness sheet that stays
 * open, a toggle of the stored black filter state, or a one-shot apply of brightness and black
 * filter values that finishes at once. The black filter state lives in the default shared
 * preferences, and setBlackFilter writes it before telling MainService to start or stop. The
 * sheet's size and place are read from preferences as ratios when it opens and written back
 * through onPositionChanged after the user moves it.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;

/**
 * Brightness and black filter. The extras choose the job:
 * "isDlg" shows the brightness sheet (BrightnessChangeViewLayout);
 * "isSwitchBF" turns the black filter on or off;
 * otherwise the given values are applied: "brightness_mode" or "isAuto", "brightness_value"
 * (0..255), "black_filter_enabled", "black_filter_ratio", "black_filter_color". Only the
 * sheet stays open.
 */
public class BrightnessChangeActivity extends Activity
		implements BrightnessChangeViewLayout.CloseListener, BrightnessChangeViewLayout.PositionListener {

	private BrightnessChangeViewLayout brightnessLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		if (intent.getBooleanExtra("isDlg", false)) {
			setContentView(R.layout.brightness_dlg);
			// An explicit auto_sensor extra wins; without it, automatic mode is offered only when
			// the device lists at least one light sensor.
			boolean autoSensor = intent.hasExtra("auto_sensor") ? intent.getBooleanExtra("auto_sensor", false)
					: ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).getSensorList(Sensor.TYPE_LIGHT).size() > 0;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			brightnessLayout = (BrightnessChangeViewLayout) findViewById(R.id.brightnessLayout);
			// Until the sheet has been moved and saved once, the defaults 80, 40, 10 and 20 are
			// used for width, height, left and top.
			brightnessLayout.setUp(this, getWindow(),
					sp.getInt("brightness_dlg_width_ratio", 80),
					sp.getInt("brightness_dlg_height_ratio", 40),
					sp.getInt("brightness_dlg_left_ratio", 10),
					sp.getInt("brightness_dlg_top_ratio", 20),
					autoSensor);
			brightnessLayout.setOnCloseButtonPressedListener(this);
			brightnessLayout.setOnPositionChangedListener(this);
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (intent.getBooleanExtra("isSwitchBF", false)) {
			// The toggle inverts the stored state, so two toggles in a row return the filter to
			// where it was.
			setBlackFilter(!sp.getBoolean("black_filter_enabled", false));
			finish();
			return;
		}

		// -1 stands for no mode given; isAuto takes priority over brightness_mode when both are
		// present.
		int mode = -1;
		if (intent.hasExtra("isAuto")) {
			mode = intent.getBooleanExtra("isAuto", false) ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
					: Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
		} else if (intent.hasExtra("brightness_mode")) {
			mode = intent.getIntExtra("brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
		if (mode != -1 || intent.hasExtra("brightness_value")) {
			// From API 23 writing system settings needs the user's grant; without it this app's
			// settings page is opened and the brightness extras of this intent are dropped, though
			// the black filter extras below are still handled.
			if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
				Intent grant = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				grant.setData(Uri.parse("package:" + getPackageName()));
				grant.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(grant);
			} else {
				if (mode != -1) {
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
				}
				if (intent.hasExtra("brightness_value")) {
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
							intent.getIntExtra("brightness_value", 0));
				}
			}
		}

		// Ratio and colour are committed before the enabled flag is handled below, so they are
		// already stored when setBlackFilter starts the service.
		if (intent.hasExtra("black_filter_ratio") || intent.hasExtra("black_filter_color")) {
			SharedPreferences.Editor ed = sp.edit();
			if (intent.hasExtra("black_filter_ratio")) {
				ed.putInt("black_filter_ratio", intent.getIntExtra("black_filter_ratio", 0));
			}
			if (intent.hasExtra("black_filter_color")) {
				ed.putInt("black_filter_color", intent.getIntExtra("black_filter_color", 0xFF000000));
			}
			ed.commit();
		}
		if (intent.hasExtra("black_filter_enabled")) {
			setBlackFilter(intent.getBooleanExtra("black_filter_enabled", false));
		}
		finish();
	}

	/**
	 * Stores the state first, then asks MainService to start or stop the filter.
	 */
	private void setBlackFilter(boolean enabled) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putBoolean("black_filter_enabled", enabled);
		// commit blocks until the write is done, so the value is on disk before the service intent
		// is sent.
		ed.commit();
		Intent i = new Intent(this, MainService.class);
		i.setAction(enabled ? "com.lansator.litesub.controller.MainService.start_black_filter"
				: "com.lansator.litesub.controller.MainService.stop_black_filter");
		startService(i);
	}

	/**
	 * Called before the colour picker opens. This screen shows no banner, so there is nothing to
	 * take away.
	 */
	public void removeAd() {
	}

	@Override
	public void onClose() {
		finish();
	}

	@Override
	public void onPositionChanged() {
		// Only a real move is saved; otherwise the stored ratios are left as they are.
		if (!brightnessLayout.isMoved()) {
			return;
		}
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putInt("brightness_dlg_width_ratio", brightnessLayout.getWidthRatio());
		ed.putInt("brightness_dlg_height_ratio", brightnessLayout.getHeightRatio());
		ed.putInt("brightness_dlg_left_ratio", brightnessLayout.getMerginLeftRatio());
		ed.putInt("brightness_dlg_top_ratio", brightnessLayout.getMerginTopRatio());
		ed.commit();
	}
}
