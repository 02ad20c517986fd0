/*
 * Tests for the launcher's settings activities. Each test works the screen's buttons, grid or
 * dialogs, then reads the stored result from the default SharedPreferences or the "registered_app"
 * table. Several then start MainService through startService() and check, through
 * TileEditingTest's window lookups, that the service uses the stored value.
 */
package com.lansator.litesub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.ItemLauncherView;
import com.lansator.litesub.sidelauncher.SideLauncherView;
import com.lansator.litesub.sidelauncher.TileEditingTest;
import com.lansator.litesub.sidelauncher.SideLauncherDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's settings screens: grid size, status-bar icon, sounds, page names, and the action of a gesture slot. */
@RunWith(RobolectricTestRunner.class)
public class LauncherSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void quickSettingsChangesTheColumnsAndRowsTheTilesLayOut() {
        QuickSettingsActivity activity = Robolectric.buildActivity(QuickSettingsActivity.class).setup().get();
        activity.findViewById(R.id.imageButton_add_column).performClick();
        activity.findViewById(R.id.imageButton_remove_row).performClick();
        activity.findViewById(R.id.imageButton_remove_row).performClick();

        // The text shows the stored value plus one for columns and plus two for rows: stored 3
        // shows "4", stored 0 shows "2".
        assertEquals("4", ((TextView) activity.findViewById(R.id.textView_column)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.textView_row)).getText().toString());
        // The -9 default tells a missing key apart from a stored value.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("sidelauncher_view_icon_count_per_column", -9));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("sidelauncher_view_icon_count_per_row", -9));

        // The tiles the service then opens: (0+2) x (3+1) cells on each of the 2 default pages.
        startService(new Intent("start_tile"));
        assertEquals(16, TileEditingTest.window(ItemLauncherView.class).getItemView().getTotalCount());
    }

    @Test
    public void statusBarIconChoiceReachesTheServiceNotification() {
        // Allows the service that the dialog triggers to start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service_start", true).commit();
        StatusbarIconChangeDialogActivity activity = Robolectric.buildActivity(StatusbarIconChangeDialogActivity.class).setup().get();
        android.widget.GridView grid = TileEditingTest.find(activity.getWindow().getDecorView(), android.widget.GridView.class);
        // Position 3 with id 3 picks the fourth icon.
        grid.performItemClick(null, 3, 3);
        assertTrue(activity.isFinishing());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("statusbar_icon_index", -1));

        // Builds MainService from the intent the dialog activity started, so the test checks the
        // service that change actually triggered.
        MainService service = Robolectric.buildService(MainService.class, Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals(SettingsBackup.iconResources[3], Shadows.shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
    }

    @Test
    public void soundChoiceIsStoredForItsSettingAndReturned() {
        // The index extra names the setting being edited and comes back unchanged in the result
        // intent.
        android.app.Activity activity = Robolectric.buildActivity(SoundSelectionDialogActivity.class, new Intent().putExtra("index", 3)).setup().get();
        // The list position picked is 2, and the value stored below is 1.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("sidelauncher_tile_item_select_sound", -9));
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals(3, Shadows.shadowOf(activity).getResultIntent().getIntExtra("index", -1));
    }

    @Test
    public void pageRenameIsStoredUnderThePageNumber() {
        PageNameChangeActivity activity = Robolectric.buildActivity(PageNameChangeActivity.class).setup().get();
        // Clicks the view the adapter builds for row 1.
        activity.getListView().getAdapter().getView(1, null, activity.getListView()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) Shadows.shadowOf(dialog).getView()).setText("Games");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Row 1 is stored under the key ending in 2, so the key uses the row position plus one.
        assertEquals("Games", PreferenceManager.getDefaultSharedPreferences(app).getString("sidelauncher_page_name_2", null));
    }

    /**
     * Builds a new service instance on every call, after setting "service_start", with the intent
     * made explicit for MainService.
     */
    static void startService(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("service_start", true).commit();
        Robolectric.buildService(MainService.class, intent.setClass(RuntimeEnvironment.getApplication(), MainService.class)).create().startCommand(0, 1);
    }

    @Test
    public void gestureMenuStoresTheChosenActionForSlot1003AndTheBarRunsIt() {
        // Slot 1003 is edited; the "igniation_bar" extra is passed under that exact key.
        GestureSettingsMenuDialogActivity activity = Robolectric.buildActivity(GestureSettingsMenuDialogActivity.class,
                new Intent().putExtra("index", 1003).putExtra("igniation_bar", true)).setup().get();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String title = app.getString(R.string.sidelauncher_gesture_settings_launcher_tile);
        int pos = 0;
        while (!title.equals(((GestureSettingsMenuDialogActivity.MenuItem2) menu.getListView().getAdapter().getItem(pos)).label)) pos++;
        Shadows.shadowOf(menu).clickOnItem(pos);
        ShadowLooper.idleMainLooper();
        // With two pages it asks for the start page; "any page" is preselected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        SideLauncherDbHelper helper = new SideLauncherDbHelper(app);
        Cursor c = helper.getReadableDatabase().query("registered_app", null, "local_index = 1003", null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(title, c.getString(c.getColumnIndex("app_name")));
        // toUri(0) writes the action as "action=...;", so this shows that the stored intent opens
        // the tiles.
        assertTrue(c.getString(c.getColumnIndex("intent")).contains("action=start_tile;"));
        c.close();
        helper.close();

        // Scrolling up on the ignition bar now runs the stored action.
        startService(new Intent("show"));
        // "show" brings up the bar without opening the tiles.
        assertNull(TileEditingTest.window(ItemLauncherView.class));
        View strip = TileEditingTest.window(SideLauncherView.class).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // From y=300 to y=0 at the same x: a 300-pixel upward drag on the bar.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 0, 0));
        assertNotNull(TileEditingTest.window(ItemLauncherView.class));
    }
}
