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

public class SettingsTabSideLauncherActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final int constantId = 1212433476;

    private AdView adView = null;
    private boolean isAdShown = false;

    private ProgressDialog progressDialog = null;

    private Context context;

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
     * Rasterizes the drawable so its longer side equals the platform app icon size times scale,
     * keeping the aspect ratio. The input comes back unchanged if it is null, the target size is
     * not positive, or the bitmap cannot be allocated.
     */
    private Drawable resizeIcon(Drawable icon, float scale){

        Resources res = getResources();
        int srcWidth = (int)(res.getDimension(android.R.dimen.app_icon_size) * scale);
        int srcHeight = (int)(res.getDimension(android.R.dimen.app_icon_size) * scale);

        if(icon != null){
            int iw = icon.getIntrinsicWidth();
            int ih = icon.getIntrinsicHeight();
            int dw = srcWidth;
            int dh = srcHeight;

            if(dw > 0 && dh > 0){
                // For example, a 96x48 icon has ratio 2.0, so with a 72px target it becomes 72x36.
                // A tall icon keeps dh and shrinks dw instead, and a square one keeps both.
                float dra = (float)iw / ih;

                if(iw > ih){
                    dh = (int)(dw / dra);
                }
                else if(ih > iw){
                    dw = (int)(dh * dra);
                }

                Bitmap bmp = null;
                Bitmap.Config newConfig;
                // Translucent icons need an alpha channel. Opaque ones use RGB_565, which takes 2
                // bytes per pixel instead of 4.
                if(icon.getOpacity() != PixelFormat.OPAQUE){
                    newConfig = Bitmap.Config.ARGB_8888;
                }
                else{
                    newConfig = Bitmap.Config.RGB_565;
                }

                try{
                    bmp = Bitmap.createBitmap(dw, dh, newConfig);
                }catch(OutOfMemoryError e){
                    // After a single retry following a GC, bmp stays null, so the unscaled
                    // drawable is returned.
                    System.gc();
                    try{
                        bmp = Bitmap.createBitmap(dw, dh, newConfig);
                    }catch(OutOfMemoryError e2){
                        // keep the original drawable
                    }
                }

                if(bmp != null){

                    Canvas cvs = new Canvas(bmp);
                    // Enables bitmap filtering so a bitmap-backed icon is smoothed when scaled.
                    cvs.setDrawFilter((new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0)));
                    // Drawing uses the current bounds, so they are set to the target size and then
                    // restored. That way the caller's drawable keeps its own layout.
                    Rect currentBounds = new Rect();
                    currentBounds.set(icon.getBounds());
                    icon.setBounds(0, 0, dw, dh);

                    icon.draw(cvs);
                    icon.setBounds(currentBounds);
                    icon = new BitmapDrawable(bmp);
                }
            }
        }
        return icon;
    }

    /**
     * Returns app_name from the first row whose local_index matches, or null if there is no such
     * row or the database cannot be opened. Any later matching rows are ignored.
     */
    private String getAppNameByIndex(int index) {
        com.lansator.litesub.sidelauncher.RegisteredAppDbHelper dbHelper = new com.lansator.litesub.sidelauncher.RegisteredAppDbHelper(context);
        String appName = null;
        SQLiteDatabase db = null;
        try{
            db = dbHelper.getWritableDatabase();
        }
        catch(SQLiteException e){
            dbHelper.close();
            return null;
        }
        Cursor cursor = null;
        String whereVal[] = {String.valueOf(index)};
        try{
            cursor = db.query("registered_app", null, "local_index = ?", whereVal, null, null, null);
            if (cursor != null && cursor.moveToFirst()){

                int appNameColIndex = cursor.getColumnIndex("app_name");
                appName = cursor.getString(appNameColIndex);
            }
        } finally{
            if(cursor != null) cursor.close();
        }
        dbHelper.close();

        return appName;
    }

    private void sendTempMarkBar(int index, boolean longPressed) {
        Intent it = new Intent(getApplicationContext(), MainService.class);
        it.putExtra("bar_index", index);
        // The extra is only present for a long press, so its absence means a short press.
        if(longPressed == true) it.putExtra("is_long", true);
        it.setAction("temp_mark_bar");
        startService(it);
    }

    /**
     * Holds the activity weakly so the listener does not keep it alive. The value from get() is
     * passed on as is.
     */
    private class ActivityIndexZeroClickListener implements Preference.OnPreferenceClickListener{
        private WeakReference<SettingsTabSideLauncherActivity> activity = null;
        ActivityIndexZeroClickListener(SettingsTabSideLauncherActivity activity){
            this.activity = new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference arg0) {

            checkAppListUpdate(activity.get(), 0);
            return true;
        }
    }

    private class ActivityIndexOneClickListener implements Preference.OnPreferenceClickListener{
        private WeakReference<SettingsTabSideLauncherActivity> activity = null;
        ActivityIndexOneClickListener(SettingsTabSideLauncherActivity activity){
            this.activity = new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference arg0) {

            checkAppListUpdate(activity.get(), 1);
            return true;
        }
    }

    /**
     * Lists every stored app with its label, package and decoded icon. The shared AppListDatabase
     * is opened and closed on each call. Rows with no icon blob get a null icon.
     */
    private List<AppItem> loadAppItems(boolean excludeSelf) {

        if (appDatabase == null) {
            appDatabase = new com.lansator.litesub.sidelauncher.AppListDatabase(getApplicationContext());
        }

        appDatabase.open();
        List<AppItem> list = new ArrayList<AppItem>();
        Cursor cursor = appDatabase.queryAll();
        if (cursor != null && cursor.moveToFirst()) {
            try {

                int count = cursor.getCount();
                // Reads exactly getCount() rows and advances at the end of each pass. Any continue
                // added inside the loop must still call moveToNext.
                for (int i = 0; i < count; i++) {

                    int appNameColIndex = cursor.getColumnIndex("app_name");
                    String appName = cursor.getString(appNameColIndex);

                    int pkgNameColIndex = cursor.getColumnIndex("pkg_name");
                    String pkgName = cursor.getString(pkgNameColIndex);

                    int iconColIndex = cursor.getColumnIndex("icon");
                    byte[] iconBytes = cursor.getBlob(iconColIndex);

                    BitmapDrawable icon = null;
                    if (iconBytes != null) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();

                        Bitmap bmp = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, opts);
                        icon = new BitmapDrawable(bmp);
                        if (icon != null) {
                            Bitmap iconBmp = icon.getBitmap();
                            icon.setBounds(0, 0, iconBmp.getWidth(), iconBmp.getHeight());
                        }
                    }

                    // this app itself is left out when excludeSelf is set
                    boolean addItem = true;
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
        }
        appDatabase.close();

        return list;
    }

    public class AppItem {
        public CharSequence label;
        public Drawable icon;
        public String packageName;
    }

    public class AppItem2 {
        public CharSequence label;
        public Intent intent;
        public BitmapDrawable icon;
        public int id = -1;
    }

    private static class IconSizeClickListener implements Preference.OnPreferenceClickListener{
        private WeakReference<Activity> activity = null;

        IconSizeClickListener(Activity activity){
            this.activity = new WeakReference<Activity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            // The size-change key is the only one that maps to index 0. Every other key sends -1.
            int index = -1;
            if(preference.getKey().equals("sidelauncher_view_floating_icon_size_change")) index = 0;

            Intent itStartService = new Intent(activity.get().getApplicationContext(), MainService.class);
            itStartService.setAction("floating_icon_start_size_change_mode");
            itStartService.putExtra("floating_icon_index", index);
            activity.get().startService(itStartService);
            return true;
        }

    }

    private static class FloatingIconImageClickListener implements Preference.OnPreferenceClickListener{
        private WeakReference<SettingsTabSideLauncherActivity> activity = null;

        FloatingIconImageClickListener(SettingsTabSideLauncherActivity activity){
            this.activity = new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            if(preference.getKey().equals("sidelauncher_view_floating_icon_image_change")){
                this.activity.get().showIconPickerDialog(501);
            }
            return true;
        }
    }

    /**
     * Rebuilds appItems and checkedItems from the shortcut table. The two lists stay
     * index-aligned, one Boolean per AppItem2, so checkedItems.get(i) always refers to
     * appItems.get(i). The delete code relies on this.
     */
    private void showShortcutDeleteDialog(){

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
                            // An out-of-memory decode leaves the icon null, but the shortcut is
                            // still listed so it can be deleted.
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

                        // The intent stays null if the stored URI is missing or cannot be parsed.
                        // The item is kept either way.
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
                        checkedItems.add(false);

                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }

            appDatabase.close();
        }

        ListView listView = new ListView(context);
        // On API levels below 11 the list gets a white background and a transparent cache color
        // hint. This keeps rows from being drawn with the wrong color while scrolling.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            listView.setBackgroundColor(Color.WHITE);
            listView.setCacheColorHint(0x00000000);
        }
        final AppListAdapter adapter = new AppListAdapter(context, appItems);

        LinearLayout layout3 = new LinearLayout(getApplicationContext());

        LayoutInflater inflater2 = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // The root is passed with attachToRoot false so the header's layout params resolve against
        // the ListView without being added to it here.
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

        // The header must be added before setAdapter, because older platform versions reject
        // addHeaderView after an adapter is set.
        listView.addHeaderView(header);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setView(listView);
        // The positive button has no listener here, so a click does not auto-dismiss the dialog.
        // The real handler is attached after show(), which is the point where getButton stops
        // returning null.
        builder.setPositiveButton(R.string.newshortcut_delete_from_db, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.show();

        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // With no shortcuts there is nothing to delete, so the button is hidden. It still gets its
        // listener.
        if(appItems.size() == 0){
            btnPositive.setVisibility(View.GONE);
        }

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean checked = false;
                if(checkedItems != null){
                    for(int i = 0; i < checkedItems.size();i++){
                        if(checkedItems.get(i) == true){
                            checked = true;
                        }
                    }
                }
                // If nothing is checked, the click does nothing and the list dialog stays open.
                if(!checked) return;

                // 削除するかの確認ダイアログ
                new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.newshortcut_delete_from_db) + "?")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // Both dialogs are closed before the deletes run.
                        dialog.dismiss();
                        di.dismiss();
                        if(checkedItems != null){
                            com.lansator.litesub.sidelauncher.ShortcutDatabase db = new com.lansator.litesub.sidelauncher.ShortcutDatabase(context);
                            if(db != null){
                                db.open();
                                // All deletes happen in one transaction, so the checked shortcuts
                                // are committed together.
                                db.beginTransaction();
                                for(int i = 0; i < checkedItems.size();i++){
                                    if(checkedItems.get(i) == true){
                                        int id = ((AppItem2) appItems.get(i)).id;
                                        // An id of -1 is the AppItem2 default and is never sent to
                                        // deleteShortcut.
                                        if(id != -1) db.deleteShortcut(id);
                                    }
                                }
                            }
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

    private class DeleteShortcutClickListener implements Preference.OnPreferenceClickListener{
        private WeakReference<PreferenceActivity> activity = null;
        private DeleteShortcutClickListener(PreferenceActivity activity){
            this.activity = new WeakReference<PreferenceActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference arg0) {

            showShortcutDeleteDialog();
            return true;
        }
    }

    com.lansator.litesub.sidelauncher.AppListDatabase appDatabase = null;
    /**
     * Raw list holding AppItem2 entries, which is why they are cast on read. It is rebuilt on each
     * delete dialog.
     */
    ArrayList appItems = null;
    /**
     * Parallel to appItems, with one checked flag per shortcut.
     */
    List<Boolean> checkedItems;
    private List<Boolean> checkedStates;
    private List<AppItem> appItems2;
    /**
     * Reset on every checkAppListUpdate call. While it is false, the auto-stop setting can bypass
     * reloading.
     */
    private boolean changed = false;

    /**
     * Decides whether the app list is reloaded in the background or the dialog opens directly from
     * stored data.
     */
    private void checkAppListUpdate(Activity activity, int index){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        long time = sharedPref.getLong("sidelauncher_blacklist_applist_db_update_flag", 0);
        // When auto-stop is on and nothing has changed, time is forced to a nonzero value so the
        // reload is skipped even if the stored flag is 0.
        if(sharedPref.getBoolean("sidelauncher_applist_db_update_auto_stop", false) == true && changed == false){
            time = 1;
        }
        // 変更フラグをリセット
        changed = false;

        // A fresh list per call, so check states from a previous dialog are not carried over.
        checkedStates = new ArrayList<Boolean>();

        // A stored flag of 0 means the list must be rebuilt. Any nonzero value reuses the stored
        // list.
        if(time == 0){
            // 別スレッドでアプリ一覧を読み込む
            new AppListLoadTask(activity, index).execute("Param1");

        } else{
            showBlacklistDialog(activity, index);
        }
    }
}
