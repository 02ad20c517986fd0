/*
 * Shows a settings menu for one side-launcher slot as a list dialog built from extras in the
 * launching intent. Picking an entry does one of three things: it opens another activity for that
 * slot, opens the system app-details screen, or writes a change to the slot's row in the
 * registered_app table. After a table change it restarts the tile through MainService. Each
 * database writer opens its own helper, runs one query and then an update or insert inside a
 * transaction, and sets the sidelauncher_db_updated_flag preference. onCreate reads the extras,
 * onResume loads a plugin and shows the dialog, and onPause dismisses any sub-dialog and finishes
 * the activity.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.AdScheduler;
import com.lansator.litesub.controller.DebugLog;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.settings.ColorPickerDialog;
import com.lansator.litesub.settings.SettingsTabControllerActivity;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class MenuDialogActivity extends Activity {
	/**
	 * Set to the activity itself in onCreate, so dialogs, toasts and database helpers created from
	 * it are tied to this activity.
	 */
	private Context appContext;
	/**
	 * The only managed dialog id; showDialog, dismissDialog and onCreateDialog all use this value.
	 */
	private final int dialogId = 1;
	/**
	 * Slot index from the "index" extra, or -1 when absent; used as the local_index key in every
	 * database write.
	 */
	private int tileIndex = -1;
	private String packageName = null;
	/**
	 * True when the slot is occupied; it gates the reset, info, icon, title, color, relaunch and
	 * confirmation entries.
	 */
	private boolean hasIntent = false;
	/**
	 * A value of 1 leaves out the change-icon entry.
	 */
	private int itemType = 0;
	/**
	 * Uses 1 to mean checked; it seeds the confirmation checkbox and is not updated when the box
	 * is toggled.
	 */
	private int needConfirmation = 0;
	/**
	 * Uses 1 to mean checked; it seeds the relaunch checkbox and, like needConfirmation, stays at
	 * its extra value.
	 */
	private int needRelaunchTile = 0;
	/**
	 * Starting color handed to the color picker.
	 */
	private int bgColor = 0;
	/**
	 * At most one picker is kept; an older one is dismissed and cleared before a new one replaces
	 * it, and again in onPause.
	 */
	private ColorPickerDialog colorPicker = null;
	/**
	 * Shared by both the confirmation and the relaunch dialogs, so opening one closes the other.
	 */
	private AlertDialog confirmDialog = null;
	/**
	 * When true, the change-confirmation entry is left out of the menu.
	 */
	private boolean cannotConfirm = false;

	/**
	 * One menu row: a localized title, an optional icon, and the actionType code that
	 * clickListener switches on.
	 */
	public class MenuItem2 {
		public final CharSequence title;
		public final Drawable icon;
		public final int actionType;

		public MenuItem2(Resources res, int titleId, int iconId, int actionType) {
			this.title = res.getString(titleId);
			// An iconId of -1 means no icon, so the drawable lookup is skipped and the row shows
			// text only.
			this.icon = (iconId != -1) ? res.getDrawable(iconId) : null;
			this.actionType = actionType;
		}
	}

	/**
	 * Filled by the MenuAdapter constructor; clickListener indexes it by list position, so append
	 * order here is display order.
	 */
	private final ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
	private MenuAdapter menuAdapter;
	Handler handler = null;

	/**
	 * Supplies the menu rows and renders each one as a TextView inflated from add_list_item.
	 */
	public class MenuAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		/**
		 * Reads hasIntent, packageName, itemType and cannotConfirm, so it must run after onCreate
		 * has copied the extras. Example: an occupied slot with a package name, itemType 0 and
		 * cannotConfirm false yields 13 rows with codes 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 10, 12.
		 * An empty slot yields six rows: codes 0 to 4 and 12.
		 */
		public MenuAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Resources res = context.getResources();

			menuItems.add(new MenuItem2(res,
					R.string.sidelauncher_group_applications,
					R.drawable.ic_launcher_application,
					0));

			menuItems.add(new MenuItem2(res,
					R.string.sidelauncher_group_shortcuts,
					R.drawable.ic_launcher_shortcut,
					1));

			menuItems.add(new MenuItem2(res,
					R.string.sidelauncher_group_widgets,
					R.drawable.ic_launcher_appwidget,
					2));
			menuItems.add(new MenuItem2(res,
					R.string.sidelauncher_group_actions,
					R.drawable.ic_add_action,
					3));

			menuItems.add(new MenuItem2(res, R.string.app_name_hide,
					R.drawable.ic_hide_white,
					4));

			// Options that only make sense for an occupied slot
			if (hasIntent) {
				menuItems
						.add(new MenuItem2(
								res,
								R.string.app_name_reset,
								R.drawable.ic_menu_revert,
								5));
				// App info needs a package to open, so this entry appears only when one was passed
				// in.
				if (packageName != null) {
					menuItems.add(new MenuItem2(res,
							R.string.app_name_appinfo,
							R.drawable.ic_menu_info,
							6));
				}
				if (itemType != 1) {
					menuItems
							.add(new MenuItem2(
									res,
									R.string.app_name_change_icon,
									R.drawable.ic_menu_crop,
									7));
				}
				menuItems
						.add(new MenuItem2(
								res,
								R.string.app_name_change_title,
								R.drawable.ic_menu_edit,
								8));
				menuItems
						.add(new MenuItem2(
								res,
								R.string.sidelauncher_change_bgcolor_title,
								R.drawable.yellowstar,
								9));
				// Code 11 is added before code 10, so the relaunch row is shown above the
				// confirmation row.
				menuItems
						.add(new MenuItem2(
								res,
								R.string.sidelauncher_change_relaunch_tile,
								R.drawable.ic_menu_back,
								11));
				if (!cannotConfirm) {
					menuItems
							.add(new MenuItem2(
									res,
									R.string.change_confirmation_type,
									R.drawable.ic_menu_help,
									10));
				}
			}

			// Added outside the hasIntent block, so settings is always the last row whatever the
			// slot state.
			menuItems
					.add(new MenuItem2(
							res,
							R.string.app_name_goto_settings,
							R.drawable.ic_menu_settings,
							12));
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The recycled view is cast straight to TextView, so the root of add_list_item must be a
		 * TextView. Code 10 is drawn in dark cyan (0,100,100), code 12 in dark green (0,100,0),
		 * and every other row in dark gray.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem2 menuItem = (MenuItem2) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.add_list_item, parent,
						false);
			}
			TextView textView = (TextView) convertView;
			// Tags the row with its item so the view carries its own MenuItem2.
			textView.setTag(menuItem);
			textView.setText(menuItem.title);
			textView.setTextColor((menuItem.actionType == 10) ? Color
					.argb(0xFF, 0, 100, 100)
					: (menuItem.actionType == 12) ? Color
							.argb(0xFF, 0, 100, 0) : Color.DKGRAY);
			textView.setCompoundDrawablesWithIntrinsicBounds(menuItem.icon,
					null, null, null);
			return convertView;
		}
	}

	/**
	 * Marks the slot hidden by setting visible_type to 1 on the row whose local_index matches; if
	 * no row matches, it inserts a new row with visible_type 1. If a writable database cannot be
	 * opened, it returns without any change.
	 */
	private void hideSlot(int TileIndex) {
		Context context = appContext;
		SideLauncherDbHelper helper = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			helper = new SideLauncherDbHelper(context);
			try {
				// On an open failure the helper is closed here, because the return skips the close
				// at the end of the method.
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				helper.close();
				return;
			}
			db.beginTransaction();

			try {
				// Example: slot 3 becomes the selection argument "3" for local_index.
				String sql = String.valueOf(TileIndex);
				c = db.query("registered_app", new String[] {
						"_id", "local_index" }, "local_index = ?",
						new String[] { sql }, null, null, null);
				if (c != null && c.moveToFirst()) {
					int count = c.getCount();

					int id;
					String idStr;
					int local_index;
					id = c.getColumnIndex("_id");
					// Only the first matching row's _id is used, so the update touches that row
					// alone.
					idStr = c.getString(id);
					local_index = c.getInt(c.getColumnIndex("local_index"));

					ContentValues values = new ContentValues();
					values.put("visible_type", 1);
					db.update("registered_app", values,
							"_id=?", new String[] { idStr });

				} else {
					ContentValues values = new ContentValues();
					values.put("visible_type", 1);
					values.put("local_index", tileIndex);

					db.insert("registered_app", null, values);

				}
				SharedPreferences pref;
				SharedPreferences.Editor editor;
				// The flag is committed synchronously inside the transaction block, before the
				// transaction is marked successful.
				pref = PreferenceManager.getDefaultSharedPreferences(context);
				editor = pref.edit();
				editor.putBoolean("sidelauncher_db_updated_flag", true);
				editor.commit();

			} finally {
				if (c != null)
					c.close();
			}
			// Reached only if the query, write and flag commit did not throw; otherwise
			// endTransaction below rolls the change back.
			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		if (helper != null)
			helper.close();
	}

	/**
	 * Stores a new background color for the slot, updating the first matching row or inserting
	 * one, in the same way as hideSlot.
	 */
	private void setBgColor(int TileIndex, int bg_color) {
		Context context = appContext;
		SideLauncherDbHelper helper = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			helper = new SideLauncherDbHelper(context);
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				helper.close();
				return;
			}

			db.beginTransaction();
			try {
				String sql = String.valueOf(TileIndex);
				c = db.query("registered_app", new String[] {
						"_id", "local_index" }, "local_index = ?",
						new String[] { sql }, null, null, null);
				if (c != null && c.moveToFirst()) {
					int count = c.getCount();

					int id;
					String idStr;
					int local_index;
					id = c.getColumnIndex("_id");
					idStr = c.getString(id);
					local_index = c.getInt(c.getColumnIndex("local_index"));

					ContentValues values = new ContentValues();
					values.put("bg_color", bg_color);
					db.update("registered_app", values,
							"_id=?", new String[] { idStr });

				} else {
					ContentValues values = new ContentValues();
					values.put("bg_color", bg_color);
					values.put("local_index", tileIndex);

					db.insert("registered_app", null, values);
				}
				SharedPreferences pref;
				SharedPreferences.Editor editor;
				pref = PreferenceManager.getDefaultSharedPreferences(context);
				editor = pref.edit();
				editor.putBoolean("sidelauncher_db_updated_flag", true);
				editor.commit();
			} finally {
				if (c != null)
					c.close();

			}
			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		if (helper != null)
			helper.close();
	}

	/**
	 * Stores the relaunch choice as 1 or 0 in needRelaunchTile, updating the first matching row or
	 * inserting one.
	 */
	private void setRelaunchTile(int TileIndex, boolean needRelaunchTile) {
		Context context = appContext;
		SideLauncherDbHelper helper = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			helper = new SideLauncherDbHelper(context);
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				helper.close();
				return;
			}

			db.beginTransaction();
			try {
				String sql = String.valueOf(TileIndex);
				c = db.query("registered_app", new String[] {
						"_id", "local_index" }, "local_index = ?",
						new String[] { sql }, null, null, null);
				if (c != null && c.moveToFirst()) {
					int count = c.getCount();

					int id;
					String idStr;
					int local_index;
					id = c.getColumnIndex("_id");
					idStr = c.getString(id);
					local_index = c.getInt(c.getColumnIndex("local_index"));

					ContentValues values = new ContentValues();
					values.put("needRelaunchTile", needRelaunchTile ? 1 : 0);
					db.update("registered_app", values,
							"_id=?", new String[] { idStr });

				} else {
					ContentValues values = new ContentValues();
					values.put("needRelaunchTile", needRelaunchTile ? 1 : 0);
					values.put("local_index", tileIndex);

					db.insert("registered_app", null, values);
				}
				SharedPreferences pref;
				SharedPreferences.Editor editor;
				pref = PreferenceManager.getDefaultSharedPreferences(context);
				editor = pref.edit();
				editor.putBoolean("sidelauncher_db_updated_flag", true);
				editor.commit();
			} finally {
				if (c != null)
					c.close();

			}
			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		if (helper != null)
			helper.close();
	}

	/**
	 * dismissDialog throws if the menu was never shown through showDialog; the catch lets every
	 * listener call this whatever the menu's state.
	 */
	private void dismissMenu() {
		try {
			dismissDialog(dialogId);
		} catch (Exception e) {

		}
	}

	/**
	 * Deletes every row whose local_index matches; the query only checks that one exists. The flag
	 * is set even when nothing was deleted.
	 */
	private void resetSlot(int TileIndex) {
		Context context = appContext;
		SideLauncherDbHelper helper = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			helper = new SideLauncherDbHelper(context);
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				helper.close();
				return;
			}
			db.beginTransaction();
			try {
				String sql = String.valueOf(TileIndex);
				c = db.query("registered_app", null,
						"local_index = ?", new String[] { sql }, null, null,
						null);
				if (c != null && c.moveToFirst()) {
					db.delete("registered_app",
							"local_index = ?", new String[] { sql });

				}
				SharedPreferences pref;
				SharedPreferences.Editor editor;
				pref = PreferenceManager.getDefaultSharedPreferences(context);
				editor = pref.edit();
				editor.putBoolean("sidelauncher_db_updated_flag", true);
				editor.commit();
			} finally {
				if (c != null)
					c.close();
			}
			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		if (helper != null)
			helper.close();
	}

	/**
	 * Stores the confirmation choice as 1 or 0 in needConfirmation, updating the first matching
	 * row or inserting one.
	 */
	private void setConfirmation(int TileIndex, boolean NeedConfirmation) {
		Context context = appContext;
		SideLauncherDbHelper helper = null;
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			helper = new SideLauncherDbHelper(context);
			try {
				db = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				helper.close();
				return;
			}

			db.beginTransaction();
			try {
				String sql = String.valueOf(TileIndex);
				c = db.query("registered_app", new String[] {
						"_id", "local_index" }, "local_index = ?",
						new String[] { sql }, null, null, null);
				if (c != null && c.moveToFirst()) {
					int count = c.getCount();

					int id;
					String idStr;
					int local_index;
					id = c.getColumnIndex("_id");
					idStr = c.getString(id);
					local_index = c.getInt(c.getColumnIndex("local_index"));

					ContentValues values = new ContentValues();
					values.put("needConfirmation", NeedConfirmation ? 1 : 0);
					db.update("registered_app", values,
							"_id=?", new String[] { idStr });

				} else {
					ContentValues values = new ContentValues();
					values.put("needConfirmation", NeedConfirmation ? 1 : 0);
					values.put("local_index", tileIndex);

					db.insert("registered_app", null, values);
				}
				SharedPreferences pref;
				SharedPreferences.Editor editor;
				pref = PreferenceManager.getDefaultSharedPreferences(context);
				editor = pref.edit();
				editor.putBoolean("sidelauncher_db_updated_flag", true);
				editor.commit();
			} finally {
				if (c != null)
					c.close();

			}
			db.setTransactionSuccessful();

		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		if (helper != null)
			helper.close();
	}

	/**
	 * Sends start_tile to MainService with mode 0 and -2 for launcher_page and touch_index, then
	 * finishes this activity. Every path that leaves the menu after a change ends here.
	 */
	private void startTileService() {
		Intent intent = new Intent(getApplicationContext(), MainService.class);
		intent.setAction("start_tile");
		intent.putExtra("mode", 0);
		intent.putExtra("launcher_page", -2);
		intent.putExtra("touch_index", -2);

		startService(intent);
		finish();

	}

	/**
	 * Sends the same intent and finishes just as startTileService does, wrapped as a Runnable so
	 * it can be posted to handler.
	 */
	private Runnable restartTileRunnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(getApplicationContext(),
					MainService.class);
			intent.setAction("start_tile");
			intent.putExtra("mode", 0);
			intent.putExtra("launcher_page", -2);
			intent.putExtra("touch_index", -2);

			startService(intent);
			finish();
		}
	};

	/**
	 * The launching intent must carry extras, because the bundle is read without a null check;
	 * each missing key falls back to the default given here.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = MenuDialogActivity.this;
		{
			Bundle b = getIntent().getExtras();
			tileIndex = b.getInt("index", -1);
			packageName = b.getString("packageName");
			hasIntent = b.getBoolean("hasIntent");
			bgColor = b.getInt("bg_color", 0);
			itemType = b.getInt("item_type", 0);
			needRelaunchTile = b.getInt("needRelaunchTile", 0);
			needConfirmation = b.getInt("needConfirmation", 0);
			cannotConfirm = b.getBoolean("cannot_confirm", false);
		}
		sendBroadcast(new Intent(
				"com.lansator.litesub.sidelauncher.AppWidgetSheetActivity.STOP_ACTIVITY"));

		Context context = getApplicationContext();

		// True when remove_ad is false or was never set.
		final boolean IS_FREE_VERSION = !PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean("remove_ad",
						false);
		if (IS_FREE_VERSION && AdScheduler.isOpenAdDue(context)) {
			Locale.getDefault();
		}

		// Created in onCreate, so it is bound to the main thread's looper.
		handler = new Handler();

	}

	/**
	 * Managed-dialog callback: the first showDialog(dialogId) builds the menu through
	 * createMenuDialog, and any other id goes to the base class.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case dialogId:
			dialog = createMenuDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Any open picker or checkbox dialog is dismissed before finishing so no window outlives the
	 * activity. The menu therefore never survives leaving the foreground, and reopening it needs a
	 * fresh launch.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (colorPicker != null) {
			if (colorPicker.getDialog() != null) {
				colorPicker.getDialog().dismiss();
			}
			colorPicker = null;
		}
		if (confirmDialog != null) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		finish();

	}

	protected void onResume() {
		super.onResume();
		// On failure the plugin loader calls finish, but execution still reaches showDialog below.
		loadUtilityPlugin(this);

		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean isEnglish = mPrefs.getBoolean("change_to_english", false);
		// The English locale is applied to the base context's resources before showDialog, so the
		// titles read by MenuAdapter come out in English.
		if (isEnglish) {
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());

		}
		showDialog(dialogId);
	}

	/**
	 * Runs on back press or an outside touch: it closes the menu and restarts the tile, which also
	 * finishes the activity.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dismissMenu();
			startTileService();

		}
	};
	public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {

		}
	};

	/**
	 * Builds a fresh adapter, so the rows reflect the current fields; row clicks go to
	 * clickListener and the negative button restarts the tile.
	 */
	Dialog createMenuDialog() {
		menuAdapter = new MenuAdapter(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.sidelauncher_menu_item_setting_item));

		builder.setAdapter(menuAdapter, clickListener);

		builder.setInverseBackgroundForced(true);

		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startTileService();
					}
				});

		return dialog;
	}

	/**
	 * Maps the clicked position to menuItems; a position out of range gives code -1, and the
	 * default case returns without finishing. Launch entries break out of the switch and reach
	 * finish below. Entries that write the database or open a sub-dialog return early, because
	 * startTileService or the sub-dialog's listeners finish the activity instead.
	 */
	public DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int position) {
			Resources res = getResources();
			MenuItem2 menuItem = null;
			if (menuItems != null && position < menuItems.size()) {
				menuItem = (MenuItem2) menuItems.get(position);
			}
			dismissMenu();
			int groupId = -1;
			if (menuItem != null) {
				groupId = menuItem.actionType;
			}
			Intent intent;
			switch (groupId) {
			case 0: // add application
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(appContext,
						com.lansator.litesub.sidelauncher.ApplicationDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				// The target activity gets the slot index and isFromTile set to true.
				intent.putExtra("index", tileIndex);
				intent.putExtra("isFromTile", true);

				// Only this case catches launch failures; it shows a toast and then still reaches
				// finish.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(appContext, "ActivityNotFound",
							Toast.LENGTH_SHORT).show();

				} catch (SecurityException e) {
					Toast.makeText(appContext, "SecurityException",
							Toast.LENGTH_SHORT).show();

				}
				break;
			case 1: // add shortcut
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(appContext,
						com.lansator.litesub.sidelauncher.ShortCutDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("index", tileIndex);
				intent.putExtra("isFromTile", true);
				startActivity(intent);
				break;

			case 2: // add app widget

				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(appContext,
						com.lansator.litesub.sidelauncher.AppWidgetDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("index", tileIndex);
				intent.putExtra("isFromTile", true);

				startActivity(intent);
				break;
			case 3: // add action

				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(appContext,
						com.lansator.litesub.sidelauncher.AddActionDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("index", tileIndex);
				intent.putExtra("isFromTile", true);

				startActivity(intent);
				break;

			case 4: // hide slot
				// Writes visible_type and then restarts the tile, so the launcher picks up the
				// change.
				hideSlot(tileIndex);
				Toast.makeText(
						appContext ,
						appContext
								.getString(R.string.sidelauncher_slot_hiden),
						Toast.LENGTH_SHORT).show();
				startTileService();

				return;

			case 5: // reset slot
				resetSlot(tileIndex);
				Toast.makeText(
						appContext,
						appContext
								.getString(R.string.sidelauncher_slot_reset),
						Toast.LENGTH_SHORT).show();
				startTileService();
				return;
			case 6: // app info
				// When packageName is null, nothing is started but the activity still finishes.
				if (packageName != null) {
					intent = new Intent();
					final String pkg = "package";
					// This string equals the platform's application-details settings action; the
					// data URI takes the form package:<name>.
					final String ACTION_APPLICATION_DETAILS_SETTINGS = "android.settings.APPLICATION_DETAILS_SETTINGS";
					intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts(pkg, packageName, null);
					intent.setData(uri);
					startActivity(intent);
				}
				break;
			case 7: // change icon

				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(appContext,
						com.lansator.litesub.sidelauncher.IconChangeDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("index", tileIndex);
				startActivity(intent);
				break;
			case 8: // change title
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(appContext,
						com.lansator.litesub.sidelauncher.TitleChangeDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("index", tileIndex);
				startActivity(intent);
				break;

			case 9: // change background color
				// The color passed in with the extras is the picker's starting choice.
				int defaultColor = bgColor;
				if (colorPicker != null) {
					if (colorPicker.getDialog() != null) {
						colorPicker.getDialog().dismiss();
					}
					colorPicker = null;
				}
				colorPicker = new ColorPickerDialog(
						appContext,
						defaultColor,
						0,
						getString(R.string.sidelauncher_change_bgcolor_title),
						true,
						new ColorPickerDialog.ColorPickerListener() {

							@Override
							public void onCancelled(ColorPickerDialog dialog) {

								// The equals check means a callback from a picker that was already
								// replaced leaves the current one alone; the tile is restarted
								// either way.
								if (dialog != null
										&& dialog.equals(colorPicker)) {
									if (colorPicker != null) {
										if (colorPicker.getDialog() != null) {
											colorPicker.getDialog().dismiss();
										}
										colorPicker = null;

									}
								}
								startTileService();
							}

							@Override
							public void onColorSelected(
									ColorPickerDialog dialog, int color) {
								if (dialog != null
										&& dialog.equals(colorPicker)) {
									if (colorPicker != null) {
										if (colorPicker.getDialog() != null) {
											colorPicker.getDialog().dismiss();
										}
										colorPicker = null;
										{
											// The color is saved only when the callback comes from
											// the current picker.
											setBgColor(tileIndex, color);
										}
									}
								}
								startTileService();

							}
						});
				colorPicker.show();
				// the picker restarts the tile service itself
				return;

			case 10: // change confirmation
				if (confirmDialog != null) {
					confirmDialog.dismiss();
					confirmDialog = null;
				}

				AlertDialog.Builder confirmationDialogBuilder = new AlertDialog.Builder(
						appContext);

				confirmationDialogBuilder
						.setTitle(R.string.change_confirmation_type);
				// Each toggle writes to the database at once through setConfirmation, so the close
				// button only has to dismiss.
				final CheckBox cbox = new CheckBox(appContext);
				cbox.setText(R.string.change_confirmation_type_title);
				cbox.setChecked((needConfirmation == 1));

				cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setConfirmation(tileIndex, isChecked);

					}
				});

				confirmationDialogBuilder.setView(cbox);
				confirmationDialogBuilder.setPositiveButton(
						R.string.sidelauncher_app_current_tasks_close,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				confirmationDialogBuilder
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dismissMenu();
								startTileService();

							}
						});

				confirmDialog = confirmationDialogBuilder.create();
				// Any dismissal, including the close button, closes the menu and restarts the
				// tile.
				confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dismissMenu();
						startTileService();

					}
				});
				confirmDialog.show();

				return;

			// This dialog uses the shared confirmDialog field, so it replaces a confirmation
			// dialog if one is open.
			case 11: // relaunch tile every time

				if (confirmDialog != null) {
					confirmDialog.dismiss();
					confirmDialog = null;
				}

				AlertDialog.Builder relaunchTileDialogBuilder = new AlertDialog.Builder(
						appContext);

				// Shows an icon and no title; the checkbox text carries the label.
				relaunchTileDialogBuilder.setIcon(R.drawable.ic_menu_back);
				final CheckBox rcbox = new CheckBox(appContext);
				rcbox.setText(R.string.sidelauncher_change_relaunch_tile);
				rcbox.setChecked((needRelaunchTile == 1));

				// Each toggle writes needRelaunchTile at once; the dismiss listener below then
				// restarts the tile.
				rcbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setRelaunchTile(tileIndex, isChecked);

					}
				});

				relaunchTileDialogBuilder.setView(rcbox);
				relaunchTileDialogBuilder.setPositiveButton(
						R.string.sidelauncher_app_current_tasks_close,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				relaunchTileDialogBuilder
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dismissMenu();
								startTileService();

							}
						});

				confirmDialog = relaunchTileDialogBuilder.create();
				confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dismissMenu();
						startTileService();

					}
				});
				confirmDialog.show();

				return;

			case 12: // go to settings
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(appContext,
						SettingsTabControllerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				startActivity(intent);
				break;

			default:
				return;
			}
			finish();

		}
	};

	/**
	 * Copies lansator_util.zip from the assets into the internal files directory if it is not
	 * there yet. It then loads com.lansator.util.PrefSetter with DexClassLoader, creates it with
	 * its no-argument constructor, and calls setServicePrefFromContext with a WeakReference to the
	 * context. Any Throwable logs and toasts permission_error and finishes the activity; otherwise
	 * it logs the service_start preference.
	 */
	public void loadUtilityPlugin(Context context) {
		Context mContext = context;

		String archiveName = "lansator_util.zip";
		String className = "com.lansator.util.PrefSetter";

		// Copy the bundled archive out of the assets on first use
		File file = new File(mContext.getFilesDir().getAbsolutePath() + "/"
				+ archiveName);
		// The copy runs only when the file is missing, so an archive already written is reused as
		// it stands.
		if (!file.exists()) {
			InputStream i = null;
			OutputStream o = null;
			try {
				i = mContext.getAssets().open(archiveName);
				o = mContext.openFileOutput(archiveName, Context.MODE_PRIVATE);
				int c;
				byte buf[] = new byte[1024];
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((c = i.read(buf)) > -1) {
					o.write(buf, 0, c);
				}
			} catch (Throwable e3) {
				// A partly written file is deleted, so the next call tries the copy again and this
				// load fails inside the try below.
				file.delete();

			} finally {
				if (i != null) {
					try {
						i.close();
					} catch (Throwable e) {
					}
				}
				if (o != null) {
					try {
						o.close();
					} catch (Throwable e) {
					}
				}
			}
		}

		try {
			// Optimized output goes to the files directory itself. With the system class loader as
			// parent, the plugin resolves classes from the platform and its own archive, not from
			// this app.
			DexClassLoader loader = new DexClassLoader(file.getAbsolutePath(),
					file.getParentFile().getAbsolutePath(), null,
					ClassLoader.getSystemClassLoader());

			Class<?> handler = loader.loadClass(className);

			Method setPrefMethod = handler.getMethod("setServicePrefFromContext",
					new Class[] { WeakReference.class });

			Object instance = handler.newInstance();

			// The method must return a Boolean; a null return would throw when unboxed and be
			// caught below like any other failure.
			boolean ret = ((Boolean) setPrefMethod.invoke(instance,
					new WeakReference<Context>((Context) mContext))).booleanValue();

		} catch (Throwable t) {
			DebugLog.logWithCaller(
					Log.ERROR,
					"setServicePrefFromContext:"
							+ mContext.getText(R.string.permission_error)
									.toString()

			);
			Toast.makeText(mContext, R.string.permission_error,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Read after the plugin call, so the log shows the value as it stands after
		// setServicePrefFromContext ran.
		boolean res = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("service_start", false);
		DebugLog.logWithCaller(Log.ERROR, "service_start Res : " + res);

	}

}
