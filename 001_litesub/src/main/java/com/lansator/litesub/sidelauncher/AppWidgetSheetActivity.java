/*
 * Shows one app widget in a full-window sheet and saves how the user sizes, places and colours it.
 * onResume reads the widget id, registered index and per-orientation ratios and colours from the
 * launching intent's extras, then builds the widget for the current orientation. On resize or
 * move, rotation, a different new intent, or destroy, saveWidgetState rebuilds an intent for this
 * activity from those values and stores its URI string in the matching registered_app row. Both
 * orientations' ratios are held in fields, so saving one orientation keeps the other. A widget
 * that fails to build gets its row deleted, and the sheet finishes on pause, on the close button
 * or on a STOP_ACTIVITY broadcast.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Registered as the layout's close and size/position listener in onResume, but only on the path
 * that builds a new widget.
 */
public class AppWidgetSheetActivity extends Activity implements WidgetViewLayout.WidgetCloseListener, WidgetViewLayout.WidgetSizePositionListener {

    /**
     * Created and registered in onCreate; unregistered and set to null in onDestroy.
     */
    private BroadcastReceiver stopReceiver;
    WidgetViewLayout widgetLayout;
    /**
     * Set from the "lansator_local_index" extra in onResume; -1 means there is no registered row
     * to update or delete. Values above 1000 also trigger MainService reloads after a save.
     */
    int localIndex = -1;
    String launchAppName = "";

    /**
     * The layout reports only the ratios of the orientation it is showing, so the other
     * orientation's ratios are kept here and written back unchanged. Each is 0 when its extra is
     * absent.
     */
    int portraitWidthRatio;
    int portraitHeightRatio;
    int portraitLeftRatio;
    int portraitTopRatio;
    int landscapeWidthRatio;
    int landscapeHeightRatio;
    int landscapeLeftRatio;
    int landscapeTopRatio;

    private Context context;

    /**
     * Static receiver that finishes the activity on STOP_ACTIVITY.
     * Holds the activity through a WeakReference.
     */
    private static class StopReceiver extends BroadcastReceiver{
        private WeakReference<Activity> activityRef;

        public StopReceiver(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.lansator.litesub.sidelauncher.AppWidgetSheetActivity.STOP_ACTIVITY")) {
                if(activityRef != null && activityRef.get() != null) {
                    Activity activity = activityRef.get();
                    activity.finish();
                }
            }
        }
    }

    /**
     * Remove registered application
     */
    private void removeRegisteredApp(int local_index) {
        // If the database cannot be opened, the helper is closed and the method returns without
        // deleting and without setting the updated flag.
        final SideLauncherDbHelper dbHelper = new SideLauncherDbHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch(SQLiteException e) {
            dbHelper.close();
            return;
        }

        db.beginTransaction();

        Cursor c = null;
        try {
            try {
                String sidx = String.valueOf(local_index);
                c = db.query("registered_app", null, "local_index = ?", new String[]{sidx}, null, null, null);
                // The query only tests whether a matching row exists; the delete runs only then.
                // The updated flag is set either way.
                if(c!=null && c.moveToFirst()) {
                    db.delete("registered_app", "local_index = ?", new String[]{sidx});
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("sidelauncher_db_updated_flag", true);
                editor.commit();
            } finally {
                if(c!=null) {
                    c.close();
                }
            }
            // Reached only if the inner block threw nothing; otherwise endTransaction rolls the
            // delete back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if(dbHelper!=null) {
            dbHelper.close();
        }
    }

    /**
     * registered_appテーブルにウィジェットの状態を保存します
     */
    private void saveWidgetState(int local_index, boolean portrait) {

        // Nothing is written when there is no layout or widget, or when the layout reports no
        // change, so opening and closing a sheet without edits leaves the stored row as it was.
        if(widgetLayout == null) {
            return;
        }
        if(!widgetLayout.hasWidget() || !widgetLayout.isSettingsChanged()) {
            return;
        }

        int wid = widgetLayout.getWidgetId();
        int widgetWidthRatio = widgetLayout.getWidgetWidthRatio();
        int widgetHeightRatio = widgetLayout.getWidgetHeightRatio();
        int left = widgetLayout.getWidgetMerginLeftRatio();
        int top = widgetLayout.getWidgetMerginTopRatio();
        int bgcolor = widgetLayout.getBgColor();
        int titleColor = widgetLayout.getTitleColor();
        int titleBgColor = widgetLayout.getTitleBgColor();
        int sheetBgColor = widgetLayout.getSheetBgColor();

        // The stored intent holds the widget id, all eight ratios and the four colours, which are
        // the extras onResume reads back when the row is launched again.
        Intent intent = new Intent(context, AppWidgetSheetActivity.class);
        // REORDER_TO_FRONT brings an existing instance forward, so a relaunch can arrive through
        // onNewIntent instead of onCreate.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("widget_id", wid);

        // The current orientation's ratios come from the layout and the other orientation's from
        // the fields. For example, in portrait with a layout width ratio of 60 and
        // landscapeWidthRatio 40, the intent gets portrait_widget_width_ratio 60 and
        // landscape_widget_width_ratio 40.
        if(portrait) {
            //portrait
            intent.putExtra("portrait_widget_width_ratio", widgetWidthRatio);
            intent.putExtra("portrait_widget_height_ratio", widgetHeightRatio);
            intent.putExtra("portrait_widget_left_ratio", left);
            intent.putExtra("portrait_widget_top_ratio", top);
            //landscape
            intent.putExtra("landscape_widget_width_ratio", landscapeWidthRatio);
            intent.putExtra("landscape_widget_height_ratio", landscapeHeightRatio);
            intent.putExtra("landscape_widget_left_ratio", landscapeLeftRatio);
            intent.putExtra("landscape_widget_top_ratio", landscapeTopRatio);
        } else {
            //landscape
            intent.putExtra("landscape_widget_width_ratio", widgetWidthRatio);
            intent.putExtra("landscape_widget_height_ratio", widgetHeightRatio);
            intent.putExtra("landscape_widget_left_ratio", left);
            intent.putExtra("landscape_widget_top_ratio", top);
            //portrait
            intent.putExtra("portrait_widget_width_ratio", portraitWidthRatio);
            intent.putExtra("portrait_widget_height_ratio", portraitHeightRatio);
            intent.putExtra("portrait_widget_left_ratio", portraitLeftRatio);
            intent.putExtra("portrait_widget_top_ratio", portraitTopRatio);
        }
        intent.putExtra("bgcolor", bgcolor);
        intent.putExtra("titleColor", titleColor);
        intent.putExtra("titleBgColor", titleBgColor);
        intent.putExtra("sheetBgColor", sheetBgColor);

        // toUri(0) puts the extras into the string, so the row's intent column alone is enough to
        // rebuild this state.
        String intentStr = intent.toUri(0);
        final SideLauncherDbHelper dbHelper = new SideLauncherDbHelper(context);

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch(SQLiteException e) {
            dbHelper.close();
            return;
        }

        db.beginTransaction();

        Cursor c = null;
        try {
            try {
                String sidx = String.valueOf(local_index);
                // Only the first row with this local_index is updated, by its _id. If no row
                // matches, nothing is written, but the flag below is still set.
                c = db.query("registered_app", new String[]{"_id", "local_index"}, "local_index = ?", new String[]{sidx}, null, null, null);
                if(c!=null && c.moveToFirst()) {
                    String _id = c.getString(c.getColumnIndex("_id"));
                    ContentValues values = new ContentValues();
                    values.put("intent", intentStr);
                    db.update("registered_app", values, "_id=?", new String[]{_id});
                }
            } finally {
                if(c!=null) {
                    c.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if(dbHelper!=null) {
            dbHelper.close();
        }

        // Committed after the database is closed, whether or not a row changed.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("sidelauncher_db_updated_flag", true);
        editor.commit();
        // Indexes above 1000 make MainService reload its ignition bar, floating icon, action and
        // sound data after the save.
        if(local_index > 1000) {
            MainService.loadIgnitionBarItems(context);
            MainService.loadFloatingIconItems(context);
            MainService.loadActionItem(context);
            MainService.loadSounds(context);
        }
    }

    @Override
    public void onSizePositionChanged() {
        if(widgetLayout != null) {
            Configuration c = getResources().getConfiguration();
            int orientation = c.orientation;
            // Any orientation that is not portrait, including undefined, is saved as landscape.
            boolean portrait =  (orientation==Configuration.ORIENTATION_PORTRAIT);
            saveWidgetState(localIndex, portrait);
        }
    }

    @Override
    public void onWidgetClose() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without a widget there is nothing to move between orientations.
        if(widgetLayout == null || !widgetLayout.hasWidget()) return;

        int wid = widgetLayout.getWidgetId();
        int bgcolor = widgetLayout.getBgColor();
        int titleColor = widgetLayout.getTitleColor();
        int titleBgColor = widgetLayout.getTitleBgColor();
        int sheetBgColor = widgetLayout.getSheetBgColor();

        // On a switch to portrait the layout still holds the landscape geometry. It is copied into
        // the landscape fields first, so a later rotation back rebuilds from it, and it is saved
        // as landscape before the widget is rebuilt with the portrait fields. The return value of
        // initWidget is not checked here.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscapeWidthRatio = widgetLayout.getWidgetWidthRatio();
            landscapeHeightRatio = widgetLayout.getWidgetHeightRatio();
            landscapeLeftRatio = widgetLayout.getWidgetMerginLeftRatio();
            landscapeTopRatio = widgetLayout.getWidgetMerginTopRatio();

            saveWidgetState(localIndex, false);
            widgetLayout.removeWidget();
            widgetLayout.initWidget(context, wid, launchAppName,
                    portraitWidthRatio, portraitHeightRatio,
                    portraitLeftRatio, portraitTopRatio,
                    bgcolor, titleColor, titleBgColor, sheetBgColor);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The mirror case: the outgoing portrait geometry is kept in the fields and saved
            // before the widget is rebuilt with the landscape ratios.
            portraitWidthRatio = widgetLayout.getWidgetWidthRatio();
            portraitHeightRatio = widgetLayout.getWidgetHeightRatio();
            portraitLeftRatio = widgetLayout.getWidgetMerginLeftRatio();
            portraitTopRatio = widgetLayout.getWidgetMerginTopRatio();

            saveWidgetState(localIndex, true);
            widgetLayout.removeWidget();
            widgetLayout.initWidget(context, wid, launchAppName,
                    landscapeWidthRatio, landscapeHeightRatio,
                    landscapeLeftRatio, landscapeTopRatio,
                    bgcolor, titleColor, titleBgColor, sheetBgColor);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widgetsheet);

        widgetLayout = (WidgetViewLayout)findViewById(R.id.widgetLayout);
        // Kept for the database helper, MainService calls, initWidget and the error toast.
        context = this;

        if(stopReceiver == null) {
            stopReceiver = new StopReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lansator.litesub.sidelauncher.AppWidgetSheetActivity.STOP_ACTIVITY");
            // From API 33 the receiver must state its export mode; RECEIVER_NOT_EXPORTED limits it
            // to broadcasts sent from inside this app.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                registerReceiver(stopReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stopReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(stopReceiver != null) {
            // An IllegalArgumentException is thrown if the receiver is no longer registered; it is
            // ignored here.
            try {
                unregisterReceiver(stopReceiver);
            } catch (IllegalArgumentException ex) {
            }
            stopReceiver = null;
        }

        // This is the usual final save, because onPause finishes the activity and destruction
        // follows.
        if(widgetLayout != null) {
            Configuration c = getResources().getConfiguration();
            int orientation = c.orientation;
            boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
            saveWidgetState(localIndex, portrait);
            widgetLayout.removeWidget();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean sameIndex = false;
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                // A missing extra gives -1, which counts as the same index only when localIndex is
                // also -1.
                int local_index = bundle.getInt("lansator_local_index", -1);
                if (localIndex == local_index) {
                    // すでに該当するウィジェットを表示中だったら
                    sameIndex = true;
                }
            }
        }
        // For a different widget, the current one is saved and removed so onResume finds hasWidget
        // false and builds the new one. For the same index the widget stays and onResume takes the
        // already-showing branch.
        if(widgetLayout != null && !sameIndex) {
            Configuration c = getResources().getConfiguration();
            int orientation = c.orientation;
            boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
            saveWidgetState(localIndex, portrait);
            widgetLayout.removeWidget();
        }
        // onResume reads its extras through getIntent, so the new intent must replace the old one
        // before it runs.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sheet closes whenever it leaves the foreground, and onDestroy then saves its state.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean change_to_english = prefs.getBoolean("change_to_english", false);
        // Forces English resources for this activity's base context before anything is shown.
        if(change_to_english) {
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        Intent intent = getIntent();
        int wid = -1;
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                wid = bundle.getInt("widget_id", -1);
                localIndex = bundle.getInt("lansator_local_index", -1);
                launchAppName = bundle.getString("launch_app_name");
                launchAppName = (launchAppName!=null ? launchAppName : "");
            }
        }
        // wid stays -1 when there is no intent, no extras or no widget_id; the activity then
        // finishes without touching the database.
        if(wid == -1) {
            finish();
            return;
        }

        // The extras are non-null here, because a wid other than -1 could only come from a
        // non-null bundle.
        portraitWidthRatio = getIntent().getExtras().getInt("portrait_widget_width_ratio", 0);
        portraitHeightRatio = getIntent().getExtras().getInt("portrait_widget_height_ratio", 0);
        portraitLeftRatio = getIntent().getExtras().getInt("portrait_widget_left_ratio", 0);
        portraitTopRatio = getIntent().getExtras().getInt("portrait_widget_top_ratio", 0);
        landscapeWidthRatio = getIntent().getExtras().getInt("landscape_widget_width_ratio", 0);
        landscapeHeightRatio = getIntent().getExtras().getInt("landscape_widget_height_ratio", 0);
        landscapeLeftRatio = getIntent().getExtras().getInt("landscape_widget_left_ratio", 0);
        landscapeTopRatio = getIntent().getExtras().getInt("landscape_widget_top_ratio", 0);

        // Defaults: a dark grey background with alpha 190 of 255 and opaque title, title
        // background and sheet colours.
        int bgcolor = getIntent().getExtras().getInt("bgcolor", Color.argb(190, 31, 31, 31));
        int titleColor = getIntent().getExtras().getInt("titleColor", 0xFFFFFFFF);
        int titleBgColor = getIntent().getExtras().getInt("titleBgColor", 0xFF13A9B8);
        int sheetBgColor = getIntent().getExtras().getInt("sheetBgColor", 0xFFAAAAAA);

        boolean sccess = false;
        if(widgetLayout != null) {
            // A widget is built only when the layout is empty. The listeners are attached after
            // the attempt, even if it failed.
            if(!widgetLayout.hasWidget()) {
                Configuration c = getResources().getConfiguration();
                int orientation = c.orientation;
                // An orientation that is neither portrait nor landscape leaves sccess false, which
                // leads to the failure handling below.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    sccess = widgetLayout.initWidget(context, wid, launchAppName,
                            portraitWidthRatio, portraitHeightRatio,
                            portraitLeftRatio, portraitTopRatio,
                            bgcolor, titleColor, titleBgColor, sheetBgColor);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    sccess = widgetLayout.initWidget(context, wid, launchAppName,
                            landscapeWidthRatio, landscapeHeightRatio,
                            landscapeLeftRatio, landscapeTopRatio,
                            bgcolor, titleColor, titleBgColor, sheetBgColor);
                }
                widgetLayout.setOnWidgetCloseButtonPressedListener(this);
                widgetLayout.setOnWidgetSizePositionChangedListener(this);
            } else {
                // already showing a widget
                sccess = true;
            }
        }

        // On failure the registered row is deleted and a toast is shown only when the index is
        // known. The activity finishes in every failure case.
        if(!sccess) {
            if(localIndex != -1) {
                removeRegisteredApp(localIndex);
                Toast.makeText(context, R.string.sidelauncher_widget_error, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }
}
