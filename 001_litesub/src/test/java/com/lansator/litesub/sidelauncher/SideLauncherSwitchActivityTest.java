/*
 * Checks that SideLauncherSwitchActivity sends MainService show or hide commands only once the
 * service_start preference is true. The commands are read back in order from the shadow
 * application's started-service queue.
 */
package com.lansator.litesub.sidelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lansator.litesub.controller.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SideLauncherSwitchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = Shadows.shadowOf(app);

    /**
     * Takes the next queued service intent, asserts that it targets MainService, and returns its
     * action.
     */
    private String nextServiceAction() {
        Intent sent = shadowApp.getNextStartedService();
        assertEquals(MainService.class.getName(), sent.getComponent().getClassName());
        return sent.getAction();
    }

    @Test
    public void switchSendsShowOrHideOnlyWhileTheServiceIsOn() {
        Intent hide = new Intent(app, SideLauncherSwitchActivity.class).putExtra("show", false);
        Robolectric.buildActivity(SideLauncherSwitchActivity.class, hide).create();
        assertNull(shadowApp.getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service_start", true).commit();
        Robolectric.buildActivity(SideLauncherSwitchActivity.class, hide).create();
        assertEquals("hide", nextServiceAction());
        // Hiding sends two commands, hide and then hide_notification_bar, in that order.
        assertEquals("hide_notification_bar", nextServiceAction());

        // Without the show extra the activity sends show.
        Robolectric.buildActivity(SideLauncherSwitchActivity.class).create();
        assertEquals("show", nextServiceAction());
    }
}
