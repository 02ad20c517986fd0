package com.lansator.litesub.locknow;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator (policy force-lock, res/xml/lock_policy.xml). LockNowActivity
 * locks the screen under it; the General tab removes it before an uninstall.
 */
public class MyDeviceReceiver extends DeviceAdminReceiver {
}
