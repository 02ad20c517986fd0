package com.lansator.litesub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Backup and restore of the settings, keyed by SignatureGetter from the asset example_util.zip. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    @Test
    public void exportThenImportBringsBackAChangedPreference() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // A device always signs the app; Robolectric's package has no signer of its own.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).signatures = new Signature[] { new Signature("30820122a1b2c3d4") };
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putInt("sidelauncher_launcher_columns", 5).putString("sidelauncher_page_name_1", "Home").commit();

        assertTrue(SettingsBackup.backupPreferences(activity));
        prefs.edit().putInt("sidelauncher_launcher_columns", 3).remove("sidelauncher_page_name_1").commit();
        assertTrue(SettingsBackup.restorePreferences(activity));

        assertEquals(5, prefs.getInt("sidelauncher_launcher_columns", 0));
        assertEquals("Home", prefs.getString("sidelauncher_page_name_1", null));
    }
}
