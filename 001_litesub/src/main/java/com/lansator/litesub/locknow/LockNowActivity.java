/*
 * Locks the screen at once when opened, first asking the user to make this app a device
 * administrator if it is not one yet. onResume either calls lockNow and finishes, or shows dialog
 * 0. That dialog's OK button opens the system admin-enable screen with request code 1.
 * onActivityResult handles that reply by locking on success and finishing either way, and
 * cancelling the dialog also finishes, so the activity never stays open after one attempt.
 */
package com.lansator.litesub.locknow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.DebugLog;

public class LockNowActivity extends Activity {
	DevicePolicyManager devicePolicyManager;
	ComponentName adminComponent;
	Context context;

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
 
		 devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		 // Names the receiver that the system admin screen is asked to enable and that
		 // isAdminActive checks.
		 adminComponent = new ComponentName(this, MyDeviceReceiver.class);
		 context = this;
	 }
	 
	 @Override
	 protected Dialog onCreateDialog(int id) {
		 // Only id 0, the one passed to showDialog in onResume, builds a dialog; any other id
		 // returns null.
		 if (id == 0) {
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle(getString(R.string.device_admin_notice_title));
			 builder.setMessage(getString(R.string.device_admin_notice_message));
 
			 AlertDialog alertDialog = builder.create();
 
			 alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 @Override
				 public void onCancel(DialogInterface dialog) {
					 dialog.dismiss();
					 finish();
				 }
			 });
 
			 alertDialog.setButton(getString(R.string.ok),
					 new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
 
							 Intent intent = new Intent(
									 DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
							 intent.putExtra(
									 DevicePolicyManager.EXTRA_DEVICE_ADMIN,
									 adminComponent);
							 intent.putExtra(
									 DevicePolicyManager.EXTRA_ADD_EXPLANATION,
									 "This administrator permission is needed for screen off button.");
 
							 // Request code 1 is the case handled in onActivityResult; other codes
							 // go to the superclass there.
							 startActivityForResult(intent, 1);// call
																	// onActivityResult()
						 }
					 });
			 return alertDialog;
		 }
		 return null;
	 }
 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 switch (requestCode) {
		 case 1:
			 if (resultCode == RESULT_OK) {
				 DebugLog.logWithCaller(Log.ERROR,"LockNowActivity Administration enabled!");
	 
				 if (devicePolicyManager != null) {
					 devicePolicyManager.lockNow();
				 }
				 try {
					 // Pauses half a second after lockNow before the activity finishes; the same
					 // pause follows lockNow in onResume.
					 Thread.sleep(500);
				 } catch (InterruptedException e) {
					 e.printStackTrace();
				 }
 
			 } else {
				 DebugLog.logWithCaller(Log.ERROR,"LockNowActivity Administration enable FAILED!");
			 }
 
			 finish();
			 return;
		 }
		 super.onActivityResult(requestCode, resultCode, data);
	 }

	 @Override
	 protected void onResume() {
		 super.onResume();

		 // With a null manager the else branch still runs, skipping lockNow but still sleeping and
		 // finishing.
		 if(devicePolicyManager != null && !devicePolicyManager.isAdminActive(adminComponent)){
			// Ask the user to enable our admin.
			showDialog(0);
		 }
		else{
			 if (devicePolicyManager != null) {
				 devicePolicyManager.lockNow();
			 }
			 try {
				 Thread.sleep(500);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
			 finish();
		}
	 };
 
 }
