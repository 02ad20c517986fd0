package com.lansator.litesub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.SideLauncherDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's settings screens: grid size, and the action of a gesture slot. */
@RunWith(RobolectricTestRunner.class)
public class LauncherSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void quickSettingsChangesColumnsAndRows() {
        QuickSettingsActivity activity = Robolectric.buildActivity(QuickSettingsActivity.class).setup().get();
        activity.findViewById(R.id.imageButton_add_column).performClick();
        activity.findViewById(R.id.imageButton_remove_row).performClick();
        activity.findViewById(R.id.imageButton_remove_row).performClick();

        assertEquals("4", ((TextView) activity.findViewById(R.id.textView_column)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.textView_row)).getText().toString());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("sidelauncher_view_icon_count_per_column", -9));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("sidelauncher_view_icon_count_per_row", -9));
    }

    @Test
    public void gestureMenuStoresTheChosenActionForSlot1003() {
        GestureSettingsMenuDialogActivity activity = Robolectric.buildActivity(GestureSettingsMenuDialogActivity.class,
                new Intent().putExtra("index", 1003).putExtra("igniation_bar", true)).setup().get();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String title = app.getString(R.string.sidelauncher_gesture_settings_previous_app);
        int pos = 0;
        while (!title.equals(((GestureSettingsMenuDialogActivity.MenuItem2) menu.getListView().getAdapter().getItem(pos)).label)) pos++;
        Shadows.shadowOf(menu).clickOnItem(pos);
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        SideLauncherDbHelper helper = new SideLauncherDbHelper(app);
        Cursor c = helper.getReadableDatabase().query("registered_app", null, "local_index = 1003", null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(title, c.getString(c.getColumnIndex("app_name")));
        assertTrue(c.getString(c.getColumnIndex("intent")).contains("action=previous_app;"));
        c.close();
        helper.close();
    }
}
