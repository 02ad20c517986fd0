/*
 * Handles system and app broadcasts for MainService and the side launcher. A stop request is
 * passed to MainService first, and every other action is ignored unless the service_start
 * preference is true. Screen on and off send show and hide commands, and an off-timer may also
 * turn off the black filter. Boot or an update of this package restarts the service, and ringer,
 * WiFi, Bluetooth and connectivity changes mark the side-launcher data stale. Battery changes
 * update a static level, and shortcut-install requests are stored with an icon in
 * ShortcutDatabase.
 */
package com.lansator.litesub.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.ShortcutDatabase;

import java.util.Calendar;

public class MainReceiver extends BroadcastReceiver {
    /**
     * Last battery level from BATTERY_CHANGED, shared statically; it stays 0 until one arrives or
     * when the extra is missing.
     */
    public static int batteryLevel;
    Handler handler = new Handler();
    boolean ready = false;
    /**
     * Set at the start of each onReceive so that addShortcut can open the database.
     */
    Context context;

    private Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own bitmap without drawing.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Other drawables are drawn at their intrinsic size. Translucent ones get ARGB_4444 to
        // keep alpha, and opaque ones get RGB_565.
        Bitmap bitmap = Bitmap.createBitmap(width, height, (drawable.getOpacity() != PixelFormat.OPAQUE) ?
                Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private void addShortcut(String name, Intent intent, Bitmap bitmap) {
        // A shortcut needs both a label and an intent; a null bitmap is still passed on.
        if (name == null || intent == null) return;

        ShortcutDatabase db = new ShortcutDatabase(context);
        if (db != null){
            // The insert runs in its own transaction, which is marked successful before it ends,
            // so it commits.
            db.open();
            db.beginTransaction();
            db.insertShortcut(name, bitmap, intent);
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent){
        String action = intent.getAction();
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        /* まずはこのMainServiceを停止 */
        if (action.equals("com.lansator.litesub.controller.MainService.stop_service")) {
            // Checked before the service_start gate, so a stop request is passed on even when the
            // service is marked off.
            DebugLog.logWithCaller(Log.ERROR, "MainService.STOPSERVICE!");
            Intent serviceIntent = new Intent(context, MainService.class);
            serviceIntent.setAction("com.lansator.litesub.controller.MainService.stop_service");
            context.startService(serviceIntent);

        }
        // Every action below requires service_start to be true.
        if (!prefs.getBoolean("service_start", false)) {
            DebugLog.logWithCaller(Log.ERROR, "Should be stopped");
            return;
        }
        /* 画面ONを受け取った時 */
        if (action.equals("android.intent.action.SCREEN_ON")) {
            DebugLog.logWithCaller(Log.ERROR, "Screen ON!");
            Intent serviceIntent = new Intent(this.context, MainService.class);
            serviceIntent.setAction("show");
            this.context.startService(serviceIntent);
            /* off-timer */
            if (prefs.getBoolean("black_filter_offtimer_enabled",false)){
                int starttime = prefs.getInt("black_filter_offtimer_starttime",0);
                int endtime = prefs.getInt("black_filter_offtimer_endtime",0);
                boolean in;
                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minutes = cal.get(Calendar.MINUTE);
                // Times are minutes since midnight, so 22:30 is 1350.
                int nowTime = hour*60+minutes;
                // A same-day window includes both ends. If start is later than end, the window
                // wraps past midnight. With start 1320 (22:00) and end 360 (6:00), 23:00 (1380)
                // and 3:00 (180) count as inside, while 12:00 (720) is outside.
                if (starttime <= endtime){
                    in = !((nowTime < starttime)||(nowTime > endtime));
                } else {
                    in = !((nowTime < starttime)&&(nowTime > endtime));
                }
                if (in) {
                    // Inside the window the filter setting is cleared, and MainService is told to
                    // stop the filter.
                    Editor editor = prefs.edit();
                    editor.putBoolean("black_filter_enabled", false);
                    editor.commit();
                    serviceIntent = new Intent(this.context, MainService.class);
                    serviceIntent.setAction("com.lansator.litesub.controller.MainService.stop_black_filter");
                    this.context.startService(serviceIntent);
                }
            }
        }
        /* 画面OFFを受け取った時 */
        if (action.equals("android.intent.action.SCREEN_OFF")) {
            DebugLog.logWithCaller(Log.ERROR, "Screen OFF!");
            Intent serviceIntent = new Intent(this.context, MainService.class);
            serviceIntent.setAction("hide");
            this.context.startService(serviceIntent);
        }

        /* バージョンアップした場合 */
        boolean updated = false;
        if (action.equals("android.intent.action.PACKAGE_REPLACED")) {
            // PACKAGE_REPLACED arrives for any package, so only a data string containing this
            // package name counts.
            if (intent.getDataString().contains(context.getPackageName())) {
                DebugLog.logWithCaller(Log.ERROR, "APK updated!");
                updated = true;
            }
        }
        /* 起動完了を受け取った時 */
        if (action.equals("android.intent.action.BOOT_COMPLETED") || updated){
            DebugLog.logWithCaller(Log.ERROR, "Boot Completed!");
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            // Reads service_start again, though the gate above has already required it to be true.
            if (p.getBoolean("service_start",false)) {
                Intent serviceIntent = new Intent(context, MainService.class);
                serviceIntent.setAction("com.lansator.litesub.controller.MainService.start_service");
                // API 26 and later require startForegroundService to start this service from a
                // receiver.
                if (Build.VERSION.SDK_INT < 26) {
                    context.startService(serviceIntent);
                } else {
                    context.startForegroundService(serviceIntent);
                }
            }
        }

        /* データ変更で、サイドランチの内容を更新するフラグを立てる */
        if (action.equals("android.media.RINGER_MODE_CHANGED") || action.equals("android.net.wifi.WIFI_STATE_CHANGED") ||
                action.equals(android.bluetooth.BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED) ||
                action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // The side-launcher data is not rebuilt here; the flag only records that it is out of
            // date.
            DebugLog.logWithCaller(Log.ERROR, "Ringer/WiFi Mode Changed!");
            Editor e = prefs.edit();
            e.putBoolean("sidelauncher_db_updated_flag", true);
            e.commit();
        }
        /* 電力変更を得て、バッテリー残量を測る */
        if (action.equals("android.intent.action.BATTERY_CHANGED")){
            // A missing "level" extra sets the level to 0.
            batteryLevel = intent.getIntExtra("level", 0);
        }

        /* ユーザアプリからインテントを受け取る
         * 「ショートカットを作る」をタップした場合
         */

        if (action.equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
            String name = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            // The shortcut's target intent; if it is absent, addShortcut stores nothing.
            Intent shortcutIntent = intent.getParcelableExtra("android.intent.extra.shortcut.INTENT");
            Parcelable icon = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            Parcelable iconResource = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            Bitmap iconbmp = null;
            // An icon bitmap takes precedence over an icon resource.
            if (icon != null && icon instanceof Bitmap) {
                Drawable image = new BitmapDrawable((Bitmap)icon);
                iconbmp = drawableToBitmap(image);
            } else if (iconResource != null && iconResource instanceof ShortcutIconResource) {
                try {
                    ShortcutIconResource shortcutIconResource = (ShortcutIconResource)iconResource;
                    PackageManager pm = context.getPackageManager();
                    Resources res = pm.getResourcesForApplication(shortcutIconResource.packageName);
                    if (res != null) {
                        // resourceName is a full package:type/entry name, so no default type or
                        // package is passed; a result of 0 means not found.
                        int id = res.getIdentifier(shortcutIconResource.resourceName, null, null);
                        if (id != 0) {
                            Drawable image = res.getDrawable(id);
                            iconbmp = drawableToBitmap(image);
                        }
                    }
                } catch (NameNotFoundException e) {
                }
            }
            // A missing or unreadable icon falls back to this app's launcher icon.
            if (iconbmp == null) {
                iconbmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            }
            Bitmap newbmp = iconbmp;
            /* 40000以上の面積を有するアイコンは縮小する */
            if (iconbmp != null && (iconbmp.getWidth() * iconbmp.getHeight()) > 40000) {
                newbmp = Bitmap.createScaledBitmap(iconbmp,200,200,true);
            }
            addShortcut(name, shortcutIntent, newbmp);
        }
    }
}
