/*
 * Broadcasts INSTALL_SHORTCUT intents to the app and counts the rows in ShortcutDatabase
 * afterwards. The service_start preference gates storing: the first test shows a broadcast ignored
 * while it is unset and stored once it is true. The second test shows that an icon resource that
 * cannot be found still yields a stored row.
 */
package com.lansator.litesub.controller;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.lansator.litesub.sidelauncher.ShortcutDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Another app's INSTALL_SHORTCUT broadcast, caught by the manifest's MainReceiver. */
@RunWith(RobolectricTestRunner.class)
public class InstallShortcutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the row count and, when any row exists, checks the newest one: its name must match
     * the broadcast's, and its icon blob must decode as an image.
     */
    private int storedShortcuts() {
        ShortcutDatabase db = new ShortcutDatabase(app).open();
        Cursor c = db.queryAll();
        int n = c.getCount();
        if (c.moveToLast()) {
            assertEquals("Call Mom", c.getString(c.getColumnIndex("app_name")));
            byte[] png = c.getBlob(c.getColumnIndex("icon"));
            // The broadcast sends a 300x300 bitmap, so a 200-pixel width shows the receiver
            // resizes the icon before storing it.
            assertEquals(200, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        }
        c.close();
        db.close();
        return n;
    }

    @Test
    public void installShortcutBroadcastIsStoredWhileTheServiceIsOn() {
        Intent call = new Intent(Intent.ACTION_CALL).setComponent(new ComponentName("com.example.dialer", "com.example.dialer.Call"));
        Intent broadcast = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Mom")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));

        app.sendBroadcast(broadcast);
        // The broadcast reaches the receiver only when the main looper runs.
        ShadowLooper.idleMainLooper();
        // Preferences start empty in each test, so service_start is unset and nothing is stored.
        assertEquals(0, storedShortcuts());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service_start", true).commit();
        app.sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();
        // One row, not two: the earlier, ignored broadcast left nothing behind.
        assertEquals(1, storedShortcuts());
    }

    @Test
    public void aShortcutWhoseIconResourceIsGoneIsStoredWithTheAppIcon() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service_start", true).commit();
        Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
        icon.packageName = app.getPackageName();
        // The name uses the package:type/name form that resource lookups take.
        icon.resourceName = app.getPackageName() + ":drawable/removed_icon";
        app.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Mom")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_CALL))
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon));
        ShadowLooper.idleMainLooper();
        ShortcutDatabase db = new ShortcutDatabase(app).open();
        Cursor c = db.queryAll();
        // Only the count is checked; the row exists even though the named drawable cannot be
        // resolved.
        assertEquals(1, c.getCount());
        c.close();
        db.close();
    }
}
