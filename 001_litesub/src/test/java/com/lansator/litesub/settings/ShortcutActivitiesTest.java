/*
 * Checks both shortcut-maker activities. Each must finish with RESULT_OK and a result intent
 * carrying the shortcut's name and target intent, as a home screen expects. The tile test then
 * replays that target intent into StartShortcutActivity and checks the service request it sends.
 */
package com.lansator.litesub.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.StartShortcutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home-screen tile shortcut: made by SetLauncherTileShortcutActivity, run by StartShortcutActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tileShortcutForPageTwoStartsTheTileAtThatPage() {
        // setup() alone makes the page chooser appear, without any click.
        Activity maker = Robolectric.buildActivity(SetLauncherTileShortcutActivity.class).setup().get();
        AlertDialog pages = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item index 2 yields the label Page2 and the launcher_page extra 1 below, so the page
        // sent is one less than the chosen index.
        Shadows.shadowOf(pages).clickOnItem(2);
        pages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(maker).getResultCode());
        Intent result = Shadows.shadowOf(maker).getResultIntent();
        assertEquals("Open tile Page2", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(StartShortcutActivity.class.getName(), shortcut.getComponent().getClassName());

        // service_start is set first because the test expects the path taken while the service
        // runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service_start", true).commit();
        // create() is enough, since the service request is sent during onCreate.
        Robolectric.buildActivity(StartShortcutActivity.class, shortcut).create();
        Intent sent = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), sent.getComponent().getClassName());
        assertEquals("start_tile", sent.getAction());
        assertEquals(1, sent.getIntExtra("launcher_page", 0));
    }

    @Test
    public void quickSettingsShortcutOpensQuickSettings() {
        // This maker sets its result during create, with no dialog shown.
        Activity maker = Robolectric.buildActivity(QuickSettingsStartShortcutActivity.class).create().get();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(maker).getResultCode());
        Intent shortcut = Shadows.shadowOf(maker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(QuickSettingsActivity.class.getName(), shortcut.getComponent().getClassName());
    }
}
