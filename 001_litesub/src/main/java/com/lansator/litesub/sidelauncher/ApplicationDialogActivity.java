/*
 * Lets the user pick one launcher app from a grid dialog and stores it as a registered item at the
 * slot index passed in the "index" extra, then closes. onResume sizes a GridView from the display
 * and either loads the cached app list from AppListDatabase or, when the
 * "sidelauncher_applist_db_update_flag" preference is 0, first runs LoadAppsTask to rebuild that
 * cache from the package manager behind a progress dialog. onItemClick upserts the chosen app's
 * label, intent URI and PNG icon into the "registered_app" table and sets a preference flag
 * marking the change. Pausing finishes the activity, and onDestroy frees icon bitmaps and, when
 * opened with "isFromTile", sends a "start_tile" intent to MainService.
 */
package com.lansator.litesub.sidelauncher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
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
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.cropimage.CropImageUtils;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own grid item click listener; onResume registers it on each newly built
 * GridView.
 */
public class ApplicationDialogActivity extends Activity implements AdapterView.OnItemClickListener{
    private Context context;
    /**
     * Rows read back from AppListDatabase; replaced on every load and set to null by recycleIcons,
     * so readers must check for null.
     */
    private ArrayList<AppEntry> appList;
    private ItemAdapter adapter;
    /**
     * Id of the managed app-picker dialog used with showDialog, dismissDialog and onCreateDialog.
     */
    private final int dialogId = 1;
    private GridView gridView;
    DisplayMetrics displayMetrics;
    /**
     * Icon cell size in pixels, set in onResume before any scaling; scaleIcon renders at twice
     * these values.
     */
    private int iconWidth;
    private int iconHeight;
    /**
     * Slot index from the launching intent, written as local_index and db_register_index; -1 when
     * the extra is absent.
     */
    private int launchIndex = -1;
    ProgressDialog progressDialog = null;
    /**
     * Static, so one AppListDatabase instance is shared by every instance of this activity and
     * created lazily by whichever path needs it first.
     */
    private static AppListDatabase appDatabase;
    /**
     * True between onResume and onPause; showResult checks it so a task finishing after the
     * activity has paused does not touch the UI.
     */
    private boolean resumed = false;
    /**
     * Set from the "isFromTile" extra; decides whether onDestroy restarts the tile through
     * MainService.
     */
    private boolean fromTile = false;
    /**
     * Set by the refresh button so the next onResume rebuilds the list even when automatic updates
     * are stopped; cleared on every onResume.
     */
    private boolean reloadRequested = false;
    /**
     * One selectable app: display label, icon decoded from the cache, and the launch intent parsed
     * from its stored URI.
     */
    public class AppEntry {
        public CharSequence label;
        public Drawable icon;
        public Intent intent;
    }

    /**
     * Grid adapter that reads the outer appList on every call instead of holding a copy, so the
     * grid shows whatever list is current when it is redrawn.
     */
    public class ItemAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private Context context;

        public ItemAdapter(Context _context) {
            this.context = _context;
            this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reports zero items while appList is null, for example after recycleIcons, so the
            // grid draws empty rather than failing.
            int size = 0;
            if(appList != null) size = appList.size();

            return size;
        }

        @Override
        public Object getItem(int position) {
            Object item = null;
            if(appList != null) item = appList.get(position);

            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled cells through the ViewHolder tag so findViewById runs only when a new
         * cell is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.add_list_itemview, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView)convertView.findViewById(R.id.add_list_text);
                holder.icon = (ImageView)convertView.findViewById(R.id.add_list_imageview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // ラベル適用
            final float scaledDensity = displayMetrics.scaledDensity;
            // Caps the icon view at 50 scaled pixels; with scaledDensity 3.0 that is 150 px,
            // whatever size scaleIcon produced.
            final int preferredIconSize = (int)(50.0f * scaledDensity);

            holder.icon.setAdjustViewBounds(true);
            holder.icon.setMaxWidth(preferredIconSize);
            holder.icon.setMaxHeight(preferredIconSize);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
            if(appList != null) {
                // The position check guards against the list shrinking between a layout pass and
                // this call.
                if(position < appList.size()) {
                    holder.label.setText(appList.get(position).label);
                    holder.label.setTextColor(Color.BLACK);
                    // A new scaled bitmap is made for every bind, including reused cells.
                    Drawable scaledIcon = scaleIcon(appList.get(position).icon);

                    holder.icon.setImageDrawable(scaledIcon);
                }
            }
            return convertView;
        }
    }

    /**
     * Renders the icon into a new bitmap whose longer side is twice the cell size, keeping the
     * aspect ratio, and returns the original drawable unchanged when the cell size is not positive
     * or no bitmap can be allocated.
     */
    private Drawable scaleIcon(Drawable icon) {
        // With iconWidth and iconHeight both 266, the target box is 532 by 532.
        int imgWidth = iconWidth * 2;
        int imgHeight = iconHeight * 2;
        if(icon == null) return null;

        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();

        if( imgWidth <= 0 || imgHeight <= 0 ) {
            return icon;
        }

        // 比率固定
        final float ratio = (float)width / height;
        // Example with a 532 box: a 100 by 50 icon has ratio 2.0, so width becomes 532 and height
        // 266; a 50 by 100 icon becomes 266 by 532; a square icon fills 532 by 532.
        if( width > height ) {
            // 幅が長い場合は、幅に合わせる
            width = imgWidth;
            height = (int)(width / ratio);
        }
        else if( height > width ) {
            // 高さが長い場合は、高さに合わせる
            height = imgHeight;
            width = (int)(height * ratio);
        }
        else {
            width = imgWidth;
            height = imgHeight;
        }

        // Translucent icons need an alpha channel (ARGB_8888); fully opaque ones can use the
        // smaller RGB_565.
        Bitmap.Config config = (icon.getOpacity() != PixelFormat.OPAQUE) ?
                Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = null;
        // On OutOfMemoryError the allocation is retried once after requesting garbage collection;
        // a second failure leaves bitmap null and the unscaled icon is returned.
        try {
            bitmap = Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                bitmap = Bitmap.createBitmap(width, height, config);
            } catch (OutOfMemoryError e2) {

            }
        }
        if(bitmap != null) {

            Canvas canvas = new Canvas(bitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

            // The drawable's bounds are changed only for this draw and restored afterwards, since
            // the same drawable object stays in appList and may be drawn elsewhere.
            Rect oldBounds = new Rect();
            oldBounds.set(icon.getBounds());

            icon.setBounds(0, 0, width, height);
            icon.draw(canvas);
            icon.setBounds(oldBounds);
            BitmapDrawable resizedIcon = new BitmapDrawable(bitmap);
            return resizedIcon;
        }
        else {
            return icon;
        }
    }

    // viewの大きさを指定するメソッド
    private static void setViewSize(View view, int width, int height) {
        // Always uses LinearLayout.LayoutParams, whatever the eventual parent view is.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        view.setLayoutParams(params);
    }
    /**
     * Sent from onDestroy when the activity was opened from a tile; the extra values are fixed and
     * passed through to MainService unchanged.
     */
    private void sendStartTileIntent() {
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        // アクション設定(必須)
        intent.setAction("start_tile");
        intent.putExtra("mode", 0);
        intent.putExtra("launcher_page", -2);
        intent.putExtra("touch_index", -2);
        startService(intent);
    }

    /**
     * Recycles the bitmaps behind BitmapDrawable icons, then empties and nulls appList; any view
     * still showing one of these bitmaps must not be drawn again afterwards.
     */
    private void recycleIcons() {
        if(appList != null) {
            int i;
            int size = appList.size();
            BitmapDrawable drawable;
            for(i=0; i<size; i++) {
                AppEntry entry = appList.get(i);
                if(entry != null) {
                    Drawable icon = entry.icon;
                    if(icon != null) {
                        if(icon instanceof BitmapDrawable) {
                            drawable = (BitmapDrawable)icon;
                            Bitmap bitmap = drawable.getBitmap();
                            if(bitmap != null) bitmap.recycle();
                        }
                    }
                }
            }
            // Nulling the list makes ItemAdapter report zero items until the next load assigns a
            // new list.
            appList.clear();
            appList = null;
        }
    }
    /**
     * Rebuilds appList from the cached rows in AppListDatabase, opening and closing the database
     * around the read and freeing the previous list's bitmaps first.
     */
    private void loadAppListFromDb() {
        if(appDatabase == null) {
            appDatabase = new AppListDatabase(getApplicationContext());
        }
        if(appDatabase != null) {
            // The database is opened here and closed at the end of this method, so it is never
            // left open across calls.
            appDatabase.open();
            recycleIcons();
            appList = null;
            appList = new ArrayList<AppEntry>();
            Cursor cursor = appDatabase.queryApps();

            // 最初の行に移動
            if (cursor != null && cursor.moveToFirst()) {
                // The cursor is walked by count after moveToFirst; the finally block closes it
                // even if decoding a row throws.
                try {
                    // ロードしたデータ件数
                    final int idx = cursor.getCount();
                    for (int i = 0; i < idx; i++) {
                        // Column indexes are looked up by name on each row; the names must match
                        // what AppListDatabase.insertApp stores.
                        String label = cursor.getString(cursor.getColumnIndex("app_name"));
                        String intentUri = cursor.getString(cursor.getColumnIndex("intent"));
                        byte[] byteArray = cursor.getBlob(cursor.getColumnIndex("icon"));
                        BitmapDrawable icon = null;
                        if(byteArray != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            Bitmap bmp = null;

                            // A row whose icon blob cannot be decoded, or runs out of memory while
                            // decoding, keeps a null icon instead of aborting the load.
                            try {
                                bmp = BitmapFactory.decodeByteArray(byteArray, 0,byteArray.length,options);
                            } catch(OutOfMemoryError e) {

                            }
                            if(bmp != null) {
                                icon = new BitmapDrawable(bmp);
                                if(icon != null) {
                                    // Bounds are set to the bitmap's own pixel size so the
                                    // drawable has a defined size before scaleIcon saves and
                                    // restores them.
                                    icon.setBounds(0, 0, icon.getBitmap().getWidth(), icon.getBitmap().getHeight());
                                }
                            }
                        }
                        Intent intent = null;
                        if(intentUri != null) {
                            try {
                                // Stored intents are URIs produced by Intent.toUri; an unparsable
                                // one leaves the entry's intent null.
                                intent = Intent.parseUri(intentUri, 0);
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                        AppEntry app = new AppEntry();
                        app.label = label;
                        app.intent = intent;
                        app.icon = icon;
                        app.icon = icon;
                        appList.add(app);
                        cursor.moveToNext();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (cursor != null) {
                cursor.close();
            }
            appDatabase.close();
        }
    }

    /**
     * Wraps dismissDialog, which throws when the dialog has never been shown, so it can be called
     * from any state.
     */
    private void dismissAppDialog() {
        try {
            dismissDialog(dialogId);
        } catch(Exception e) {

        }
    }
    /**
     * Builds the picker dialog around the current gridView; onCreateDialog calls this for
     * dialogId, and cancel and dismiss are routed to the listeners below.
     */
    Dialog createAppDialog() {
        adapter = new ItemAdapter(this.context);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sidelauncher_menu_item_add_item));
        builder.setView(gridView);
        builder.setInverseBackgroundForced(true);

        AlertDialog dialog = builder.create();

        dialog.setOnCancelListener(onCancelListener);
        dialog.setOnDismissListener(onDismissListener);


        // カスタムタイトルバーを設定する
        View titleBar = ((LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.add_dialog_custom_title, null);
        // The custom title replaces the builder's title and adds a refresh button next to the
        // text.
        dialog.setCustomTitle(titleBar);
        TextView tv = (TextView)titleBar.findViewById(R.id.custom_dialog_title_textview);
        tv.setText(R.string.sidelauncher_group_applications);
        ImageView imageView = (ImageView)titleBar.findViewById(R.id.custom_dialog_title_button_imageview);
        imageView.setImageResource(R.drawable.ic_refresh_small);
        // Refresh click: close the dialog, reset the update flag to 0 and set reloadRequested so
        // the following onResume call rebuilds the cache even when automatic updates are stopped.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 以前のDialogをdismissする
                dismissDialog(dialogId);

                // app list refresh
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("sidelauncher_applist_db_update_flag", 0);

                editor.commit();
                reloadRequested = true;
                // Calling onResume directly reruns the whole setup: a new GridView is built and,
                // with the flag at 0, LoadAppsTask starts.
                onResume();
            }
        });

        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // Reads the extras bundle without a null check; both "index" and "isFromTile" have
        // defaults when the keys are missing.
        launchIndex = getIntent().getExtras().getInt("index", -1);
        fromTile = getIntent().getExtras().getBoolean("isFromTile", false);
        // Filled later in onResume from the default display; getView reads its scaledDensity.
        displayMetrics = new DisplayMetrics();
        reloadRequested = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only dialogId is handled here; other ids go to the framework default.
        if(id == dialogId) {
            return createAppDialog();
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resumed = false;
        // free resources
        recycleIcons();
        System.gc();
        // Restarts the tile only for launches that came from it, after the activity's resources
        // are released.
        if(fromTile) {
            sendStartTileIntent();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getResources();
        // The dialog is closed first so it is gone even when the position is out of range and only
        // finish runs.
        dismissAppDialog();

        if(position < appList.size())
        {
            AppEntry entry = appList.get(position);
            if(entry != null) {
                getPackageManager();
                String label = (String) entry.label;
                Drawable d = entry.icon;

                BitmapDrawable bmpdr = null;
                if(d instanceof BitmapDrawable) {
                    bmpdr = (BitmapDrawable) d;
                }
                // The slot index travels inside the saved intent URI as well as in the local_index
                // column.
                entry.intent.putExtra("db_register_index", launchIndex);
                String intentUri = entry.intent.toUri(0);

                Bitmap bmp = null;
                // Entries without a BitmapDrawable icon are stored with the app's default launcher
                // image.
                if(bmpdr == null) {
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
                } else {
                    bmp = bmpdr.getBitmap();
                }
                byte[] byteArray = null;

                ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();

                if(bmp != null) {
                   // PNG ignores the quality argument, so 100 only satisfies the signature; if no
                   // bitmap is available the icon column is stored as null.
                   bmp.compress(Bitmap.CompressFormat.PNG, 100, bmpStream);
                   byteArray = bmpStream.toByteArray();
                }

                ContentValues newValues = new ContentValues();
                newValues.put("app_name", label);
                newValues.put("intent", intentUri);
                newValues.put("icon", byteArray);
                newValues.put("visible_type", 0);
                newValues.put("item_type", 0);
                newValues.put("needConfirmation", 0);
                newValues.put("needRelaunchTile", 0);
                // local_index identifies the slot; the query below decides between updating that
                // slot and inserting it.
                newValues.put("local_index", launchIndex);

                SideLauncherDbHelper dbHelper = new SideLauncherDbHelper(context);
                // データベースのインスタンス取得
                SQLiteDatabase database = null;
                // If the database cannot be opened for writing, nothing is saved and the activity
                // closes without a toast.
                try {
                    database = dbHelper.getWritableDatabase();
                } catch (SQLiteException e) {
                    dbHelper.close();
                    finish();
                    return;
                }
                Cursor cursor = null;
                try {
                    String sIndex = String.valueOf(launchIndex);
                    cursor = database.query("registered_app", null /* all */, "local_index = ?",
                                 new String[]{sIndex} /* parms */,
                                 null /* group by */, null /* having */, null /* order by */
                                 );

                    // Upsert by slot: an existing row for this local_index is overwritten,
                    // otherwise a new row is inserted, so repeated picks for the same slot replace
                    // the earlier pick.
                    if(cursor != null && cursor.moveToFirst()) {
                        database.update("registered_app", newValues,
                                "local_index = ?", new String[]{sIndex});
                    } else {
                        database.insert("registered_app",
                                null,
                                newValues);
                    }

                    Toast.makeText(context,
                            context.getString(R.string.sidelaucher_item_registered, label),
                            Toast.LENGTH_SHORT).show();
                    // mark the item list as updated
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = pref.edit();
                    // Raised after each successful save so other code reading this preference can
                    // tell the registered items changed.
                    editor.putBoolean("sidelauncher_db_updated_flag", true);

                    editor.commit();
                } finally {
                    if(cursor != null) cursor.close();
                }
                dbHelper.close();
            }
        }
        // Runs on every path through this method, including when the position was out of range.
        finish();
    }

    /**
     * Raw AsyncTask: doInBackground rebuilds the app cache from the package manager, progress goes
     * to progressDialog, and onPostExecute reloads the list and shows the picker.
     */
    @SuppressWarnings("rawtypes")
    public class LoadAppsTask extends AsyncTask {
        Context context;
        final String logTag = "MyAsyncTask";
        public LoadAppsTask(Context context) {
            this.context = context;
        }
        @SuppressLint("NewApi")
        protected Long loadApplications(String... params) {
            List<ResolveInfo> activities = null;

            // The returned value is a constant; showResult receives it but does not read it.
            Long result = 123L;
            // メインとするアプリリスト作成
            PackageManager packageManager = getPackageManager();

            Intent mainIntent = new Intent( Intent.ACTION_MAIN, null );
            mainIntent.addCategory( Intent.CATEGORY_LAUNCHER );
            activities = packageManager.queryIntentActivities( mainIntent, 0 );
            // Sorting here fixes the order in which rows are inserted and so the order the grid
            // shows after reload.
            Collections.sort(activities, new ResolveInfo.DisplayNameComparator(packageManager));
            LayerDrawable ld;
            final PackageManager pm = ApplicationDialogActivity.this.context.getPackageManager();
            if (activities != null) {
                // アプリリストを新規作成
                if(appDatabase == null) {
                    appDatabase = new AppListDatabase(getApplicationContext());
                }
                if(appDatabase != null) {

                    appDatabase.open();
                    // clearApps runs inside the transaction, so the old rows are replaced only if
                    // the transaction is marked successful at the end.
                    appDatabase.beginTransaction();
                    appDatabase.clearApps();
                    int max = activities.size();
                    // Replaces the placeholder maximum of 100 set in onPreExecute with the real
                    // activity count.
                    if(progressDialog != null) {
                        progressDialog.setMax(max);
                    }
                    for (int i = 0; i < max; i++) {
                        ResolveInfo info = activities.get(i);
                        if(info != null) {
                            ActivityInfo activityInfo = info.activityInfo;
                            String label = activityInfo == null ? null : activityInfo.loadLabel(pm).toString();
                            // パッケージ名とクラス名を取得
                            String packageName =  (activityInfo == null) ? null : activityInfo.packageName;
                            String className =  (activityInfo == null) ? null : activityInfo.name;
                            // アイコン画像取得
                            Drawable icon;
                            try {
                                // On API 26+ an adaptive icon is flattened by drawing its
                                // background and foreground layers into an ARGB bitmap at the layered
                                // drawable's intrinsic size. That bitmap is then passed through
                                // CropImageUtils.cropBitmap.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageName != null) {
                                    try {
                                        // Only adaptive icons are flattened; other icons from
                                        // getActivityIcon are kept as returned, and a missing
                                        // package gives a null icon.
                                        icon = pm.getActivityIcon(new ComponentName(packageName, className));

                                        if(icon instanceof AdaptiveIconDrawable) {
                                            Drawable[] layers = new Drawable[2];
                                            layers[0] = ((AdaptiveIconDrawable)icon).getBackground();
                                            layers[1] = ((AdaptiveIconDrawable)icon).getForeground();

                                            ld = new LayerDrawable(layers);
                                            Bitmap bitmapW = Bitmap.createBitmap(ld.getIntrinsicWidth(),ld.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

                                            Canvas canvasW = new Canvas(bitmapW);
                                            ld.setBounds(0, 0, canvasW.getWidth(), canvasW.getHeight());
                                            ld.draw(canvasW);
                                            // The uncropped bitmap is recycled right away; only
                                            // the cropped copy is kept in the new BitmapDrawable.
                                            Bitmap croppedBmp = CropImageUtils.cropBitmap(bitmapW);
                                            bitmapW.recycle();
                                            bitmapW = null;

                                            icon = new BitmapDrawable(ApplicationDialogActivity.this.context.getResources(), croppedBmp);
                                        }
                                    } catch(NullPointerException pne) {
                                        icon = null;
                                    } catch(PackageManager.NameNotFoundException e) {
                                        icon = null;
                                    }
                                } else {
                                    icon = (activityInfo == null) ? null : activityInfo.loadIcon(pm);
                                }
                            } catch (OutOfMemoryError e) {

                                icon = null;
                            }
                            BitmapDrawable bmpdr = null;
                            // Only BitmapDrawable icons are stored as they are; any other drawable
                            // type, or a null icon, falls back to the default launcher image
                            // below.
                            if(icon instanceof  BitmapDrawable) bmpdr = (BitmapDrawable)icon;
                            if(activityInfo == null) bmpdr = null;
                            // intent作成
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory( Intent.CATEGORY_LAUNCHER );
                            // The intent targets the exact component, and the two flags start it
                            // in a new task that stays out of recents.
                            intent.setClassName(packageName,className);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                            Bitmap bmp = null;
                            if(bmpdr == null) {
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
                            } else {
                                bmp = bmpdr.getBitmap();
                            }
                            if(bmp != null) {
                                // Example: a 256 by 256 icon has 65536 pixels, over 40000, and is
                                // rescaled to 200 by 200; a 200 by 200 icon is exactly 40000 and
                                // is kept. Rescaling always produces a square.
                                if(bmp.getWidth()*bmp.getHeight() > 40000) {
                                    // shrink bitmap
                                    bmp = Bitmap.createScaledBitmap(bmp, 200, 200, true);
                                }

                                appDatabase.insertApp(label, bmp, intent);

                            } else {
                                appDatabase.insertApp(label, null, intent);
                            }
                        }

                        // Number of entries done. For example, with max 50 and i = 49 this
                        // publishes 50, so the bar fills on the last entry.
                        publishProgress(new Integer[]{i + 1});
                    }
                    // flag reset
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();
                    // Setting the flag to 1 before committing the transaction means later onResume
                    // calls read the cache instead of rebuilding it.
                    editor.putLong("sidelauncher_applist_db_update_flag", 1);

                    editor.commit();
                    appDatabase.setTransactionSuccessful();
                    appDatabase.endTransaction();
                    appDatabase.close();
                }
            }
            return result;
        }
        /**
         * Runs on the UI thread after the rebuild; only when the activity is still resumed does it
         * reload the rows, attach a fresh adapter and show the picker.
         */
        protected void showResult(Long result) {
            if(resumed) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Reading back from the database, rather than using the scan results directly,
                // keeps the grid identical to the cached path in onResume.
                loadAppListFromDb();
                gridView.setAdapter(new ItemAdapter(getApplicationContext()));
                gridView.invalidateViews();
                showDialog(dialogId);
            }
        }
        /**
         * Receives the completed-entry count from publishProgress and moves the bar.
         */
        protected void updateProgress(Integer... progress) {
            if(progressDialog != null) {
                progressDialog.setProgress(progress[0]);
            }
        }

        @SuppressLint("NewApi")
        @Override
        protected Object doInBackground(Object... params) {
            // The cast holds because onResume passes a String[] to execute.
            return this.loadApplications((String[])params);
        }
        @Override
        protected void onPreExecute() {
            // Non-cancelable horizontal bar with a provisional maximum of 100 until
            // loadApplications sets the real count.
            progressDialog = new ProgressDialog(ApplicationDialogActivity.this.context);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Updating info...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();
        }
        @Override
        protected void onCancelled() {
            // if call Cancel(), then no call onPostExecution

        }
        @Override
        protected void onPostExecute(Object result) {
            this.showResult((Long)result);
        }
        @Override
        protected void onProgressUpdate(Object[] values) {
            this.updateProgress((Integer[]) values);
        }
    }
    /**
     * Kept so onPause can cancel a rebuild that is still running.
     */
    private LoadAppsTask loadTask = null;

    /**
     * Cancelling the picker, for example with Back, closes the whole activity.
     */
    public DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            dismissAppDialog();
            finish();
        }
    };

    public DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {}
    };

    public DialogInterface.OnClickListener f_2 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {}
    };

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing resumed first makes a late showResult do nothing; the progress dialog is
        // dismissed and any running rebuild cancelled.
        resumed = false;
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(loadTask != null) {
            loadTask.cancel(true);
        }
        // The activity never survives being paused; leaving it always ends it, which also triggers
        // the tile restart in onDestroy.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // When "change_to_english" is set, English is applied to the default locale and to the
        // base context's resources before any strings are loaded.
        boolean langset_flag = prefs.getBoolean("change_to_english", false);
        if(langset_flag) {
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
               getBaseContext().getResources().getDisplayMetrics());
        }

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Refreshes the shared displayMetrics that getView reads for scaledDensity.
        display.getMetrics(displayMetrics);
        int displayWidth = (int)(displayMetrics.widthPixels );

        Resources res = getResources();
        // Cell size is 1.85 times the platform app icon size; for example 144 px becomes 266.
        int iconSize = (int)(res.getDimension(android.R.dimen.app_icon_size) * 1.85);
        iconWidth = iconSize;
        iconHeight = iconSize;

        // Example: a 1080 px wide display with 266 px cells gives 4 columns.
        int colNum = displayWidth / Math.min(iconWidth, iconHeight);

        // At least 4 columns are kept: on a 480 px display with 266 px cells colNum would be 1, so
        // cells shrink to 480 / 4 = 120 px and 4 columns are used.
        if(colNum < 4)
        {
            iconWidth = displayWidth / 4;
            iconHeight = iconWidth;
            colNum = 4;
        }

        // A new grid is built on every resume, including the refresh path that calls onResume
        // directly.
        gridView = new GridView(context);
        gridView.setNumColumns(colNum);
        gridView.setVerticalSpacing(30);
        gridView.setHorizontalSpacing(10);
        gridView.setGravity(Gravity.CENTER);
        gridView.setPadding(10, 50, 10, 10);
        gridView.setBackgroundColor(Color.WHITE);
        gridView.setOnItemClickListener(this);
        setViewSize(gridView, GridView.LayoutParams.FILL_PARENT,GridView.LayoutParams.FILL_PARENT);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long flag = pref.getLong("sidelauncher_applist_db_update_flag", 0);
        boolean isAutoStop = pref.getBoolean("sidelauncher_applist_db_update_auto_stop", false);

        // With automatic updates stopped, the cache is treated as ready unless the refresh button
        // asked for a rebuild.
        if(isAutoStop && !reloadRequested) flag = 1;
        reloadRequested = false;
        // A flag of 0 means the cache needs rebuilding; the task then loads the list and shows the
        // dialog itself, so this method returns early.
        if(flag == 0) { // if data not ready
           loadTask = new LoadAppsTask(this);
           if(loadTask != null) {
               loadTask.execute(new String[]{"Param1"});
           }
           return;
        }
        // Cache is ready: load it synchronously and show the picker.
        loadAppListFromDb();
        gridView.setAdapter(new ItemAdapter(this));
        showDialog(dialogId);
    }

    /**
     * Holds a cell's child views so getView can skip findViewById on reused cells.
     */
    static class ViewHolder {
        TextView label;
        ImageView icon;
    }
}
