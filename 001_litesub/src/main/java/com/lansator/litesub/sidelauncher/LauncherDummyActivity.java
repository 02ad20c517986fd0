/*
 * Acts as a placeholder activity that keeps itself in a static field so other code can finish it
 * through finishInstance. When it is started with the "ad_show" extra set to true, its first
 * resume sends an "adview" request to MainService, and later resumes do not repeat it. Opening and
 * closing animations are turned off.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.lansator.litesub.controller.MainService;

/**
 * Launcher Dummy Activity
 * Placeholder activity; on its first resume it can ask MainService to show the ad view.
 */
public class LauncherDummyActivity extends Activity {
	Handler handler = new Handler();

	/**
	 * Holds the most recently created instance. It is cleared only by finishInstance, not by
	 * onDestroy.
	 */
	private static LauncherDummyActivity instance = null;
	private LinearLayout contentLayout = null;
	private boolean adStarted = false;
	private boolean showAd = false;

	public static Activity getInstance() {
		return instance;
	}
	/**
	 * The activity closes without an animation. Clearing the field makes any second call do
	 * nothing.
	 */
	public static void finishInstance() {
		if (instance != null) {
			instance.finish();
			instance.overridePendingTransition(0, 0);
			instance = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		adStarted = false;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			showAd = extras.getBoolean("ad_show", false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);

		// adStarted is reset only in onCreate, so each new instance sends the request once, and
		// later resumes of the same instance send nothing.
		if (!adStarted && showAd) {
			Intent intent = new Intent(this, MainService.class);
			intent.setAction("adview");

			startService(intent);
			adStarted = true;
		}
	}
}
