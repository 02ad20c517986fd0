package com.lansator.litesub.sidelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lansator.litesub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The switch actions a tile or IntentActivity starts, and the switch row's state icon. */
@RunWith(RobolectricTestRunner.class)
public class ToggleActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean rowShows(Class<?> activity, int drawable) {
        SidebarItem item = new SidebarItem();
        item.configure(app, "row", null, new Intent(app, activity), false, 50, false, 1, 0, 0, 0);
        return item.getIcon().getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), drawable));
    }

    @Test
    public void wifiToggleFlipsWifiAndTheRowIcon() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        assertTrue(rowShows(WiFiModeChangeActivity.class, R.drawable.ic_wifi_on));

        assertTrue(Robolectric.buildActivity(WiFiModeChangeActivity.class).create().get().isFinishing());
        assertFalse(wifi.isWifiEnabled());
        assertTrue(rowShows(WiFiModeChangeActivity.class, R.drawable.ic_wifi_off));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sidelauncher_db_updated_flag", false));

        Robolectric.buildActivity(WiFiModeChangeActivity.class).create();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void ringerToggleCyclesTheModeOnceDndAccessIsGranted() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Intent cycle = new Intent(app, RingerModeChangeActivity.class).putExtra("ringer_mode", 3);

        // Without notification policy access it only opens that settings screen.
        Robolectric.buildActivity(RingerModeChangeActivity.class, cycle).create();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                Shadows.shadowOf(app).getNextStartedActivity().getAction());

        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        int[] expected = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE};
        for (int mode : expected) {
            Robolectric.buildActivity(RingerModeChangeActivity.class, cycle).create();
            assertEquals(mode, audio.getRingerMode());
        }
        // The stored "vibrate" switch flips between vibrate and normal, and the row follows.
        Robolectric.buildActivity(RingerModeChangeActivity.class,
                new Intent(app, RingerModeChangeActivity.class).putExtra("ringer_mode", AudioManager.RINGER_MODE_VIBRATE)).create();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(rowShows(RingerModeChangeActivity.class, R.drawable.ic_jog_dial_sound_on));

        // A custom icon that is switched on but whose file is gone leaves the row its own icon.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("switch_icon_ringer_sound_on", true).commit();
        BitmapDrawable own = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        SidebarItem item = new SidebarItem();
        item.configure(app, "row", own, new Intent(app, RingerModeChangeActivity.class), false, 50, false, 1, 0, 0, 0);
        assertSame(own, item.getIcon());
        assertFalse(own.getBitmap().isRecycled());
    }
}
