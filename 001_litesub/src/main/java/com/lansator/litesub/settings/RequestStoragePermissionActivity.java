package com.lansator.litesub.settings;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

/**
 * Started by the side launcher tab's SD card buttons when write permission is missing: asks the
 * user for WRITE_EXTERNAL_STORAGE and finishes once answered. The user then clicks the button again.
 */
public class RequestStoragePermissionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		finish();
	}
}
