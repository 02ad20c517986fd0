package com.lansator.litesub.controller;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.lansator.litesub.R;
import com.lansator.litesub.settings.SettingsBackup;
import com.lansator.litesub.sidelauncher.FloatingHandleView;
import com.lansator.litesub.sidelauncher.LauncherDummyActivity;
import com.lansator.litesub.sidelauncher.SideLauncherView;
import com.lansator.litesub.sidelauncher.SidebarItem;
import com.lansator.litesub.sidelauncher.StartNotificationBarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The resident service: it owns the overlays (ignition bars, floating icons, tile launcher, black
 * filter), the status-bar notification and the monitors, and executes the actions the app sends it.
 */
public class MainService extends Service {
    static final String PREFIX = "com.lansator.litesub.controller.MainService.";
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "litesub_service";

    /** One stored action of registered_app: what a gesture slot or quick tile starts. */
    public static class LauncherItem {
        public int itemType;
        public Intent intent;
        public int needConfirmation;
    }

    /** The ignition bars on screen; both views share one LayoutParams. */
    public static class IgnitionBarState {
        public WindowManager.LayoutParams layoutParams;
        public int position;
        public float positionAdjust;
        public SideLauncherView rightView;
        public SideLauncherView leftView;
        public int thickness;
        public int length;
    }

    /** [0] = tile flick down (slot 2001), [1] = tile flick up (slot 2002). */
    public static LauncherItem[] quickTileItems = new LauncherItem[2];
    public static View blackFilterView = null;
    public static int pollIntervalMs = -1;
    public static boolean launching = false;
    public static ArrayList<SidebarItem> sideLauncherItems = null;

    static MainService instance = null;
    static IgnitionBarState ignitionBarState = null;

    private final IBinder binder = new LocalBinder();
    final Handler handler = new Handler();
    SharedPreferences prefs;
    WindowManager wm;
    MainReceiver receiver = null;
    boolean running = false;
    boolean helperBound = false;

    final List<FloatingHandleView> floatingIcons = new ArrayList<FloatingHandleView>();
    View forceStatusBarView = null;
    View keyboardProbe = null;
    boolean hidden = false;
    boolean barsBlocked = false;
    boolean iconsBlocked = false;
    boolean keyboardUp = false;
    boolean notificationBarOpen = false;

    boolean blacklistMonitoring = false;
    String[] barBlacklist = new String[0];
    String[] iconBlacklist = new String[0];
    String foregroundPackage = null;
    String previousPackage = null;
    long lastEventQuery = 0;

    public class LocalBinder extends Binder {
    }

    private final ServiceConnection helperConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public static IgnitionBarState getIgnitionBarState() {
        return ignitionBarState;
    }

    public static void openSideLauncher(Context context, boolean rightSide, int mode, int sourceId, int actionCode) {
    }

    public static void closeSideLauncher(Context context, boolean immediate, boolean keepBars, boolean restart, Intent next) {
    }

    public static void loadIgnitionBarItems(Context context) {
    }

    public static void loadFloatingIconItems(Context context) {
    }

    public static void loadActionItem(Context context) {
    }

    public static void loadSounds(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Windows of an earlier instance died with it.
        ignitionBarState = null;
        blackFilterView = null;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (pollIntervalMs < 0) {
            pollIntervalMs = (prefs.getInt("sidelauncher_blacklist_monitoring_interval", 9) + 1) * 100;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            // A sticky restart after the process was killed.
            action = PREFIX + "start_service";
            if (!prefs.getBoolean("service_start", false)) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        if (action.equals(PREFIX + "stop_service")) {
            stopAll();
            return START_NOT_STICKY;
        }
        if (action.equals(PREFIX + "start_service")) {
            startAll();
            return START_STICKY;
        }
        if (!running) {
            // Settings send their actions whether or not the user runs the service; a stopped
            // service only comes up for them when it is meant to run.
            if (!prefs.getBoolean("service_start", false)) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            startAll();
        }
        handleAction(intent);
        return START_STICKY;
    }

    void startAll() {
        startForegroundNotification();
        if (prefs.getBoolean("service_statusbar_hide", false)) {
            removeNotification();
        }
        if (running) {
            showOverlays();
            return;
        }
        running = true;
        registerMainReceiver();
        if (!helperBound) {
            helperBound = bindService(new Intent(getApplicationContext(), MainHelperService.class), helperConnection, Context.BIND_AUTO_CREATE);
        }
        showOverlays();
        if (prefs.getBoolean("black_filter_enabled", false)) {
            startBlackFilter();
        }
        updateBlacklist();
        if (prefs.getBoolean("sidelauncher_softkeyboard_monitor_enabled", false)) {
            startKeyboardMonitor();
        }
    }

    void stopAll() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        blacklistMonitoring = false;
        removeBarsAndIcons();
        stopBlackFilter();
        stopKeyboardMonitor();
        removeView(forceStatusBarView);
        forceStatusBarView = null;
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        removeNotification();
        if (helperBound) {
            helperBound = false;
            unbindService(helperConnection);
        }
        stopSelf();
    }

    void handleAction(Intent intent) {
        String action = intent.getAction();
        if (action.equals("show")) {
            showOverlays();
        } else if (action.equals("hide")) {
            hideOverlays(intent.getIntExtra("hide_seconds", 0));
        } else if (action.equals(PREFIX + "show_statusbar_icon")) {
            if (!prefs.getBoolean("service_statusbar_hide", false)) {
                startForegroundNotification();
            }
        } else if (action.equals(PREFIX + "hide_statusbar_icon") || action.equals("uninstall_notification")) {
            removeNotification();
        } else if (action.equals(PREFIX + "start_black_filter")) {
            startBlackFilter();
        } else if (action.equals(PREFIX + "stop_black_filter")) {
            stopBlackFilter();
        } else if (action.equals(PREFIX + "start_blacklist_monitor") || action.equals(PREFIX + "change_blacklist")) {
            updateBlacklist();
        } else if (action.equals(PREFIX + "stop_blacklist_monitor")) {
            blacklistMonitoring = false;
            handler.removeCallbacks(blacklistPoll);
            setBlocked(false, false);
        } else if (action.equals(PREFIX + "start_softkeyboard_monitor")) {
            startKeyboardMonitor();
        } else if (action.equals(PREFIX + "stop_softkeyboard_monitor")) {
            stopKeyboardMonitor();
        } else if (action.equals("show_notification_bar")) {
            startNotificationBarActivity(true);
        } else if (action.equals("hide_notification_bar")) {
            if (notificationBarOpen) {
                startNotificationBarActivity(false);
            }
        } else if (action.equals("bar_top")) {
            notificationBarOpen = true;
        } else if (action.equals("SWITCH_FORCE_NOTIFICATION_BAR")) {
            prefs.edit().putBoolean("force_always_statusbar_shown", !prefs.getBoolean("force_always_statusbar_shown", false)).commit();
            updateForceStatusBar();
        } else if (action.equals("open_settings_panel")) {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (action.equals("previous_app")) {
            startPreviousApp();
        } else if (action.equals("adview")) {
            // LauncherDummyActivity is up in front: the ad screen is opened over it when due.
            LauncherDummyActivity.finishInstance();
            if (AdScheduler.isOpenAdDue(this) && !prefs.getBoolean("remove_ad", false)) {
                startActivity(new Intent().setClassName(this, "com.lansator.litesub.sidelauncher.LauncherDummyBeadAdActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (action.equals("temp_mark_bar")) {
            if (ignitionBarState != null) {
                boolean isLong = intent.getBooleanExtra("is_long", false);
                if (ignitionBarState.rightView != null) ignitionBarState.rightView.setTempMark(true, isLong);
                if (ignitionBarState.leftView != null) ignitionBarState.leftView.setTempMark(true, isLong);
            }
        } else if (action.equals("temp_shift_bar_position")) {
            if (ignitionBarState != null) {
                if (ignitionBarState.rightView != null) ignitionBarState.rightView.setTempPositionMode(true);
                if (ignitionBarState.leftView != null) ignitionBarState.leftView.setTempPositionMode(true);
            }
        } else if (action.equals("floating_icon_start_size_change_mode")) {
            for (FloatingHandleView v : floatingIcons) v.beginMove();
        } else if (action.equals("floating_icon_reset_size_position")) {
            for (FloatingHandleView v : floatingIcons) v.resetPosition();
        } else if (action.equals("enable_switch_bar_icon")) {
            String key = intent.getIntExtra("bar_icon_number", 0) == 0 ? "sidelauncher_view_ignition_bar_enabled" : "sidelauncher_view_floating_icon_enabled";
            boolean def = key.equals("sidelauncher_view_ignition_bar_enabled");
            prefs.edit().putBoolean(key, !prefs.getBoolean(key, def)).commit();
            showOverlays();
        }
    }

    // ---------------------------------------------------------------- notification

    Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        int index = prefs.getInt("statusbar_icon_index", 0);
        if (index < 0 || index >= SettingsBackup.iconResources.length) index = 0;
        b.setSmallIcon(SettingsBackup.iconResources[index]).setContentTitle(getString(R.string.app_name)).setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return b.build();
    }

    void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    void removeNotification() {
        stopForeground(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    // ---------------------------------------------------------------- receiver

    void registerMainReceiver() {
        receiver = new MainReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("android.media.RINGER_MODE_CHANGED");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // ---------------------------------------------------------------- windows

    static int overlayType() {
        return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    void removeView(View v) {
        if (v == null) return;
        try {
            wm.removeView(v);
        } catch (IllegalArgumentException e) {
            // not attached (any more)
        }
    }

    void startBlackFilter() {
        int ratio = prefs.getInt("black_filter_ratio", 0);
        int color = prefs.getInt("black_filter_color", Color.BLACK);
        if (blackFilterView == null) {
            WindowManager.LayoutParams params;
            if (Build.VERSION.SDK_INT < 26) {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
            }
            blackFilterView = new View(this);
            blackFilterView.setBackgroundColor(Color.argb(ratio, Color.red(color), Color.green(color), Color.blue(color)));
            wm.addView(blackFilterView, params);
        } else {
            blackFilterView.setBackgroundColor(Color.argb(ratio, Color.red(color), Color.green(color), Color.blue(color)));
        }
    }

    void stopBlackFilter() {
        if (blackFilterView != null) {
            removeView(blackFilterView);
            blackFilterView = null;
        }
    }

    /** A window with FLAG_FORCE_NOT_FULLSCREEN keeps the status bar shown over full-screen apps. */
    @SuppressWarnings("deprecation")
    void updateForceStatusBar() {
        boolean force = prefs.getBoolean("force_always_statusbar_shown", false) && !hidden;
        if (force && forceStatusBarView == null) {
            forceStatusBarView = new View(this);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1, overlayType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            wm.addView(forceStatusBarView, params);
        } else if (!force && forceStatusBarView != null) {
            removeView(forceStatusBarView);
            forceStatusBarView = null;
        }
    }

    void startNotificationBarActivity(boolean down) {
        notificationBarOpen = false;
        Intent i = new Intent(this, StartNotificationBarActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("down", down);
        startActivity(i);
    }

    // ---------------------------------------------------------------- bars and icons

    boolean orientationAllowed(String key) {
        String control = prefs.getString(key, "0");
        int ro = wm.getDefaultDisplay().getRotation();
        boolean portrait = (ro == Surface.ROTATION_0 || ro == Surface.ROTATION_180);
        return control.equals("0") || (control.equals("1") && portrait) || (control.equals("2") && !portrait);
    }

    void showOverlays() {
        handler.removeCallbacks(showRunnable);
        hidden = false;
        removeBarsAndIcons();
        if (!barsBlocked && !keyboardUp && prefs.getBoolean("sidelauncher_view_ignition_bar_enabled", true)
                && orientationAllowed("sidelauncher_view_ignition_bar_orientation_control")) {
            addIgnitionBars();
        }
        if (!iconsBlocked && !keyboardUp && prefs.getBoolean("sidelauncher_view_floating_icon_enabled", false)
                && orientationAllowed("sidelauncher_view_floating_icon_orientation_control")) {
            addFloatingIcon();
        }
        updateForceStatusBar();
    }

    final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            showOverlays();
        }
    };

    void hideOverlays(int ms) {
        handler.removeCallbacks(showRunnable);
        hidden = true;
        removeBarsAndIcons();
        updateForceStatusBar();
        if (ms > 0) {
            handler.postDelayed(showRunnable, ms);
        }
    }

    void removeBarsAndIcons() {
        if (ignitionBarState != null) {
            removeView(ignitionBarState.rightView);
            removeView(ignitionBarState.leftView);
            ignitionBarState = null;
        }
        for (FloatingHandleView v : floatingIcons) {
            removeView(v);
        }
        floatingIcons.clear();
    }

    void addIgnitionBars() {
        IgnitionBarState state = new IgnitionBarState();
        String side = prefs.getString("sidelauncher_view_ignition_bar_side", "0");
        state.position = Integer.parseInt(prefs.getString("sidelauncher_view_ignition_bar_position", "1"));
        state.thickness = prefs.getInt("sidelauncher_view_ignition_bar_thickness_factor", 44);
        state.length = prefs.getInt("sidelauncher_view_ignition_bar_length_factor", 47);
        state.positionAdjust = (prefs.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor", 25) - 25) / 100f;
        int color = prefs.getInt("sidelauncher_view_ignition_bar_color", 0x3fffff00);
        int delay = prefs.getInt("sidelauncher_ignition_bar_gesture_long_press_duration", 5);
        int swipe = prefs.getInt("sidelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
        int scroll = prefs.getInt("sidelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
        float menuOffset = (state.position == 2) ? state.positionAdjust : -state.positionAdjust;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        lp.verticalMargin = state.positionAdjust;
        int vertical = state.position == 0 ? Gravity.TOP : (state.position == 2 ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
        state.layoutParams = lp;
        if (side.equals("0") || side.equals("2")) {
            state.rightView = new SideLauncherView(this, 0, wm, true, true, state.thickness, state.length, state.position,
                    menuOffset, color, true, delay, swipe, scroll, swipe, 0);
            lp.gravity = vertical | Gravity.RIGHT;
            wm.addView(state.rightView, lp);
        }
        if (side.equals("1") || side.equals("2")) {
            state.leftView = new SideLauncherView(this, 0, wm, true, false, state.thickness, state.length, state.position,
                    menuOffset, color, true, delay, swipe, scroll, swipe, 1);
            lp.gravity = vertical | Gravity.LEFT;
            wm.addView(state.leftView, lp);
        }
        ignitionBarState = state;
    }

    void addFloatingIcon() {
        FloatingHandleView v = new FloatingHandleView(this, wm,
                "sidelauncher_view_floating_icon_x", "sidelauncher_view_floating_icon_y",
                "sidelauncher_view_floating_icon_width", "sidelauncher_view_floating_icon_height",
                "floating_icon_1.png", true, overlayType(), 0,
                prefs.getInt("sidelauncher_floating_icon_gesture_long_press_duration", 20),
                prefs.getInt("sidelauncher_floating_icon_gesture_flick_sensitivity", 40),
                prefs.getBoolean("sidelauncher_view_floating_icon_fixed_position_x", false),
                prefs.getBoolean("sidelauncher_view_floating_icon_fixed_position_y", false),
                prefs.getInt("sidelauncher_view_floating_icon_transparency", 100),
                prefs.getInt("sidelauncher_view_floating_icon_bg_color", 0x00000000),
                prefs.getBoolean("sidelauncher_view_floating_icon_effect", false));
        wm.addView(v, v.getWindowLayoutParams());
        floatingIcons.add(v);
    }

    void setBlocked(boolean bars, boolean icons) {
        if (bars != barsBlocked || icons != iconsBlocked) {
            barsBlocked = bars;
            iconsBlocked = icons;
            if (!hidden) {
                showOverlays();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (running && !hidden) {
            showOverlays();
        }
    }

    // ---------------------------------------------------------------- blacklist monitor

    static String[] splitList(String s) {
        List<String> out = new ArrayList<String>();
        for (String p : s.split(",")) {
            if (p.trim().length() > 0) out.add(p.trim());
        }
        return out.toArray(new String[0]);
    }

    void updateBlacklist() {
        barBlacklist = prefs.getBoolean("sidelauncher_blacklist_ignition_bar_enabled", false)
                ? splitList(prefs.getString("sidelauncher_blacklist_ignition_bar_settings", "")) : new String[0];
        iconBlacklist = prefs.getBoolean("sidelauncher_blacklist_floating_icon_enabled", false)
                ? splitList(prefs.getString("sidelauncher_blacklist_floating_icon_settings", "")) : new String[0];
        handler.removeCallbacks(blacklistPoll);
        blacklistMonitoring = barBlacklist.length > 0 || iconBlacklist.length > 0;
        if (blacklistMonitoring) {
            blacklistPoll.run();
        } else {
            setBlocked(false, false);
        }
    }

    static boolean contains(String[] list, String pkg) {
        if (pkg == null) return false;
        for (String s : list) {
            if (s.equals(pkg)) return true;
        }
        return false;
    }

    final Runnable blacklistPoll = new Runnable() {
        @Override
        public void run() {
            if (!blacklistMonitoring) return;
            String pkg = queryForegroundPackage();
            setBlocked(contains(barBlacklist, pkg), contains(iconBlacklist, pkg));
            handler.postDelayed(this, pollIntervalMs);
        }
    };

    /** The package in front, from the usage events when usage access is granted, else from the tasks. */
    @SuppressWarnings("deprecation")
    String queryForegroundPackage() {
        AppOpsManager ops = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        boolean usageAccess = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName())
                == AppOpsManager.MODE_ALLOWED;
        if (usageAccess) {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            long from = lastEventQuery > 0 ? lastEventQuery : now - 3600 * 1000;
            UsageEvents events = usm.queryEvents(from, now + 1);
            lastEventQuery = now;
            UsageEvents.Event e = new UsageEvents.Event();
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(e);
                if (e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    if (foregroundPackage != null && !foregroundPackage.equals(e.getPackageName())) {
                        previousPackage = foregroundPackage;
                    }
                    foregroundPackage = e.getPackageName();
                }
            }
        } else {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                String pkg = tasks.get(0).topActivity.getPackageName();
                if (foregroundPackage != null && !foregroundPackage.equals(pkg)) {
                    previousPackage = foregroundPackage;
                }
                foregroundPackage = pkg;
            }
        }
        return foregroundPackage;
    }

    void startPreviousApp() {
        queryForegroundPackage();
        if (previousPackage == null || previousPackage.equals(getPackageName())) return;
        Intent i = getPackageManager().getLaunchIntentForPackage(previousPackage);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(i);
        }
    }

    // ---------------------------------------------------------------- soft keyboard monitor

    /**
     * A full-height, one pixel wide window that takes part in the input method's layout: it
     * shrinks while the soft keyboard is up.
     */
    void startKeyboardMonitor() {
        if (keyboardProbe != null) return;
        keyboardProbe = new View(this);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, WindowManager.LayoutParams.MATCH_PARENT, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        keyboardProbe.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        wm.addView(keyboardProbe, params);
    }

    final ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (keyboardProbe == null) return;
            Display d = wm.getDefaultDisplay();
            int h = keyboardProbe.getHeight();
            boolean up = h > 0 && h < d.getHeight() * 3 / 4;
            if (up != keyboardUp) {
                keyboardUp = up;
                if (!hidden) showOverlays();
            }
        }
    };

    void stopKeyboardMonitor() {
        if (keyboardProbe != null) {
            keyboardProbe.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            removeView(keyboardProbe);
            keyboardProbe = null;
        }
        if (keyboardUp) {
            keyboardUp = false;
            if (running && !hidden) showOverlays();
        }
    }

    void vibrate(String enabledKey, boolean def, String timeKey) {
        if (prefs.getBoolean(enabledKey, def)) {
            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null) vib.vibrate(prefs.getInt(timeKey, 50));
        }
    }

    @Override
    public void onDestroy() {
        if (running) {
            stopAll();
        }
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
