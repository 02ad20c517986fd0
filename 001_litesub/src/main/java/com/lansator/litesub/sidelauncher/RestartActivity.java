package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.lansator.litesub.controller.MainService;

/**
 * Restarts MainService: sends stop_service, then, while the service is meant to run (service_start),
 * start_service once the stop has been handled, and finishes. Started after a restore from SD and stored as the "restart service" action.
 */
public class RestartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent stopIntent = new Intent(getApplicationContext(), MainService.class);
		stopIntent.setAction("com.lansator.litesub.controller.MainService.stop_service");
		startService(stopIntent);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent startIntent = new Intent(getApplicationContext(), MainService.class);
				startIntent.setAction("com.lansator.litesub.controller.MainService.start_service");
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("service_start", false)) {
					startService(startIntent);
				}
				finish();
			}
		}, 1000);
	}
}
