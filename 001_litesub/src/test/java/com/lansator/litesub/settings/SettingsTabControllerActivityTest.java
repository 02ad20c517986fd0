/*
 * Drives the launcher activity under Robolectric. Each test seeds the default shared preferences,
 * launches the activity through the launcher intent and reaches the general-settings activity
 * hosted in its first tab. It then clicks preference rows by key and checks the services and
 * activities the application asked to start, the visibility of the second tab, and stored flags.
 * The agreed-terms and first-installation-day keys decide whether the first-run dialogs appear,
 * and the first-day key decides whether turning the service on is accepted.
 */
package com.lansator.litesub.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.locknow.MyDeviceReceiver;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launcher: its tabs, the service checkbox through PrefSetter/StartMain, the first-run flow. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabControllerActivityTest {
    /**
     * Field initialisers run once per test instance, after Robolectric has built that test's
     * application, so prefs is the same default store the launched activities read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Runs before each test and edits the package manager's own copy of this package's info, so
     * later lookups of the package in the test see this one signature.
     */
    @Before
    public void signed() {
        // A device always signs the app; PrefSetter reads the first signer.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] { new Signature("30820122a1b2c3d4") };
    }

    /**
     * Resolves the launcher intent for this package first and requires exactly one match naming
     * the controller, so the test also checks the manifest entry. setup() then runs the lifecycle
     * through resume and visible, which leaves the tabs and their child activities built.
     */
    private SettingsTabControllerActivity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals(SettingsTabControllerActivity.class.getName(), launchers.get(0).activityInfo.name);
        return Robolectric.buildActivity(SettingsTabControllerActivity.class, main).setup().get();
    }

    /**
     * Each tab's content runs as a child activity under the controller's LocalActivityManager.
     * Right after launch the current one is the general tab, which is why the cast holds.
     */
    private SettingsTabGeneralActivity general(SettingsTabControllerActivity controller) {
        return (SettingsTabGeneralActivity) controller.getLocalActivityManager().getCurrentActivity();
    }

    /**
     * Clicks the row whose adapter item is the very preference object for key, compared by
     * identity, just as a tap would. If no row matches, nothing is clicked. Idling the main looper
     * afterwards runs whatever the click posted, such as service starts or dialogs.
     */
    private void click(SettingsTabGeneralActivity general, String key) {
        ListAdapter rows = general.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == general.findPreference(key)) {
                general.getListView().performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private void tickServiceStart(SettingsTabGeneralActivity general) {
        click(general, "service_start_pre");
    }

    /**
     * Index 1 is the second tab indicator, the side launcher tab, whose visibility follows whether
     * the service is on.
     */
    private View sideLauncherTab(SettingsTabControllerActivity controller) {
        return controller.getTabHost().getTabWidget().getChildTabViewAt(1);
    }

    @Test
    public void launcherShowsBothTabsWithTheSideLauncherTabHiddenWhileTheServiceIsOff() throws Exception {
        // With both keys present the user counts as returning, and the last assertion shows that
        // no terms dialog was shown.
        prefs.edit().putBoolean("agreed_terms_and_condition2", true).putInt("the_first_installation_day", 2460000).commit();
        SettingsTabControllerActivity controller = launch();
        TabWidget tabs = controller.getTabHost().getTabWidget();
        assertEquals(2, tabs.getTabCount());
        assertEquals(View.VISIBLE, tabs.getChildTabViewAt(0).getVisibility());
        assertEquals(View.INVISIBLE, tabs.getChildTabViewAt(1).getVisibility());
        // The default of true means this only passes if the controller explicitly put
        // firstInstall=false on the child's intent.
        assertFalse(general(controller).getIntent().getBooleanExtra("firstInstall", true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tickingTheServiceOnDayOneStartsMainServiceThroughStartMain() throws Exception {
        prefs.edit().putBoolean("agreed_terms_and_condition2", true).putInt("the_first_installation_day", 2460000).commit();
        SettingsTabControllerActivity controller = launch();
        tickServiceStart(general(controller));

        // getNextStartedService pops intents in the order they were started, so this is the first
        // service the click started.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.lansator.litesub.controller.MainService.start_service", started.getAction());
        assertEquals(View.VISIBLE, sideLauncherTab(controller).getVisibility());
        assertTrue(prefs.getBoolean("service_start", false));
    }

    @Test
    public void tickingTheServiceAfterTheGraceDayIsRefused() throws Exception {
        // the_first_day is stored as one Julian day before today, so the click happens on a later
        // day than the one the test name calls the grace day.
        int today = Time.getJulianDay(System.currentTimeMillis(), 0);
        prefs.edit().putBoolean("agreed_terms_and_condition2", true).putInt("the_first_installation_day", 2460000)
                .putInt("the_first_day", today - 1).commit();
        SettingsTabControllerActivity controller = launch();
        tickServiceStart(general(controller));

        // Drains every queued service start and requires that none carries the start action; other
        // service intents may still have been sent.
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null;) {
            assertFalse(started.getAction().endsWith("start_service"));
        }
        assertEquals(View.INVISIBLE, sideLauncherTab(controller).getVisibility());
        // A default of true makes these assertions fail if the keys were never written, so the
        // refusal must actively store false for both.
        assertFalse(prefs.getBoolean("service_start_pre", true));
        assertFalse(prefs.getBoolean("service_start", true));
    }

    @Test
    public void firstRunAsksForTheTermsThenTheTutorialThenTurnsTheServiceOn() throws Exception {
        // No preferences are seeded, so the launch counts as a first install.
        SettingsTabControllerActivity controller = launch();
        assertTrue(general(controller).getIntent().getBooleanExtra("firstInstall", false));
        // The install day is already recorded before any dialog is answered.
        assertTrue(prefs.getInt("the_first_installation_day", 0) > 0);

        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) terms.findViewById(R.id.textview_terms_and_conditions)).getText().toString();
        // The first argument prints the actual text if the prefix check fails.
        assertTrue(text, text.startsWith("Terms and conditions\n\n1. This app is provided \"as is\""));
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("agreed_terms_and_condition2", false));
        // Agreeing to the terms alone starts nothing; the service waits until the tutorial is
        // done.
        assertNull(Shadows.shadowOf(app).getNextStartedService());

        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        // Three Next clicks step through the tutorial pages, and the posted work runs only when
        // the looper is idled after the loop.
        for (int page = 1; page <= 3; page++) {
            tutorial.findViewById(R.id.buttonNext).performClick();
        }
        ShadowLooper.idleMainLooper();

        assertEquals("com.lansator.litesub.controller.MainService.start_service",
                Shadows.shadowOf(app).getNextStartedService().getAction());
        assertEquals(QuickSettingsActivity.class.getName(),
                Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, sideLauncherTab(controller).getVisibility());
    }

    @Test
    public void statusBarPreferencesSendTheirMainServiceActions() throws Exception {
        // service_start_pre is already true, so the service counts as on and the side launcher tab
        // is visible at launch.
        prefs.edit().putBoolean("agreed_terms_and_condition2", true).putInt("the_first_installation_day", 2460000)
                .putBoolean("service_start_pre", true).commit();
        SettingsTabControllerActivity controller = launch();
        assertEquals(View.VISIBLE, sideLauncherTab(controller).getVisibility());
        SettingsTabGeneralActivity general = general(controller);

        // Two clicks toggle the hide checkbox on and then off. Each click sends its matching
        // action, and while the icon is hidden the icon-change preference is disabled.
        click(general, "service_statusbar_hide");
        assertEquals("com.lansator.litesub.controller.MainService.hide_statusbar_icon",
                Shadows.shadowOf(app).getNextStartedService().getAction());
        assertFalse(general.findPreference("statusbar_icon_change").isEnabled());
        click(general, "service_statusbar_hide");
        assertEquals("com.lansator.litesub.controller.MainService.show_statusbar_icon",
                Shadows.shadowOf(app).getNextStartedService().getAction());
        click(general, "force_always_statusbar_shown");
        // This preference sends the bare action "show", not the prefixed form the other two use.
        assertEquals("show", Shadows.shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void uninstallDropsTheDeviceAdminAndAsksTheSystemToDeleteTheApp() throws Exception {
        prefs.edit().putBoolean("agreed_terms_and_condition2", true).putInt("the_first_installation_day", 2460000).commit();
        // The shadow records active admins, so marking the app's receiver active lets the test see
        // uninstall remove it.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, MyDeviceReceiver.class);
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        SettingsTabGeneralActivity general = general(launch());

        click(general, "uninstall");
        // Confirming the dialog sends uninstall_notification to the service, removes the admin and
        // opens the system delete screen for package:<this app>.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("uninstall_notification", Shadows.shadowOf(app).getNextStartedService().getAction());
        // Android refuses to uninstall an app that is still an active device admin, so the admin
        // has to be dropped.
        assertFalse(dpm.isAdminActive(admin));
        Intent delete = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }
}
