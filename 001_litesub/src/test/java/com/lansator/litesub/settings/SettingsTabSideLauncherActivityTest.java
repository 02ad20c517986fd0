/*
 * Exercises the side launcher settings tab. Each test opens the activity, discards the service
 * starts its setup sends, and acts on preferences by calling their click listeners directly. It
 * then answers the dialogs that follow and checks stored preference values, intents sent to
 * MainService, and rows in the launcher's SQLite database read through SideLauncherDbHelper.
 * Helpers install launchable packages, tick rows in the blacklist dialog, set picker times and
 * find the nested PreferenceScreen that lists a preference. The backup test chains save, local
 * edits and restore, then the RestartActivity that stops and restarts the service.
 */
package com.lansator.litesub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.RestartActivity;
import com.lansator.litesub.sidelauncher.SideLauncherDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabSideLauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private ShadowApplication shadowApp;

    /**
     * The fields are fetched per test, so they refer to the application Robolectric created for
     * that test.
     */
    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowApp = Shadows.shadowOf(app);
    }

    /**
     * setup() runs the full lifecycle, and the loop then pops every service intent queued during
     * it, so nextServiceAction sees only what the test's own actions send.
     */
    private SettingsTabSideLauncherActivity open() {
        SettingsTabSideLauncherActivity a = Robolectric.buildActivity(SettingsTabSideLauncherActivity.class).setup().get();
        while (shadowApp.getNextStartedService() != null) { }
        return a;
    }

    /**
     * Pops the next queued service start and returns its action. It fails if there is none or if
     * the intent targets anything but MainService.
     */
    private String nextServiceAction() {
        Intent i = shadowApp.getNextStartedService();
        assertNotNull(i);
        assertEquals(MainService.class.getName(), i.getComponent().getClassName());
        return i.getAction();
    }

    @Test
    public void tabOpensAndIgnitionBarColourChangeSendsShow() {
        SettingsTabSideLauncherActivity a = open();
        assertTrue(a.findPreference("sidelauncher_title_color") instanceof ColorPickerPreference);
        assertNotNull(a.findPreference("sidelauncher_blackfilter_offtimer").getOnPreferenceClickListener());

        // The colour is written straight to preferences rather than through the UI, so the show
        // intent below can only come from the tab reacting to the preference change once the
        // looper runs.
        prefs.edit().putInt("sidelauncher_view_ignition_bar_color", 0x7fff0000).commit();
        ShadowLooper.idleMainLooper();
        assertEquals("show", nextServiceAction());
    }

    /**
     * Registers an installed package with a label and a launcher ResolveInfo for an explicit
     * MAIN/LAUNCHER intent on that package, so code that queries launchable apps finds it. The
     * activity class named there never has to exist.
     */
    private void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        Shadows.shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
    }

    /**
     * Calls the preference's click listener directly instead of clicking a list row, and throws if
     * none is set. Idling the looper lets any posted dialog appear.
     */
    private void click(SettingsTabSideLauncherActivity a, String key) {
        Preference p = a.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the ignition bar blacklist, taps the rows at the given positions and presses OK. */
    private void saveBlacklist(SettingsTabSideLauncherActivity a, int... rows) {
        click(a, "sidelauncher_blacklist_ignition_bar_settings");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the app list itself.
        ListView list = (ListView) Shadows.shadowOf(dialog).getView();
        for (int row : rows) {
            ((ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(0).performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void blacklistSaveStartsMonitorAndClearingStopsIt() {
        // Makes AsyncTask work run inline on the calling thread, so loading the app list finishes
        // before the dialog is inspected.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("a", "A");
        install("b", "B");
        SettingsTabSideLauncherActivity a = open();

        // Ticking rows 0 and 1 stores the packages comma-joined with a trailing comma, "a,b,". A
        // non-empty list starts the monitor and then announces the change.
        saveBlacklist(a, 0, 1);
        assertEquals("a,b,", prefs.getString("sidelauncher_blacklist_ignition_bar_settings", null));
        assertEquals("com.lansator.litesub.controller.MainService.start_blacklist_monitor", nextServiceAction());
        assertEquals("com.lansator.litesub.controller.MainService.change_blacklist", nextServiceAction());

        // The list is now read from the stored app table, checked apps first; untick both.
        saveBlacklist(a, 0, 1);
        // An empty selection is stored as "" rather than removed, and it stops the monitor.
        assertEquals("", prefs.getString("sidelauncher_blacklist_ignition_bar_settings", null));
        assertEquals("com.lansator.litesub.controller.MainService.stop_blacklist_monitor", nextServiceAction());
        assertEquals("com.lansator.litesub.controller.MainService.change_blacklist", nextServiceAction());
    }

    /** Presses the positive button of the latest dialog; the dialog runs its handler on the looper. */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void setTime(TimePickerDialog picker, int hour, int minute) {
        // updateTime only moves the picker; the positive button is what fires the listener that
        // stores the time.
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void offTimerStoresMinutesAndShowsThemFormatted() {
        SettingsTabSideLauncherActivity a = open();
        click(a, "sidelauncher_blackfilter_offtimer");
        View v = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((CheckBox) v.findViewById(R.id.checkBoxOfftimer)).performClick();
        TextView start = (TextView) v.findViewById(R.id.textViewStartTime);
        TextView end = (TextView) v.findViewById(R.id.textViewEndTime);
        start.performClick();
        setTime((TimePickerDialog) ShadowDialog.getLatestDialog(), 22, 30);
        end.performClick();
        setTime((TimePickerDialog) ShadowDialog.getLatestDialog(), 6, 5);

        assertTrue(prefs.getBoolean("black_filter_offtimer_enabled", false));
        // Times are stored as minutes after midnight: 22*60+30 = 1350 and 6*60+5 = 365.
        assertEquals(1350, prefs.getInt("black_filter_offtimer_starttime", -1));
        assertEquals(365, prefs.getInt("black_filter_offtimer_endtime", -1));
        assertEquals("22:30", start.getText().toString());
        // Hours are not zero-padded but minutes are, giving 6:05.
        assertEquals("6:05", end.getText().toString());
        // The summary is the "on" string, two spaces, then start->end.
        assertEquals(a.getString(R.string.on) + "  22:30->6:05",
                a.findPreference("sidelauncher_blackfilter_offtimer").getSummary().toString());
    }

    /** First column of the first row of a query on the launcher database. */
    private String query(String sql, String... args) {
        // Opens a fresh helper for each call and closes both the cursor and the helper afterwards.
        // At least one row is required, because getString on an empty cursor throws.
        SideLauncherDbHelper helper = new SideLauncherDbHelper(app);
        Cursor c = helper.getReadableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        helper.close();
        return value;
    }

    private int count(String where) {
        // Parses the COUNT(*) text returned for registered_app rows matching where.
        return Integer.parseInt(query("SELECT COUNT(*) FROM registered_app WHERE " + where));
    }

    @Test
    public void deleteAllEmptiesTheTileRowsOnly() {
        // Rows with local_index 1000 and up must survive the delete unchanged in number, while
        // rows below 24 must all go.
        int slots = count("local_index >= 1000");
        // There must be tile rows to begin with; otherwise the zero check below would prove
        // nothing.
        assertTrue(count("local_index < 24") > 0);
        SettingsTabSideLauncherActivity a = open();
        click(a, "sidelauncher_delete_all_items_on_tile");
        yes();

        assertEquals(0, count("local_index < 24"));
        assertEquals(slots, count("local_index >= 1000"));
        // The delete also raises sidelauncher_db_updated_flag.
        assertTrue(prefs.getBoolean("sidelauncher_db_updated_flag", false));
    }

    private String appName(int localIndex) {
        return query("SELECT app_name FROM registered_app WHERE local_index = ?", String.valueOf(localIndex));
    }

    @Test
    public void backupToSdThenRestoreBringsBackAChangedRowAndRestarts() {
        // Writing the backup to external storage needs this permission, which the test grants.
        shadowApp.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A device always signs the app (the settings backup is keyed by it); Robolectric's package has no signer.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("30820122a1b2c3d4") };
        // The page name is saved along with the backup and changed afterwards, to show that
        // restore brings preferences back as well as database rows.
        prefs.edit().putBoolean("service_start", true).putString("sidelauncher_page_name_1", "Home").commit();
        String original = appName(1001);
        SettingsTabSideLauncherActivity a = open();
        click(a, "sidelauncher_save_db_to_sd");
        yes();
        // The restore entry becomes enabled once a backup exists.
        assertTrue(a.findPreference("sidelauncher_revert_db_from_sd").isEnabled());

        SideLauncherDbHelper helper = new SideLauncherDbHelper(app);
        // Changes row 1001 through a separate helper and closes it, so the edit is on disk before
        // the restore.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("UPDATE registered_app SET app_name = ? WHERE local_index = ?", new Object[] {"changed", 1001});
        helper.close();
        assertEquals("changed", appName(1001));
        prefs.edit().putString("sidelauncher_page_name_1", "Work").commit();

        click(a, "sidelauncher_revert_db_from_sd");
        yes();
        assertEquals(original, appName(1001));
        assertEquals("Home", prefs.getString("sidelauncher_page_name_1", null));

        // The restart arrives only after the paused looper is advanced by three seconds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent restart = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());

        // Drains earlier service intents, so the next ones come from RestartActivity alone.
        while (shadowApp.getNextStartedService() != null) { }
        RestartActivity r = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        // RestartActivity stops the service at once, starts it again only after a further second,
        // and finishes.
        assertEquals("com.lansator.litesub.controller.MainService.stop_service", nextServiceAction());
        assertNull(shadowApp.getNextStartedService());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("com.lansator.litesub.controller.MainService.start_service", nextServiceAction());
        assertTrue(r.isFinishing());
    }

    /** The PreferenceScreen whose list shows the preference, as the user sees it. */
    private static PreferenceScreen screenOf(PreferenceGroup group, Preference p) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            // If p's direct parent is a plain group, null is returned here so the caller one level
            // up can supply its screen.
            if (child == p) return group instanceof PreferenceScreen ? (PreferenceScreen) group : null;
            if (child instanceof PreferenceGroup) {
                PreferenceScreen s = screenOf((PreferenceGroup) child, p);
                if (s != null) return s;
                // Reached when the recursive call returned null for a non-screen group that holds
                // p directly, so the enclosing screen is the answer.
                if (!(child instanceof PreferenceScreen) && containsDirect((PreferenceGroup) child, p)
                        && group instanceof PreferenceScreen) return (PreferenceScreen) group;
            }
        }
        return null;
    }

    /**
     * Identity check over direct children only, without recursion.
     */
    private static boolean containsDirect(PreferenceGroup g, Preference p) {
        for (int i = 0; i < g.getPreferenceCount(); i++) if (g.getPreference(i) == p) return true;
        return false;
    }

    @Test
    public void colorPickerPreferenceStoresThePickedColour() {
        SettingsTabSideLauncherActivity a = open();
        Preference p = a.findPreference("sidelauncher_title_color");
        // The colour preference sits on a nested screen. Clicking its position in that screen's
        // root adapter through onItemClick opens the preference's dialog as a tap would.
        PreferenceScreen screen = screenOf(a.getPreferenceScreen(), p);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == p) screen.onItemClick(null, null, i, 0);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.buttonSetDefault).performClick();
        ((SeekBar) dialog.findViewById(R.id.seekBarTransparency)).setProgress(0x80);
        yes();
        assertEquals(0x80ffffff, prefs.getInt("sidelauncher_title_color", 0));
    }
}
