/*
 * Reads the item type, vibration flag and URI from the extras, parses the intent, and finishes at
 * once if it is missing or malformed. Otherwise it sets up the layout from stored ratios and
 * registers itself for all three layout events. Start passes the intent and type to
 * MainService.startItem and then finishes. Each size or position change writes the four ratios
 * back only if the layout reports that it was moved.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;

import java.net.URISyntaxException;

/**
 * Asks before a launcher item starts. The item's intent comes as a URI string; it is started, as
 * an activity (item types 0 and 1) or a service (-1), only when Start is pressed. Closing starts
 * nothing. The sheet's size and position are kept in the preferences.
 */
public class ActionStartConfirmationActivity extends Activity
		implements ActionStartConfirmationViewLayout.OnStartButtonPressedListener,
		ActionStartConfirmationViewLayout.OnCloseButtonPressedListener,
		ActionStartConfirmationViewLayout.OnSizePositionChangedListener {

	private ActionStartConfirmationViewLayout confirmationLayout = null;
	private Intent originalIntent = null;
	/**
	 * Defaults to 0 when the extra is absent; -1 switches loadAppName to service resolution.
	 */
	private int itemType = 0;
	private boolean useVibration = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_start_confirmation_dlg);

		Intent intent = getIntent();
		itemType = intent.getIntExtra("action_start_confirmation_item_type", 0);
		useVibration = intent.getBooleanExtra("use_vibration", false);
		String uri = intent.getStringExtra("action_start_confirmation_original_intent");
		try {
			// A malformed string throws and is treated the same as a missing one.
			originalIntent = uri == null ? null : Intent.parseUri(uri, 0);
		} catch (URISyntaxException e) {
			originalIntent = null;
		}
		if (originalIntent == null) {
			// Returning here stops setup before the layout is touched, so confirmationLayout stays
			// null.
			finish();
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		confirmationLayout = (ActionStartConfirmationViewLayout) findViewById(R.id.actionStartConfirmationLayout);
		// When nothing is stored yet, the defaults are width 80, height 20, left 10 and top 40.
		confirmationLayout.initialize(this, getWindow(),
				sp.getInt("action_start_confirmation_width_ratio", 80),
				sp.getInt("action_start_confirmation_height_ratio", 20),
				sp.getInt("action_start_confirmation_left_ratio", 10),
				sp.getInt("action_start_confirmation_top_ratio", 40));
		// This must run after originalIntent is set, since the label is resolved from it.
		confirmationLayout.setAppName(loadAppName());
		confirmationLayout.setOnStartButtonPressedListener(this);
		confirmationLayout.setOnCloseButtonPressedListener(this);
		confirmationLayout.setOnSizePositionChangedListener(this);
	}

	/**
	 * The label of the activity or service the item starts, or "" when nothing resolves it.
	 */
	private String loadAppName() {
		PackageManager pm = getPackageManager();
		// Type -1 is resolved as a service; every other type is resolved as an activity.
		ResolveInfo info = itemType == -1 ? pm.resolveService(originalIntent, 0) : pm.resolveActivity(originalIntent, 0);
		return info == null ? "" : String.valueOf(info.loadLabel(pm));
	}

	@Override
	public void onStartButtonPressed() {
		// A 30 ms vibration gives feedback before the item starts.
		if (useVibration) {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
		}
		MainService.startItem(this, originalIntent, itemType);
		// Finishing closes the sheet once the item has been handed off.
		finish();
	}

	@Override
	public void onCloseButtonPressed(boolean buttonPressed) {
		// The buttonPressed flag is ignored; every close ends the activity without starting
		// anything.
		finish();
	}

	@Override
	public void onSizePositionChanged() {
		// If the layout was not moved, the write is skipped and the stored ratios stay as they
		// were.
		if (!confirmationLayout.isMoved()) {
			return;
		}
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putInt("action_start_confirmation_width_ratio", confirmationLayout.getWidthRatio());
		ed.putInt("action_start_confirmation_height_ratio", confirmationLayout.getHeightRatio());
		ed.putInt("action_start_confirmation_left_ratio", confirmationLayout.getMerginLeftRatio());
		ed.putInt("action_start_confirmation_top_ratio", confirmationLayout.getMerginTopRatio());
		// commit writes synchronously, so the next launch reads the new ratios.
		ed.commit();
	}
}
