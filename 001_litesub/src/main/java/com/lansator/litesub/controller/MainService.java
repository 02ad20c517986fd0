/*
 * Runs as a foreground service that puts the app's overlay windows on screen and carries out
 * actions sent to it as intents. onStartCommand routes start and stop to startAll and stopAll.
 * Every other action goes to handleAction, after a stopped service is brought up, and only when
 * service_start is set. The static openSideLauncher maps a gesture's slot to a LauncherItem in
 * slotItems, loaded from the registered_app table, and starts it through runItem. The static
 * instance and ignitionBarState let static entry points reach the live service. showOverlays
 * rebuilds bars and icons whenever the hide, blacklist, keyboard or orientation state changes.
 */
package com.lansator.litesub.controller;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.util.SparseArray;
import android.widget.Toast;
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
import android.widget.ImageView;

import com.lansator.litesub.R;
import com.lansator.litesub.settings.SettingsBackup;
import com.lansator.litesub.settings.SettingsTabControllerActivity;
import com.lansator.litesub.sidelauncher.FloatingHandleView;
import com.lansator.litesub.sidelauncher.ItemLauncherView;
import com.lansator.litesub.sidelauncher.SideLauncherDbHelper;
import com.lansator.litesub.sidelauncher.SideLauncherMenu;
import com.lansator.litesub.sidelauncher.LauncherDummyActivity;
import com.lansator.litesub.sidelauncher.LauncherDummyBeadAdActivity;
import com.lansator.litesub.sidelauncher.RecommendPopupActivity;
import com.lansator.litesub.sidelauncher.SideLauncherView;
import com.lansator.litesub.sidelauncher.SidebarItem;
import com.lansator.litesub.sidelauncher.StartNotificationBarActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * The resident service: it owns the overlays (ignition bars, floating icons, tile launcher, black
 * filter), the status-bar notification and the monitors, and executes the actions the app sends it.
 */
public class MainService extends Service {
    /**
     * Prefix of the service's own action strings. The shorter actions in handleAction, such as
     * show, hide and start_tile, are matched without it.
     */
    static final String PREFIX = "com.lansator.litesub.controller.MainService.";
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "litesub_service";

    /** One stored action of registered_app: what a gesture slot or quick tile starts. */
    public static class LauncherItem {
        /**
         * 0 or 1 starts an activity and -1 a service (see startItem); any other value starts
         * nothing.
         */
        public int itemType;
        public Intent intent;
        /**
         * 1 sends the start through the confirmation activity in runItem.
         */
        public int needConfirmation;
    }

    /** The ignition bars on screen; both views share one LayoutParams. */
    public static class IgnitionBarState {
        /**
         * One object is passed to both addView calls. Its gravity is set to RIGHT before the right
         * bar is added and to LEFT before the left one.
         */
        public WindowManager.LayoutParams layoutParams;
        public int position;
        /**
         * A fraction derived from the adjust-factor preference in addIgnitionBars.
         */
        public float positionAdjust;
        public SideLauncherView rightView;
        public SideLauncherView leftView;
        public int thickness;
        public int length;
    }

    /** [0] = tile flick down (slot 2001), [1] = tile flick up (slot 2002). */
    public static LauncherItem[] quickTileItems = new LauncherItem[2];
    /**
     * Reset to null in onCreate. Non-null means the filter window is attached, which lets
     * startBlackFilter recolour it instead of adding a second window.
     */
    public static View blackFilterView = null;
    /**
     * -1 means the poll period has not been read yet; onCreate fills it once.
     */
    public static int pollIntervalMs = -1;
    public static boolean launching = false;
    public static ArrayList<SidebarItem> sideLauncherItems = null;

    /**
     * The order fixes playSound's slot numbers: 0 ignition bar, 1 floating icon, 2 tile open, 3
     * item select, 4 page change.
     */
    static final String[] SOUND_KEYS = { "sidelauncher_view_ignition_bar_sound", "sidelauncher_view_floating_icon_sound",
            "sidelauncher_tile_start_tile_sound", "sidelauncher_tile_item_select_sound", "sidelauncher_tile_page_change_sound" };
    /**
     * Maps a registered_app local_index to its stored action: 1001–1006 bar gestures, 3020–3026
     * icon gestures, 2001/2002 tile flicks and 4000 the home-key swipe.
     */
    static final SparseArray<LauncherItem> slotItems = new SparseArray<LauncherItem>();
    static SoundPool soundPool = null;
    /**
     * Ids from SoundPool.load, parallel to SOUND_KEYS; 0 means no sound is chosen for that slot.
     */
    static final int[] soundIds = new int[SOUND_KEYS.length];

    /** sourceId of the floating icon; the bars are 0 (right) and 1 (left). */
    static final int ICON_SOURCE_ID = 10;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that object.
     * openSideLauncher does nothing while it is null.
     */
    static MainService instance = null;
    /**
     * Null while no bars are attached; addIgnitionBars sets it and removeBarsAndIcons clears it.
     */
    static IgnitionBarState ignitionBarState = null;

    private final IBinder binder = new LocalBinder();
    final Handler handler = new Handler();
    SharedPreferences prefs;
    WindowManager wm;
    MainReceiver receiver = null;
    boolean running = false;
    /**
     * Records whether bindService succeeded. stopAll unbinds only then, and startAll tries again
     * while it is false.
     */
    boolean helperBound = false;

    final List<FloatingHandleView> floatingIcons = new ArrayList<FloatingHandleView>();
    View forceStatusBarView = null;
    View keyboardProbe = null;
    /**
     * Set by hideOverlays and cleared by showOverlays. While set, blocking, keyboard and rotation
     * changes do not rebuild overlays.
     */
    boolean hidden = false;
    /**
     * Set from the blacklist poll when the foreground package is listed. showOverlays leaves the
     * bars (or the icon) out while it is set.
     */
    boolean barsBlocked = false;
    boolean iconsBlocked = false;
    /**
     * True while the keyboard probe is measured short; both bars and icons are left out.
     */
    boolean keyboardUp = false;
    /**
     * Set by the bar_top action and cleared each time StartNotificationBarActivity is launched.
     * hide_notification_bar acts only while it is true.
     */
    boolean notificationBarOpen = false;

    ItemLauncherView launcherView = null;
    SideLauncherMenu launcherMenu = null;
    ImageView launcherBackground = null;
    /**
     * Side and source of the last openSideLauncher call. openTile and sourceBar use them to place
     * the tile beside that bar or icon.
     */
    boolean launchRightSide = true;
    int launchSourceId = -1;

    /**
     * Gate checked at the start of each blacklistPoll run. Clearing it ends the chain at its next
     * run even if a callback is still posted.
     */
    boolean blacklistMonitoring = false;
    String[] barBlacklist = new String[0];
    String[] iconBlacklist = new String[0];
    String foregroundPackage = null;
    /**
     * The last foreground package that differs from the current one, kept by
     * queryForegroundPackage for the previous_app action.
     */
    String previousPackage = null;
    /**
     * Wall-clock milliseconds of the last usage-events query. Each query starts where the previous
     * one ended, so no event is read twice.
     */
    long lastEventQuery = 0;

    public class LocalBinder extends Binder {
    }

    /**
     * Only holds the binding to MainHelperService; both callbacks do nothing.
     */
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

    /**
     * Runs what a gesture asks for. actionCode is the slot of registered_app the gesture selects:
     * 1001..1006 from an ignition bar, 20..26 from a floating icon (slot 3000 + code), 4000 from
     * the home-key swipe, -1 for the tile launcher itself. Mode 2 opens the tile launcher in its
     * position-adjust mode. sourceId is the bar's launcherId, the icon's sourceId, or -3 / -1.
     */
    public static void openSideLauncher(Context context, boolean rightSide, int mode, int sourceId, int actionCode) {
        // The instance is read once into a local, so the check and the calls below use the same
        // object.
        MainService s = instance;
        if (s == null || !s.running) return;
        // A pending DB change is applied first, so the slot lookup below sees current rows.
        s.reloadIfUpdated();
        s.launchRightSide = rightSide;
        s.launchSourceId = sourceId;
        // Mode 2 or code -1 opens the tile on its stored page (-2) instead of running a slot item;
        // mode 2 also turns on position mode.
        if (mode == 2 || actionCode == -1) {
            s.openTile(-2, mode == 2);
            return;
        }
        LauncherItem item;
        if (actionCode >= 20 && actionCode <= 26) {
            // Icon codes are offset by 3000 to keep them apart from the bar slots, e.g. code 22
            // reads slot 3022.
            item = slotItems.get(3000 + actionCode);
            playSound(1);
            s.vibrate("sidelauncher_view_floating_icon_haptics_feedback", false, "sidelauncher_view_floating_icon_haptics_vibration_time");
        } else {
            item = slotItems.get(actionCode);
            // Only bar codes 1001–1006 get the bar sound and haptics; 2001, 2002, 4000 and other
            // codes run silently. Bar haptics default to on, icon haptics to off.
            if (actionCode >= 1001 && actionCode <= 1006) {
                playSound(0);
                s.vibrate("sidelauncher_view_ignition_bar_haptics_feedback", true, "sidelauncher_view_ignition_bar_haptics_vibration_time");
            }
        }
        // A slot without a row does nothing. A row whose intent failed to parse reaches runItem,
        // which ignores the null intent.
        if (item != null) {
            s.runItem(item.intent, item.itemType, item.needConfirmation);
        }
    }

    /** Closes the tile launcher; a given intent is started afterwards. */
    public static void closeSideLauncher(Context context, boolean immediate, boolean keepBars, boolean restart, Intent next) {
        // The tile is closed only when a service instance exists, but next is started either way,
        // from whatever context was given.
        MainService s = instance;
        if (s != null) {
            s.closeTile();
        }
        if (next != null) {
            // NEW_TASK is needed when the given context is not an activity, such as this service.
            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(next);
        }
    }

    /** Gesture slots of the ignition bars: scroll horizontal, down, up, single, double tap, long press. */
    public static void loadIgnitionBarItems(Context context) {
        // Bounds are inclusive: slots 1001 through 1006.
        loadSlots(context, 1001, 1006);
    }

    /** Gesture slots of the floating icon: 3000 + its key codes 20..26. */
    public static void loadFloatingIconItems(Context context) {
        loadSlots(context, 3020, 3026);
    }

    /** The tile flicks (2001 down, 2002 up) and the home-key swipe (4000). */
    public static void loadActionItem(Context context) {
        loadSlots(context, 2001, 2002);
        loadSlots(context, 4000, 4000);
        // A new array on each load, so it reflects the slots just read. An empty slot gives a null
        // entry.
        quickTileItems = new LauncherItem[] { slotItems.get(2001), slotItems.get(2002) };
    }

    /** Loads the five chosen sounds (index into SettingsBackup.soundResources, -1 = none). */
    public static void loadSounds(Context context) {
        // The previous pool is released first, which invalidates its ids; every sound is then
        // reloaded into the new pool below.
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool.Builder().setMaxStreams(SOUND_KEYS.length).build();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < SOUND_KEYS.length; i++) {
            int index = p.getInt(SOUND_KEYS[i], -1);
            // An index at or past the end of SettingsBackup.soundResources counts as no sound (0),
            // the same as -1.
            soundIds[i] = (index >= 0 && index < SettingsBackup.soundResources.length)
                    ? soundPool.load(context, SettingsBackup.soundResources[index], 1) : 0;
        }
    }

    static void playSound(int slot) {
        // Skipped if sounds were never loaded or the slot has no sound.
        if (soundPool != null && soundIds[slot] != 0) {
            soundPool.play(soundIds[slot], 1f, 1f, 0, 0, 1f);
        }
    }

    /** The row's intent; AppWidgetSheetActivity also gets the slot and the name it shows. */
    static Intent parseIntent(Context context, String uri, int localIndex, String appName) {
        // A null or malformed URI gives null, and runItem then starts nothing.
        if (uri == null) return null;
        try {
            Intent intent = Intent.parseUri(uri, 0);
            ComponentName cn = intent.getComponent();
            // Only intents aimed at AppWidgetSheetActivity get the slot index and the app name
            // added as extras.
            if (cn != null && cn.getClassName().equals("com.lansator.litesub.sidelauncher.AppWidgetSheetActivity")) {
                intent.putExtra("lansator_local_index", localIndex);
                intent.putExtra("launch_app_name", appName);
            }
            return intent;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Called once per row while the cursor sits on that row. The cursor is closed after the loop,
     * so it must not be kept.
     */
    interface RowReader {
        void read(Cursor c);
    }

    /**
     * Reads the registered_app rows with from <= local_index < to, columns: 0 local_index,
     * 1 app_name, 2 intent, 3 icon, 4 item_type, 5 needConfirmation, 6 needRelaunchTile,
     * 7 visible_type, 8 bg_color.
     */
    static void readRows(Context context, int from, int to, RowReader reader) {
        // Opens and closes its own helper on each call. A SQLite error is only logged, leaving the
        // reader with whatever rows were already read, possibly none.
        SideLauncherDbHelper helper = new SideLauncherDbHelper(context);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.query("registered_app", new String[] { "local_index", "app_name", "intent", "icon", "item_type",
                    "needConfirmation", "needRelaunchTile", "visible_type", "bg_color" },
                    "local_index >= ? AND local_index < ?", new String[] { String.valueOf(from), String.valueOf(to) }, null, null, "local_index asc");
            try {
                while (c.moveToNext()) {
                    reader.read(c);
                }
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            Log.e("MainService", "registered_app", e);
        } finally {
            helper.close();
        }
    }

    /**
     * Clears the inclusive range first, so slots deleted from the table lose their old items. It
     * then passes to + 1 because readRows' upper bound is exclusive. For example, loadSlots(1001,
     * 1006) removes 1001..1006 and queries local_index >= 1001 AND < 1007.
     */
    static void loadSlots(final Context context, int from, int to) {
        for (int i = from; i <= to; i++) {
            slotItems.remove(i);
        }
        readRows(context, from, to + 1, new RowReader() {
            @Override
            public void read(Cursor c) {
                LauncherItem item = new LauncherItem();
                // A row whose intent does not parse still takes its slot, holding a null intent.
                item.intent = parseIntent(context, c.getString(2), c.getInt(0), c.getString(1));
                item.itemType = c.getInt(4);
                item.needConfirmation = c.getInt(5);
                slotItems.put(c.getInt(0), item);
            }
        });
    }

    /** The tile cells 0..count-1 from registered_app; empty cells are empty items. */
    static ArrayList<SidebarItem> loadTileItems(final Context context, int count) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Haptics settings are read once and handed to every tile item.
        final boolean haptics = p.getBoolean("sidelauncher_menu_haptics_feedback", false);
        final int vibration = p.getInt("sidelauncher_menu_haptics_vibration_time", 50);
        final ArrayList<SidebarItem> items = new ArrayList<SidebarItem>();
        // Pre-filled with empty items so that every index 0..count-1 exists. Rows then replace
        // their cell by index, and cells without a row stay empty.
        for (int i = 0; i < count; i++) {
            SidebarItem empty = new SidebarItem();
            empty.setIndex(i);
            items.add(empty);
        }
        readRows(context, 0, count, new RowReader() {
            @Override
            public void read(Cursor c) {
                int index = c.getInt(0);
                byte[] png = c.getBlob(3);
                // A null or undecodable blob leaves the item without an icon.
                Bitmap bmp = (png != null) ? BitmapFactory.decodeByteArray(png, 0, png.length) : null;
                SidebarItem item = new SidebarItem();
                item.configure(context, c.getString(1), bmp != null ? new BitmapDrawable(context.getResources(), bmp) : null,
                        parseIntent(context, c.getString(2), index, c.getString(1)), haptics, vibration,
                        c.getInt(7) == 1, c.getInt(4), c.getInt(8), c.getInt(5), c.getInt(6));
                item.setIndex(index);
                // set works because the query only returns local_index values in 0..count-1.
                items.set(index, item);
            }
        });
        return items;
    }

    /** A DB change (sidelauncher_db_updated_flag) reloads every stored item. */
    void reloadIfUpdated() {
        // The flag is cleared before reloading, and commit writes it synchronously.
        if (prefs.getBoolean("sidelauncher_db_updated_flag", false)) {
            prefs.edit().putBoolean("sidelauncher_db_updated_flag", false).commit();
            loadIgnitionBarItems(this);
            loadFloatingIconItems(this);
            loadActionItem(this);
        }
    }

    /** Starts a stored intent: activity for item types 0/1, service for -1, after confirmation if asked. */
    void runItem(Intent intent, int itemType, int needConfirmation) {
        // A null intent, from a parse failure or an empty cell, starts nothing.
        if (intent == null) return;
        if (needConfirmation == 1) {
            // The original intent travels as a URI string, together with its item type.
            Intent i = new Intent().setClassName(this, "com.lansator.litesub.sidelauncher.ActionStartConfirmationActivity");
            i.putExtra("action_start_confirmation_original_intent", intent.toUri(0));
            i.putExtra("action_start_confirmation_item_type", itemType);
            i.putExtra("use_vibration", false);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return;
        }
        ComponentName cn = intent.getComponent();
        // A type -1 intent naming this service is handled in place. handleAction needs a non-null
        // action, hence the check.
        if (itemType == -1 && cn != null && cn.getClassName().equals(MainService.class.getName()) && intent.getAction() != null) {
            // An action for this service itself runs at once.
            handleAction(intent);
        } else {
            startItem(this, intent, itemType);
        }
    }

    /** Starts an item's intent by its type: an activity for 0/1, a service for -1. */
    public static void startItem(Context context, Intent intent, int itemType) {
        // Types 0 and 1 both start an activity from a copy of the intent with NEW_TASK added, so
        // the stored intent is unchanged. Types other than 0, 1 and -1 start nothing.
        if (itemType == 0 || itemType == 1) {
            Intent i = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "ActivityNotFound.", Toast.LENGTH_SHORT).show();
            } catch (SecurityException e) {
                Toast.makeText(context, "SecurityException.", Toast.LENGTH_SHORT).show();
            }
        } else if (itemType == -1) {
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so static entry points reach this object.
        instance = this;
        // Windows of an earlier instance died with it.
        ignitionBarState = null;
        blackFilterView = null;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Computed once per process, because the static keeps its value across service restarts.
        // The default 9 gives (9 + 1) × 100 = 1000 ms between blacklist polls.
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
            // Without service_start, the sticky restart is undone at once and not rescheduled.
            if (!prefs.getBoolean("service_start", false)) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // stop_service is checked before the running test, so it also works on a stopped service.
        if (action.equals(PREFIX + "stop_service")) {
            stopAll();
            return START_NOT_STICKY;
        }
        if (action.equals(PREFIX + "start_service")) {
            startAll();
            // Set before a restart (restore from SD, ads removed): the settings come back with it.
            if (prefs.getBoolean("start_settings_page_at_service_restart", false)) {
                prefs.edit().putBoolean("start_settings_page_at_service_restart", false).commit();
                startActivity(new Intent(this, SettingsTabControllerActivity.class).setAction(Intent.ACTION_MAIN)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // START_STICKY lets the system restart the service with a null intent, which the
            // branch above handles.
            return START_STICKY;
        }
        if (!running) {
            // Settings send their actions whether or not the user runs the service; a stopped
            // service only comes up for them when it is meant to run.
            if (!prefs.getBoolean("service_start", false)) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            // The service is brought up before the action is applied, so the action acts on live
            // overlays.
            startAll();
        }
        // intent is non-null here: a null intent was given a start action above, and that path has
        // already returned.
        handleAction(intent);
        return START_STICKY;
    }

    /**
     * Repeated starts re-post the notification and rebuild the overlays. Loading items and sounds,
     * registering the receiver and binding happen only while running is false.
     */
    void startAll() {
        startForegroundNotification();
        // startForeground has already run, and with the hide option the notification it posted is
        // removed again at once.
        if (prefs.getBoolean("service_statusbar_hide", false)) {
            removeNotification();
        }
        if (running) {
            showOverlays();
            return;
        }
        running = true;
        // The DB flag is cleared because every item is loaded right below.
        prefs.edit().putBoolean("sidelauncher_db_updated_flag", false).commit();
        loadIgnitionBarItems(this);
        loadFloatingIconItems(this);
        loadActionItem(this);
        loadSounds(this);
        registerMainReceiver();
        if (!helperBound) {
            helperBound = bindService(new Intent(getApplicationContext(), MainHelperService.class), helperConnection, Context.BIND_AUTO_CREATE);
        }
        showOverlays();
        // The black filter and the keyboard monitor start only when their preferences are on; the
        // blacklist reads its own enable flags.
        if (prefs.getBoolean("black_filter_enabled", false)) {
            startBlackFilter();
        }
        updateBlacklist();
        if (prefs.getBoolean("sidelauncher_softkeyboard_monitor_enabled", false)) {
            startKeyboardMonitor();
        }
    }

    /**
     * running is cleared, and every posted callback (timed show, blacklist poll, tile relaunch) is
     * dropped before the windows are removed, so none of them adds a window back.
     */
    void stopAll() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        blacklistMonitoring = false;
        closeTile();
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
        // stopSelf comes last; onDestroy then finds running false and skips a second stopAll.
        stopSelf();
    }

    /**
     * Dispatches on the action string; unknown actions are ignored. The intent must carry an
     * action.
     */
    void handleAction(Intent intent) {
        String action = intent.getAction();
        if (action.equals("show")) {
            showOverlays();
        } else if (action.equals("hide")) {
            // The hide_seconds extra reaches hideOverlays, which uses it as a postDelayed delay in
            // milliseconds. 0 or absent hides until the next show.
            hideOverlays(intent.getIntExtra("hide_seconds", 0));
        } else if (action.equals(PREFIX + "show_statusbar_icon")) {
            // The icon comes back only while the hide option is off.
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
            // Stops the poll and lifts any block right away.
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
            // Closes the bar only after bar_top has reported it open.
            if (notificationBarOpen) {
                startNotificationBarActivity(false);
            }
        } else if (action.equals("bar_top")) {
            notificationBarOpen = true;
        } else if (action.equals("SWITCH_FORCE_NOTIFICATION_BAR")) {
            // Toggles the stored flag, then adds or removes the status-bar window to match.
            prefs.edit().putBoolean("force_always_statusbar_shown", !prefs.getBoolean("force_always_statusbar_shown", false)).commit();
            updateForceStatusBar();
        } else if (action.equals("open_settings_panel")) {
            // The quick-settings panel of the status bar (API 17+).
            try {
                // Called by reflection on the statusbar system service; any failure is only
                // logged.
                Class.forName("android.app.StatusBarManager").getMethod("expandSettingsPanel").invoke(getSystemService("statusbar"));
            } catch (Exception e) {
                Log.e("MainService", "expandSettingsPanel", e);
            }
        } else if (action.equals("previous_app")) {
            startPreviousApp();
        } else if (action.equals("adview")) {
            // LauncherDummyActivity (started with ad_show when the tile opened) is in front:
            // the recommend popup when it is due, else the ad screen.
            LauncherDummyActivity.finishInstance();
            // The open time is stored before the screen is chosen.
            prefs.edit().putLong("ad_open_lasttime", System.currentTimeMillis()).commit();
            Intent ad = new Intent(this, AdScheduler.shouldShowRecommendAd(this) ? RecommendPopupActivity.class : LauncherDummyBeadAdActivity.class);
            startActivity(ad.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (action.equals("temp_mark_bar")) {
            if (ignitionBarState != null) {
                boolean isLong = intent.getBooleanExtra("is_long", false);
                // Both bars get the same mark; a side that is not shown is skipped.
                if (ignitionBarState.rightView != null) ignitionBarState.rightView.setTempMark(true, isLong);
                if (ignitionBarState.leftView != null) ignitionBarState.leftView.setTempMark(true, isLong);
            }
        } else if (action.equals("temp_shift_bar_position")) {
            if (ignitionBarState != null) {
                if (ignitionBarState.rightView != null) ignitionBarState.rightView.setTempPositionMode(true);
                if (ignitionBarState.leftView != null) ignitionBarState.leftView.setTempPositionMode(true);
                Toast.makeText(this, R.string.sidelauncher_ignition_bar_settings_temp_shift_bar_position_toast, Toast.LENGTH_SHORT).show();
            }
        } else if (action.equals("floating_icon_start_size_change_mode")) {
            // Applies to every attached icon; with none attached, nothing happens.
            for (FloatingHandleView v : floatingIcons) v.beginMove();
        } else if (action.equals("floating_icon_reset_size_position")) {
            for (FloatingHandleView v : floatingIcons) v.resetPosition();
        } else if (action.equals("start_tile")) {
            reloadIfUpdated();
            // Without a launcher_page extra the page is -1, the stored or first page.
            openTile(intent.getIntExtra("launcher_page", -1), false);
        } else if (action.equals("jump_tile")) {
            int page = intent.getIntExtra("launcher_page", 0);
            // An open tile turns to the page with the page sound; otherwise the tile opens on that
            // page.
            if (launcherView != null) {
                launcherMenu.setCurrentPage(page);
                launcherView.requestRedraw();
                playSound(4);
            } else {
                openTile(page, false);
            }
        } else if (action.equals("change_page")) {
            playSound(4);
        } else if (action.equals("close_tile")) {
            closeTile();
        } else if (action.equals("enable_switch_bar_icon")) {
            // bar_icon_number 0 toggles the bars, which default to on; any other value toggles the
            // floating icon, which defaults to off. These defaults match showOverlays, so a first
            // toggle flips what is actually shown.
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
            // The channel is created on every build on API 26+; creating a channel that already
            // exists does not add a second one.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        int index = prefs.getInt("statusbar_icon_index", 0);
        // An out-of-range stored index falls back to the first icon.
        if (index < 0 || index >= SettingsBackup.iconResources.length) index = 0;
        b.setSmallIcon(SettingsBackup.iconResources[index]).setContentTitle(getString(R.string.app_name)).setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping opens the app's launch activity; if there is none, the notification has no tap
        // action.
        if (launch != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return b.build();
    }

    void startForegroundNotification() {
        // On API 29+ the data-sync foreground type is passed with the start.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    void removeNotification() {
        // Foreground state is dropped and the notification is also cancelled by its id.
        stopForeground(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    // ---------------------------------------------------------------- receiver

    void registerMainReceiver() {
        // A new receiver on each call. startAll registers it only on the first start, and stopAll
        // unregisters it.
        receiver = new MainReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("android.media.RINGER_MODE_CHANGED");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction(PREFIX + "stop_service");
        // On API 33+ the receiver is registered as not exported, so only the system and this app
        // can deliver to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // ---------------------------------------------------------------- windows

    static int overlayType() {
        // Apps on API 26+ must use TYPE_APPLICATION_OVERLAY for overlay windows; older versions
        // use TYPE_PHONE.
        return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    void removeView(View v) {
        // Tolerates null and already-detached views, so callers can remove without checking.
        if (v == null) return;
        try {
            wm.removeView(v);
        } catch (IllegalArgumentException e) {
            // not attached (any more)
        }
    }

    void startBlackFilter() {
        // ratio is used directly as the alpha for Color.argb, and the stored colour's own alpha is
        // ignored. For example, ratio 128 with black gives argb(128, 0, 0, 0), a half-dark layer.
        int ratio = prefs.getInt("black_filter_ratio", 0);
        int color = prefs.getInt("black_filter_color", Color.BLACK);
        if (blackFilterView == null) {
            WindowManager.LayoutParams params;
            // On API 26+ the window is not focusable and not touchable, so input reaches the apps
            // underneath.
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
            // Already shown: only the colour changes, and no second window is added.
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
        // Hidden overlays also remove the forcing window.
        boolean force = prefs.getBoolean("force_always_statusbar_shown", false) && !hidden;
        if (force && forceStatusBarView == null) {
            forceStatusBarView = new View(this);
            // A 1×1 window, not focusable and not touchable, so it takes no input.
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
        // "0" allows any orientation, "1" portrait only and "2" landscape only; any other value
        // allows none. Rotation 0 or 180 counts as portrait.
        String control = prefs.getString(key, "0");
        int ro = wm.getDefaultDisplay().getRotation();
        boolean portrait = (ro == Surface.ROTATION_0 || ro == Surface.ROTATION_180);
        return control.equals("0") || (control.equals("1") && portrait) || (control.equals("2") && !portrait);
    }

    /**
     * Every call removes all bars and icons and re-adds what the current flags allow. It also
     * cancels a pending timed show and clears hidden.
     */
    void showOverlays() {
        reloadIfUpdated();
        handler.removeCallbacks(showRunnable);
        hidden = false;
        removeBarsAndIcons();
        // Bars default to on, the icon to off, and a visible soft keyboard suppresses both.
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

    /**
     * ms > 0 schedules showOverlays after that delay. Any later hide or show cancels the pending
     * timer.
     */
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
        // Both bars go together and the shared state is nulled, so sourceBar and closeTile stop
        // touching them.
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
        // "0" adds the right bar, "1" the left and "2" both; other values add no bar.
        String side = prefs.getString("sidelauncher_view_ignition_bar_side", "0");
        // The stored string must be an integer: 0 is top, 2 bottom, and anything else centred.
        state.position = Integer.parseInt(prefs.getString("sidelauncher_view_ignition_bar_position", "1"));
        state.thickness = prefs.getInt("sidelauncher_view_ignition_bar_thickness_factor", 44);
        state.length = prefs.getInt("sidelauncher_view_ignition_bar_length_factor", 47);
        // The factor is centred on 25, e.g. 35 gives (35 − 25) / 100 = 0.1, and the default 25
        // gives 0.
        state.positionAdjust = (prefs.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor", 25) - 25) / 100f;
        int color = prefs.getInt("sidelauncher_view_ignition_bar_color", 0x3fffff00);
        int delay = prefs.getInt("sidelauncher_ignition_bar_gesture_long_press_duration", 5);
        int swipe = prefs.getInt("sidelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
        int scroll = prefs.getInt("sidelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
        // The menu offset keeps the sign for a bottom bar and flips it otherwise, e.g. 0.1 becomes
        // −0.1 for a top or centred bar.
        float menuOffset = (state.position == 2) ? state.positionAdjust : -state.positionAdjust;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // The same fraction is the window's vertical margin, applied relative to the chosen
        // gravity.
        lp.verticalMargin = state.positionAdjust;
        int vertical = state.position == 0 ? Gravity.TOP : (state.position == 2 ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
        state.layoutParams = lp;
        if (side.equals("0") || side.equals("2")) {
            // The two bars differ only in the side flag and the last argument, 0 for the right bar
            // and 1 for the left.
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
        // Published only after the views are attached.
        ignitionBarState = state;
    }

    void addFloatingIcon() {
        FloatingHandleView v = new FloatingHandleView(this, wm,
                "sidelauncher_view_floating_icon_x", "sidelauncher_view_floating_icon_y",
                "sidelauncher_view_floating_icon_width", "sidelauncher_view_floating_icon_height",
                "floating_icon_1.png", true, overlayType(), ICON_SOURCE_ID,
                prefs.getInt("sidelauncher_floating_icon_gesture_long_press_duration", 20),
                prefs.getInt("sidelauncher_floating_icon_gesture_flick_sensitivity", 40),
                prefs.getBoolean("sidelauncher_view_floating_icon_fixed_position_x", false),
                prefs.getBoolean("sidelauncher_view_floating_icon_fixed_position_y", false),
                prefs.getInt("sidelauncher_view_floating_icon_transparency", 100),
                prefs.getInt("sidelauncher_view_floating_icon_bg_color", 0x00000000),
                prefs.getBoolean("sidelauncher_view_floating_icon_effect", false));
        // The icon view supplies its own window params, built from the position and size keys
        // passed in.
        wm.addView(v, v.getWindowLayoutParams());
        floatingIcons.add(v);
    }

    /**
     * Overlays are rebuilt only on a real change and only while not hidden; when hidden, the new
     * flags take effect at the next show.
     */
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
        // Rotation can change what orientationAllowed answers, so visible overlays are rebuilt.
        if (running && !hidden) {
            showOverlays();
        }
    }

    // ---------------------------------------------------------------- blacklist monitor

    static String[] splitList(String s) {
        // Splits on commas, trims, and drops empty pieces: " a, ,b " gives [a, b], and an empty
        // string gives an empty array.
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
        // Monitoring runs only when at least one list is enabled and has entries.
        blacklistMonitoring = barBlacklist.length > 0 || iconBlacklist.length > 0;
        if (blacklistMonitoring) {
            // Runs the first poll now; each run reposts itself.
            blacklistPoll.run();
        } else {
            // With no lists, any block from an earlier list is lifted.
            setBlocked(false, false);
        }
    }

    static boolean contains(String[] list, String pkg) {
        // An unknown foreground package (null) matches nothing.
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
            // Reposted after each run. updateBlacklist and the stop action remove pending
            // callbacks first, so only one chain stays live.
            handler.postDelayed(this, pollIntervalMs);
        }
    };

    /** The package in front, from the usage events when usage access is granted, else from the tasks. */
    @SuppressWarnings("deprecation")
    String queryForegroundPackage() {
        AppOpsManager ops = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is an app-op, checked here without throwing.
        boolean usageAccess = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName())
                == AppOpsManager.MODE_ALLOWED;
        if (usageAccess) {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // The first query covers the last hour; later ones cover only the time since the
            // previous query.
            long from = lastEventQuery > 0 ? lastEventQuery : now - 3600 * 1000;
            UsageEvents events = usm.queryEvents(from, now + 1);
            lastEventQuery = now;
            UsageEvents.Event e = new UsageEvents.Event();
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(e);
                // Only move-to-foreground events count, and the last one in the window wins.
                // previousPackage changes only when the package actually differs.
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
        // Returns the last known package even when this query found no new event.
        return foregroundPackage;
    }

    void startPreviousApp() {
        // Refreshes both packages first.
        queryForegroundPackage();
        // Does nothing if no earlier app is known or if that app is this one.
        if (previousPackage == null || previousPackage.equals(getPackageName())) return;
        Intent i = getPackageManager().getLaunchIntentForPackage(previousPackage);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(i);
        }
    }

    // ---------------------------------------------------------------- tile launcher

    /**
     * Opens the tile launcher on the given page (-1 stored/first page, -2 stored page), beside
     * the bar or icon that opened it; positionMode is the settings' tile-position mode.
     */
    void openTile(int page, boolean positionMode) {
        // Already open: only a real page (>= 0) turns it; -1 and -2 leave it as it is.
        if (launcherView != null) {
            if (page >= 0) {
                launcherMenu.setCurrentPage(page);
                launcherView.requestRedraw();
            }
            return;
        }
        Display display = wm.getDefaultDisplay();
        SideLauncherMenu menu = new SideLauncherMenu(this);
        // Stored counts are offsets: columns are the value + 2 and rows the value + 1. The
        // defaults 2 and 2 give a 4 × 3 grid of 12 cells, and the scale is (50 + 30) / 100 = 0.8.
        menu.setColumns(prefs.getInt("sidelauncher_view_icon_count_per_row", 2) + 2);
        menu.setRows(prefs.getInt("sidelauncher_view_icon_count_per_column", 2) + 1);
        menu.setScale((prefs.getInt("sidelauncher_view_tile_size_factor", 50) + 30) / 100f);
        menu.layout(display, page);
        // Cells are read after layout, one per cell of the menu's total count.
        menu.setItems(loadTileItems(this, menu.getTotalCount()));
        menu.publishItems();
        SideLauncherView bar = sourceBar();
        // Without a source bar or icon, the tile sits at mid-screen height.
        int y = display.getHeight() / 2;
        if (bar != null) {
            // A bar source puts the tile at the bar's Y and, on the right side, at the bar's X
            // margin.
            y = bar.getYPosition();
            if (launchRightSide) menu.setMenuX(bar.getXMargin());
        } else if (launchSourceId == ICON_SOURCE_ID && !floatingIcons.isEmpty()) {
            // An icon source uses the Y where the icon was touched.
            y = (int) floatingIcons.get(0).touchDownY;
        }
        if (!launchRightSide) {
            // The menu is measured from the right edge; the widest offset puts it at the left.
            menu.setMenuX(display.getWidth());
        }
        menu.updateVerticalPosition(y);

        ItemLauncherView view = new ItemLauncherView(this, menu);
        view.setDisplayInfo(display);
        view.setOnFinishListenter(finishListener);
        view.setOnPositionChangeListenter(positionListener);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, overlayType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        launcherMenu = menu;
        launcherView = view;
        // The background window is added before the launcher window.
        addLauncherBackground(display);
        wm.addView(view, lp);
        // Position mode starts the menu-drag mode. Otherwise, without remove_ad and when
        // AdScheduler reports an open ad is due, a dummy activity is started with ad_show.
        if (positionMode) {
            view.enterMenuMode();
        } else if (!prefs.getBoolean("remove_ad", false) && AdScheduler.isOpenAdDue(this)) {
            startActivity(new Intent(this, LauncherDummyActivity.class).putExtra("ad_show", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        }
        playSound(2);
    }

    /** The ignition bar the tile was opened from, if any. */
    SideLauncherView sourceBar() {
        IgnitionBarState state = ignitionBarState;
        if (state == null) return null;
        // Matched by comparing each bar's launcherId with the stored source id.
        if (state.rightView != null && state.rightView.launcherId == launchSourceId) return state.rightView;
        if (state.leftView != null && state.leftView.launcherId == launchSourceId) return state.leftView;
        // The settings' position mode (-1) adjusts the bar of that side.
        if (launchSourceId == -1) return launchRightSide ? state.rightView : state.leftView;
        return null;
    }

    /**
     * With a background image on, the tile launcher clears its own background: the image chosen
     * for this orientation (a file in files/) shows in a window of its own behind it.
     */
    void addLauncherBackground(Display display) {
        if (!prefs.getBoolean("sidelauncher_background_image_enable", false)) return;
        // Portrait when width < height. The preference under that key holds the file name, and an
        // empty string means none.
        String name = prefs.getString(display.getWidth() < display.getHeight()
                ? "sidelauncher_bgimage_portrait.png" : "sidelauncher_bgimage_landscape.png", "");
        Bitmap bmp = name.equals("") ? null : BitmapFactory.decodeFile(getFileStreamPath(name).getPath());
        // A missing or undecodable file means no background window.
        if (bmp == null) return;
        launcherBackground = new ImageView(this);
        launcherBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        launcherBackground.setImageBitmap(bmp);
        // Transparency 0..100 maps to alpha 0..1; the default 100 is opaque.
        launcherBackground.setAlpha(prefs.getInt("sidelauncher_background_image_transparency", 100) / 100f);
        wm.addView(launcherBackground, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT));
    }

    void closeTile() {
        // Works when nothing is open, because removeView ignores null.
        launching = false;
        removeView(launcherBackground);
        launcherBackground = null;
        if (launcherView != null) {
            removeView(launcherView);
            launcherView = null;
            launcherMenu = null;
        }
        IgnitionBarState state = ignitionBarState;
        if (state != null) {
            // Both bars get resetFixedY once the tile is gone.
            if (state.rightView != null) state.rightView.resetFixedY();
            if (state.leftView != null) state.leftView.resetFixedY();
        }
    }

    final ItemLauncherView.OnFinishListener finishListener = new ItemLauncherView.OnFinishListener() {
        @Override
        public void onFinish(Intent intent, boolean isClosed, int itemIndex, int itemType, int group, int extra) {
            if (intent != null && "jump_tile".equals(intent.getAction())) {
                // The launcher stays open and turns to the page.
                if (launcherMenu != null) {
                    launcherMenu.setCurrentPage(intent.getIntExtra("launcher_page", 0));
                    launcherView.requestRedraw();
                    playSound(4);
                }
                return;
            }
            // Any other result closes the launcher; a null intent only closes it.
            closeTile();
            if (intent != null) {
                playSound(3);
                // The group argument is passed as runItem's needConfirmation value.
                runItem(intent, itemType, group);
                if (extra == 1) {
                    // The tile's "reopen tile after closing" (needRelaunchTile): back on the same
                    // page once the item has run.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // running is checked again when the 500 ms delay ends.
                            if (running) openTile(-2, false);
                        }
                    }, 500);
                }
            }
        }
    };

    final ItemLauncherView.OnPositionChangeListener positionListener = new ItemLauncherView.OnPositionChangeListener() {
        @Override
        public void onPositionDrag(int dx, int dy) {
            if (launcherMenu != null) {
                // A drag moves the menu horizontally by dx, and dy goes to updateVerticalPosition
                // as given.
                launcherMenu.moveMenuX(dx);
                launcherMenu.updateVerticalPosition(dy);
                launcherView.requestRedraw();
            }
        }

        @Override
        public void onMenuDismissed() {
            // When the menu is dismissed, its X becomes the source bar's margin and the bar saves
            // it.
            SideLauncherView bar = sourceBar();
            if (bar != null && launcherMenu != null) {
                bar.setXMargin(launcherMenu.getMenuX());
                bar.savePosition();
            }
        }
    };

    // ---------------------------------------------------------------- soft keyboard monitor

    /**
     * A full-height, one pixel wide window that takes part in the input method's layout: it
     * shrinks while the soft keyboard is up.
     */
    void startKeyboardMonitor() {
        // Only one probe at a time.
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
            // The keyboard counts as up when the probe is laid out and shorter than 3/4 of the
            // display height. On a 2000 px display, 1200 px means up and 1600 px means down. A
            // height of 0, before layout, counts as down.
            boolean up = h > 0 && h < d.getHeight() * 3 / 4;
            // Overlays are rebuilt only when the state changes.
            if (up != keyboardUp) {
                keyboardUp = up;
                if (!hidden) showOverlays();
            }
        }
    };

    void stopKeyboardMonitor() {
        if (keyboardProbe != null) {
            // The listener is removed before the window, so no further layout reaches it.
            keyboardProbe.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            removeView(keyboardProbe);
            keyboardProbe = null;
        }
        // If the keyboard was up, the overlays it suppressed come back now.
        if (keyboardUp) {
            keyboardUp = false;
            if (running && !hidden) showOverlays();
        }
    }

    void vibrate(String enabledKey, boolean def, String timeKey) {
        if (prefs.getBoolean(enabledKey, def)) {
            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // The duration comes from the time key in milliseconds, default 50.
            if (vib != null) vib.vibrate(prefs.getInt(timeKey, 50));
        }
    }

    @Override
    public void onDestroy() {
        // Tears everything down if the service is still running.
        if (running) {
            stopAll();
        }
        // instance is cleared only if no newer instance has replaced it.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
