/*
 * Builds the side launcher settings screen on PreferenceActivity and keeps it in step with
 * SharedPreferences and MainService. onCreate writes computed summaries from stored values and
 * attaches click listeners that reach the activity through a WeakReference. The activity listens
 * for preference changes only between onResume and onPause. onSharedPreferenceChanged then
 * recomputes the same summaries and usually starts MainService with the "show" action. Picked
 * images and gesture choices return through onActivityResult by request code: 101/102 chain to
 * cropping and come back as 111/112, and 501 comes back as 511. The blacklist dialog reads
 * AppPackageDatabase, which AppListLoadTask rebuilds first when the stored update flag is 0.
 */
package com.lansator.litesub.settings;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import com.lansator.litesub.controller.DebugLog;
import com.lansator.litesub.sidelauncher.cropimage.CropImagePickerActivity;
import com.lansator.litesub.sidelauncher.cropimage.CropPresetPickerActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;
import com.lansator.litesub.sidelauncher.cropimage.CropImageActivity;
import java.util.Collections;
import java.util.Comparator;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import com.lansator.litesub.controller.AdScheduler;
import com.lansator.litesub.sidelauncher.SideLauncherDbHelper;
import java.util.Locale;
import android.widget.BaseAdapter;
import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import com.lansator.litesub.sidelauncher.AppPackageDatabase;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import com.lansator.litesub.sidelauncher.RestartActivity;
import com.lansator.litesub.sidelauncher.ShortcutDatabase;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.NoSuchPaddingException;

public class SettingsTabSideLauncherActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final int constantId = 1212433476;

    /**
     * Banner ad view. onResume creates it only when remove_ad is false and AdScheduler reports an
     * ad is due. It is paused in onPause, resumed in onResume, and destroyed and set to null in
     * onDestroy.
     */
    private AdView adView = null;
    /**
     * True from onResume until onPause or onDestroy. AppListLoadTask checks it when loading ends:
     * true shows the blacklist dialog at once, while false parks the mode in pendingBlacklistMode
     * for onResume to pick up.
     */
    private boolean isAdShown = false;

    /**
     * Progress dialog of the running AppListLoadTask. It is created in onPreExecute and advanced
     * from onProgressUpdate. It is dismissed and nulled either when loading finishes or in
     * onDestroy.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Blacklist dialog mode waiting for the activity to come back to the foreground: -1 means
     * none, 0 the ignition bar list, 1 the floating icon list. onResume resets it to -1 before
     * showing the dialog, so a pending dialog opens only once.
     */
    private int pendingBlacklistMode = -1;


    /**
     * Set to this activity in onCreate right after the preference XML is loaded. The helper
     * methods, adapters and inner listeners use it for databases, dialogs and intents, so they
     * rely on onCreate having run first.
     */
    Context context;

    /**
     * File names in the app's private files directory. The backup helpers copy them, under the
     * same names, to and from a folder named after the package on external storage. The two
     * background image names also serve as SharedPreferences keys whose value is the stored file
     * name.
     */
    private static String[] iconAssetNames = {
        "sidelauncher_bgimage_portrait.png",
        "sidelauncher_bgimage_landscape.png",
        "floating_icon_1.png",
        "floating_icon_2.png",
        "floating_icon_3.png",
        "floating_icon_4.png",
        "switch_icon_ringer_sound_on",
        "switch_icon_ringer_sound_vibrate",
        "switch_icon_ringer_sound_off",
        "switch_icon_wifi_on",
        "switch_icon_wifi_off",
        "switch_icon_bluetooth_on",
        "switch_icon_bluetooth_off",
        "switch_icon_auto_orientation_on",
        "switch_icon_auto_orientation_off",
        "switch_icon_data_transport_on",
        "switch_icon_data_transport_off",
    };

    /**
     * Renders the drawable into a new bitmap that fits a square of the system app icon size times
     * scale, keeping the aspect ratio by shrinking the shorter side. With a 48 px icon size and
     * scale 1.85 the box is 88 px, so a 100x50 icon becomes 88x44 and a square one 88x88. A null
     * drawable, a zero-sized box or two failed bitmap allocations return the input unchanged.
     */
    private Drawable resizeIcon(Drawable icon, float scale){

        Resources res = getResources();
        // Both target sides start from the same dimension, so the box is square before the aspect
        // adjustment below.
        int srcWidth = (int)(res.getDimension(android.R.dimen.app_icon_size) * scale);
        int srcHeight = (int)(res.getDimension(android.R.dimen.app_icon_size) * scale);

        if(icon != null){
            int iw = icon.getIntrinsicWidth();
            int ih = icon.getIntrinsicHeight();
            int dw = srcWidth;
            int dh = srcHeight;

            if(dw > 0 && dh > 0){
                // Width-to-height ratio of the source. A wide icon derives its height from the
                // width, a tall one derives its width from the height, and a square icon keeps the
                // full box. For example, a 50x100 icon in an 88 px box gives 44x88.
                float dra = (float)iw / ih;

                if(iw > ih){
                    dh = (int)(dw / dra);
                }
                else if(ih > iw){
                    dw = (int)(dh * dra);
                }

                Bitmap bmp = null;
                Bitmap.Config newConfig;
                // Drawables that may hold transparency need the ARGB_8888 alpha channel. Fully
                // opaque ones use RGB_565, which takes two bytes per pixel instead of four.
                if(icon.getOpacity() != PixelFormat.OPAQUE){
                    newConfig = Bitmap.Config.ARGB_8888;
                }
                else{
                    newConfig = Bitmap.Config.RGB_565;
                }

                // On OutOfMemoryError a garbage collection is requested and the allocation is
                // tried once more. If that also fails, bmp stays null and the original drawable is
                // returned.
                try{
                    bmp = Bitmap.createBitmap(dw, dh, newConfig);
                }catch(OutOfMemoryError e){
                    System.gc();
                    try{
                        bmp = Bitmap.createBitmap(dw, dh, newConfig);
                    }catch(OutOfMemoryError e2){
                        // keep the original drawable
                    }
                }

                if(bmp != null){

                    // The draw filter turns on bitmap filtering, so downscaled bitmap icons are
                    // drawn smoothed rather than with nearest-pixel sampling.
                    Canvas cvs = new Canvas(bmp);
                    cvs.setDrawFilter((new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0)));
                    // The drawable's bounds are saved, replaced with the target size for drawing,
                    // and restored afterwards. This way the caller's drawable keeps the bounds it
                    // had before the call.
                    Rect currentBounds = new Rect();
                    currentBounds.set(icon.getBounds());
                    icon.setBounds(0, 0, dw, dh);

                    icon.draw(cvs);
                    icon.setBounds(currentBounds);
                    // The result is a new drawable wrapping the rendered bitmap; the returned
                    // object differs from the argument only on this path.
                    icon = new BitmapDrawable(bmp);
                }
            }
        }
        return icon;
    }

    /**
     * Returns the app_name of the registered_app row whose local_index equals index, or null when
     * the row is missing or the database cannot be opened. onCreate and onActivityResult pass
     * gesture request codes such as 1001 or 3020 here, so those codes also serve as local_index
     * values for gesture assignments. A new helper is opened and closed on every call.
     */
    private String getAppNameByIndex(int index) {
        com.lansator.litesub.sidelauncher.SideLauncherDbHelper dbHelper = new com.lansator.litesub.sidelauncher.SideLauncherDbHelper(context);
        String appName = null;
        SQLiteDatabase db = null;
        try{
            // If opening the database throws SQLiteException, the helper is closed and null is
            // returned, which clears the caller's preference summary.
            db = dbHelper.getWritableDatabase();
        }
        catch(SQLiteException e){
            dbHelper.close();
            return null;
        }
        Cursor cursor = null;
        String whereVal[] = {String.valueOf(index)};
        try{
            // The index is bound as a selection argument string, and only the first matching row
            // is read.
            cursor = db.query("registered_app", null, "local_index = ?", whereVal, null, null, null);
            if (cursor != null && cursor.moveToFirst()){

                int appNameColIndex = cursor.getColumnIndex("app_name");
                appName = cursor.getString(appNameColIndex);
            }
        } finally{
            // The cursor is closed in finally even if reading the column throws; on the normal
            // path the helper itself is closed afterwards.
            if(cursor != null) cursor.close();
        }
        dbHelper.close();

        return appName;
    }

    /**
     * Starts MainService with the temp_mark_bar action and the bar index. The is_long extra is
     * only added when longPressed is true, so the short form carries no is_long extra at all.
     * onPreferenceTreeClick and the ignition bar change handlers call this after layout changes.
     */
    private void sendTempMarkBar(int index, boolean longPressed) {
        Intent it = new Intent(getApplicationContext(), MainService.class);
        it.putExtra("bar_index", index);
        if(longPressed == true) it.putExtra("is_long", true);
        it.setAction("temp_mark_bar");
        startService(it);
    }

    /**
     * Lists every stored app with its label, package and decoded icon. The shared AppPackageDatabase
     * is opened and closed on each call. Rows with no icon blob get a null icon.
     */
    private List<AppItem> loadAppItems(boolean excludeSelf) {

        // The database object is created lazily and shared with AppListLoadTask, which fills the
        // same table. It is opened here and closed at the end of every call.
        if (appDatabase == null) {
            appDatabase = new AppPackageDatabase(getApplicationContext());
        }

        appDatabase.open();
        List<AppItem> list = new ArrayList<AppItem>();
        Cursor cursor = appDatabase.queryAll();
        // moveToFirst fails on an empty result. In that case the cursor is closed in the else
        // branch and an empty list is returned.
        if (cursor != null && cursor.moveToFirst()) {
            try {

                // The loop runs getCount times and advances with moveToNext at the end of each
                // pass, so every row is visited once.
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {

                    int appNameColIndex = cursor.getColumnIndex("app_name");
                    String appName = cursor.getString(appNameColIndex);

                    int pkgNameColIndex = cursor.getColumnIndex("pkg_name");
                    String pkgName = cursor.getString(pkgNameColIndex);

                    int iconColIndex = cursor.getColumnIndex("icon");
                    // A NULL icon column gives a null array, and the item is kept with a null
                    // icon. The blacklist adapter swaps in the default launcher icon for such
                    // rows.
                    byte[] iconBytes = cursor.getBlob(iconColIndex);

                    BitmapDrawable icon = null;
                    if (iconBytes != null) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();

                        Bitmap bmp = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, opts);
                        icon = new BitmapDrawable(bmp);
                        if (icon != null) {
                            Bitmap iconBmp = icon.getBitmap();
                            // Bounds are set to the bitmap's own size, so the drawable draws at
                            // its natural size until resizeIcon scales it for a row.
                            icon.setBounds(0, 0, iconBmp.getWidth(), iconBmp.getHeight());
                        }
                    }

                    // this app itself is left out when excludeSelf is set
                    boolean addItem = true;
                    // The comparison is against this app's own package name; rows with a null
                    // package are always kept.
                    if(excludeSelf && pkgName != null && getPackageName().equals(pkgName)){
                        addItem = false;
                    }
                    if(addItem){
                        SettingsTabSideLauncherActivity.AppItem item = new SettingsTabSideLauncherActivity.AppItem();
                        item.label = appName;
                        item.packageName = pkgName;
                        item.icon = icon;
                        item.icon = icon;
                        list.add(item);
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        // The database is closed after the cursor, so the returned items hold only decoded
        // drawables.
        appDatabase.close();

        return list;
    }

    /**
     * Preference click listener that asks MainService to start the floating icon size change mode.
     * The activity is held through a WeakReference, so the listener stored in the preference does
     * not by itself keep the activity reachable.
     */
    private static class IconSizeClickListener implements Preference.OnPreferenceClickListener{
        private WeakReference<Activity> activity = null;

        IconSizeClickListener(Activity activity){
            this.activity = new WeakReference<Activity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            int index = -1;
            // Only the floating icon size preference maps to index 0; any other key sends -1 as
            // floating_icon_index.
            if(preference.getKey().equals("sidelauncher_view_floating_icon_size_change")) index = 0;

            Intent itStartService = new Intent(activity.get().getApplicationContext(), MainService.class);
            itStartService.setAction("floating_icon_start_size_change_mode");
            itStartService.putExtra("floating_icon_index", index);
            activity.get().startService(itStartService);
            return true;
        }

    }

    /**
     * Lists every stored shortcut in a checkable dialog and deletes the checked ones after a
     * second confirmation. Rows go into the appItems field as AppItem2 objects, with a parallel
     * checkedItems list that starts all false, so position i in one list matches position i in the
     * other. AppListAdapter, the header buttons and the delete handler all read those two fields.
     */
    private void showShortcutDeleteDialog(){

        // Both lists are replaced on each call, which discards any selection left from a previous
        // dialog.
        appItems = new ArrayList<AppItem2>();
        checkedItems = new ArrayList<Boolean>();

        com.lansator.litesub.sidelauncher.ShortcutDatabase appDatabase = new com.lansator.litesub.sidelauncher.ShortcutDatabase(context);
        if(appDatabase != null){
            appDatabase.open();

            // DBからロード
            Cursor cursor = appDatabase.queryAll();
            if (cursor != null && cursor.moveToFirst()) {
                try {

                    int count = cursor.getCount();
                    for (int i = 0; i < count; i++) {

                        // The row id is kept so the delete step can remove exactly this shortcut;
                        // AppItem2 keeps -1 when no id is set.
                        int idColIndex = cursor.getColumnIndex("_id");
                        int id = cursor.getInt(idColIndex);

                        int nameColIndex = cursor.getColumnIndex("app_name");
                        String name = cursor.getString(nameColIndex);

                        int intentColIndex = cursor.getColumnIndex("intent");
                        String intentUri = cursor.getString(intentColIndex);

                        int iconColIndex = cursor.getColumnIndex("icon");
                        byte[] iconBytes = cursor.getBlob(iconColIndex);

                        BitmapDrawable icon = null;
                        if (iconBytes != null) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();

                            Bitmap bmp = null;
                            // An OutOfMemoryError while decoding leaves bmp null. The row is still
                            // listed, and the adapter shows the default launcher icon.
                            try {
                                bmp = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, opts);
                            } catch (OutOfMemoryError e) {
                                System.gc();
                            }
                            if (bmp != null) {

                                icon = new BitmapDrawable(bmp);
                                if (icon != null) {
                                    Bitmap iconBmp = icon.getBitmap();
                                    icon.setBounds(0, 0, iconBmp.getWidth(), iconBmp.getHeight());
                                }
                            }
                        }

                        // The stored intent string is parsed with Intent.parseUri. A malformed one
                        // is logged and leaves intent null without dropping the row.
                        Intent intent = null;
                        if (intentUri != null) {
                            try {
                                intent = Intent.parseUri(intentUri, 0);
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }

                        SettingsTabSideLauncherActivity.AppItem2 item = new SettingsTabSideLauncherActivity.AppItem2();
                        item.id = id;
                        item.label = name;
                        item.intent = intent;
                        item.icon = icon;

                        appItems.add(item);
                        // One false entry per row keeps checkedItems the same length as appItems.
                        checkedItems.add(false);

                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }

            appDatabase.close();
        }

        ListView listView = new ListView(context);
        // Below API 11 the list gets a white background and a fully transparent cache color hint,
        // so the cached background drawn while scrolling does not differ from the white rows.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            listView.setBackgroundColor(Color.WHITE);
            listView.setCacheColorHint(0x00000000);
        }
        // The adapter is built on appItems, and its getView reads that field and checkedItems
        // directly.
        final AppListAdapter adapter = new AppListAdapter(context, appItems);

        LinearLayout layout3 = new LinearLayout(getApplicationContext());

        LayoutInflater inflater2 = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // The header is inflated against the list for layout parameters but not attached, since
        // addHeaderView attaches it.
        View header = inflater2.inflate(R.layout.checkbox_list_header, listView, false);
        Button btnChcekAll = (Button)header.findViewById(R.id.buttonChcekAll);
        Button btnReset = (Button)header.findViewById(R.id.buttonReset);

        TextView tv = (TextView)header.findViewById(R.id.tvTitle);
        tv.setText(R.string.sidelauncher_applauncher_visible_list_title);
        tv.setTextColor(Color.GRAY);

        btnChcekAll.setText(R.string.sidelauncher_applauncher_visible_list_check_all);
        btnChcekAll.setTextColor(Color.BLACK);

        btnReset.setText(R.string.sidelauncher_applauncher_visible_list_reset_all);
        btnReset.setTextColor(Color.BLACK);

        // Reset clears every selection in place and notifies the adapter so the visible checkboxes
        // redraw.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(checkedItems != null){
                    int length = checkedItems.size();
                    for(int i = 0; i < length; i++){
                        checkedItems.set(i, false);
                    }
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            }
        });

        // Check all sets every entry to true in place and redraws, leaving the list lengths
        // unchanged.
        btnChcekAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(checkedItems != null){
                    int length = checkedItems.size();
                    for(int i = 0; i < length; i++){
                        checkedItems.set(i, true);
                    }
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            }
        });

        // The header is added before setAdapter, which older platform versions require. The header
        // does not shift the positions getView receives, so checkedItems indexes still match
        // appItems.
        listView.addHeaderView(header);
        listView.setAdapter(adapter);
        // Rows do not take focus. A tap toggles the row's checkbox through CheckBoxItemView, and
        // that change reaches checkedItems through the adapter's listener.
        listView.setItemsCanFocus(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setView(listView);
        // The positive button gets a null listener here and a View.OnClickListener after show.
        // That listener replaces the default click handling that would dismiss the dialog, so a
        // tap with nothing checked leaves the list open.
        builder.setPositiveButton(R.string.newshortcut_delete_from_db, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // getButton only returns the button once the dialog has been shown, so the lookup comes
        // after show.
        final AlertDialog dialog = builder.show();

        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // With no stored shortcuts the delete button is hidden and only cancel remains.
        if(appItems.size() == 0){
            btnPositive.setVisibility(View.GONE);
        }

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks whether any entry is selected; with none, the tap does nothing.
                boolean checked = false;
                if(checkedItems != null){
                    for(int i = 0; i < checkedItems.size();i++){
                        if(checkedItems.get(i) == true){
                            checked = true;
                        }
                    }
                }
                if(!checked) return;

                // 削除するかの確認ダイアログ
                new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.newshortcut_delete_from_db) + "?")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // Both the list dialog and the confirmation are dismissed before deleting.
                        dialog.dismiss();
                        di.dismiss();
                        if(checkedItems != null){
                            com.lansator.litesub.sidelauncher.ShortcutDatabase db = new com.lansator.litesub.sidelauncher.ShortcutDatabase(context);
                            if(db != null){
                                db.open();
                                db.beginTransaction();
                                // Selected rows are deleted by their stored id inside one
                                // transaction; entries still holding the -1 default are skipped.
                                for(int i = 0; i < checkedItems.size();i++){
                                    if(checkedItems.get(i) == true){
                                        int id = ((AppItem2) appItems.get(i)).id;
                                        if(id != -1) db.deleteShortcut(id);
                                    }
                                }
                            }
                            // Marking the transaction successful before endTransaction commits all
                            // deletions together.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.close();

                            Toast.makeText(context, R.string.sidelauncher_new_shortcut_delete_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
            }
        });
    }


	/**
	 * AppPackageDatabase of installed apps. loadAppItems or AppListLoadTask creates it lazily, and
	 * it is opened and closed around each use.
	 */
	AppPackageDatabase appDatabase;
    /**
     * Rows of the shortcut delete dialog, filled with AppItem2 objects by
     * showShortcutDeleteDialog; readers cast each element back to AppItem2.
     */
    ArrayList appItems = null;
    /**
     * Selection flags for the shortcut delete dialog, index-aligned with appItems.
     */
    List<Boolean> checkedItems;
    /**
     * Selection flags for the blacklist dialog, index-aligned with appItems2. They are reset in
     * checkAppListUpdate, appended in loadAppList, toggled by AppListAdapter2 and read by the
     * dialog's OK handler.
     */
    private List<Boolean> checkedStates;
    /**
     * Apps shown in the blacklist dialog, in the order produced by loadAppList.
     */
    private List<AppItem> appItems2;
    /**
     * Set by the blacklist dialog's refresh button so the next checkAppListUpdate reloads the app
     * list even when sidelauncher_applist_db_update_auto_stop is on. checkAppListUpdate clears it
     * again.
     */
    private boolean changed = false;

    /**
     * Either rebuilds the app database in the background before showing the blacklist dialog, or
     * shows it straight away. A stored flag of 0 means rebuild, and AppListLoadTask writes 1 when
     * done. With auto-stop on, the flag is treated as 1 unless changed was set, so refresh (flag
     * 0, changed true) still rebuilds while an ordinary reopen does not. index 0 selects the
     * ignition bar list, 1 the floating icon list.
     */
    private void checkAppListUpdate(Activity activity, int index){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        long time = sharedPref.getLong("sidelauncher_blacklist_applist_db_update_flag", 0);
        if(sharedPref.getBoolean("sidelauncher_applist_db_update_auto_stop", false) == true && changed == false){
            time = 1;
        }
        // 変更フラグをリセット
        changed = false;

        // loadAppList appends one flag per app, so the list must start empty before each blacklist
        // dialog is built.
        checkedStates = new ArrayList<Boolean>();

        if(time == 0){
            // 別スレッドでアプリ一覧を読み込む
            new AppListLoadTask(activity, index).execute("Param1");

        } else{
            showBlacklistDialog(activity, index);
        }
    }

    /**
     * Copies each file named in iconAssetNames that exists in private storage to <external
     * storage>/<package>/<name>, creating the folder when needed. Names with no private file are
     * skipped without affecting the result. The result starts true, turns false after any
     * IOException and stays false, so it is true only if every attempted copy succeeded; one
     * failure does not stop the others.
     */
    public static boolean copyImagesToSd(Context context) {
        boolean res = true;

        for (int i=0; i<iconAssetNames.length; i++) {

        	String fileName = iconAssetNames[i];

            FileInputStream fis = null;
            FileOutputStream fos = null;
            FileChannel srcChannel = null, dstChannel = null;

            try {
	            // Existence is checked on the same path openFileInput reads, so only images
	            // present in private storage are copied.
	            File file = new File(context.getFilesDir() + "/" + fileName);
	            if (file.exists()) {

	                fis  = context.openFileInput(fileName);

	                String path = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName();
	                File dir = new File(path);
	                if (!dir.exists()) {
	                    // A folder that cannot be created raises IOException, which marks the
	                    // result false and moves on to the next name.
	                    if (!dir.mkdirs()) {
	                        throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
	                    }
	                }

	                path = path + "/" + fileName;

	                DebugLog.logWithCaller(Log.ERROR, "copyImage2Sd    copy to(SD) : " + path);

	                srcChannel = fis.getChannel();

	                fos = new FileOutputStream(path);

	                dstChannel = fos.getChannel();

	                // transferTo copies from position 0 for the source's full size into the target
	                // file, which FileOutputStream created or truncated.
	                srcChannel.transferTo(0, srcChannel.size(), dstChannel);

	                srcChannel.close();
	                dstChannel.close();

	                fis.close();
	            }

            } catch( IOException e ){
                res = false;
            } finally {
                // The finally block closes both streams again. Closing an already closed file
                // stream has no effect, and close errors are ignored.
                try { if (fis != null) fis.close(); } catch (IOException e) { }
                try { if (fos != null) fos.close(); } catch (IOException e) { }
            }
        }
        return res;
    }

    //背景画像セット
    static void applyBackgroundImages(PreferenceActivity activity) {
        if (activity != null) {
        	Context context = activity.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	boolean imageEnabled = prefs.getBoolean("sidelauncher_background_image_enable", false);

            IconPreferenceScreen portrait = (IconPreferenceScreen) activity.findPreference("sidelauncher_background_image_portrait");
            IconPreferenceScreen landscape = (IconPreferenceScreen) activity.findPreference("sidelauncher_background_image_landscape");

            String imagePathPortrait = "";
            // The key is the file name itself, and the value is the name of the file in private
            // storage; an empty value means no image is set.
            imagePathPortrait = prefs.getString("sidelauncher_bgimage_portrait.png", "");
            if (!imagePathPortrait.equals("")) {
            	InputStream is = null;
                try {
                    is = context.openFileInput(imagePathPortrait);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (is != null) {
                    try {
                    	BitmapFactory.Options options = new BitmapFactory.Options();
                    	// inSampleSize 8 keeps every eighth pixel in each direction. A 1080x1920
                    	// image decodes as 135x240, with 1/64 of the pixels, which is enough for a
                    	// preference icon.
                    	options.inSampleSize = 8;
                    	Bitmap bmp = null;
                    	try {
                    		bmp = BitmapFactory.decodeStream(is, null, options);
                    	} catch (OutOfMemoryError e) {}
                    	if (bmp != null) {
	                    	BitmapDrawable drawable = new BitmapDrawable(bmp);
	                    	drawable.setAntiAlias(true);
	                    	drawable.setFilterBitmap(true);
	                    	if (!imageEnabled) {
	                    		// Alpha 30 out of 255 shows the preview at about 12% opacity.
	                    		// onSharedPreferenceChanged switches between 30 and 255 when the
	                    		// option changes.
	                    		drawable.setAlpha(30);
	                    	}
	                    	portrait.setIcon(drawable);
                    	}
                        // The stream is closed on this path after decoding; an IOException from
                        // close is only logged.
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The landscape preview follows the same steps with its own key and preference.
            String imagePathLandscape = "";
            imagePathLandscape = prefs.getString("sidelauncher_bgimage_landscape.png", "");
            if (!imagePathLandscape.equals("")) {
            	InputStream is = null;
                try {
                    is = context.openFileInput(imagePathLandscape);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (is != null) {
                    try {
                    	BitmapFactory.Options options = new BitmapFactory.Options();
                    	options.inSampleSize = 8;
                    	Bitmap bmp = null;
                    	try {
                    		bmp = BitmapFactory.decodeStream(is, null, options);
                    	} catch (OutOfMemoryError e) {}
                    	if (bmp != null) {
	                    	BitmapDrawable drawable = new BitmapDrawable(bmp);
	                    	drawable.setAntiAlias(true);
	                    	drawable.setFilterBitmap(true);
	                    	if (!imageEnabled) {
	                    		drawable.setAlpha(30);
	                    	}
	                    	landscape.setIcon(drawable);
                    	}
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Offers three image sources: the system content picker, CropImagePickerActivity and
     * CropPresetPickerActivity. All three start for result with the same requestCode, 101 for
     * portrait or 102 for landscape. onActivityResult therefore sends the chosen image to cropping
     * whichever source was used.
     */
    private void showImageSourceDialog(final int requestCode) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.sidelauncher_background_image_settings_cropping_select_image));
        dialog.setMessage(getString(R.string.sidelauncher_background_image_settings_cropping_select_image_message));

        dialog.setPositiveButton(getString(R.string.sidelauncher_background_image_settings_cropping_external_picker), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, requestCode);
            }
        });
        dialog.setNeutralButton(getString(R.string.sidelauncher_background_image_settings_cropping_internal_picker), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(context, CropImagePickerActivity.class);
                startActivityForResult(intent, requestCode);
            }
        });
        dialog.setNegativeButton(getString(R.string.sidelauncher_background_image_settings_cropping_preset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(context, CropPresetPickerActivity.class);
                startActivityForResult(intent, requestCode);
            }
        });

        dialog.setCancelable(true);


        // The dialog is created and shown first because its buttons only exist after show; the
        // three labels are then set to 10 sp.
        final AlertDialog d = dialog.create();
        d.show();
        final Button button1 = (Button) d.findViewById(android.R.id.button1);
        final Button button2 = (Button) d.findViewById(android.R.id.button2);
        final Button button3 = (Button) d.findViewById(android.R.id.button3);
        button1.setTextSize(10.0f);
        button2.setTextSize(10.0f);
        button3.setTextSize(10.0f);
    }


	/**
	 * Copies each file from <external storage>/<package>/ back into private storage under the same
	 * name, skipping names with no file there. For the two background images it also stores the
	 * file name under its own key, so onCreate and applyBackgroundImages find them. res becomes
	 * true after each copy and false after each IOException, so it reports whichever file was last
	 * copied or failed. If the first of two files copies and the second fails, the result is
	 * false; the reverse gives true.
	 */
	public static boolean restoreImagesFromSd(Context context) {
        boolean res = false;

        for (int i=0; i<iconAssetNames.length; i++) {

        	String fileName = iconAssetNames[i];

            FileOutputStream fos = null;
            FileInputStream fis = null;
            FileChannel srcChannel, dstChannel;

            try {
                String path = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName();
                File dir = new File(path);
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
                    }
                }
                path = path + "/" + fileName;

                File file = new File(path);

                if( file.exists() ){
                    fis = new FileInputStream(file);

                    // openFileOutput with MODE_PRIVATE replaces any existing private file of that
                    // name rather than appending to it.
                    fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    DebugLog.logWithCaller(Log.ERROR, "copySd2Image    copy to(SD) : " + path);

                    srcChannel = fis.getChannel();
                    dstChannel = fos.getChannel();

                    srcChannel.transferTo(0, srcChannel.size(), dstChannel);
                    // Only the two background image names get a preference entry, and it is
                    // committed at once.
                    if (fileName.equals("sidelauncher_bgimage_portrait.png") ||
                    	fileName.equals("sidelauncher_bgimage_landscape.png")) {
                    	Context c = context;
                    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                    	SharedPreferences.Editor editor = prefs.edit();
        		    	editor.putString(fileName, fileName);
        		    	editor.commit();
                    }

                    srcChannel.close();
                    dstChannel.close();
                    fos.close();
                    fis.close();
                    res = true;
                }
            } catch( IOException e ){
                res = false;
            }
        }
        return res;
    }

    /**
     * Shows five image sources for a floating icon slot. The first two start for result with
     * requestCode (501 for slot 1), which onActivityResult sends on to cropping. The other three
     * map 501-504 straight to 511-514, the codes onActivityResult treats as a finished image, so
     * their result is copied without a crop step. Any other requestCode becomes -1, and
     * startActivityForResult with a negative code starts the picker without returning a result.
     */
    private void showIconPickerDialog(final int requestCode) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.sidelauncher_background_image_settings_cropping_select_image_message));
        ArrayAdapter<String> items = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        items.add(getString(R.string.sidelauncher_floating_icon_image_external_picker));
        items.add(getString(R.string.sidelauncher_floating_icon_image_internal_picker));
        items.add(getString(R.string.sidelauncher_floating_icon_image_appicon_picker));
        items.add(getString(R.string.sidelauncher_image_cropping_extract_appimage_picker));
        items.add(getString(R.string.sidelauncher_image_cropping_shortcuticon_picker));

        // Below API 11 the list gets a white background and a transparent cache color hint, as in
        // the shortcut dialog.
        ListView list = new ListView(getApplicationContext());
        if (Build.VERSION.SDK_INT < 11) {
	        list.setBackgroundColor(Color.WHITE);
	        list.setCacheColorHint(0);
        }
        list.setAdapter(items);

        dialog.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	@Override
        	public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
        	}
        });

        // The dialog is created before the item listener is attached so the listener can dismiss
        // it; the list becomes its view just before show.
        final AlertDialog d = dialog.create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                Intent intent;
                int reqCode = -1;
                switch (position) {
                case 0:
                    intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, requestCode);
                    d.dismiss();
                    break;
                case 1:
                    intent = new Intent();
                    intent.setClass(context, CropImagePickerActivity.class);
                    startActivityForResult(intent, requestCode);
                    d.dismiss();
                    break;
                case 2:
                    intent = new Intent();
                    intent.setClass(context, ApplicationIconPickerActivity.class);
                    // For example, slot 2 opens with 502, so a picked application icon returns as
                    // 512 and is saved as floating_icon_2.png.
                    if (requestCode == 501) {
                    	reqCode = 511;
                    } else if (requestCode == 502) {
                    	reqCode = 512;
                    } else if (requestCode == 503) {
                    	reqCode = 513;
                    } else if (requestCode == 504) {
                    	reqCode = 514;
                    } else {
                    	reqCode = -1;
                    }
                    startActivityForResult(intent, reqCode);
                    d.dismiss();
                	break;
                case 3:
                    intent = new Intent();
                    intent.setClass(context, ApplicationExtractImagePickerActivity.class);
                    if (requestCode == 501) {
                    	reqCode = 511;
                    } else if (requestCode == 502) {
                    	reqCode = 512;
                    } else if (requestCode == 503) {
                    	reqCode = 513;
                    } else if (requestCode == 504) {
                    	reqCode = 514;
                    } else {
                    	reqCode = -1;
                    }
                    startActivityForResult(intent, reqCode);
                    d.dismiss();
                	break;
                case 4:
                    intent = new Intent();
                    intent.setClass(context, ShortcutIconPickerActivity.class);
                    if (requestCode == 501) {
                    	reqCode = 511;
                    } else if (requestCode == 502) {
                    	reqCode = 512;
                    } else if (requestCode == 503) {
                    	reqCode = 513;
                    } else if (requestCode == 504) {
                    	reqCode = 514;
                    } else {
                    	reqCode = -1;
                    }
                    startActivityForResult(intent, reqCode);
                    d.dismiss();
                	break;
                default:
                    d.dismiss();
                    break;
                }
            }
        });
        d.setView(list);
        d.show();
    }

    /**
     * Shows the checkable list of apps for one blacklist: 0 for the ignition bar, 1 for the
     * floating icon. The title's refresh button forces a rebuild of the app database through
     * checkAppListUpdate. OK stores the checked package names as a comma list under the list's key
     * and switches that list's enable flag. It then starts or stops the blacklist monitor in
     * MainService as needed and finally sends change_blacklist.
     */
    private void showBlacklistDialog(final Activity activity, final int listType) {
        // Fills appItems2 and, through loadAppList, appends the matching checkedStates entries;
        // the adapter and the OK handler read both fields later.
        appItems2 = loadAppList(listType);

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        final ListView listView = new ListView(context);
        final AppListAdapter2 adapter = new AppListAdapter2(context, appItems2);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View titleLayout = inflater.inflate(R.layout.add_dialog_custom_title, null);
        final TextView titleTextView = (TextView) titleLayout.findViewById(R.id.custom_dialog_title_textview);
        titleTextView.setText(R.string.sidelauncher_blacklist_title);

        final ImageView button = (ImageView) titleLayout.findViewById(R.id.custom_dialog_title_button_imageview);
        button.setImageResource(R.drawable.ic_refresh_small);
        // Refresh dismisses this dialog, stores 0 in the update flag and sets changed.
        // checkAppListUpdate then rebuilds the app list, and the dialog reopens when loading ends.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("sidelauncher_blacklist_applist_db_update_flag", 0);
                editor.commit();
                changed = true;
                checkAppListUpdate(activity, listType);
            }
        });

        // Back and outside taps do not close the dialog; only OK, cancel or refresh do.
        dialog.setCancelable(false);
        dialog.setView(listView);
        dialog.setCustomTitle(titleLayout);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ArrayList<AppItem> blackList = new ArrayList<AppItem>();

                if (checkedStates != null) {

                    String settings = "";
                    String blacklist = "";
                    // Builds two comma lists from the checked rows. Checked apps labeled A
                    // (package p.a) and B (p.b) give blacklist "p.a,p.b," and settings
                    // "A:p.a,B:p.b,". The trailing comma is dropped again by the split in
                    // loadAppList.
                    for (int idx = 0; idx < checkedStates.size(); ++idx) {
                        if (checkedStates.get(idx)) {
                            AppItem item = appItems2.get(idx);
                            String label = item == null ? null : (String)item.label;
                            String pkgName = item == null ? null : item.packageName;
                            blacklist += pkgName + ",";
                            settings += label + ":" + pkgName + ",";
                        }
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();

                	// Only list types 0 and 1 have a storage key; with nothing checked, an empty
                	// string is stored.
                	if (listType == 0) {
                		editor.putString("sidelauncher_blacklist_ignition_bar_settings", blacklist);
                	} else if (listType == 1) {
                		editor.putString("sidelauncher_blacklist_floating_icon_settings", blacklist);
                	}
                	editor.commit();
                	Intent intent;

                    if (!blacklist.equals("")) {
                        // The toast shows one label:package pair per line by turning each comma
                        // into a line break.
                        Toast.makeText(getApplicationContext(), settings.replace(",", "\n"), Toast.LENGTH_SHORT).show();
                    }
                	// A non-empty list turns its enable flag on and requests the monitor start
                	// only if the flag was off, so no second start request is sent. An empty list
                	// turns its own flag off, and the monitor is stopped only when both the
                	// ignition bar and floating icon flags are off.
                	if (!blacklist.equals("")) {
                		if (listType == 0) {
                			if (!prefs.getBoolean("sidelauncher_blacklist_ignition_bar_enabled", false)) {
                				editor.putBoolean("sidelauncher_blacklist_ignition_bar_enabled", true);
	                			editor.commit();
	                			intent = new Intent(context, MainService.class);
	                			intent.setAction("com.lansator.litesub.controller.MainService.start_blacklist_monitor");
	                			startService(intent);
                			}
                		} else if (listType == 1) {
                			if (!prefs.getBoolean("sidelauncher_blacklist_floating_icon_enabled", false)) {
                				editor.putBoolean("sidelauncher_blacklist_floating_icon_enabled", true);
	                			editor.commit();
	                			intent = new Intent(context, MainService.class);
	                			intent.setAction("com.lansator.litesub.controller.MainService.start_blacklist_monitor");
	                			startService(intent);
                			}

                		}
                	} else {
                		if (listType == 0) {
                			editor.putBoolean("sidelauncher_blacklist_ignition_bar_enabled", false);
                			editor.commit();
                		} else if (listType == 1) {
                			editor.putBoolean("sidelauncher_blacklist_floating_icon_enabled", false);
                			editor.commit();
                		}
                		// These reads see the flags just committed, since commit updates the
                		// in-memory SharedPreferences before returning.
                		if (!prefs.getBoolean("sidelauncher_blacklist_ignition_bar_enabled", false) &&
                			!prefs.getBoolean("sidelauncher_blacklist_floating_icon_enabled", false)) {
                			intent = new Intent(context, MainService.class);
                			intent.setAction("com.lansator.litesub.controller.MainService.stop_blacklist_monitor");
	            			startService(intent);
                		}
                	}
                    // change_blacklist is sent after either branch, so the service is told the
                    // stored lists changed.
                    intent = new Intent(context, MainService.class);
                    intent.setAction("com.lansator.litesub.controller.MainService.change_blacklist");
                    startService(intent);
                }
                dialogInterface.cancel();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        dialog.show();
    }
    /**
     * Returns the app list for one blacklist (index 0 ignition bar, 1 floating icon) with this app
     * left out, and appends one checkedStates flag per returned item in the same order. When a
     * stored list exists, the apps are sorted by label first. A second, stable sort then moves
     * blacklisted apps ahead of the rest.
     */
    private List<AppItem> loadAppList(int index) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strBlackList = null;
        List<AppItem> app_list = loadAppItems(true);
        if (index == 0) {
            strBlackList = prefs.getString("sidelauncher_blacklist_ignition_bar_settings", null);
        } else if (index == 1) {
            strBlackList = prefs.getString("sidelauncher_blacklist_floating_icon_settings", null);
        }
        // The stored list is trimmed and split on commas with limit 0, which drops trailing empty
        // strings, so "p.a,p.b," becomes ["p.a","p.b"]. An empty stored string gives one empty
        // entry that matches no package. A key never written gives null, which leaves the list
        // unsorted and every flag false.
        final String[] black_list = (strBlackList != null) ? strBlackList.trim().split(",", 0) : null;
        if (black_list != null) {
            // sort by application name
            Collections.sort(app_list, new Comparator<AppItem>() {
                @Override
                public int compare(final AppItem lhs, final AppItem rhs) {
                    return ((String) lhs.label).compareTo((String) rhs.label);
                }
            });

            // blacklist priority
            Collections.sort(app_list, new Comparator<AppItem>() {
            	@Override
            	public int compare(AppItem lhs, AppItem rhs) {
            		String pkg_lhs;
            		String pkg_rhs;
            		boolean checked_lhs = false;
            		boolean checked_rhs = false;
            		pkg_lhs = (lhs != null) ? lhs.packageName : null;
            		pkg_rhs = (rhs != null) ? rhs.packageName : null;
            		if (black_list != null) {
	            		for (int i = 0; i < black_list.length; i++) {
	            			if (black_list[i] != null) {
		            			if (black_list[i].equals(pkg_lhs)) {
		            				checked_lhs = true;
		            			}
		            			if (black_list[i].equals(pkg_rhs)) {
		            				checked_rhs = true;
		            			}
	            			}
	            		}
            		}
            		String name_lhs = (String) lhs.label;
            		String name_rhs = (String) rhs.label;
            		// Returns -1 when only lhs is blacklisted, 1 when only rhs is, and 0
            		// otherwise. Collections.sort is stable, so equal results keep the
            		// alphabetical order of the first sort. Apps C (blacklisted), A and B become
            		// A, B, C and then C, A, B.
            		if (checked_lhs == checked_rhs) {
            			return 0;
            		} else if (!checked_lhs && checked_rhs) {
            			return 1;
            		} else {
            			return -1;
            		}
            	}
            });
        }



        if (app_list != null) {
        	final int nCount = app_list.size();
        	AppItem appItem = null;
        	String pkgName = null;
        	// A second pass over the sorted list computes each app's flag, so checkedStates index
        	// i describes app_list item i.
        	for (int i = 0; i < nCount; i++) {
        		appItem = app_list.get(i);
        		pkgName = (appItem == null) ? null : appItem.packageName;
	            boolean checked = false;
	            if (pkgName != null && black_list != null) {
	            	for (int j = 0; j < black_list.length; j++) {
	            		if (black_list[j] != null) {
		            		if (black_list[j].equals(pkgName)) {
		            			checked = true;
		            		}
	            		}
	            	}
	            }
                // Entries are appended to the field, which checkAppListUpdate reset before the
                // dialog was requested.
                checkedStates.add(checked);
            }
        }

        return app_list;

    }



    /**
     * Dispatches returned activities by request code. Background images chain 101/102 to cropping
     * and come back as 111/112, where the crop is copied into private storage. Floating icon
     * images chain 501 to cropping and come back as 511, or come straight back as 511-514 from the
     * ready-made pickers, and are copied the same way. Every code not consumed above, including
     * cancelled image picks, falls through to reloading MainService data and refreshing the
     * summary that belongs to the code.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cropped background image (111: portrait, 112: landscape)
        if ( (requestCode == 111
        		|| requestCode == 112)
            && resultCode == RESULT_OK
            ){

            // The portrait crop is stored as sidelauncher_bgimage_portrait.png and the landscape
            // one as sidelauncher_bgimage_landscape.png.
            String filename;
            if (requestCode == 111) {
                filename = "sidelauncher_bgimage_portrait.png";
            } else {
                filename = "sidelauncher_bgimage_landscape.png";
            }

            try {
                Uri uri = data.getData();
                if (uri == null){
                    String action = data.getAction();
                    if( action != null && action.indexOf("content://")  > -1 ){
                        uri =Uri.parse(action);
                    }
                }
                if (uri != null) {
                    // The URI is resolved to a file path through its DATA column. That file is
                    // copied over the private file, and the content entry is then deleted through
                    // the resolver.
                    Cursor cursor = getContentResolver().query(
                            uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                    try {
                    if( null != cursor && cursor.moveToFirst() ){
                        File file = new File(cursor.getString(0));
                        File outputfile = new File(getFileStreamPath(filename).getPath());

                        try (FileChannel src = new FileInputStream(file).getChannel();
                                FileChannel dst = new FileOutputStream(outputfile).getChannel()) {
                            src.transferTo(0, src.size(), dst);
                        }
                        getContentResolver().delete( uri, null, null );
                    }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // The file name is stored under its own key, the same key restoreImagesFromSd writes
            // and the reset dialog clears. sidelauncher_background_image_update_flag is raised
            // with it.
            editor.putString(filename, filename);
            editor.putBoolean("sidelauncher_background_image_update_flag", true);
            editor.commit();

            // Done Message
            Toast.makeText(getApplicationContext(),
            	this.getString(R.string.sidelauncher_background_image_settings_new_bg_done),
            	Toast.LENGTH_LONG).show();

            // draw background image on the preference dialog
            FileInputStream fis = null;
            // The private file is reopened to build the preview; if it does not exist, the
            // preference icon is left as it was.
            try {
                fis = context.openFileInput(filename);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            if (fis != null) {
            	try {
	                // initialize the target dialog (portrait or landscape)
	                IconPreferenceScreen ps_image = null;
	                if (requestCode == 111) {
	                    ps_image = (IconPreferenceScreen)findPreference("sidelauncher_background_image_portrait");
	                } else {
	                    ps_image = (IconPreferenceScreen)findPreference("sidelauncher_background_image_landscape");
	                }
	                // create the downsampled bitmap
	                Bitmap bitmap = null;
	                BitmapFactory.Options options = new BitmapFactory.Options();
	                // Decoded at 1/8 scale like the other previews; unlike applyBackgroundImages,
	                // this path does not dim it.
	                options.inSampleSize = 8;
	                try {
	                    bitmap = BitmapFactory.decodeStream(fis, null, options);
	                } catch (OutOfMemoryError e) {
	                }
	                if (bitmap != null) {
	                    BitmapDrawable background = new BitmapDrawable(bitmap);
	                    background.setAntiAlias(true);
	                    background.setFilterBitmap(true);
	                    ps_image.setIcon( background );
	                }
	                fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Returning here keeps a background result from reaching the reload and summary code
            // below.
            return;
        }



        // Picked background image: crop it (101: portrait, 102: landscape)
        if ( (requestCode == 101
        		|| requestCode == 102)
            && resultCode == RESULT_OK ) {

            // A null result intent makes getData throw, which is caught here with a toast and no
            // crop.
            Uri inputPath;
            try {
                inputPath = data.getData();
            } catch (Exception e) {
                Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // Windows manager
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // The crop size is taken from the display's current width and height and reordered for
            // the target orientation.
            Display display = windowManager.getDefaultDisplay();
            int disp_width = display.getWidth();
            int disp_height = display.getHeight();

            int width = 0;
            int height = 0;

            // Portrait uses the short side as width and the long side as height, landscape the
            // reverse, whatever the current rotation. A 1080x1920 display held either way gives
            // 1080x1920 for portrait and 1920x1080 for landscape.
            if (requestCode == 101) {
                int min = (disp_width < disp_height) ? disp_width : disp_height;
                int max = (disp_width < disp_height) ? disp_height : disp_width;
                width = min;
                height = max;
            } else {   /* landscape */
                int min = (disp_width > disp_height) ? disp_height : disp_width;
                int max = (disp_width > disp_height) ? disp_width : disp_height;
                width = max;
                height = min;
            }

            // CropImageActivity gets the picked image plus an output size and aspect ratio equal
            // to the target. return-data is false and bgImage marks a background crop; the 111/112
            // branch reads the result from the returned URI.
            Intent mIntent = new Intent();
            mIntent.setClass(context.getApplicationContext(), CropImageActivity.class);

            mIntent.setData(inputPath);
            mIntent.putExtra("outputX", width);
            mIntent.putExtra("outputY", height);
            mIntent.putExtra("aspectX", width);
            mIntent.putExtra("aspectY", height);
            mIntent.putExtra("scale", true);
            mIntent.putExtra("return-data", false);
            mIntent.putExtra("setWallpaper", false);
            mIntent.putExtra("noFaceDetection", false);
            mIntent.putExtra("bgImage", true);
            mIntent.putExtra("output", "");
            mIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

			// The crop result returns as 111 for portrait and 112 for landscape, which the first
			// branch copies into place.
			if (requestCode == 101) {
            	startActivityForResult(mIntent, 111);
			} else if (requestCode == 102) {
				startActivityForResult(mIntent, 112);
			}
            return;
        }




        // Picked floating icon image: crop it
        if ((requestCode == 501 || requestCode == 502
            || requestCode == 503 || requestCode == 504)
            && resultCode == RESULT_OK
            ){

            Uri inputPath;
            try {
                inputPath = data.getData();
            } catch (Exception e) {
                Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // For slot 501 the crop box and aspect are the floating icon's stored width and
            // height, 130 by 130 when unset, and the result returns as 511.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            int person_width = 0;
            int person_height = 0;
            int code = -1;
            if (requestCode == 501) {
                person_width = prefs.getInt("sidelauncher_view_floating_icon_width", 130);
                person_height = prefs.getInt("sidelauncher_view_floating_icon_height", 130);
                code = 511;
            }

            // Same crop request as for backgrounds, except bgImage is false.
            Intent mIntent = new Intent();
            mIntent.setClass(context.getApplicationContext(), CropImageActivity.class);

            mIntent.setData(inputPath);
            mIntent.putExtra("outputX", person_width);
            mIntent.putExtra("outputY", person_height);
            mIntent.putExtra("aspectX", person_width);
            mIntent.putExtra("aspectY", person_height);
            mIntent.putExtra("scale", true);
            mIntent.putExtra("return-data", false);
            mIntent.putExtra("setWallpaper", false);
            mIntent.putExtra("noFaceDetection", false);
            mIntent.putExtra("bgImage", false);
            mIntent.putExtra("output", "");
            mIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

            startActivityForResult(mIntent, code);

            return;
        }



        // Cropped floating icon image
        if ((requestCode == 511 || requestCode == 512
            || requestCode == 513 || requestCode == 514)
            && resultCode == RESULT_OK ){

            // 511-514 select floating_icon_1.png to floating_icon_4.png, the names also listed in
            // iconAssetNames for backup.
            String filename = "";
            if (requestCode == 511) {
                filename = "floating_icon_1.png";
            } else if (requestCode == 512) {
                filename = "floating_icon_2.png";
            } else if (requestCode == 513) {
                filename = "floating_icon_3.png";
            } else if (requestCode == 514) {
                filename = "floating_icon_4.png";
            }

            // The result is located and copied exactly as in the background branch; failures
            // likewise only show an Error toast.
            try {
                Uri uri = data.getData();
                if (uri == null){
                    String action = data.getAction();
                    if( action != null && action.indexOf("content://")  > -1 ){
                        uri =Uri.parse(action);
                    }
                }
                if (uri != null) {
                    Cursor cursor = getContentResolver().query(
                            uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                    try {
                    if( null != cursor && cursor.moveToFirst() ){
                        File file = new File(cursor.getString(0));
                        File outputfile = new File(getFileStreamPath(filename).getPath());

                        try (FileChannel src = new FileInputStream(file).getChannel();
                                FileChannel dst = new FileOutputStream(outputfile).getChannel()) {
                            src.transferTo(0, src.size(), dst);
                        }
                        getContentResolver().delete( uri, null, null );
                    }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String toastText = this.getString(R.string.sidelauncher_floating_icon_new_image_updated);
            Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
            // The show request is sent only after the copy above has finished.
            Intent updateIntent = new Intent(context, MainService.class);
            updateIntent.setAction("show");
            startService(updateIntent);

            return;
        }


        // Default Index

        MainService.loadIgnitionBarItems(context);
        MainService.loadFloatingIconItems(context);
        MainService.loadActionItem(context);
        MainService.loadSounds(context);

        // Gesture summaries are refreshed by reading the app assigned under the same code. The
        // pairs mirror the codes the gesture listeners start with, for example 3023 for flick up
        // and 3022 for flick down.
        if (requestCode == 1001) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_ignition_bar_gesture_scroll_horizontal").setSummary(appName);
        } else if (requestCode == 1002) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_ignition_bar_gesture_scroll_down").setSummary(appName);
        } else if (requestCode == 1003) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_ignition_bar_gesture_scroll_up").setSummary(appName);
        } else if (requestCode == 1004) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_ignition_bar_gesture_single_tap").setSummary(appName);
        } else if (requestCode == 1005) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_ignition_bar_gesture_double_tap").setSummary(appName);
        } else if (requestCode == 1006) {
        	String appName = getAppNameByIndex(requestCode);
        	findPreference("sidelauncher_ignition_bar_gesture_long_press").setSummary(appName);
        } else if (requestCode == 2001) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_launcher_tile_gesture_flick_down").setSummary(appName);
        } else if (requestCode == 2002) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_launcher_tile_gesture_flick_up").setSummary(appName);
        } else if (requestCode == 3020) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_floating_icon_gesture_flick_left").setSummary(appName);
        } else if (requestCode == 3021) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_floating_icon_gesture_flick_right").setSummary(appName);
        } else if (requestCode == 3023) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_floating_icon_gesture_flick_up").setSummary(appName);
        } else if (requestCode == 3022) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_floating_icon_gesture_flick_down").setSummary(appName);
        } else if (requestCode == 3024) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_floating_icon_gesture_single_tap").setSummary(appName);
        } else if (requestCode == 3025) {
            String appName = getAppNameByIndex(requestCode);
            findPreference("sidelauncher_floating_icon_gesture_double_tap").setSummary(appName);
        } else if (requestCode == 3026) {
        	String appName = getAppNameByIndex(requestCode);
        	findPreference("sidelauncher_floating_icon_gesture_long_press").setSummary(appName);
        } else if (requestCode == 4000) {
        	String appName = getAppNameByIndex(requestCode);
        	findPreference("sidelauncher_homekey_swipe_start").setSummary(appName);
        }


        // Sound selection result
        if (requestCode == 550 && resultCode == RESULT_OK) {
        	int eventType = -1;
        	// Without a result intent or extras the event type stays -1 and no summary changes.
        	if (data != null) {Bundle b = data.getExtras(); if (b != null) {eventType = b.getInt("index", -1);}}
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	String group = null;
        	String nameKey = null;
        	int index = -1;
        	switch (eventType) {
        	case 0:
        		group = "sidelauncher_view_ignition_bar_sound";
        		nameKey = "sidelauncher_view_ignition_bar_sound";
        		index = sp.getInt(nameKey, -1);
        		if (index == -1) {
        			findPreference(group).setSummary(this.getString(R.string.sidelauncher_gesture_settings_no_action));
        		} else {
        			findPreference(group).setSummary(this.getString(R.string.sound)+ " " + String.valueOf(index+1));
        		}
        		break;
        	case 1:
        		group = "sidelauncher_view_floating_icon_sound";
        		nameKey = "sidelauncher_view_floating_icon_sound";
        		index = sp.getInt(nameKey, -1);
        		if (index == -1) {
        			findPreference(group).setSummary(this.getString(R.string.sidelauncher_gesture_settings_no_action));
        		} else {
        			findPreference(group).setSummary(this.getString(R.string.sound)+ " " + String.valueOf(index+1));
        		}
        		break;
        	case 2:
        		group = "sidelauncher_tile_start_tile_sound";
        		nameKey = "sidelauncher_tile_start_tile_sound";
        		index = sp.getInt(nameKey, -1);
        		if (index == -1) {
        			findPreference(group).setSummary(this.getString(R.string.sidelauncher_gesture_settings_no_action));
        		} else {
        			findPreference(group).setSummary(this.getString(R.string.sound)+ " " + String.valueOf(index+1));
        		}
        		break;
        	case 3:
        		group = "sidelauncher_tile_item_select_sound";
        		nameKey = "sidelauncher_tile_item_select_sound";
        		index = sp.getInt(nameKey, -1);
        		if (index == -1) {
        			findPreference(group).setSummary(this.getString(R.string.sidelauncher_gesture_settings_no_action));
        		} else {
        			findPreference(group).setSummary(this.getString(R.string.sound)+ " " + String.valueOf(index+1));
        		}
        		break;
        	case 4:
        		group = "sidelauncher_tile_page_change_sound";
        		nameKey = "sidelauncher_tile_page_change_sound";
        		index = sp.getInt(nameKey, -1);
        		if (index == -1) {
        			findPreference(group).setSummary(this.getString(R.string.sidelauncher_gesture_settings_no_action));
        		} else {
        			findPreference(group).setSummary(this.getString(R.string.sound)+ " " + String.valueOf(index+1));
        		}
        		break;
        	}

        }


    }



    @Override
	public void onContentChanged() {
		super.onContentChanged();

	}
	private List<AppItem> appItemList;
	private List<Boolean> appCheckedList;
	
    /**
     * Callback method called when activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Dismissing the progress dialog here keeps a still-running app list load from leaving a
        // window attached to a destroyed activity. The ad view is emptied and destroyed before its
        // reference is dropped.
        super.onDestroy();
		isAdShown = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(adView != null){
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
    }
    /**
     * Callback method called when activity is suspended.
     */
    @Override
    protected void onPause() {
    	// isAdShown is cleared so an app list load that ends while paused defers its dialog to
    	// onResume. The listener is removed so preference writes made elsewhere meanwhile do not
    	// drive this screen's handler.
    	if(adView != null)adView.pause();
		isAdShown = false;
		super.onPause();
		// Unregister change listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }
    
    
    /**
     * Callback method called when preference tree is clicked.
     */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		
		// Tapping the ignition bar settings entry asks the service to mark bar 0 with the is_long
		// extra, and tapping the color entry without it. Every click returns true, reporting it as
		// handled.
		if(preference != null){
			if(preference.getKey().equals("sidelauncher_ignition_bar1_settings")){
				sendTempMarkBar(0,true);
				return true;
			}
			if(preference.getKey().equals("sidelauncher_view_ignition_bar_color")){
				sendTempMarkBar(0,false);
			}
    	}
    	return true;
	}
    
    /**
     * Callback method called when activity is resumed.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
    	// isAdShown is true for the foreground period that starts here; onPause clears it.
    	isAdShown = true;

    	super.onResume();
		if(adView != null)adView.resume();
	    // Register change listener
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    // Show ad if preference remove_ad is not set
	    if((!preferences.getBoolean("remove_ad", false)) && AdScheduler.isOpenAdDue(context)){
			// The banner is created only once per activity instance, and later resumes reuse it.
			if(adView == null){
				adView = SettingsTabControllerActivity.createBannerAd(this);
			}
		}
		
	    // With change_to_english, the default locale and this context's configuration are switched
	    // to English, which affects resources looked up from then on.
	    if (preferences.getBoolean("change_to_english", false)) {
	    	Locale locale = Locale.ENGLISH;
		    Locale.setDefault(locale);
		    Configuration config = new Configuration();
		    config.locale = locale;
		    getBaseContext().getResources().updateConfiguration(config,
		          getBaseContext().getResources().getDisplayMetrics());
		}

		// A blacklist dialog deferred by AppListLoadTask is shown now. The field is reset first so
		// the dialog opens only once.
		if (pendingBlacklistMode != -1) {
			int pendingMode = pendingBlacklistMode;
			pendingBlacklistMode = -1;
			showBlacklistDialog(this, pendingMode);
		}
    }
    
    /**
     * An event listener which is called when the floating icon image preference is clicked
     */

    private static class FloatingIconImageClickListener implements OnPreferenceClickListener{
		private WeakReference<SettingsTabSideLauncherActivity> activityRef;
		FloatingIconImageClickListener(SettingsTabSideLauncherActivity activity) { activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Slot 1 opens the picker with 501, which later leads to floating_icon_1.png through
			// 511.
			if(preference.getKey().equals("sidelauncher_view_floating_icon_image_change")){
				activityRef.get().showIconPickerDialog(501);
			}
			return true;
		}
    }
    
	/**
	 * Opens PageNameChangeActivity without waiting for a result.
	 */
	private static class PageNameChangeClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	PageNameChangeClickListener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
    	
        public boolean onPreferenceClick(Preference preference) {
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), PageNameChangeActivity.class);
            settingsRef.get().startActivity(intent);
            return true;
        }
    };


	/**
	 * Opens the sound picker for event 4, the page change sound. Like the other sound listeners it
	 * uses request code 550 and relies on the index extra to tell the events apart in
	 * onActivityResult.
	 */
	private static class PageChangeSoundClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	PageChangeSoundClickListener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		
        public boolean onPreferenceClick(Preference preference) {
        	//Open sound selecting activity
        	int index = 4;
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), SoundSelectionDialogActivity.class);
        	intent.putExtra("index", index);
            settingsRef.get().startActivityForResult(intent,550);
        	
        	return true;
        }
    };
    
	/**
     * An event listener which is called when the preference is clicked
     */
    private static class ItemSelectSoundClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	ItemSelectSoundClickListener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		
        public boolean onPreferenceClick(Preference preference) {
        	//Open sound selecting activity
        	int index = 3;
        	// Event 3 selects the tile item select sound, read back as case 3 in onActivityResult.
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), SoundSelectionDialogActivity.class);
        	intent.putExtra("index", index);
            settingsRef.get().startActivityForResult(intent,550);
        	
        	return true;
        }
    };
    /**
     * An event listener which is called when the preference is clicked
     */
    private static class SoundSelectionIndex2Listener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	SoundSelectionIndex2Listener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
    	
        public boolean onPreferenceClick(Preference preference) {
        	//Open sound selecting activity
        	int index = 2;
        	// Event 2 selects the tile open sound.
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), SoundSelectionDialogActivity.class);
        	intent.putExtra("index", index);
            settingsRef.get().startActivityForResult(intent,550);
        	
        	return true;
        }
    };
    /**
     * An event listener which is called when the preference is clicked
     */
    private static class FloatingIconSoundClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	FloatingIconSoundClickListener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		
        public boolean onPreferenceClick(Preference preference) {
        	//Open sound selecting activity
        	int index = 1;
        	// Event 1 selects the floating icon sound.
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), SoundSelectionDialogActivity.class);
        	intent.putExtra("index", index);
            settingsRef.get().startActivityForResult(intent,550);
        	
        	return true;
        }
    };
    /**
     * An event listener which is called when the preference is clicked
     */
    private static class IgnitionBarSoundClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> settingsRef;
    	IgnitionBarSoundClickListener(SettingsTabSideLauncherActivity activity) { settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		
        public boolean onPreferenceClick(Preference preference) {
        	//Open sound selecting activity
        	int index = 0;
        	// Event 0 selects the ignition bar sound.
        	Intent intent = new Intent(settingsRef.get().getApplicationContext(), SoundSelectionDialogActivity.class);
        	intent.putExtra("index", index);
            settingsRef.get().startActivityForResult(intent,550);
        	
        	return true;
        }
    };
    
	
	/**
	 * Loads the preference XML and then, entry by entry, writes summaries computed from stored
	 * values, sets enabled states that depend on other options and attaches click listeners. The
	 * same conversions appear in onSharedPreferenceChanged, so a change to a formula here needs
	 * the matching change there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Preferences must be loaded before any findPreference call below. context is assigned
	    // right after, so the helpers used in this method can rely on it.
	    addPreferencesFromResource(R.xml.preference_sidelauncher);
	    context = this;
	    
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Ignition bar
		int longPressInt;

		// Ignition bar screen
		PreferenceScreen ignitionBarScreen = (PreferenceScreen)findPreference("sidelauncher_ignition_bar1_settings");
		// The summary is the enabled or disabled string, drawn in argb 255,0,100,100 when on and
		// dark grey when off; the ignition bar defaults to on. The same pattern is used for the
		// floating icon and blacklist entries.
		boolean option8 = preferences.getBoolean("sidelauncher_view_ignition_bar_enabled", true);
		ignitionBarScreen.setSummary((option8)?R.string.sidelauncher_ignition_bar_enabled:R.string.sidelauncher_ignition_bar_disabled);
		SpannableString  s = new SpannableString(ignitionBarScreen.getSummary());
	    int color = (option8)?Color.argb(255, 0, 100, 100):Color.argb(255, 50, 50, 50);
	    s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
		ignitionBarScreen.setSummary(s);

		// Ignition bar side
		ListPreference listPref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_side");
		// The summary is the entry label whose entry value equals the stored value. With stored
		// "1" and entry values "0" and "1" it is the second label; a value matching none leaves an
		// empty summary.
		String value = preferences.getString("sidelauncher_view_ignition_bar_side", "0");
		String [] array = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_side);
		String [] arrayValue = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_side);
		String matched_value="";
		for(int ii=0; ii<array.length; ii++){
			if(value.equals(arrayValue[ii]))matched_value=array[ii];
		}
		
		// setDefaultValue is given the current stored value.
		listPref.setDefaultValue(value);
		listPref.setSummary(matched_value);
		
		// Ignition bar orientation control
		listPref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_orientation_control");
		value = preferences.getString("sidelauncher_view_ignition_bar_orientation_control", "0");
		array = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_orientation_control);
		arrayValue = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_orientation_control);
		matched_value="";
		for(int ii=0; ii<array.length; ii++){
			if(value.equals(arrayValue[ii]))matched_value=array[ii];
		}
		
		listPref.setDefaultValue(value);
		listPref.setSummary(matched_value);
		
		// Ignition bar position
		listPref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_position");
		value = preferences.getString("sidelauncher_view_ignition_bar_position", "1");
		array = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_position);
		arrayValue = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_position);
		matched_value="";
		for(int ii=0; ii<array.length; ii++){
			if(value.equals(arrayValue[ii]))matched_value=array[ii];
		}
		
		listPref.setDefaultValue(value);
		listPref.setSummary(matched_value);
		
		// Ignition bar length
		SeekBarPreference pref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_length_factor");
		int len_value = preferences.getInt("sidelauncher_view_ignition_bar_length_factor", 47);
		pref.setDefaultValue(len_value);
		// Stored 0-100 maps to 5-100% with integer math. The default 47 gives 95*47/100 = 44, plus
		// 5, shown as 49%.
		len_value = (100 - 5)*len_value/100+5; // int2percent
		pref.setSummary(String.valueOf(len_value)+"%");
		
		// Ignition bar position adjust
		pref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_positon_adjust_factor");
        len_value = preferences.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor", 25);
        // The stored value is centered on 25: 25 shows 0%, 30 shows +5% and 20 shows -5%. Only
        // positive values get a plus sign.
        len_value-=25;
        pref.setSummary(len_value>0?"+"+String.valueOf(len_value)+"%":String.valueOf(len_value)+"%");
        
		// Ignition bar thickness
		pref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_thickness_factor");
		len_value = preferences.getInt("sidelauncher_view_ignition_bar_thickness_factor", 44);
		pref.setDefaultValue(len_value);
		// Thickness is shown as 2 plus 36% of the stored value; the default 44 gives 2 + 1584/100
		// = 17.
		len_value = 2+len_value*36/100;
		pref.setSummary(String.valueOf(len_value));
		
		// Wiping sensitivity
		pref = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_swipe_sensitivity");
        len_value = preferences.getInt("sidelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
        // Swipe and scroll sensitivities are shown relative to 50, so the default reads 0 and 70
        // reads 20.
        len_value-=50;
        pref.setSummary(String.valueOf(len_value));
        
		// Scrolling sensitivity
		pref = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_scroll_sensitivity");
        len_value = preferences.getInt("sidelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
        len_value-=50;
        pref.setSummary(String.valueOf(len_value));

		// Long press duration
		pref = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_long_press_duration");
		len_value = preferences.getInt("sidelauncher_ignition_bar_gesture_long_press_duration", 5);
		// Stored steps of 100 ms above a 100 ms base; the default 5 shows 600 ms.
		len_value=len_value*100+100;
		pref.setSummary(String.valueOf(len_value)+" ms");
		
		pref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
		// Vibration time is shown as stored in milliseconds. It is editable only while haptic
		// feedback is on, which defaults to on here.
		longPressInt = preferences.getInt("sidelauncher_view_ignition_bar_haptics_vibration_time", 50);
		pref.setSummary(String.valueOf(longPressInt)+"msec");
		pref.setEnabled((preferences.getBoolean("sidelauncher_view_ignition_bar_haptics_feedback", true)));

		// Set gesture
		Preference prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_scroll_horizontal");
		// Each gesture entry shows the app stored under its request code, here 1001. The listener
		// starts the picker with the same code, so onActivityResult can refresh this summary.
		prefPage.setSummary(getAppNameByIndex(1001));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_scroll_down");
		prefPage.setSummary(getAppNameByIndex(1002));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_scroll_up");
		prefPage.setSummary(getAppNameByIndex(1003));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_single_tap");
		prefPage.setSummary(getAppNameByIndex(1004));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_double_tap");
		prefPage.setSummary(getAppNameByIndex(1005));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_ignition_bar_gesture_long_press");
		prefPage.setSummary(getAppNameByIndex(1006));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));

		
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_launcher_tile_gesture_flick_down");
		// The two tile flick gestures reuse IgnitionBarGestureClickListener, with codes 2001 and
		// 2002.
		prefPage.setSummary(getAppNameByIndex(2001));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		// Set gesture
		prefPage = (Preference) findPreference("sidelauncher_launcher_tile_gesture_flick_up");
		prefPage.setSummary(getAppNameByIndex(2002));
		prefPage.setOnPreferenceClickListener(new IgnitionBarGestureClickListener(this));
		
		
		
		
		// Tile size
		pref = (SeekBarPreference) findPreference("sidelauncher_tileedge_thickness");
		len_value = preferences.getInt("sidelauncher_tileedge_thickness", 12);
		pref.setDefaultValue(len_value);
		float thickness = (float)len_value;
		// Stored quarter steps; the default 12 shows 3.0.
		thickness = thickness * (float)0.25;
		pref.setSummary(String.valueOf(thickness));
		
		// Setup floating icon screen
		PreferenceScreen floatingIconScreen = (PreferenceScreen)findPreference("sidelauncher_floating_icon1_settings");
		// The floating icon defaults to off, unlike the ignition bar.
		option8 = preferences.getBoolean("sidelauncher_view_floating_icon_enabled", false);
		floatingIconScreen.setSummary((option8)?R.string.sidelauncher_ignition_bar_enabled:R.string.sidelauncher_ignition_bar_disabled);
		s = new SpannableString(floatingIconScreen.getSummary());
	    color = (option8)?Color.argb(255, 0, 100, 100):Color.argb(255, 50, 50, 50);
	    s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
		floatingIconScreen.setSummary(s);

		// Set "long press" duration
		pref = (SeekBarPreference) findPreference("sidelauncher_floating_icon_gesture_long_press_duration");
		len_value = preferences.getInt("sidelauncher_floating_icon_gesture_long_press_duration", 20);
		// Same 100 ms steps as the ignition bar, but the default 20 shows 2100 ms.
		len_value=len_value*100+100;
		pref.setSummary(String.valueOf(len_value)+" ms");
		
		// Set flick sensitivity
		pref = (SeekBarPreference) findPreference("sidelauncher_floating_icon_gesture_flick_sensitivity");
		len_value = preferences.getInt("sidelauncher_floating_icon_gesture_flick_sensitivity", 40);
		// Flick sensitivity is shown as (stored + 10) * 10, so the default 40 reads 500.
		len_value+=10;
		len_value*=10;
		pref.setSummary(String.valueOf(len_value));

		// Set transparency
		pref = (SeekBarPreference) findPreference("sidelauncher_view_floating_icon_transparency");
		len_value = preferences.getInt("sidelauncher_view_floating_icon_transparency", 100);
		pref.setSummary(String.valueOf(len_value)+"%");
		

		prefPage = (Preference) findPreference("sidelauncher_view_floating_icon_image_change");
		prefPage.setOnPreferenceClickListener(new FloatingIconImageClickListener(this));

		prefPage = (Preference) findPreference("sidelauncher_view_floating_icon_size_change");
		prefPage.setOnPreferenceClickListener(new IconSizeClickListener(this));

		IntValueChangePreference iconVPref = (IntValueChangePreference) findPreference("sidelauncher_view_floating_icon_width");
		// Icon width and height are shown as raw stored numbers, 130 when unset.
		iconVPref.setSummary(String.valueOf(preferences.getInt("sidelauncher_view_floating_icon_width", 130)));

		iconVPref = (IntValueChangePreference) findPreference("sidelauncher_view_floating_icon_height");
		iconVPref.setSummary(String.valueOf(preferences.getInt("sidelauncher_view_floating_icon_height", 130)));

		prefPage = (Preference) findPreference("sidelauncher_view_floating_icon_size_position_reset");
		prefPage.setOnPreferenceClickListener(new ResetFloatingIconClickListener(this));

		
		// Floating icon orientation
		listPref = (ListPreference) findPreference("sidelauncher_view_floating_icon_orientation_control");
		value = preferences.getString("sidelauncher_view_floating_icon_orientation_control", "0");
		array = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_orientation_control);
		arrayValue = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_orientation_control);
		matched_value="";
		for(int ii=0; ii<array.length; ii++){
			if(value.equals(arrayValue[ii]))matched_value=array[ii];
		}
		
		listPref.setDefaultValue(value);
		listPref.setSummary(matched_value);
		
		pref = (SeekBarPreference) findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
		longPressInt = preferences.getInt("sidelauncher_view_floating_icon_haptics_vibration_time", 50);
		pref.setSummary(String.valueOf(longPressInt)+"msec");
		pref.setEnabled((preferences.getBoolean("sidelauncher_view_floating_icon_haptics_feedback", false)));
		
		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_flick_left");
		// Floating icon gestures use codes 3020-3026; flick up is 3023 and flick down 3022.
		prefPage.setSummary(getAppNameByIndex(3020));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_flick_right");
		prefPage.setSummary(getAppNameByIndex(3021));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_flick_up");
		prefPage.setSummary(getAppNameByIndex(3023));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_flick_down");
		prefPage.setSummary(getAppNameByIndex(3022));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_single_tap");
		prefPage.setSummary(getAppNameByIndex(3024));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_double_tap");
		prefPage.setSummary(getAppNameByIndex(3025));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));

		// Floating icon gesture setting
		prefPage = (Preference) findPreference("sidelauncher_floating_icon_gesture_long_press");
		prefPage.setSummary(getAppNameByIndex(3026));
		prefPage.setOnPreferenceClickListener(new FloatingIconGestureClickListener(this));
		
		prefPage = (Preference) findPreference("sidelauncher_homekey_swipe_start");
		prefPage.setSummary(getAppNameByIndex(4000));
		prefPage.setOnPreferenceClickListener(new HomeKeySwipeClickListener(this));
		
		PreferenceScreen homekeySwipeScreen = (PreferenceScreen) findPreference("pref_sidelauncher_homekey_swipe_start");
		// The home key swipe screen is enabled only on API 16 and later.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			homekeySwipeScreen.setEnabled(true);
		} else {
			homekeySwipeScreen.setEnabled(false);
		}

		
		// Set Ignition bar sound
		prefPage = (Preference) findPreference("sidelauncher_view_ignition_bar_sound");
		int index = preferences.getInt("sidelauncher_view_ignition_bar_sound", -1);
		// Sound entries show no action for -1 and otherwise the sound label with a one-based
		// number, so stored 0 reads as sound 1.
		prefPage.setSummary(index==-1?getString(R.string.sidelauncher_gesture_settings_no_action):getString(R.string.sound)+" "+String.valueOf(index+1));		
        prefPage.setOnPreferenceClickListener(new IgnitionBarSoundClickListener(this));
		
		// Set floating icon sound
		prefPage = (Preference) findPreference("sidelauncher_view_floating_icon_sound");
		index = preferences.getInt("sidelauncher_view_floating_icon_sound", -1);
		prefPage.setSummary(index==-1?getString(R.string.sidelauncher_gesture_settings_no_action):getString(R.string.sound)+" "+String.valueOf(index+1));
        prefPage.setOnPreferenceClickListener(new FloatingIconSoundClickListener(this));

	    //Set summary on the "tile open" sound preference
		prefPage = (Preference) findPreference("sidelauncher_tile_start_tile_sound");
		index = preferences.getInt("sidelauncher_tile_start_tile_sound", -1);
		prefPage.setSummary(index==-1?getString(R.string.sidelauncher_gesture_settings_no_action):getString(R.string.sound)+" "+String.valueOf(index+1));
        prefPage.setOnPreferenceClickListener(new SoundSelectionIndex2Listener(this));
        
	    //Set summary on the "tile item select" sound preference
		prefPage = (Preference) findPreference("sidelauncher_tile_item_select_sound");
		index = preferences.getInt("sidelauncher_tile_item_select_sound", -1);
		prefPage.setSummary(index==-1?getString(R.string.sidelauncher_gesture_settings_no_action):getString(R.string.sound)+" "+String.valueOf(index+1));
	    prefPage.setOnPreferenceClickListener(new ItemSelectSoundClickListener(this));

	    //Set summary on the "page change" sound preference
		prefPage = (Preference) findPreference("sidelauncher_tile_page_change_sound");
		index = preferences.getInt("sidelauncher_tile_page_change_sound", -1);
		prefPage.setSummary(index==-1?getString(R.string.sidelauncher_gesture_settings_no_action):getString(R.string.sound)+" "+String.valueOf(index+1));
	    prefPage.setOnPreferenceClickListener(new PageChangeSoundClickListener(this));
	    
	    //Ignition bar blacklist
	    PreferenceScreen blacklistScreen = (PreferenceScreen)findPreference("sidelauncher_blacklist_ignition_bar_settings");
	    // Clicking a blacklist entry runs checkAppListUpdate, with list 0 here and 1 for the
	    // floating icon list. The summary counts the list as enabled whenever the stored comma
	    // list is non-empty.
	    blacklistScreen.setOnPreferenceClickListener(new ActivityIndexZeroClickListener(this));
		String applications = preferences.getString("sidelauncher_blacklist_ignition_bar_settings", "");
	    blacklistScreen.setSummary((!applications.isEmpty())?R.string.sidelauncher_ignition_bar_enabled:R.string.sidelauncher_ignition_bar_disabled);
	    s =  new SpannableString(blacklistScreen.getSummary());
	    color = (!applications.isEmpty())?Color.argb(255, 0, 100, 100):Color.argb(255, 50, 50, 50);
	    s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
	    blacklistScreen.setSummary(s);

		//Floating icon blacklist
	    blacklistScreen = (PreferenceScreen)findPreference("sidelauncher_blacklist_floating_icon_settings");
	    blacklistScreen.setOnPreferenceClickListener(new ActivityIndexOneClickListener(this));
		applications = preferences.getString("sidelauncher_blacklist_floating_icon_settings", "");
	    blacklistScreen.setSummary((!applications.isEmpty())?R.string.sidelauncher_ignition_bar_enabled:R.string.sidelauncher_ignition_bar_disabled);
	    s =  new SpannableString(blacklistScreen.getSummary());
	    color = (!applications.isEmpty())?Color.argb(255, 0, 100, 100):Color.argb(255, 50, 50, 50);
	    s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
	    blacklistScreen.setSummary(s);
	    
	    pref = (SeekBarPreference) findPreference("sidelauncher_blacklist_monitoring_interval");
	    int init_value = preferences.getInt("sidelauncher_blacklist_monitoring_interval", 9);
		pref.setDefaultValue(init_value);
		// The monitoring interval is (stored + 1) * 100 ms; the default 9 shows 1000ms and 0 shows
		// 100ms.
		pref.setSummary(String.valueOf((init_value+1)*100)+"ms");
		
		
		boolean bgEnabled = preferences.getBoolean("sidelauncher_background_image_enable", false);
		
	    //Background image "portrait" and "landscape" setting
	    IconPreferenceScreen ics1 = (IconPreferenceScreen) findPreference("sidelauncher_background_image_portrait");
	    IconPreferenceScreen ics2 = (IconPreferenceScreen) findPreference("sidelauncher_background_image_landscape");
	    SeekBarPreference trans = (SeekBarPreference) findPreference("sidelauncher_background_image_transparency");
	    len_value = preferences.getInt("sidelauncher_background_image_transparency", 100);
	    trans.setSummary(String.valueOf(len_value)+"%");
	    
	    ics1.setOnPreferenceClickListener(new BackgroundImageClickListener(this));
	    ics2.setOnPreferenceClickListener(new BackgroundImageClickListener(this));
		// Reflect settings to ui
	    ics1.setEnabled(bgEnabled);
	    ics2.setEnabled(bgEnabled);
	    trans.setEnabled(bgEnabled);
	    
	    // Show a downsampled preview of the portrait background image as icon
	    String portraitFile = preferences.getString("sidelauncher_bgimage_portrait.png", "");
	    // The two previews repeat the steps of applyBackgroundImages, using bgEnabled read above.
	    if(!portraitFile.equals("")){
	    	InputStream stream;
	    	try {
	    		stream = context.openFileInput(portraitFile);
	    	} catch (FileNotFoundException ex) {
	    		ex.printStackTrace();
	    		stream = null;
	    	}
	    	if(stream != null){
	    		try {
	    			BitmapFactory.Options options = new BitmapFactory.Options();
	    			options.inSampleSize = 8;
	    			Bitmap bitmap = null;
	    			try {
	    				bitmap = BitmapFactory.decodeStream(stream, null, options);
	    			} catch (OutOfMemoryError ex) {
	    			}
	    			if(bitmap != null){
	    				BitmapDrawable drawable = new BitmapDrawable(bitmap);
	    				drawable.setAntiAlias(true);
	    				drawable.setFilterBitmap(true);
	    				if(!bgEnabled){
	    					drawable.setAlpha(30);
	    				}
	    				ics1.setIcon(drawable);
	    			}
	    			stream.close();
	    		} catch (IOException ex) {
	    			ex.printStackTrace();
	    		}
	    	}
	    }
	    
	    // Show a downsampled preview of the landscape background image as icon
	    String landscapeFile = preferences.getString("sidelauncher_bgimage_landscape.png", "");
	    if(!landscapeFile.equals("")){
	    	InputStream stream;
	    	try {
	    		stream = context.openFileInput(landscapeFile);
	    	} catch (FileNotFoundException ex) {
	    		ex.printStackTrace();
	    		stream = null;
	    	}
	    	if(stream != null){
	    		try {
	    			BitmapFactory.Options options = new BitmapFactory.Options();
	    			options.inSampleSize = 8;
	    			Bitmap bitmap = null;
	    			try {
	    				bitmap = BitmapFactory.decodeStream(stream, null, options);
	    			} catch (OutOfMemoryError ex) {
	    			}
	    			if(bitmap != null){
	    				BitmapDrawable drawable = new BitmapDrawable(bitmap);
	    				drawable.setAntiAlias(true);
	    				drawable.setFilterBitmap(true);
	    				if(!bgEnabled){
	    					drawable.setAlpha(30);
	    				}
	    				ics2.setIcon(drawable);
	    			}
	    			stream.close();
	    		} catch (IOException ex) {
	    			ex.printStackTrace();
	    		}
	    	}
	    }
	    
	    //Timeout
	    pref = (SeekBarPreference) findPreference("sidelauncher_timeout");
	    init_value = preferences.getInt("sidelauncher_timeout", 120);
		pref.setDefaultValue(init_value);
		// Timeout seconds are (stored * 4 + 100) / 100 as a float, so the default 120 gives
		// 5.8seconds. The slider is off while sidelauncher_no_timeout is set, which defaults to
		// true.
		pref.setSummary(String.valueOf(((float)(init_value*4+100))/100)+"seconds");
		pref.setEnabled((!preferences.getBoolean("sidelauncher_no_timeout", true)));

		// Menu open vibration
		pref = (SeekBarPreference) findPreference("sidelauncher_menu_haptics_vibration_time");
		boolean open_vibrate_enabled = preferences.getBoolean("sidelauncher_menu_haptics_feedback", false);
		// The menu vibration slider is usable only when menu haptics is on, which defaults to off.
		pref.setEnabled(open_vibrate_enabled);
		longPressInt = preferences.getInt("sidelauncher_menu_haptics_vibration_time", 50);
		pref.setSummary(String.valueOf(longPressInt)+"msec");

		// Background icon size
		pref = (SeekBarPreference) findPreference("sidelauncher_background_icon_size");
		len_value = preferences.getInt("sidelauncher_background_icon_size", 60);
		pref.setDefaultValue(len_value);
		// Shown as stored + 10 percent, so the default 60 reads 70%.
		pref.setSummary(String.valueOf(len_value+10)+"%");
		pref.setEnabled(preferences.getBoolean("sidelauncher_background_icon", false));
	     
	    //Title strings size
	    pref = (SeekBarPreference) findPreference("sidelauncher_title_size");
		len_value = preferences.getInt("sidelauncher_title_size", 25);
		len_value=len_value*4;
        // Title size is shown as stored * 4 / 10 in float, so the default 25 reads 10.0.
        pref.setSummary(String.valueOf((float)len_value/10));
        
		boolean title_no = preferences.getBoolean("sidelauncher_no_title", false);
		ColorPickerPreference color_pref_title = (ColorPickerPreference) findPreference("sidelauncher_title_color");
		SeekBarPreference pref_title = (SeekBarPreference) findPreference("sidelauncher_title_selected_adjust");
		CheckBoxPreference pref_lower_title = (CheckBoxPreference) findPreference("sidelauncher_lower_title");
		// Hiding titles disables the four title options.
		pref.setEnabled(!title_no);
		color_pref_title.setEnabled(!title_no);
		pref_lower_title.setEnabled(!title_no);
		pref_title.setEnabled(!title_no);

		//Page strings size
	    pref = (SeekBarPreference) findPreference("sidelauncher_page_size");
		len_value = preferences.getInt("sidelauncher_page_size", 25);
		len_value=len_value*4;
        pref.setSummary(String.valueOf((float)len_value/10));
        
		boolean no_page = preferences.getBoolean("sidelauncher_no_page", false);
		ColorPickerPreference color_pref_page = (ColorPickerPreference) findPreference("sidelauncher_page_color");
		// Hiding page names disables the page size and color options.
		pref.setEnabled(!no_page);
		color_pref_page.setEnabled(!no_page);
		
		//Page name change button
		prefPage = (Preference) findPreference("sidelauncher_page_name_change");
	    prefPage.setOnPreferenceClickListener(new PageNameChangeClickListener(this));
	    
	    //Set menu animation bar enabled/disabled status
		boolean anime_setting = preferences.getBoolean("sidelauncher_menu_animation", false);
		((SeekBarPreference) findPreference("sidelauncher_animation_speed")).setEnabled(anime_setting);
		((CheckBoxPreference) findPreference("sidelauncher_menu_animation_light_ignition")).setEnabled(anime_setting);
		
		//Set page animation bar enabled/disabled status
		anime_setting = preferences.getBoolean("sidelauncher_menu_animation_page", true);
		((SeekBarPreference) findPreference("sidelauncher_animation_page_speed")).setEnabled(anime_setting);
	    
	    // Open the activity to change icon ON/OFF setting
	    prefPage = (Preference) findPreference("switch_icon_settings");
	    prefPage.setOnPreferenceClickListener(new OpenIconSettingsClickListener(this));
	    
	    //Delete all items on tile button
		prefPage = (Preference) findPreference("sidelauncher_delete_all_items_on_tile");
	    prefPage.setOnPreferenceClickListener(new DeleteAllItemsClickListener(this));
	    
	    CheckBoxPreference monitor_check = (CheckBoxPreference) findPreference("sidelauncher_softkeyboard_monitor_enabled");
	    // Below API 14 the soft keyboard monitor option is disabled and also unchecked.
	    if(Build.VERSION_CODES.ICE_CREAM_SANDWICH > android.os.Build.VERSION.SDK_INT){
	    	monitor_check.setEnabled(false);
	    	monitor_check.setChecked(false);
	    }
	    
	    SeekBarPreference seek_pref = (SeekBarPreference) findPreference("sidelauncher_ecomode_battery_threshold");
	    int value_xy = preferences.getInt("sidelauncher_ecomode_battery_threshold", 30);
	    // The battery threshold summary joins the percentage and the explanatory string with a
	    // line break.
	    seek_pref.setSummary(String.valueOf(value_xy)+"%"+"\n"+getString(R.string.sidelauncher_ecomode_battery_threshold_summary));
	    
		Preference blackfilter_offtimer_pref = (Preference) findPreference("sidelauncher_blackfilter_offtimer");
		blackfilter_offtimer_pref.setOnPreferenceClickListener(new BlackFilterOffTimerClickListener(this));
		String blackfilter_str;
	    // With the off timer on, the summary shows both stored times, formatted by
	    // SettingsBackup.formatTime and joined as start->end.
	    if(preferences.getBoolean("black_filter_offtimer_enabled", false)){
			int start_time = preferences.getInt("black_filter_offtimer_starttime", 0);
			int end_time = preferences.getInt("black_filter_offtimer_endtime", 0);
			String start_str,end_str;
			start_str = SettingsBackup.formatTime(start_time);
			end_str = SettingsBackup.formatTime(end_time);
			blackfilter_str = getString(R.string.on)+"  "+start_str+"->"+end_str;
		}
		else{
			blackfilter_str = getString(R.string.off);
		}
	    blackfilter_offtimer_pref.setSummary(blackfilter_str);

		//Save database to SD card
		prefPage = (Preference) findPreference("sidelauncher_save_db_to_sd");
	    prefPage.setOnPreferenceClickListener(new SaveToSdClickListener(this));
		s =  new SpannableString(prefPage.getTitle());
	    // The save and revert titles are tinted with fixed colors through a span over the whole
	    // title.
	    s.setSpan(new ForegroundColorSpan(0xffcc6600), 0, s.length(), 0);
	    prefPage.setTitle(s);
	    
	    //Revert database from SD card
	    prefPage = (Preference) findPreference("sidelauncher_revert_db_from_sd");
	    prefPage.setOnPreferenceClickListener(new RevertDbClickListener(this));
	    // Revert is enabled only while SideLauncherDbHelper reports a saved backup; the save
	    // listener re-checks this after saving.
	    prefPage.setEnabled(SideLauncherDbHelper.hasSavedBackup(context));
		s =  new SpannableString(prefPage.getTitle());
	    s.setSpan(new ForegroundColorSpan(0xff660066), 0, s.length(), 0);
	    prefPage.setTitle(s);

        //Show SD save folder
	    prefPage = (Preference) findPreference("sidelauncher_sd_save_folder_show");
	    prefPage.setOnPreferenceClickListener(new ExportFolderClickListener(this));
	    
	    //new shortcut button
	    prefPage = (Preference) findPreference("sidelauncher_new_shortcut_delete");
	    prefPage.setOnPreferenceClickListener(new DeleteShortcutClickListener(this));
	}
	
	 /**
     * An event listener which is called when the ignition bar blacklist is clicked
     */
    private class ActivityIndexZeroClickListener implements OnPreferenceClickListener{
    	private WeakReference<SettingsTabSideLauncherActivity> activityRef;
    	ActivityIndexZeroClickListener(SettingsTabSideLauncherActivity activity) { activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		@Override
		public boolean onPreferenceClick(Preference preference) {
			int index = 0;
    		// The inner listener calls the activity's own checkAppListUpdate, passing the
    		// referenced activity for the dialogs it builds.
    		checkAppListUpdate(activityRef.get(),index);
			return true;
        }
    };
    /**
     * An event listener which is called when the floating icon blacklist is clicked
     */
    private class ActivityIndexOneClickListener implements OnPreferenceClickListener{
    	
    	private WeakReference<SettingsTabSideLauncherActivity> activityRef;
    	ActivityIndexOneClickListener(SettingsTabSideLauncherActivity activity) { activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity); }
		@Override
		public boolean onPreferenceClick(Preference preference) {
			int index = 1;
    		checkAppListUpdate(activityRef.get(),index);
			return true;
        }
    };
	
    /**
     * Opens the activity to change icon ON/OFF setting.
     */
    private static class OpenIconSettingsClickListener implements OnPreferenceClickListener{
    	private WeakReference<Activity> activityRef;
    	OpenIconSettingsClickListener(Activity activity) { activityRef = new WeakReference<Activity>(activity); }
		@Override
		public boolean onPreferenceClick(Preference preference) {
			 Intent intent = new Intent(Intent.ACTION_MAIN);
	    	 intent.setClass(activityRef.get(), SwitchIconSettingsActivity.class);
		     // NEW_TASK together with REORDER_TO_FRONT brings an existing
		     // SwitchIconSettingsActivity forward instead of stacking another.
		     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		     activityRef.get().startActivity(intent);
			return true;
        }
    };

    /**
     * Reacts to a stored preference change by key. Each handled key returns at the end of its
     * block, and other keys do nothing. Many blocks recompute the summary with the same formula as
     * onCreate, then block the UI thread for 100 or 500 ms and start MainService with show.
     * Ignition bar layout changes also call sendTempMarkBar for bar 0. The listener is registered
     * only between onResume and onPause.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key){
        Intent si;
        // The checkbox is set from the stored value, so the screen matches it even when other code
        // wrote the value.
        if(key.equals("sidelauncher_view_ignition_bar_enabled")){
        	((CheckBoxPreference)findPreference("sidelauncher_view_ignition_bar_enabled")).setChecked(prefs.getBoolean(key, true));
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	PreferenceScreen ip_screen = (PreferenceScreen) findPreference("sidelauncher_ignition_bar1_settings");
        	boolean enabled = prefs.getBoolean("sidelauncher_view_ignition_bar_enabled", true);
        	ip_screen.setSummary(enabled ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);
        	// メイン画面更新
        	SpannableString sstr = new SpannableString(ip_screen.getSummary());
        	sstr.setSpan((new ForegroundColorSpan(enabled ? Color.argb(255, 0, 100, 100) : Color.argb(255, 50, 50, 50))), 0, sstr.length(), 0);
        	// After the summary is rebuilt, the root adapter of pref_parent is notified so the
        	// parent list, which displays this nested screen's summary, redraws it.
        	ip_screen.setSummary(sstr);
        	((BaseAdapter)((PreferenceScreen)findPreference("pref_parent")).getRootAdapter()).notifyDataSetChanged();
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_orientation_control")){
        	// old_key holds the newly stored value; the summary lookup matches onCreate.
        	String old_key = prefs.getString("sidelauncher_view_ignition_bar_orientation_control", "0");
            String[] entries = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_orientation_control);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_orientation_control);
            String entry_summary = "";
            for(int i = 0; i < entries.length; i++){
                if(old_key.equals(entryValues[i])) entry_summary = entries[i];
            }
            ListPreference ip_list_pref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_orientation_control");
            ip_list_pref.setSummary(entry_summary);
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }	
        if(key.equals("sidelauncher_view_ignition_bar_side")){
        	String old_key = prefs.getString("sidelauncher_view_ignition_bar_side", "0");
            String[] entries = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_side);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_side);
            String entry_summary = "";
            for(int i = 0; i < entries.length; i++){
                if(old_key.equals(entryValues[i])) entry_summary = entries[i];
            }
            ListPreference ip_list_pref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_side");
            ip_list_pref.setSummary(entry_summary);
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_position")){
        	String old_key = prefs.getString("sidelauncher_view_ignition_bar_position", "1");
            String[] entries = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_position);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_position);
            String entry_summary = "";
            for(int i = 0; i < entries.length; i++){
                if(old_key.equals(entryValues[i])) entry_summary = entries[i];
            }
            ListPreference ip_list_pref = (ListPreference) findPreference("sidelauncher_view_ignition_bar_position");
            ip_list_pref.setSummary(entry_summary);
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_length_factor")){
        	//length_ignition_barは画面に更新が必要
            int factor;
        	// Same mapping as onCreate, written the other way round: 95 * 47 / 100 + 5 = 49%.
        	factor = prefs.getInt("sidelauncher_view_ignition_bar_length_factor", 47);	//少し長い目の標準
        	((SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_length_factor")).setSummary(String.valueOf(95 * factor / 100 + 5) + "%");
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_positon_adjust_factor")){
        	//negative_positon 変更も画面に更新が必要
            int adjustment;
        	adjustment = prefs.getInt("sidelauncher_view_ignition_bar_positon_adjust_factor", 25);
        	// A plus sign is added only for offsets above zero, matching onCreate.
        	if (adjustment - 25 > 0) {
        		((SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_positon_adjust_factor")).setSummary("+" + String.valueOf(adjustment - 25) + "%");
        	}else{
        		((SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_positon_adjust_factor")).setSummary(String.valueOf(adjustment - 25) + "%");
        	}
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_thickness_factor")){
        	//thickness of ignition bar 変更も画面に更新が必要
            int thickness;
        	// Same 2 + stored * 36 / 100 as onCreate.
        	thickness = prefs.getInt("sidelauncher_view_ignition_bar_thickness_factor", 44); //ちょい小さめの標準
        	((SeekBarPreference)findPreference("sidelauncher_view_ignition_bar_thickness_factor")).setSummary(String.valueOf(2 + thickness*36/100));
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_color")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            sendTempMarkBar(0,false);
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_haptics_feedback")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
      	    //Ignition Barのvibrationタイミング変更に対応
            SeekBarPreference spref;
            // The ignition bar vibration slider follows the haptic feedback switch, which defaults
            // to on.
            spref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
            spref.setEnabled(prefs.getBoolean("sidelauncher_view_ignition_bar_haptics_feedback", true));
        	return;
        }
        if(key.equals("sidelauncher_view_ignition_bar_haptics_vibration_time")){
            SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_view_ignition_bar_haptics_vibration_time");
            spref.setSummary(String.valueOf(prefs.getInt("sidelauncher_view_ignition_bar_haptics_vibration_time", 50)) + " msec");
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
       	    return;
        }
        if(key.equals("sidelauncher_ignition_bar_gesture_swipe_sensitivity")){
        	SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_swipe_sensitivity");
            int thickness;
        	thickness = prefs.getInt("sidelauncher_ignition_bar_gesture_swipe_sensitivity", 50);
        	// Shown relative to 50, as in onCreate.
        	target_preference.setSummary(String.valueOf(thickness - 50));
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_ignition_bar_gesture_scroll_sensitivity")){
        	SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_scroll_sensitivity");
            int thickness;
        	thickness = prefs.getInt("sidelauncher_ignition_bar_gesture_scroll_sensitivity", 50);
        	target_preference.setSummary(String.valueOf(thickness - 50));
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            return;
        }
        if(key.equals("sidelauncher_ignition_bar_gesture_long_press_duration")){
        	SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_ignition_bar_gesture_long_press_duration");
            int duration;
        	// Same 100 ms steps above 100 ms as onCreate.
        	duration = 100 + prefs.getInt("sidelauncher_ignition_bar_gesture_long_press_duration", 5) * 100;
        	target_preference.setSummary(String.valueOf(duration) + " ms");
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_enabled")) {
        	((CheckBoxPreference)findPreference("sidelauncher_view_floating_icon_enabled")).setChecked(prefs.getBoolean(key, false));
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	// Same summary and parent-list refresh as the ignition bar switch, applied to the
        	// floating icon screen.
        	PreferenceScreen ipi_screen = (PreferenceScreen) findPreference("sidelauncher_floating_icon1_settings");
        	boolean enabled = prefs.getBoolean("sidelauncher_view_floating_icon_enabled", true);
        	ipi_screen.setSummary(enabled ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);
        	// メイン画面更新
        	SpannableString sstr = new SpannableString(ipi_screen.getSummary());
        	sstr.setSpan((new ForegroundColorSpan(enabled ? Color.argb(255, 0, 100, 100) : Color.argb(255, 50, 50, 50))), 0, sstr.length(), 0);
        	ipi_screen.setSummary(sstr);
        	((BaseAdapter)((PreferenceScreen)findPreference("pref_parent")).getRootAdapter()).notifyDataSetChanged();
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_orientation_control")){
        	String old_key = prefs.getString("sidelauncher_view_floating_icon_orientation_control", "0");
            String[] entries = getResources().getStringArray(R.array.entries_list_sidelauncher_menu_orientation_control);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_sidelauncher_menu_orientation_control);
            String entry_summary = "";
            for(int i = 0; i < entries.length; i++){
                if(old_key.equals(entryValues[i])) entry_summary = entries[i];
            }
            ListPreference ip_list_pref = (ListPreference) findPreference("sidelauncher_view_floating_icon_orientation_control");
            ip_list_pref.setSummary(entry_summary);
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }	
        if(key.equals("sidelauncher_view_floating_icon_haptics_feedback")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
            // The floating icon vibration slider follows its haptics switch, which defaults to
            // off.
            boolean enabled = prefs.getBoolean("sidelauncher_view_floating_icon_haptics_feedback", false);
            SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
            target_preference.setEnabled(enabled);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_haptics_vibration_time")){
        	SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_view_floating_icon_haptics_vibration_time");
            spref.setSummary(String.valueOf(prefs.getInt("sidelauncher_view_floating_icon_haptics_vibration_time", 50)) + " msec");
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_floating_icon_gesture_long_press_duration")){
        	SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_floating_icon_gesture_long_press_duration");
            int duration;
        	duration = 100 + prefs.getInt("sidelauncher_floating_icon_gesture_long_press_duration", 20) * 100;
        	target_preference.setSummary(String.valueOf(duration) + " ms");
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_floating_icon_gesture_flick_sensitivity")){
        	SeekBarPreference target_preference = (SeekBarPreference) findPreference("sidelauncher_floating_icon_gesture_flick_sensitivity");
            int duration;
        	// Same (stored + 10) * 10 display as onCreate.
        	duration = 10 * (prefs.getInt("sidelauncher_floating_icon_gesture_flick_sensitivity", 40)+10);
        	target_preference.setSummary(String.valueOf(duration));
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_fixed_position_x")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_fixed_position_y")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_effect")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_bg_color")){
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_transparency")){
            SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_view_floating_icon_transparency");
            spref.setSummary(String.valueOf(prefs.getInt("sidelauncher_view_floating_icon_transparency", 100) + "%"));
            //変更内容を適用(ルータ）
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_width")){
            //変更内容を適用(ルータ）
        	IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_width");
        	int wd = prefs.getInt("sidelauncher_view_floating_icon_width", 130);
            p.setSummary(String.valueOf(wd));
            // Both the summary and the preference's own value are set from the stored width, so
            // the preference shows the new number.
            p.setValue(wd);
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_view_floating_icon_height")){
            //変更内容を適用(ルータ）
        	IntValueChangePreference p = (IntValueChangePreference)findPreference("sidelauncher_view_floating_icon_height");
        	int ht = prefs.getInt("sidelauncher_view_floating_icon_height", 130);
            p.setSummary(String.valueOf(ht));
            p.setValue(ht);
            si = new Intent(context, MainService.class);
            si.setAction("show"); 	//キックしてOverlayで表示しているもろもろを削除・再構成
            try {	Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            startService(si);
        	return;
        }
        if(key.equals("sidelauncher_blacklist_ignition_bar_settings")){
        	PreferenceScreen ip_screen = (PreferenceScreen) findPreference("sidelauncher_blacklist_ignition_bar_settings");
        	String enabled = prefs.getString("sidelauncher_blacklist_ignition_bar_settings", "");
        	ip_screen.setSummary(!enabled.isEmpty() ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);
        	// メイン画面更新
        	SpannableString sstr = new SpannableString(ip_screen.getSummary());
        	sstr.setSpan((new ForegroundColorSpan(!enabled.isEmpty() ? Color.argb(255, 0, 100, 100) : Color.argb(255, 50, 50, 50))), 0, sstr.length(), 0);
        	// Blacklist summaries show enabled when the stored comma list is non-empty. The root
        	// adapter of sidelauncher_blacklist_settings is then notified so the containing list
        	// redraws.
        	ip_screen.setSummary(sstr);
            //PreferenceScreenのRootAdapterを更新して再描画
            ((BaseAdapter)((PreferenceScreen)findPreference("sidelauncher_blacklist_settings")).getRootAdapter()).notifyDataSetChanged();
        	return;
        }
        if(key.equals("sidelauncher_blacklist_floating_icon_settings")){
        	PreferenceScreen ip_screen = (PreferenceScreen) findPreference("sidelauncher_blacklist_floating_icon_settings");
        	String enabled = prefs.getString("sidelauncher_blacklist_floating_icon_settings", "");
        	ip_screen.setSummary(!enabled.isEmpty() ? R.string.sidelauncher_ignition_bar_enabled : R.string.sidelauncher_ignition_bar_disabled);
        	// メイン画面更新
        	SpannableString sstr = new SpannableString(ip_screen.getSummary());
        	sstr.setSpan((new ForegroundColorSpan(!enabled.isEmpty() ? Color.argb(255, 0, 100, 100) : Color.argb(255, 50, 50, 50))), 0, sstr.length(), 0);
        	ip_screen.setSummary(sstr);
            //PreferenceScreenのRootAdapterを更新して再描画
            ((BaseAdapter)((PreferenceScreen)findPreference("sidelauncher_blacklist_settings")).getRootAdapter()).notifyDataSetChanged();
        	return;
        }
        if(key.equals("sidelauncher_blacklist_monitoring_interval")){
        	int factor;
        	// The new interval, (stored + 1) * 100 ms, is written straight into
        	// MainService.pollIntervalMs with no service start; stored 9 gives 1000.
        	factor = prefs.getInt("sidelauncher_blacklist_monitoring_interval", 9);
        	((SeekBarPreference)findPreference("sidelauncher_blacklist_monitoring_interval")).setSummary(String.valueOf((factor+1)*100) + "ms");
        	//ps_blacklistのポーリング間隔に適用する
        	MainService.pollIntervalMs = (factor+1)*100;
        	return;
        }
        if(key.equals("sidelauncher_tileedge_thickness")){
            int factor;
        	// Quarter steps, as in onCreate.
        	factor = prefs.getInt("sidelauncher_tileedge_thickness", 12);
        	((SeekBarPreference)findPreference("sidelauncher_tileedge_thickness")).setSummary(String.valueOf(factor*0.25f));
        	return;
        }
        if(key.equals("sidelauncher_no_timeout")){
        	// The timeout slider is disabled while no-timeout is on.
        	boolean f = prefs.getBoolean("sidelauncher_no_timeout", true);
        	((SeekBarPreference)findPreference("sidelauncher_timeout")).setEnabled(!f);
        	return;
        }
        if(key.equals("sidelauncher_timeout")){
            int factor;
            factor = prefs.getInt("sidelauncher_timeout", 120);
        	((SeekBarPreference)findPreference("sidelauncher_timeout")).setSummary(String.valueOf((float)(100+factor*4)/100f) + "seconds");
        	return;
        }
        if(key.equals("sidelauncher_menu_haptics_feedback")){
      	    //更新フラグを書き込む
        	SharedPreferences.Editor editor_tmp = prefs.edit();
        	// Menu haptics changes set sidelauncher_db_updated_flag instead of starting the
        	// service, and the vibration slider follows the switch.
        	editor_tmp.putBoolean("sidelauncher_db_updated_flag", true);
        	editor_tmp.commit();
      	    //Menuのvibrationタイミング変更に対応
            SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_menu_haptics_vibration_time");
            spref.setEnabled(prefs.getBoolean("sidelauncher_menu_haptics_feedback", false));
        	return;
        }
        if(key.equals("sidelauncher_menu_haptics_vibration_time")){
            int howlong;
            howlong = prefs.getInt("sidelauncher_menu_haptics_vibration_time", 50);
            ((SeekBarPreference)findPreference("sidelauncher_menu_haptics_vibration_time")).setSummary(String.valueOf(howlong)+"msec");
            //更新フラグを書き込む
            SharedPreferences.Editor editor_tmp = prefs.edit();
            // A vibration time change sets the same database update flag.
            editor_tmp.putBoolean("sidelauncher_db_updated_flag", true);
            editor_tmp.commit();
            return;
        }
        if(key.equals("sidelauncher_background_icon_size")){
            int icon_size;
            icon_size = prefs.getInt("sidelauncher_background_icon_size", 60);
            ((SeekBarPreference)findPreference("sidelauncher_background_icon_size")).setSummary(String.valueOf(icon_size+10)+"%");
            return;
        }
        if(key.equals("sidelauncher_background_icon")){
            SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_background_icon_size");
            spref.setEnabled(prefs.getBoolean("sidelauncher_background_icon", false));
        	return;
        }
        if(key.equals("sidelauncher_background_image_enable")){
        	boolean enable_control;
        	// The option toggles the two image entries and the transparency slider and sets
        	// preview alpha to 255 or 30; previews not set yet are skipped.
        	enable_control = prefs.getBoolean("sidelauncher_background_image_enable", false);
        	IconPreferenceScreen ps_portrait   = (IconPreferenceScreen) findPreference("sidelauncher_background_image_portrait");
        	IconPreferenceScreen ps_landscape  = (IconPreferenceScreen) findPreference("sidelauncher_background_image_landscape");
        	SeekBarPreference spref = (SeekBarPreference)findPreference("sidelauncher_background_image_transparency");
            ps_portrait.setEnabled(enable_control);
            if (ps_portrait.getIcon() != null) ps_portrait.getIcon().setAlpha(enable_control ? 255 : 30);
        	ps_landscape.setEnabled(enable_control);
        	if (ps_landscape.getIcon() != null) ps_landscape.getIcon().setAlpha(enable_control ? 255 : 30);
        	spref.setEnabled(enable_control);
            return;
        }
        if(key.equals("sidelauncher_background_image_transparency")){
        	int transparency = prefs.getInt("sidelauncher_background_image_transparency", 100);
            ((SeekBarPreference)findPreference("sidelauncher_background_image_transparency")).setSummary(String.valueOf(transparency) + "%");
            return;
        }
        if(key.equals("sidelauncher_title_size")){
        	// Font sizes are shown as stored * 4 / 10, matching onCreate.
        	int fontsize = prefs.getInt("sidelauncher_title_size", 25);
            ((SeekBarPreference)findPreference("sidelauncher_title_size")).setSummary(String.valueOf((float)fontsize * 4f/10f));
            return;
        }
        if(key.equals("sidelauncher_no_title")){
        	boolean f = prefs.getBoolean("sidelauncher_no_title", false);
        	ColorPickerPreference cpf = (ColorPickerPreference)findPreference("sidelauncher_title_color");
        	SeekBarPreference spf = (SeekBarPreference)findPreference("sidelauncher_title_size");
        	CheckBoxPreference cbp = (CheckBoxPreference)findPreference("sidelauncher_lower_title");
        	SeekBarPreference sbp = (SeekBarPreference)findPreference("sidelauncher_title_selected_adjust");
        	spf.setEnabled(!f);
        	sbp.setEnabled(!f);
        	cbp.setEnabled(!f);
        	cpf.setEnabled(!f);
        	return;
        }
        if(key.equals("sidelauncher_page_size")){
        	int fontsize = prefs.getInt("sidelauncher_page_size", 25);
            ((SeekBarPreference)findPreference("sidelauncher_page_size")).setSummary(String.valueOf((float)fontsize * 4f/10f));
            return;
        }
        if(key.equals("sidelauncher_no_page")){
        	boolean f = prefs.getBoolean("sidelauncher_no_page", false);
        	ColorPickerPreference cpf = (ColorPickerPreference)findPreference("sidelauncher_page_color");
        	SeekBarPreference spf = (SeekBarPreference)findPreference("sidelauncher_page_size");
        	spf.setEnabled(!f);
        	cpf.setEnabled(!f);
        	return;
        }
        if(key.equals("sidelauncher_menu_animation")){
            boolean animation_enable = prefs.getBoolean("sidelauncher_menu_animation", false);
            ((SeekBarPreference)findPreference("sidelauncher_animation_speed")).setEnabled(animation_enable ? true : false);
            ((CheckBoxPreference)findPreference("sidelauncher_menu_animation_light_ignition")).setEnabled(animation_enable ? true : false);
        	return;
        }	
        if(key.equals("sidelauncher_menu_animation_page")){
            SeekBarPreference spref;
            spref = (SeekBarPreference) findPreference("sidelauncher_animation_page_speed");
            spref.setEnabled(prefs.getBoolean("sidelauncher_menu_animation_page", true));
            return;
        }
        if(key.equals("sidelauncher_softkeyboard_monitor_enabled")) {
        	// Starts or stops the soft keyboard monitor in MainService to match the new value.
        	if(prefs.getBoolean("sidelauncher_softkeyboard_monitor_enabled", false) == true){
        		si = new Intent(context, MainService.class);
        		si.setAction("com.lansator.litesub.controller.MainService.start_softkeyboard_monitor");
        	}else{
        		si = new Intent(context, MainService.class);
        		si.setAction("com.lansator.litesub.controller.MainService.stop_softkeyboard_monitor");
        	}
        	startService(si);
        	return;
        }
        if(key.equals("sidelauncher_ecomode_battery_threshold")){
        	int threshold = prefs.getInt("sidelauncher_ecomode_battery_threshold", 40);
        	((SeekBarPreference)findPreference("sidelauncher_ecomode_battery_threshold")).setSummary(String.valueOf(threshold)+"%\n"+getString(R.string.sidelauncher_ecomode_battery_threshold_summary));
        	return;
        }
        return;
    }

	/**
	 * Opens the black filter off-timer dialog. A checkbox turns the timer on or off, and two time
	 * labels open 24-hour time pickers. Every change is committed at once and the preference
	 * summary updated, so the Close button only dismisses.
	 */
	private static class BlackFilterOffTimerClickListener implements Preference.OnPreferenceClickListener{
		private WeakReference<Activity> activityRef;

		BlackFilterOffTimerClickListener(Activity activity){
			activityRef = new WeakReference<Activity>(activity);
		}
		@SuppressLint("NewApi")
		@Override
		public boolean onPreferenceClick(final Preference preference) {


			AlertDialog dialog = new AlertDialog.Builder(activityRef.get()).create();
			dialog.setTitle(R.string.sidelauncher_blackfilter_offtimer_title);

			LayoutInflater factory = (LayoutInflater)activityRef.get().getSystemService(LAYOUT_INFLATER_SERVICE);
			View customView = factory.inflate(R.layout.black_filter_offtimer, null);

			final TextView startView = (TextView)customView.findViewById(R.id.textViewStartTime);
			final TextView endView = (TextView)customView.findViewById(R.id.textViewEndTime);
			final LinearLayout timeSettings = (LinearLayout)customView.findViewById(R.id.layoutTimesettings);

			final CheckBox box = (CheckBox)customView.findViewById(R.id.checkBoxOfftimer);
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityRef.get().getApplicationContext());

			// When the timer is off, the time row is faded to 30% opacity and its labels stop
			// responding to taps; the checkbox handler switches between the two states.
			if(prefs.getBoolean("black_filter_offtimer_enabled", false)){
				box.setChecked(true);
				timeSettings.setAlpha(1f);
				startView.setClickable(true);
				endView.setClickable(true);
			}else{
				box.setChecked(false);
				timeSettings.setAlpha(0.3f);
				startView.setClickable(false);
				endView.setClickable(false);
			}

			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						SharedPreferences.Editor editor = prefs.edit();
				        editor.putBoolean("black_filter_offtimer_enabled",true);
				        editor.commit();

						timeSettings.setAlpha(1f);
						startView.setClickable(true);
						endView.setClickable(true);

						Preference preference = ((PreferenceActivity)activityRef.get()).findPreference("sidelauncher_blackfilter_offtimer");

						int on = prefs.getInt("black_filter_offtimer_starttime", 0);
						int off = prefs.getInt("black_filter_offtimer_endtime", 0);

						String plist1 = SettingsBackup.formatTime(on);
						String plist2 = SettingsBackup.formatTime(off);

						// Turning the timer on shows the stored times in the summary right away.
						preference.setSummary(activityRef.get().getString(R.string.on)+"  "+plist1+"-"+plist2);


					} else {

						SharedPreferences.Editor editor = prefs.edit();
				        editor.putBoolean("black_filter_offtimer_enabled",false);
				        editor.commit();

						timeSettings.setAlpha(0.3f);
						startView.setClickable(false);
						endView.setClickable(false);

						Preference preference = ((PreferenceActivity)activityRef.get()).findPreference("sidelauncher_blackfilter_offtimer");
						preference.setSummary(activityRef.get().getString(R.string.off));

					}
				}
			});

			int starttime = prefs.getInt("black_filter_offtimer_starttime", 0);
			int endtime = prefs.getInt("black_filter_offtimer_endtime", 0);

			String plist1 = SettingsBackup.formatTime(starttime);
			String plist2 = SettingsBackup.formatTime(endtime);

			startView.setText(plist1);
			endView.setText(plist2);

			startView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// times are stored as minutes since midnight
					int time = prefs.getInt("black_filter_offtimer_starttime", 0);
					// Converted back to hour and minute for the picker; 1330 gives 22 and 10.
					int hh = time/60;
					int mm = time%60;

					// The final true selects the 24-hour picker.
					TimePickerDialog timePickerDialog =new TimePickerDialog(activityRef.get()
							, new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

									SharedPreferences.Editor editor = prefs.edit();
									// Stored as hour * 60 + minute, so 7:45 becomes 465. The
									// summary is rebuilt with the stored end time.
									int mmm = hourOfDay*60+minute;
								    editor.putInt("black_filter_offtimer_starttime",mmm);
								    editor.commit();
									String p = SettingsBackup.formatTime(mmm);
									startView.setText(p);

									Preference preference = ((PreferenceActivity)activityRef.get()).findPreference("sidelauncher_blackfilter_offtimer");

									int time = prefs.getInt("black_filter_offtimer_endtime", 0);

									String plist2 = SettingsBackup.formatTime(time);

									preference.setSummary(activityRef.get().getString(R.string.on)+"  "+p+"->"+plist2);


								}
							}
							,hh, mm,true);
					timePickerDialog.show();




				}
			});


			endView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					int time = prefs.getInt("black_filter_offtimer_endtime", 0);
					int hh = time/60;
					int mm = time%60;

					TimePickerDialog timePickerDialog =new TimePickerDialog(activityRef.get()
							, new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

									SharedPreferences.Editor editor = prefs.edit();
									// The end time is stored the same way, and the summary is
									// rebuilt with the stored start time.
									int mmm = hourOfDay*60+minute;
								    editor.putInt("black_filter_offtimer_endtime",mmm);
								    editor.commit();
									String p = SettingsBackup.formatTime(mmm);
									endView.setText(p);


									Preference preference = ((PreferenceActivity)activityRef.get()).findPreference("sidelauncher_blackfilter_offtimer");

									int time = prefs.getInt("black_filter_offtimer_starttime", 0);

									String plist2 = SettingsBackup.formatTime(time);

									preference.setSummary(activityRef.get().getString(R.string.on)+"  "+plist2+"->"+p);
								}
							}
							,hh, mm,true);
					timePickerDialog.show();
				}
			});


			dialog.setView(customView);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, activityRef.get().getString(R.string.sidelauncher_app_current_tasks_close), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog.show();


			return true;
		}
	}

	/**
	 * Caches a blacklist row's name, icon and checkbox views on the row through setTag, so a
	 * recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView nameView;
		ImageView iconView;
		CheckBox checkBox;
	}

	/**
	 * Row adapter for the blacklist dialog. getView reads items from appItems2 and selection from
	 * checkedStates, using the row's position as the checkbox tag.
	 */
	public class AppListAdapter2 extends ArrayAdapter<AppItem> {
		public AppListAdapter2(Context context, List<AppItem> appItems) {
			super(context, 0, appItems);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			View view = convertView;

			if (view == null) {
				// New rows are CheckBoxItemView instances, where a tap anywhere on the row toggles
				// the checkbox.
				view = new CheckBoxItemView(context);
				holder = new ViewHolder();
				holder.nameView = (TextView)view.findViewById(R.id.textViewAppName);
				holder.iconView = (ImageView)view.findViewById(R.id.imageView1);
				holder.checkBox = (CheckBox)view.findViewById(R.id.checkBox1);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}

			DisplayMetrics dm = new DisplayMetrics();

			WindowManager windowManager = (WindowManager) SettingsTabSideLauncherActivity.this.getSystemService(WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(dm);

			// Icons are capped at 50 scaled pixels, for example 150 px at a scaled density of 3.
			int size = (int)(50.0F * dm.scaledDensity);

			holder.iconView.setAdjustViewBounds(true);
			holder.iconView.setMaxWidth(size);
			holder.iconView.setMaxHeight(size);
			holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);

			if(position < appItems2.size()){

				AppItem item = appItems2.get(position);

				String label = item == null ? null : (String) item.label;
				String packageName = item == null ? null : item.packageName;
				Drawable icon = item.icon;

				BitmapDrawable bd = icon instanceof BitmapDrawable
						? (BitmapDrawable)icon : null;

						bd =  item == null ? null : bd ;

						// Items without a bitmap icon get the default launcher icon decoded from
						// resources.
						if(bd == null){
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
									R.drawable.ic_launcher_application);
							bd = new BitmapDrawable(bitmap);
						}


						holder.nameView.setText(label);
						// resizeIcon with scale 1 fits the icon into the system app icon size.
						holder.iconView.setImageDrawable(resizeIcon(bd, 1.f));

						// The tag is updated before the new listener is attached and before
						// setChecked. setChecked fires the listener, and the listener uses the tag
						// to choose which checkedStates entry to write.
						holder.checkBox.setTag(position);

						holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								int n = (Integer) ((CheckBox)buttonView).getTag();
								checkedStates.set(n, isChecked);
							}
						});

						// setChecked writes the same value back through the listener, so restoring
						// a recycled row leaves checkedStates unchanged.
						boolean b = checkedStates.get(position);
						holder.checkBox.setChecked(b);
			}

			return view;
		}
	}

	/**
	 * Rebuilds AppPackageDatabase from the installed apps on a background thread while a
	 * horizontal progress dialog counts from 0 to 100. Only apps with a launch intent are stored,
	 * each with label, package and an icon bitmap of at most 200x200. When done, the progress
	 * dialog is dismissed. The blacklist dialog for mode 1 (floating icon), or otherwise 0, is
	 * then shown, or deferred to onResume if the activity is not in front.
	 */
	public class AppListLoadTask extends AsyncTask {
		final String tag = "MyAsyncTask";
		int mode=0;
		Activity activity;

		public AppListLoadTask(Activity activity,int mode){
			this.activity=  activity;
			this.mode =  mode;
		}

		@SuppressLint("NewApi")
		protected Long loadAppList(String... params){

			PackageManager packageManager = getPackageManager(); 

			// The flags include uninstalled and disabled packages, and the list is ordered by
			// display name before storing.
			List<ApplicationInfo> applications =
			    packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);

                    Collections.sort(applications, new ApplicationInfo.DisplayNameComparator(packageManager));

			PackageManager pm = context.getPackageManager();

			if(applications == null){
				return (long) 123;
			}

			if(appDatabase == null){
				appDatabase = new AppPackageDatabase(getApplicationContext());
			}

			if(appDatabase != null){

				// The old rows are deleted and the new ones inserted inside one transaction, so
				// the table changes as a whole once it is marked successful below.
				appDatabase.open();
				appDatabase.beginTransaction();
				appDatabase.deleteAll();

				int size = applications.size();

				for(int i = 0; i < size; i++){
					ApplicationInfo ri = applications.get(i);

					if(ri == null){
					}else{

						// Apps without a launch intent are skipped but still advance the progress.
						Intent intent = packageManager.getLaunchIntentForPackage(ri.packageName);

      						if(intent != null){

	        				}else{

    							// Progress is i * 100 / size, so item 50 of 200 reports 25.
    							int p = (i * 100) / size;
							  publishProgress(new Integer[]{p});

			      			continue;

	      				}


						String s1 = ri == null ? null : packageManager.getApplicationLabel(ri).toString();
						String label = s1;
						String packageName = ri == null ? null : ri.packageName;
						Drawable icon = null;

						// From API 26 the icon comes from getApplicationIcon. An adaptive icon is
						// flattened by drawing its background and foreground layers into one ARGB
						// bitmap at the layer's intrinsic size. Older versions use loadIcon.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageName != null) {
							try {
								icon = pm.getApplicationIcon(packageName);

								// flatten adaptive icons into a plain bitmap
								if (icon instanceof AdaptiveIconDrawable) {
									Drawable backgroundDr =
											((AdaptiveIconDrawable) icon).getBackground();
									Drawable foregroundDr =
											((AdaptiveIconDrawable) icon).getForeground();

									Drawable[] drr = new Drawable[2];
									drr[0] =  backgroundDr;  
									drr[1] =  foregroundDr;    

									LayerDrawable layerD = new LayerDrawable(drr);


									Bitmap bitmap = Bitmap.createBitmap(layerD.getIntrinsicWidth(), layerD
											.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
									Canvas canvas = new Canvas(bitmap);
									layerD.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
									layerD.draw(canvas);

									icon = new BitmapDrawable(context.getResources(), bitmap);
								}
							} catch (PackageManager.NameNotFoundException e) {
							} catch (NullPointerException e) {
							}

						} else {
							icon = ri == null ? null : ri.loadIcon(pm);
						}

						// Icons that are not a BitmapDrawable are dropped, so those apps are
						// stored with the default launcher icon.
						icon = icon instanceof BitmapDrawable
								? (BitmapDrawable)icon : null;

						icon =  ri == null ? null : icon ;


						Bitmap iconbmp = icon == null ? null : ((BitmapDrawable) icon).getBitmap(); 

						if(icon == null){
							iconbmp = BitmapFactory.decodeResource(getResources(),
									R.drawable.ic_launcher_application);
						}

						if(iconbmp != null){
							int w = iconbmp.getWidth();
							int h = iconbmp.getHeight();
							// Icons larger than 200*200 = 40000 pixels are scaled to exactly
							// 200x200. A 432x432 icon shrinks, while 192x192 (36864 pixels) is
							// stored as is.
							if(w * h > 200  * 200){
								iconbmp = Bitmap.createScaledBitmap(iconbmp, 200,200,  true);
							}
						}

						appDatabase.insertPackage(label, iconbmp, packageName);
					}
					int p = (i * 100) / size;
					publishProgress(new Integer[]{p});
				}

				SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor e = pref.edit();
				// The update flag is set to 1 before the transaction ends, so the next
				// checkAppListUpdate shows the stored list without reloading.
				e.putLong("sidelauncher_blacklist_applist_db_update_flag", 1);
				e.commit();

				appDatabase.setTransactionSuccessful();
				appDatabase.endTransaction();
				appDatabase.close();

			}

			// The returned number is only passed on to onLoadFinished.
			return (long) 123;
		}

		protected void onLoadFinished(final Long result){

			// The progress dialog is dismissed first in either case.
			if (progressDialog != null) { 
				progressDialog.dismiss();
				progressDialog = null;
			}

			// The blacklist dialog is shown now only when isAdShown is true. Otherwise it is shown
			// from onResume.
			if(isAdShown){

				switch(mode){
				case 1:

					showBlacklistDialog(activity,1);

					break;
				default :

					showBlacklistDialog(activity,0);

				}
			} else {
				// Any mode other than 1 is remembered as 0, matching the default case above.
				pendingBlacklistMode = (mode == 1) ? 1 : 0;
			}
		}

		@Override
		@SuppressLint("NewApi")
		protected Object doInBackground(Object[] params) {

			// The no-argument call resolves to this task's own loadAppList(String...), not the
			// activity's loadAppList(int), because the task declares a method of that name.
			return loadAppList();

		}
		@Override
		protected void onCancelled(){
		}
		@Override protected void onPostExecute(Object result){

			onLoadFinished((Long)result);

		}
		@Override protected void onPreExecute() {

			// The dialog belongs to the activity passed in and cannot be cancelled, so it stays
			// until onLoadFinished or onDestroy removes it.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle("Please wait");
			progressDialog.setMessage("Updating info...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.show();

		}

		@Override protected void onProgressUpdate(Object[] result)
		{
			// publishProgress always passes an Integer array, which is cast back here.
			updateProgress((Integer[])result);
		}

		protected void updateProgress(Integer... values) {
			if(progressDialog!=  null){
				progressDialog.setProgress((Integer) values[0]);
			}

		}
	}

	/**
	 * Plain holder for one installed app in the blacklist list. label is typed CharSequence, but
	 * the comparators and adapter cast it to String.
	 */
	public class AppItem {
		public CharSequence label;
		public String packageName;
		public Drawable icon;
	}

	/**
	 * Starts the gesture picker for the home key swipe with request code 4000, the index extra set
	 * to the same code and homekey_swipe true; other keys start nothing.
	 */
	private static class HomeKeySwipeClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<Activity> activityRef;

		HomeKeySwipeClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {

			Intent intent = new Intent(activityRef.get(), GestureSettingsMenuDialogActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			/* homekey swipe */
			int requestCode = -1;
			if (preference.getKey().equals("sidelauncher_homekey_swipe_start")) {
				requestCode = 4000;
				intent.putExtra("homekey_swipe", true);
			}

			if (requestCode != -1) {
				intent.putExtra("index", requestCode);
				activityRef.get().startActivityForResult(intent, requestCode);
			}

			return true;
		}
	}

	/**
	 * Handles both background image entries. With no stored image it opens the source dialog with
	 * 101 for portrait or 102 for landscape. With an image it offers change, which opens the same
	 * dialog, or reset, which clears the stored name, raises the update flag and removes the
	 * preview. Reset does not delete the private image file itself.
	 */
	private static class BackgroundImageClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> settingsRef;

		BackgroundImageClickListener(SettingsTabSideLauncherActivity activity) {
			settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(final Preference preference) {
			String fileName = null;
			if (preference.getKey().equals("sidelauncher_background_image_portrait")) {
				fileName = "sidelauncher_bgimage_portrait.png";
			} else if (preference.getKey().equals(
					"sidelauncher_background_image_landscape")) {
				fileName = "sidelauncher_bgimage_landscape.png";
			}

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(settingsRef
					.get());
			// The stored name is looked up under the file name key; an empty value means no image
			// is set.
			String filePath = sharedPref.getString(fileName, "");
			if (filePath.equals("")) {
				/* not set yet */
				if (preference.getKey().equals("sidelauncher_background_image_portrait")) {
					settingsRef.get().showImageSourceDialog(101);
				} else if (preference.getKey().equals(
						"sidelauncher_background_image_landscape")) {
					settingsRef.get().showImageSourceDialog(102);
				}
			} else {
				/* already set */
				AlertDialog.Builder builder = new AlertDialog.Builder(settingsRef.get());
				/* question */
				builder.setTitle(settingsRef.get().getString(
						R.string.sidelauncher_background_image_question));
				/* yes */
				builder.setPositiveButton(
						settingsRef.get()
								.getString(R.string.sidelauncher_background_image_settings_change),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (preference.getKey().equals(
										"sidelauncher_background_image_portrait")) {
									settingsRef.get().showImageSourceDialog(101);
								} else if (preference.getKey().equals(
										"sidelauncher_background_image_landscape")) {
									settingsRef.get().showImageSourceDialog(102);
								}
							}
						});
				/* no */
				builder.setNegativeButton(
						settingsRef.get().getString(R.string.sidelauncher_background_image_settings_reset),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								/* reset value and update preference */
								Toast.makeText(
										settingsRef.get(),
										settingsRef.get().getString(
												R.string.sidelauncher_background_image_settings_done),
										Toast.LENGTH_LONG).show();
								SharedPreferences sharedPref = PreferenceManager
										.getDefaultSharedPreferences(settingsRef.get());
								String prefKey = "";
								String fileName = null;
								if (preference.getKey().equals(
										"sidelauncher_background_image_portrait")) {
									fileName = "sidelauncher_bgimage_portrait.png";
									prefKey = "sidelauncher_background_image_portrait";
								} else if (preference.getKey().equals(
										"sidelauncher_background_image_landscape")) {
									fileName = "sidelauncher_bgimage_landscape.png";
									prefKey = "sidelauncher_background_image_landscape";
								}

								if (fileName != null) {
									SharedPreferences.Editor editor = sharedPref.edit();
									editor.putString(fileName, "");
									editor
											.putBoolean(
													"sidelauncher_background_image_update_flag",
													true);
									editor.commit();

									IconPreferenceScreen imagePreferenceScreen = (IconPreferenceScreen) ((PreferenceActivity) settingsRef
											.get()).findPreference(prefKey);
									// Clearing the icon removes the preview from the entry.
									imagePreferenceScreen.setIcon(null);
								}
							}
						});

				/* cancel */
				builder.setCancelable(true);

				builder.create().show();
			}

			return true;
		}
	}

	/**
	 * Starts the gesture picker for one floating icon gesture with a code from 3020 to 3026,
	 * passing the same code as the index extra and floating_icon true. onActivityResult then
	 * refreshes the summary for that code. A key not listed starts nothing.
	 */
	private static class FloatingIconGestureClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<Activity> activityRef;

		FloatingIconGestureClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(activityRef.get(), GestureSettingsMenuDialogActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			int requestCode = -1;
			if (preference.getKey().equals("sidelauncher_floating_icon_gesture_flick_left")) {
				requestCode = 3020;
				intent.putExtra("floating_icon", true);
			} else if (preference.getKey().equals("sidelauncher_floating_icon_gesture_flick_right")) {
				requestCode = 3021;
				intent.putExtra("floating_icon", true);
			} else if (preference.getKey().equals("sidelauncher_floating_icon_gesture_flick_down")) {
				requestCode = 3022;
				intent.putExtra("floating_icon", true);
			} else if (preference.getKey().equals("sidelauncher_floating_icon_gesture_flick_up")) {
				requestCode = 3023;
				intent.putExtra("floating_icon", true);
			} else if (preference.getKey().equals("sidelauncher_floating_icon_gesture_single_tap")) {
				requestCode = 3024;
				intent.putExtra("floating_icon", true);
			} else if (preference.getKey().equals("sidelauncher_floating_icon_gesture_double_tap")) {
				requestCode = 3025;
				intent.putExtra("floating_icon", true);
			} else if (preference.getKey().equals("sidelauncher_floating_icon_gesture_long_press")) {
				requestCode = 3026;
				intent.putExtra("floating_icon", true);
			}

			if (requestCode != -1) {
				intent.putExtra("index", requestCode);
				activityRef.get().startActivityForResult(intent, requestCode);
			}

			return true;
		}
	}

	/**
	 * Same pattern for the ignition bar gestures 1001-1006, which carry the igniation_bar extra as
	 * spelled. The two tile flick gestures 2001 and 2002 set both igniation_bar and floating_icon
	 * false.
	 */
	private static class IgnitionBarGestureClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<Activity> activityRef;

		IgnitionBarGestureClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(activityRef.get(), GestureSettingsMenuDialogActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			int requestCode = -1;
			if (preference.getKey().equals("sidelauncher_ignition_bar_gesture_scroll_horizontal")) {
				requestCode = 1001;
				intent.putExtra("igniation_bar", true);
			} else if (preference.getKey().equals(
					"sidelauncher_ignition_bar_gesture_scroll_down")) {
				requestCode = 1002;
				intent.putExtra("igniation_bar", true);
			} else if (preference.getKey().equals(
					"sidelauncher_ignition_bar_gesture_scroll_up")) {
				requestCode = 1003;
				intent.putExtra("igniation_bar", true);
			} else if (preference.getKey().equals(
					"sidelauncher_ignition_bar_gesture_single_tap")) {
				requestCode = 1004;
				intent.putExtra("igniation_bar", true);
			} else if (preference.getKey().equals(
					"sidelauncher_ignition_bar_gesture_double_tap")) {
				requestCode = 1005;
				intent.putExtra("igniation_bar", true);
			} else if (preference.getKey().equals(
					"sidelauncher_ignition_bar_gesture_long_press")) {
				requestCode = 1006;
				intent.putExtra("igniation_bar", true);
			} else if (preference.getKey().equals(
					"sidelauncher_launcher_tile_gesture_flick_down")) {
				requestCode = 2001;
				intent.putExtra("igniation_bar", false);
				intent.putExtra("floating_icon", false);
			} else if (preference.getKey().equals(
					"sidelauncher_launcher_tile_gesture_flick_up")) {
				requestCode = 2002;
				intent.putExtra("igniation_bar", false);
				intent.putExtra("floating_icon", false);
			}

			if (requestCode != -1) {
				intent.putExtra("index", requestCode);
				activityRef.get().startActivityForResult(intent, requestCode);
			}

			return true;
		}
	}

	/**
	 * Asks for confirmation, then sends MainService floating_icon_reset_size_position with index 0
	 * for the reset entry and -1 for any other key.
	 */
	private static class ResetFloatingIconClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<Activity> activityRef;

		ResetFloatingIconClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(final Preference preference) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());

			builder.setMessage(R.string.sidelauncher_floating_icon_size_position_reset_question);

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					int index = -1;
					if (preference
							.getKey()
							.equals("sidelauncher_view_floating_icon_size_position_reset")) {
						index = 0;
					}

					/* execute */
					Intent intent = new Intent(activityRef.get().getApplicationContext(),
							MainService.class);
					intent.setAction("floating_icon_reset_size_position");
					intent.putExtra("floating_icon_index", index);
					activityRef.get().startService(intent);
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setCancelable(true);

			builder.create().show();
			return true;
		}
	}

	/**
	 * After confirmation, deletes the registered_app rows for every tile slot in one transaction
	 * and sets sidelauncher_db_updated_flag. The slot count is (row count + 2) * (column count +
	 * 1) per page, times the page count setting (at least 1). With the defaults 2, 2 and "2" that
	 * is 4 * 3 * 2 = 24, so local_index 0 to 23 are removed while gesture rows such as 1001 stay.
	 */
	private static class DeleteAllItemsClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<Activity> activityRef;

		DeleteAllItemsClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			final AlertDialog dialog = new AlertDialog.Builder(activityRef.get()).create();
			dialog.setTitle(R.string.sidelauncher_delete_all_items_on_tile_title);
			dialog.setMessage(activityRef.get().getString(
					R.string.sidelauncher_delete_all_items_on_tile_question));
			/* yes */
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activityRef.get().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							SideLauncherDbHelper dbHelper = new SideLauncherDbHelper(activityRef.get()
									.getApplicationContext());
							SQLiteDatabase db = null;
							try {
								// If the database cannot be opened, the helper is closed and
								// nothing is deleted.
								db = dbHelper.getWritableDatabase();
							} catch (SQLiteException e) {
								dbHelper.close();
								return;
							}

							SharedPreferences sharedPref = PreferenceManager
									.getDefaultSharedPreferences(activityRef.get()
											.getApplicationContext());
							int pageMaxCount = Integer.parseInt(sharedPref.getString(
									"sidelauncher_max_page_count", "2"));
							int ignitionBarPageCount = pageMaxCount - 1;
							if (ignitionBarPageCount < 0) {
								ignitionBarPageCount = 0;
							}

							int iconSizePerRow = sharedPref.getInt(
									"sidelauncher_view_icon_count_per_row", 2);
							int iconSizePerColumn = sharedPref.getInt(
									"sidelauncher_view_icon_count_per_column", 2);
							int regularPageItemCount = (iconSizePerRow + 2) * (iconSizePerColumn + 1);

							int itemCount = regularPageItemCount * (1 + ignitionBarPageCount);

							db.beginTransaction();
							try {
								Cursor cursor = null;
								try {
									// Each slot is queried first and deleted only when a row
									// exists; a cursor left open by an exception is closed in
									// finally.
									for (int i = 0; i < itemCount; i++) {
										String localIndex = String.valueOf(i);
										cursor = db.query("registered_app", null,
												"local_index = ?",
												new String[] { localIndex }, null, null, null);
										if (cursor != null) {
											if (cursor.moveToFirst() == true) {
												/* delete */
												db.delete("registered_app",
														"local_index = ?",
														new String[] { localIndex });
											}
											cursor.close();
											cursor = null;
										}
									}
								} finally {
									if (cursor != null) {
										cursor.close();
									}
								}

								// endTransaction in finally commits only if
								// setTransactionSuccessful was reached; otherwise every deletion
								// is rolled back.
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}

							if (dbHelper != null) {
								dbHelper.close();
							}

							/* notify DB updated flag */
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putBoolean("sidelauncher_db_updated_flag", true);
							editor.commit();

							Toast.makeText(activityRef.get().getApplicationContext(),
									R.string.sidelauncher_delete_all_items_on_tile_done, Toast.LENGTH_SHORT).show();
							dialogInterface.dismiss();
						}

					});
			/* no */
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activityRef.get().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
						}
					});
			dialog.show();

			return true;
		}
	}

  /**
   * Row view for both checkable lists. It inflates the icon-text-checkbox layout into itself and
   * makes a tap anywhere on the row flip the checkbox, which then fires the adapter's checkbox
   * listener.
   */
  class CheckBoxItemView extends LinearLayout {
    private CheckBox checkBox;

    public CheckBoxItemView(Context context) {
      super(context);
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.checkbox_icon_text_item, this, false);
      checkBox = (CheckBox) layout.findViewById(R.id.checkBox1);
      layout.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          checkBox.setChecked(!checkBox.isChecked());
        }
      });

      addView(layout);
    }
  }

  /**
   * Holder for one stored shortcut. id stays -1 unless it was read from the _id column, and the
   * delete step skips -1.
   */
  public class AppItem2 {
    public CharSequence label;
    public Intent intent;
    public BitmapDrawable icon;
    public int id = -1;
  }

  /**
   * Row adapter for the shortcut delete dialog; getView reads each AppItem2 from appItems and its
   * flag from checkedItems.
   */
  public class AppListAdapter extends ArrayAdapter<AppItem> {
    public AppListAdapter(Context context, List<AppItem> appList) {
      super(context, 0, appList);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
      ViewHolder2 holder = null;

      if (view == null) {
        view = new CheckBoxItemView(context);
        holder = new ViewHolder2();
        holder.label = (TextView) view.findViewById(R.id.textViewAppName);
        holder.icon = (ImageView) view.findViewById(R.id.imageView1);
        holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
        view.setTag(holder);

      } else {
        holder = (ViewHolder2) view.getTag();
      }

      DisplayMetrics dm = new DisplayMetrics();
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display d = wm.getDefaultDisplay();
      d.getMetrics(dm);

      // Icon size is capped at 50 scaled pixels, as in the blacklist adapter.
      int iconSize = (int) (50 * dm.scaledDensity);
      holder.icon.setAdjustViewBounds(true);
      holder.icon.setMaxWidth(iconSize);
      holder.icon.setMaxHeight(iconSize);
      holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
      String appLabel = "";
      BitmapDrawable drawable = null;

      if (position < appItems.size()) {
        AppItem2 item = (AppItem2) appItems.get(position);
        if (item != null) {
          appLabel = item.label.toString();
          drawable = item.icon;
        }
        // A missing icon falls back to the default launcher icon.
        if (drawable == null) {
          Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
          BitmapDrawable defaultDrawable = new BitmapDrawable(bitmap);
          drawable = defaultDrawable;
        }

        holder.label.setText(appLabel);
        // Shortcut icons are rendered at 1.85 times the system app icon size before the view's
        // size cap applies.
        holder.icon.setImageDrawable(resizeIcon(drawable, 1.85f));
        // As in the blacklist adapter, the tag is set before the listener and setChecked, so the
        // listener writes to this row's checkedItems entry.
        holder.checkBox.setTag(Integer.valueOf(position));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int tag = (Integer) ((CheckBox) buttonView).getTag();
            checkedItems.set(tag, isChecked);
          }
        });

        boolean checked = checkedItems.get(position);
        holder.checkBox.setChecked(checked);
      }

      return view;
    }
  }

  static class ViewHolder2 {
    TextView label;
    ImageView icon;
    CheckBox checkBox;
  }

  /**
   * Shows the export folder path after making sure the folder exists. On API 23 and later without
   * storage write permission, it opens RequestStoragePermissionActivity instead and stops there.
   */
  private static class ExportFolderClickListener implements Preference.OnPreferenceClickListener {
    /**
     * The Activity that contains this Preference.
     */
    private WeakReference<PreferenceActivity> activityRef;

    /**
     * Create a new listener for a Preference
     * 
     * @param activity
     *          The Activity that contains this Preference
     */
    ExportFolderClickListener(PreferenceActivity activity) {
      this.activityRef = new WeakReference<PreferenceActivity>(activity);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      if (Build.VERSION.SDK_INT >= 23 
          && ContextCompat.checkSelfPermission(activityRef.get().getApplicationContext(),
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        activityRef.get().shouldShowRequestPermissionRationale(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        activityRef.get().startActivity(intent);
        return true;
      }
      // Export folder is the external storage root plus the package name, for example
      // "<root>/com.lansator.litesub".
      String exportFolderPath = Environment.getExternalStorageDirectory().getPath() + "/"
          + activityRef.get().getPackageName();
      File exportFolder = new File(exportFolderPath);
      String msg = exportFolderPath;
      // If the folder is missing and cannot be created, the dialog shows an error text instead of
      // the path.
      if (exportFolder.exists() == false) {
        if (exportFolder.mkdirs() == false) {
          msg = "Error... Check/ensure storage permission enabled.";
        }
      }
      
      // Show Dialog
      new AlertDialog.Builder(activityRef.get())
          .setMessage(msg)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          }).show();
      return true;
    }    
  }

  /**
   * After confirmation, restores the launcher database, images, shortcut database and preferences
   * from external storage and reports three of the results in one toast. It then resets purchase
   * and reload flags, reloads MainService data and the previews, and three seconds later starts
   * RestartActivity. The storage permission check works as in the export listener.
   */
  private static class RevertDbClickListener implements Preference.OnPreferenceClickListener {
    /**
     * The Activity that contains this Preference.
     */
    private WeakReference<PreferenceActivity> activityRef;

    /**
     * Create a new listener for a Preference
     * 
     * @param activity
     *          The Activity that contains this Preference
     */
    RevertDbClickListener(PreferenceActivity activity) {
      this.activityRef = new WeakReference<PreferenceActivity>(activity);
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
      if (Build.VERSION.SDK_INT >= 23 
          && ContextCompat.checkSelfPermission(activityRef.get().getApplicationContext(),
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        activityRef.get().shouldShowRequestPermissionRationale(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        activityRef.get().startActivity(intent);
        return true;
      }
      
      AlertDialog.Builder alert = new AlertDialog.Builder(activityRef.get());
      alert.setMessage(R.string.sidelauncher_revert_db_from_sd_question).setCancelable(false)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Restore from SD Card
              dialog.cancel();
              boolean successSideshortcut = false;
              boolean successImages = false;
              boolean successCommon = false;
              try {
                // The calls run in order inside one try, so an exception from the database or
                // image copy skips the remaining steps and leaves their results false.
                successCommon = SideLauncherDbHelper.copySdCardToDb(activityRef.get());
                successImages = restoreImagesFromSd(activityRef.get()); 
                // Its result is not tracked and does not appear in the summary; a backup that
                // was never written (no shortcut database yet) does not stop the settings restore.
                try {
                  ShortcutDatabase.restoreDbFromSd(activityRef.get());
                } catch (IOException e) {
                }
                
                // Unregister SharedPreferenceChangeListener
                activityRef.get().getPreferenceScreen().getSharedPreferences()
                        .unregisterOnSharedPreferenceChangeListener(
                            (SharedPreferences.OnSharedPreferenceChangeListener) activityRef.get());
                // Preferences are restored with this activity's change listener removed just
                // above, so the many writes do not each run onSharedPreferenceChanged with its
                // sleeps and service starts.
                successSideshortcut = SettingsBackup.restorePreferences((Activity) activityRef.get());
              } catch (IOException e) {
                // Any of the listed exceptions marks only the settings restore as failed.
                successSideshortcut = false;
              } catch (InvalidKeyException e) {
                successSideshortcut = false;
              } catch (NoSuchAlgorithmException e) {
                successSideshortcut = false;
              } catch (NoSuchPaddingException e) {
                successSideshortcut = false;
              } catch (ClassNotFoundException e) {
                successSideshortcut = false;
              }
              
              String resultStr;
              resultStr = activityRef.get().getResources().getString(successCommon
                  ? R.string.sidelauncher_revert_db_from_sd_sucess
                  : R.string.sidelauncher_revert_db_from_sd_failed);
              resultStr += "\n\n";
              resultStr += activityRef.get().getResources().getString(successImages
                  ? R.string.sidelauncher_revert_images_from_sd_sucess
                  : R.string.sidelauncher_revert_images_from_sd_failed);
              resultStr += "\n\n";
              resultStr += activityRef.get().getResources().getString(successSideshortcut
                  ? R.string.sidelauncher_revert_settings_from_sd_sucess
                  : R.string.sidelauncher_revert_settings_from_sd_failed);
              resultStr += "\n\n" 
                  + activityRef.get().getResources().getString(R.string.sidelauncher_revert_bkup_from_sd_final_refresh);
              Toast.makeText(activityRef.get(), resultStr, Toast.LENGTH_LONG).show();

              // Set update flags for the service restart.
              SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityRef.get());
              SharedPreferences.Editor ed = pref.edit();
              // Ad removal flags are cleared and need_to_initialize_purchase_db is requested. Both
              // app list flags are set to 0 to force reloads, and the database, background image
              // and settings-page-restart flags are raised.
              ed.putBoolean("remove_ad", false);
              ed.putBoolean("paid_item_remove_ad", false);
              ed.putBoolean("need_to_initialize_purchase_db", true);
              ed.putLong("sidelauncher_applist_db_update_flag", 0);
              ed.putLong("sidelauncher_blacklist_applist_db_update_flag", 0);
              ed.putBoolean("sidelauncher_db_updated_flag", true);
              ed.putBoolean("sidelauncher_background_image_update_flag", true);
              ed.putBoolean("start_settings_page_at_service_restart", true);
              ed.commit();
              
              MainService.loadIgnitionBarItems(activityRef.get());
              MainService.loadFloatingIconItems(activityRef.get());
              MainService.loadActionItem(activityRef.get());

              MainService.loadSounds(activityRef.get());
              // Previews are refreshed from the restored image names.
              applyBackgroundImages(activityRef.get());
              
              Runnable run = new Runnable() {
                @Override
                public void run() {
                  Intent myIntent = new Intent(activityRef.get(), RestartActivity.class);
                  myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                  activityRef.get().startActivity(myIntent);
                }
              };
              Handler handler = new Handler();
              // The Handler is created on the main thread, so RestartActivity starts there 3000 ms
              // after the toast.
              handler.postDelayed(run, 3000);
            }
          }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      AlertDialog alertDialog = alert.create();
      alertDialog.show();

      return true;    
    }
  }

  /**
   * After confirmation, copies the launcher database, images, shortcut database and preferences to
   * external storage and shows three of the results. If anything succeeded, the revert entry is
   * re-enabled according to whether a backup now exists. The storage permission check works as in
   * the export listener.
   */
  private static class SaveToSdClickListener implements Preference.OnPreferenceClickListener {
    /**
     * The Activity that contains this Preference.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Create a new listener for a Preference
     * 
     * @param activity
     *          The Activity that contains this Preference
     */
    SaveToSdClickListener(Activity activity) {
      this.activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      if (Build.VERSION.SDK_INT >= 23 
          && ContextCompat.checkSelfPermission(activityRef.get().getApplicationContext(),
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        activityRef.get().shouldShowRequestPermissionRationale(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        activityRef.get().startActivity(intent);
        return true;
      }
      
      AlertDialog.Builder alert = new AlertDialog.Builder(activityRef.get());
      alert.setMessage(R.string.sidelauncher_save_db_to_sd_question).setCancelable(false)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Copy to SD Card
              dialog.cancel();
              boolean successSideshortcut = false;
              boolean successSettings = false;
              boolean successImages = false;
              boolean successCommon = false;
              // An exception stops the remaining steps. Only the settings result is forced false
              // in the handlers, so earlier results keep their values.
              try {
                successCommon = SideLauncherDbHelper.copyDbToSdCard(activityRef.get());
                successImages = copyImagesToSd(activityRef.get());
                successSideshortcut = ShortcutDatabase.backupDbToSd(activityRef.get());
                successSettings = SettingsBackup.backupPreferences((Activity) activityRef.get());
              } catch (IOException e) {
                successSettings = false;
              } catch (NoSuchAlgorithmException e) {
                successSettings = false;
              } catch (NoSuchPaddingException e) {
                successSettings = false;
              } catch (InvalidKeyException e) {
                successSettings = false;
              }
              
              String resultStr;
              resultStr = activityRef.get().getResources().getString(successCommon
                  ? R.string.sidelauncher_save_db_to_sd_sucess
                  : R.string.sidelauncher_save_db_to_sd_failed);
              resultStr += "\n\n";
              resultStr += activityRef.get().getResources().getString(successImages
                  ? R.string.sidelauncher_save_images_to_sd_sucess
                  : R.string.sidelauncher_save_images_to_sd_failed);
              resultStr += "\n\n";
              resultStr += activityRef.get().getResources().getString(successSettings
                  ? R.string.sidelauncher_save_settings_to_sd_sucess
                  : R.string.sidelauncher_save_settings_to_sd_failed);
              Toast.makeText(activityRef.get(), resultStr, Toast.LENGTH_LONG).show();
              
              // The shortcut database result counts in this check, although the toast does not
              // report it.
              if (successCommon || successImages || successSettings || successSideshortcut) {
                Preference revertPreference = ((PreferenceActivity) activityRef.get()).findPreference(
                    "sidelauncher_revert_db_from_sd");
                revertPreference.setEnabled(SideLauncherDbHelper.hasSavedBackup(activityRef.get()));
              }
            }
          }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      AlertDialog alertDialog = alert.create();
      alertDialog.show();

      return true;    
    }  
  }

  /**
   * Inner listener that opens the activity's shortcut delete dialog through
   * showShortcutDeleteDialog.
   */
  private class DeleteShortcutClickListener implements Preference.OnPreferenceClickListener {
    /**
     * The Activity that contains this Preference.
     */
    private WeakReference<PreferenceActivity> activityRef;

    /**
     * Create a new listener for a Preference
     * 
     * @param activity
     *          The Activity that contains this Preference
     */
    DeleteShortcutClickListener(PreferenceActivity activity) {
      this.activityRef = new WeakReference<PreferenceActivity>(activity);
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
      // Action when clicked
      showShortcutDeleteDialog();
      return true;
    }
  }  
}
