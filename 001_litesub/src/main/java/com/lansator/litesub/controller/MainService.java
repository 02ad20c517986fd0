package com.lansator.litesub.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.SideLauncherView;
import com.lansator.litesub.sidelauncher.SidebarItem;

import java.util.ArrayList;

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
    public static int pollIntervalMs = 1000;
    public static boolean launching = false;
    public static ArrayList<SidebarItem> sideLauncherItems = null;

    static MainService instance = null;
    static IgnitionBarState ignitionBarState = null;

    private final IBinder binder = new LocalBinder();
    Handler handler = new Handler();

    public class LocalBinder extends Binder {
    }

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
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            action = PREFIX + "start_service";
        }
        if (action.equals(PREFIX + "start_service")) {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        } else if (action.equals(PREFIX + "stop_service")) {
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.drawable.ic_litesub_icon).setContentTitle(getString(R.string.app_name)).setOngoing(true);
        return b.build();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
