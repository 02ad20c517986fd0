package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Connection recovery. Turns Wi-Fi off and, after a pause, on again so that it reconnects. With
 * Wi-Fi off there is nothing to recover and the screen just closes.
 */
public class NetworkRecoveryActivity extends Activity {

	/** Time Wi-Fi stays off before it is turned on again, in ms. */
	static final long RECOVERY_DELAY = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || !wifiManager.isWifiEnabled()) {
			finish();
			return;
		}

		wifiManager.setWifiEnabled(false);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				wifiManager.setWifiEnabled(true);
				finish();
			}
		}, RECOVERY_DELAY);
	}
}
