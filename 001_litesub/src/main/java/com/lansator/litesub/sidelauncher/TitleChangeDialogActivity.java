/*
 * Lets the user rename one registered side launcher item and then hands control back to
 * MainService. onCreate reads the "index" extra, optionally switches resources to English, loads
 * the item's name and icon from the "registered_app" table by local_index, and shows an edit
 * dialog prefilled with the name. Saving updates the row and sets "sidelauncher_db_updated_flag".
 * Cancel, back and saving all finish the activity, and onPause finishes it too. onDestroy
 * dismisses a dialog still showing, recycles the icon bitmap and always sends a "start_tile"
 * request to MainService.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.AdScheduler;
import com.lansator.litesub.controller.MainService;

import java.util.Locale;

public class TitleChangeDialogActivity extends Activity {

    /**
     * Key matched against the local_index column both when loading and when updating. It is -1
     * when the extra is missing.
     */
    private int itemIndex = -1;
    /**
     * Stays empty when no row matches. It serves as the dialog message and as the prefilled edit
     * text.
     */
    private String appName = "";
    /**
     * Stays null when no row, no blob or no decodable image exists, and the dialog then has no
     * icon. onDestroy recycles its bitmap.
     */
    private BitmapDrawable icon = null;

    private Context context;

    /**
     * Kept so onDestroy can dismiss a dialog that is still attached when the activity goes away.
     */
    private AlertDialog titleDialog = null;

    /**
     * Finishes the activity when run, for example when posted to the handler.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Precondition: the launching intent must carry extras, because getExtras() is
        // dereferenced here without a null check.
        itemIndex = getIntent().getExtras().getInt("index", -1);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean change_to_english = prefs.getBoolean("change_to_english",false); // できれば英語モードに
        // Runs before loading and building the dialog, so the getString calls there resolve
        // English resources. Locale.setDefault also changes the default locale for the whole
        // process.
        if (change_to_english) {
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        // Loading must come first, because showTitleDialog reads appName and icon when it builds
        // the dialog.
        loadAppInfo(itemIndex);
        showTitleDialog();

        // 広告の表示チェック
        boolean remove_ad = prefs.getBoolean("remove_ad", false);
        // AdScheduler.isOpenAdDue is consulted only when "remove_ad" is false.
        if(!remove_ad){
            boolean show_ad = AdScheduler.isOpenAdDue(getApplicationContext());
            if (show_ad) {
                Locale locale = Locale.getDefault();
            }
        }

        handler = new Handler();
    }

    Handler handler = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // finish() from onPause can destroy the activity while the dialog is still showing, so the
        // dialog is dismissed here to detach its window.
        if (titleDialog != null && titleDialog.isShowing()) {
            titleDialog.dismiss();
        }

        // Recycling frees the decoded pixels. It happens after the dismiss above, so the dialog no
        // longer draws this bitmap.
        if (icon!=null) {
            Bitmap bitmap = icon.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        // Sent on every destroy, whether the name was saved, cancelled or abandoned through
        // onPause.
        sendStartTile();
    }

    /**
     * Builds the same "start_tile" request as StartShortcutActivity, but with launcher_page and
     * touch_index both fixed at -2.
     */
    private void sendStartTile() {
        Intent tile_intent = new Intent(getApplicationContext(), MainService.class);
        tile_intent.setAction("start_tile");
        tile_intent.putExtra("mode", 0);
        tile_intent.putExtra("launcher_page", -2);
        tile_intent.putExtra("touch_index", -2);
        startService(tile_intent);
    }

    private void loadAppInfo(int index){
        SideLauncherDbHelper dbHelper = new SideLauncherDbHelper(context);
        SQLiteDatabase db = null;
        try {
            // If the database cannot be opened, the method returns and appName and icon keep their
            // defaults.
            db = dbHelper.getWritableDatabase();
        } catch ( SQLiteException e ) {
            if ( dbHelper != null) dbHelper.close();
            return;
        }
        Cursor c = null;
        // The read runs inside a transaction that is marked successful at the end of the try
        // block. The finally block always closes the cursor and ends the transaction.
        db.beginTransaction();
        try {
            {
                // index で取得したい
                String [] args = {String.valueOf(index)};
                // Only the first matching row is read, so if several rows share a local_index the
                // others are ignored.
                c = db.query("registered_app", new String[]{"_id", "local_index", "app_name", "icon"}, "local_index = ?", args, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        appName = c.getString(c.getColumnIndex("app_name"));

                        // A null icon blob skips decoding and leaves icon null.
                        byte [] picture_byte = c.getBlob(c.getColumnIndex("icon"));
                        if (picture_byte!=null) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();

                            Bitmap bitmap = null;
                            try {
                                // An OutOfMemoryError while decoding is swallowed, so an oversized
                                // icon leaves bitmap null and the dialog shows without an icon.
                                bitmap = BitmapFactory.decodeByteArray(picture_byte, 0, picture_byte.length, opts);

                            } catch (OutOfMemoryError e) {

                            }

                            if (bitmap != null) {
                                // Bounds are set to the bitmap's own pixel size, for example 96x96
                                // for a 96x96 image.
                                icon = new BitmapDrawable(bitmap);
                                if (icon != null) {
                                    icon.setBounds(0, 0, icon.getBitmap().getWidth(), icon.getBitmap().getHeight());
                                }
                            }
                        }
                    }
                }
            }
            db.setTransactionSuccessful();

        } finally {
            if ( c != null ) c.close();
            db.endTransaction();
        }
        if ( dbHelper != null) dbHelper.close();
    }

    private void updateAppName(int index, String name){
        SideLauncherDbHelper dbHelper = new SideLauncherDbHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            if (dbHelper != null) dbHelper.close();
            return;
        }
        db.beginTransaction();
        Cursor c = null;
        try {
            // index で取得したい
            String[] args = {String.valueOf(index)};
            // The row's _id is looked up by local_index, and the update then targets that exact
            // _id.
            c = db.query("registered_app", new String[]{"_id", "local_index"}, "local_index = ?", args, null, null, null);
            if (c != null && c.moveToFirst()) {
                // 見つかった
                String _id = c.getString(c.getColumnIndex("_id"));

                // 更新するデータをContentValuesに保持
                ContentValues values = new ContentValues();
                values.put("app_name", name);

                // update
                String[] where_args = {_id};
                db.update("registered_app", values, "_id=?", where_args);
                // The toast shows the new name through the format string. It appears only when a
                // row was found and updated.
                Toast.makeText(context, context.getString(R.string.sidelaucher_item_registered, name), Toast.LENGTH_SHORT).show();
            }
            // ここで更新フラグを立てておく
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefs_editor = prefs.edit();
            prefs_editor.putBoolean("sidelauncher_db_updated_flag", true);
            prefs_editor.commit();
            db.setTransactionSuccessful();

        } finally {
            if (c != null) c.close();
            db.endTransaction();
        }
        if (dbHelper != null) dbHelper.close();
    }

    /**
     * Every exit path (save, cancel, dialog cancel, back key) goes through this method.
     */
    private void closeDialog() {
        finish();
    }

    private void showTitleDialog(){
        final EditText edittext = new EditText(this);
        edittext.setText(appName);
        edittext.setSingleLine();
        // Selecting the whole prefilled name means the first keystroke replaces it.
        edittext.setSelection(0, edittext.getText().length()); // これで選択

        // Typed input is capped at 30 characters.
        edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name_change_title));
        builder.setIcon(icon);
        builder.setMessage(appName);

        builder.setPositiveButton(getString(R.string.sidelauncher_background_image_settings_change), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is saved as typed, so an empty field stores an empty name.
                String name = edittext.getText().toString();
                updateAppName(itemIndex, name);

                dialog.dismiss();

                closeDialog();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                closeDialog();
            }
        });

        builder.setView(edittext);

        // Back presses and outside touches cancel the dialog, and the listener below then finishes
        // the activity.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                closeDialog();
            }
        });


        final AlertDialog dialog = builder.create();
        titleDialog = dialog;

        // When the field gains focus, the dialog window is told to keep the soft keyboard visible.
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The dialog's window is used here, not the activity's, so the keyboard
                    // setting applies to the dialog that holds the field.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // show() is called after the listeners are set, so focus events from the first layout are
        // handled.
        dialog.show();

    }

    @Override
    public void onBackPressed() {
        closeDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { // デバイス設定が変更された
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key here, so the default back handling that leads to
        // onBackPressed does not run for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the activity, for example by pressing home, finishes it and drops any unsaved
        // edit. onDestroy then dismisses the dialog and sends "start_tile".
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
