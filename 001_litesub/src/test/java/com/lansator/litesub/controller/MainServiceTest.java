/*
 * Drives MainService through the start intents the app sends it and checks the overlay windows
 * that Robolectric's WindowManager holds. start() starts the service the way the app does. send
 * and deliverStarted feed further commands to the same instance, and windows and count inspect
 * what is on screen. MainService.blackFilterView is static, so tearDown clears it after each test.
 */
package com.lansator.litesub.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.lansator.litesub.settings.SettingsBackup;
import com.lansator.litesub.settings.SettingsTabControllerActivity;
import com.lansator.litesub.sidelauncher.FloatingHandleView;
import com.lansator.litesub.sidelauncher.SideLauncherView;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** MainService's own life, driven by the intents the app sends it. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * Action prefix: an action is P plus its name, such as P + "stop_service".
     */
    static final String P = "com.lansator.litesub.controller.MainService.";
    /**
     * Each test gets the application Robolectric builds for it, along with its default
     * preferences.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    ServiceController<MainService> controller;

    /** Starts the service as the app does: StartMain from the plug-in zip, through DexClassLoader. */
    MainService start() throws Exception {
        // The zip is copied from assets into the files directory first, because DexClassLoader
        // loads from a file path.
        File zip = new File(app.getFilesDir(), "lansator_util.zip");
        try (InputStream in = app.getAssets().open("lansator_util.zip");
                FileOutputStream out = app.openFileOutput("lansator_util.zip", Context.MODE_PRIVATE)) {
            // try-with-resources closes the output, so the file is complete before the loader
            // reads it.
            in.transferTo(out);
        }
        // The files directory serves as the optimized-output directory, and the system class
        // loader is the parent.
        DexClassLoader loader = new DexClassLoader(zip.getAbsolutePath(), zip.getParent(), null, ClassLoader.getSystemClassLoader());
        Object startMain = loader.loadClass("com.lansator.util.StartMain").newInstance();
        // The plug-in's startService only records the intent in Robolectric; the service comes to
        // life in the next step.
        startMain.getClass().getMethod("startService", Context.class, Intent.class).invoke(startMain, app, new Intent(app, MainService.class));
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        // create() then onStartCommand with start id 1, using the very intent the plug-in sent.
        controller = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        return controller.get();
    }

    void send(String action) {
        // withIntent swaps the controller's intent, so the same service instance gets another
        // onStartCommand, here with start id 2.
        controller.withIntent(new Intent(app, MainService.class).setAction(action)).startCommand(0, 2);
    }

    /** Delivers the service intents the app itself started (e.g. from MainReceiver). */
    void deliverStarted() {
        Intent i;
        // Drains the queue in start order until it is empty. This is how a broadcast handled by
        // MainReceiver reaches the service.
        while ((i = Shadows.shadowOf(app).getNextStartedService()) != null) {
            controller.withIntent(i).startCommand(0, 3);
        }
    }

    static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The views currently added to the WindowManager, which is where this service's overlays
        // live.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    static <T> int count(Class<T> c) {
        int n = 0;
        // isInstance also counts subclasses of c.
        for (View v : windows()) if (c.isInstance(v)) n++;
        return n;
    }

    @After
    public void tearDown() {
        // The static reference would otherwise carry one test's filter view into the next test's
        // assertions.
        MainService.blackFilterView = null;
    }

    @Test
    public void startServiceShowsBarAndFilterAndStopServiceTakesAllDown() throws Exception {
        // Set before start, so the filter is shown as part of startup.
        prefs.edit().putBoolean("black_filter_enabled", true).commit();
        MainService service = start();
        // A foreground notification shows the service went to the foreground as it started.
        assertNotNull(Shadows.shadowOf(service).getLastForegroundNotification());
        assertEquals(1, count(SideLauncherView.class));
        assertNotNull(MainService.blackFilterView);
        assertTrue(windows().contains(MainService.blackFilterView));

        // The stop broadcast (PrefSetter, settings) reaches the service through MainReceiver.
        app.sendBroadcast(new Intent(P + "stop_service"));
        ShadowLooper.idleMainLooper();
        deliverStarted();
        // Every overlay is gone, the filter reference is cleared, and the service has stopped
        // itself.
        assertTrue(windows().isEmpty());
        assertNull(MainService.blackFilterView);
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRestartAfterARestoreBringsTheSettingsBackOnce() throws Exception {
        // Stands for a restore that asked for the settings page at the next service start.
        prefs.edit().putBoolean("start_settings_page_at_service_restart", true).commit();
        start();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsTabControllerActivity.class.getName(), next.getComponent().getClassName());
        // A true default makes false mean it was written, so a later restart will not open the
        // page again.
        assertFalse(prefs.getBoolean("start_settings_page_at_service_restart", true));
    }

    @Test
    public void actionsAreIgnoredWhileTheUserHasNotStartedTheService() {
        // Built without start(), so service_start is unset. The action is ignored, and the service
        // stops itself.
        controller = Robolectric.buildService(MainService.class, new Intent(app, MainService.class).setAction("show")).create().startCommand(0, 1);
        assertTrue(windows().isEmpty());
        assertTrue(Shadows.shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void blackFilterTakesTheStoredColourAndGoes() throws Exception {
        start();
        // The ratio serves as alpha over the colour's RGB, so 120 with red gives argb(120, 255, 0,
        // 0).
        prefs.edit().putBoolean("black_filter_enabled", true).putInt("black_filter_ratio", 120).putInt("black_filter_color", Color.RED).commit();
        send(P + "start_black_filter");
        assertEquals(Color.argb(120, 255, 0, 0), ((ColorDrawable) MainService.blackFilterView.getBackground()).getColor());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) MainService.blackFilterView.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        // The reference is kept because the stop action nulls the static field.
        View filter = MainService.blackFilterView;
        send(P + "stop_black_filter");
        assertNull(MainService.blackFilterView);
        assertFalse(windows().contains(filter));
    }

    @Test
    public void blacklistMonitorHidesTheBarWhileAListedAppIsInFront() throws Exception {
        MainService service = start();
        prefs.edit().putBoolean("sidelauncher_blacklist_ignition_bar_enabled", true)
                .putString("sidelauncher_blacklist_ignition_bar_settings", "com.example.game,com.example.video,").commit();
        ShadowUsageStatsManager usage = Shadows.shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent("com.example.video", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        send(P + "start_blacklist_monitor");
        // The listed app was last to move to the front, so the bar is removed as soon as the
        // monitor starts.
        assertEquals(0, count(SideLauncherView.class));

        ShadowLooper.idleMainLooper(MainService.pollIntervalMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        usage.addEvent("com.example.mail", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Once a package outside the list reaches the front, the next poll brings the bar back.
        ShadowLooper.idleMainLooper(MainService.pollIntervalMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, count(SideLauncherView.class));
    }

    @Test
    public void softKeyboardMonitorHidesTheBarWhileTheKeyboardIsUp() throws Exception {
        start();
        send(P + "start_softkeyboard_monitor");
        View probe = null;
        // The monitor's probe is the one window whose class is plain View.
        for (View v : windows()) if (v.getClass() == View.class) probe = v;
        int full = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        // A probe half the display height stands for a keyboard taking up the screen; the global
        // layout callback re-measures it.
        probe.layout(0, 0, 1, full / 2);
        probe.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, count(SideLauncherView.class));
        // Back at full height means the keyboard is down, so the bar returns.
        probe.layout(0, 0, 1, full);
        probe.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, count(SideLauncherView.class));
        send(P + "stop_softkeyboard_monitor");
        // Stopping the monitor removes the probe window too.
        assertFalse(windows().contains(probe));
    }

    @Test
    public void statusbarIconShowsTheChosenIconAndHides() throws Exception {
        start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs.edit().putBoolean("service_statusbar_hide", true).commit();
        send(P + "hide_statusbar_icon");
        // With the hide preference set, the hide action leaves no notification at all.
        assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());

        prefs.edit().putBoolean("service_statusbar_hide", false).putInt("statusbar_icon_index", 3).commit();
        send(P + "show_statusbar_icon");
        List<Notification> all = Shadows.shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        // statusbar_icon_index picks the small icon from SettingsBackup.iconResources.
        assertEquals(SettingsBackup.iconResources[3], all.get(0).getSmallIcon().getResId());
    }

    @Test
    public void screenOffAndOnThroughTheRegisteredReceiverHideAndShow() throws Exception {
        // service_start must be true for MainReceiver's screen events to reach the service.
        prefs.edit().putBoolean("service_start", true).putBoolean("sidelauncher_view_floating_icon_enabled", true).commit();
        start();
        assertEquals(1, count(FloatingHandleView.class));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        deliverStarted();
        // Screen off takes down the bar and the floating handle.
        assertTrue(windows().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 64));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        deliverStarted();
        assertEquals(1, count(SideLauncherView.class));
        assertEquals(1, count(FloatingHandleView.class));
        // MainReceiver stores the level from the battery broadcast in a static field.
        assertEquals(64, MainReceiver.batteryLevel);
    }
}
