/*
 * Tests the two paths of LockNowPrepareActivity. Without an active admin it asks for
 * ACTION_ADD_DEVICE_ADMIN naming MyDeviceReceiver, and on RESULT_OK it starts LockNowActivity and
 * finishes. When the shadow DevicePolicyManager already lists that receiver as active, it starts
 * LockNowActivity at once. Running that activity leaves the keyguard locked.
 */
package com.lansator.litesub.locknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** The screen-off action: device admin through MyDeviceReceiver, then the lock by LockNowActivity. */
@RunWith(RobolectricTestRunner.class)
public class LockNowPrepareActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void asksForDeviceAdminThenLocksOnceGranted() {
        // Only create() runs; the admin request must be made from onCreate.
        LockNowPrepareActivity prepare = Robolectric.buildActivity(LockNowPrepareActivity.class).create().get();
        ShadowActivity shadow = Shadows.shadowOf(prepare);
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
        ComponentName admin = ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(MyDeviceReceiver.class.getName(), admin.getClassName());

        // Sends RESULT_OK back for the admin request, as the system would once the user grants it.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(LockNowActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(prepare.isFinishing());
    }

    @Test
    public void locksAtOnceWhenAdminIsActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Marks MyDeviceReceiver as an active admin on the shadow, so no request is needed.
        Shadows.shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyDeviceReceiver.class));
        LockNowPrepareActivity prepare = Robolectric.buildActivity(LockNowPrepareActivity.class).create().get();
        Intent lock = Shadows.shadowOf(prepare).getNextStartedActivity();
        assertEquals(LockNowActivity.class.getName(), lock.getComponent().getClassName());

        // Runs the lock activity with exactly the intent the prepare activity started.
        Robolectric.buildActivity(LockNowActivity.class, lock).setup();
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }
}
