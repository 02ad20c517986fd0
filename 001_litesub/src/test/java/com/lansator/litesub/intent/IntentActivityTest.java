/*
 * Tests for IntentActivity, which turns named command intents into service or activity starts and
 * finishes itself within create(). run() builds the activity with a command, requires it to be
 * finishing, and returns the next service started, or null when none was. toMainService() also
 * requires that service to be MainService. The tests check how actions and their extras are
 * translated, including string-typed extras, and what an unknown action does.
 */
package com.lansator.litesub.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lansator.litesub.controller.KeyAccessibilityService;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.SideLauncherSwitchActivity;
import com.lansator.litesub.sidelauncher.WiFiModeChangeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The public intent interface: each action reaches MainService or the component it names. */
@RunWith(RobolectricTestRunner.class)
public class IntentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = Shadows.shadowOf(app);

    @Before
    public void serviceStarted() {
        // Sets "service_start" before every test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service_start", true).commit();
    }

    private Intent run(Intent command) {
        // Only create() runs, so the command must be handled and finish() called from onCreate.
        assertTrue(Robolectric.buildActivity(IntentActivity.class, command).create().get().isFinishing());
        // Null when the command started no service, which several tests assert.
        return shadowApp.getNextStartedService();
    }

    private Intent toMainService(Intent command) {
        Intent sent = run(command);
        assertEquals(MainService.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    @Test
    public void showTileAndHideSecondsReachMainService() {
        Intent tile = toMainService(new Intent("ShowTile").putExtra("start_page", 2));
        assertEquals("start_tile", tile.getAction());
        // start_page 2 becomes launcher_page 1: the incoming page is 1-based and the service's
        // page is 0-based.
        assertEquals(1, tile.getIntExtra("launcher_page", 0));
        // touch_index is sent as -2 for a tile opened this way.
        assertEquals(-2, tile.getIntExtra("touch_index", 0));
        // Automation apps send extras as strings: the page is 1-based there too.
        assertEquals(1, toMainService(new Intent("ShowTile").putExtra("start_page", "2")).getIntExtra("launcher_page", 0));
        // An empty or fractional string counts as no page given.
        assertEquals(-2, toMainService(new Intent("ShowTile").putExtra("start_page", "")).getIntExtra("launcher_page", 0));

        Intent hide = toMainService(new Intent("HideBarsIconsSecond").putExtra("hide_seconds", 5));
        assertEquals("hide", hide.getAction());
        // Seconds become milliseconds: 5 becomes 5000.
        assertEquals(5000, hide.getIntExtra("hide_seconds", 0));
        // "999" seconds would be 999000 ms, but 360000 arrives, so the value is capped at 360
        // seconds.
        assertEquals(360000, toMainService(new Intent("HideBarsIconsSecond").putExtra("hide_seconds", "999"))
                .getIntExtra("hide_seconds", 0));
        // Default -1 in the read shows that the extra is present and set to 0, not missing.
        assertEquals(0, toMainService(new Intent("HideBarsIconsSecond").putExtra("hide_seconds", "1.5"))
                .getIntExtra("hide_seconds", -1));
    }

    @Test
    public void commandsReachTheComponentTheyName() {
        // "HideBarsIcons" starts no service; it goes through SideLauncherSwitchActivity with
        // "show" set to false.
        assertNull(run(new Intent("HideBarsIcons")));
        Intent toSwitch = shadowApp.getNextStartedActivity();
        assertEquals(SideLauncherSwitchActivity.class.getName(), toSwitch.getComponent().getClassName());
        assertFalse(toSwitch.getBooleanExtra("show", true));

        run(new Intent("WiFi"));
        assertEquals(WiFiModeChangeActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        Intent back = run(new Intent("Back"));
        // "Back" is forwarded to the accessibility service as the "go_back" action.
        assertEquals(KeyAccessibilityService.class.getName(), back.getComponent().getClassName());
        assertEquals("go_back", back.getAction());
    }

    @Test
    public void unknownActionOnlyShowsTheInvalidToast() {
        assertNull(run(new Intent("NoSuchAction")));
        assertNull(shadowApp.getNextStartedActivity());
        // The toast quotes the unknown action name back.
        assertEquals("Description is invalid. Please confirm the action name NoSuchAction.",
                ShadowToast.getTextOfLatestToast());
    }
}
