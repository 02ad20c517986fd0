/*
 * Checks whether MyDeviceReceiver is an active admin and forwards at once, or first goes through
 * the system's add-admin screen and forwards only on a positive result. In every path the activity
 * finishes itself once the outcome is known, so it never lingers behind the lock.
 */
package com.lansator.litesub.locknow;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The "screen off" action (tiles, gestures, IntentActivity's ScreenOff). Without device admin it
 * asks for it with MyDeviceReceiver; once admin is active it hands over to LockNowActivity, which
 * locks the screen.
 */
public class LockNowPrepareActivity extends Activity {
	/**
	 * Request code that lets onActivityResult tell the admin prompt's answer apart from any other
	 * result.
	 */
	private static final int REQUEST_ADD_DEVICE_ADMIN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName adminComponent = new ComponentName(this, MyDeviceReceiver.class);
		// With admin already granted, no prompt is shown.
		if (devicePolicyManager.isAdminActive(adminComponent)) {
			lockNow();
		} else {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
					"This administrator permission is needed for screen off button.");
			// The activity stays open until the system screen returns its result.
			startActivityForResult(intent, REQUEST_ADD_DEVICE_ADMIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ADD_DEVICE_ADMIN) {
			// RESULT_OK means the user activated the admin; any other result, such as backing out,
			// closes without locking.
			if (resultCode == RESULT_OK) {
				lockNow();
			} else {
				finish();
			}
			// Returning here keeps the handled admin result from reaching the superclass.
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void lockNow() {
		Intent intent = new Intent(this, LockNowActivity.class);
		// LockNowActivity starts in a new task and without a transition animation.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		// Finishing leaves nothing of this activity under LockNowActivity.
		finish();
	}
}
