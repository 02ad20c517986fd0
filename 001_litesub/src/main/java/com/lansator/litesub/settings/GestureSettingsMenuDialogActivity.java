/*
 * Lets the user choose what one gesture slot does and stores that choice as a row in the
 * "registered_app" table through SideLauncherDbHelper, keyed by the slot's local_index. onCreate
 * reads the slot index and caller flags from the launching intent and checks the database.
 * onResume then calls showDialog(1), which reaches createMenuDialog and MenuAdapter; the flags
 * decide which entries the adapter lists. clickListener dispatches on each entry's actionType:
 * some entries store a MainService intent at once and finish, some open a second dialog first, and
 * the rest start a picker activity that is passed the same index. Every database write also sets
 * "sidelauncher_db_updated_flag" in the default shared preferences, and onPause finishes the
 * activity, so it never outlives losing the foreground.
 */
package com.lansator.litesub.settings;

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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.AddActionDialogActivity;
import com.lansator.litesub.sidelauncher.AppWidgetDialogActivity;
import com.lansator.litesub.sidelauncher.ApplicationDialogActivity;
import com.lansator.litesub.sidelauncher.ShortCutDialogActivity;
import com.lansator.litesub.sidelauncher.SideLauncherDbHelper;

import java.util.ArrayList;
import java.util.Locale;

public class GestureSettingsMenuDialogActivity extends Activity{
	private final int baseValue = 1;
	/**
	 * Slot number from the "index" extra, or -1 if the extra is absent; it is the local_index key
	 * for every query here and the "index" extra handed to the picker activities.
	 */
	private int itemIndex = -1;
	/**
	 * These three caller flags, read in onCreate, pick the menu entries shown and the value of the
	 * "isFromTile" extra sent to the shortcut and action pickers.
	 */
	private boolean fromIgnitionBar = false;
	private boolean fromFloatingIcon = false;
	private boolean fromHomeKeySwipe = false;
	private MenuAdapter menuAdapter;
	private final ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
	private Context hostContext;
	/**
	 * Holds the radio choice for both the launcher-page chooser and the hide-duration chooser;
	 * each dialog resets it to 0 before showing, so the two never see each other's choice.
	 */
	private int selectedPage = 0;
	/**
	 * Kept so an open confirmation dialog can be dismissed when the entry is chosen again or when
	 * the activity pauses.
	 */
	private AlertDialog confirmDialog = null;
	// true if the confirmation type cannot be set (also when nothing is registered at the index).
	private boolean cannotConfirm = false;
	/**
	 * Stored needConfirmation value of the slot, loaded only when cannotConfirm is false; the
	 * value 1 pre-checks the checkbox in the confirmation dialog.
	 */
	private int needConfirmation = 0;
	
	
	/**
	 * Builds its entries in the constructor by appending to the outer menuItems list without
	 * clearing it, so the list is valid only if one adapter is made per activity; the from* flags
	 * and cannotConfirm must already be set by onCreate.
	 */
	public class MenuAdapter extends BaseAdapter {
		public MenuAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final Resources res = context.getResources();

			// "No action" is always at position 0; the last argument is the actionType that
			// clickListener switches on, and positions after it shift because later entries are
			// conditional.
			menuItems.add(new MenuItem2(res,
					R.string.sidelauncher_gesture_settings_no_action,
					R.drawable.btn_code_lock_touched,
					0));

			// Exactly one of launcher tile (2) and close tile (1) is added: launcher tile when any
			// caller flag is set, close tile when none is. For example, with all flags false the
			// list starts No action, close tile, applications.
			if(fromIgnitionBar || fromFloatingIcon || fromHomeKeySwipe ){
				menuItems.add(new MenuItem2(res,
						R.string.sidelauncher_gesture_settings_launcher_tile,
						R.drawable.ic_litesub_icon,
						2));
			}
			if((!fromIgnitionBar && !fromFloatingIcon && !fromHomeKeySwipe )){
				menuItems.add(new MenuItem2(res,
						R.string.sidelauncher_gesture_settings_close_tile,
						R.drawable.ic_hide_white,
						1));
			}

			menuItems.add(new MenuItem2(res,
					R.string.sidelauncher_group_applications,
					R.drawable.ic_launcher_application,
					3));

			menuItems.add(new MenuItem2(res,
					R.string.sidelauncher_group_shortcuts,
					R.drawable.ic_launcher_shortcut,
					4));

			menuItems.add(new MenuItem2(res,
					R.string.sidelauncher_group_widgets,
					R.drawable.ic_launcher_appwidget, 
					5));

			menuItems.add(new MenuItem2(res,
					R.string.sidelauncher_group_actions,
					R.drawable.ic_add_action,
					6));

			menuItems.add(new MenuItem2(res,
					R.string.sidelauncher_gesture_settings_previous_app,
					R.drawable.ic_menu_revert,
					7));

			// The hide entry (8) needs the ignition bar or floating icon; the temporary bar shift
			// entry (9) below needs the ignition bar alone.
			if(fromIgnitionBar || fromFloatingIcon){
				menuItems.add(new MenuItem2(res,
						R.string.sidelauncher_gesture_settings_hide_ignitionbar_or_floatingicon,
						R.drawable.ic_menu_ignition_hide,
						8));
			}
			if(fromIgnitionBar){
				menuItems.add(new MenuItem2(res,
						R.string.sidelauncher_ignition_bar_settings_temp_shift_bar_position,
						R.drawable.ic_tempshift_bar,
						9));
			}
			// Added last, and only for a slot that already has a row and whose caller did not pass
			// "cannot_confirm".
			if(!cannotConfirm){
				menuItems.add(new MenuItem2(res,
						R.string.change_confirmation_type,
						R.drawable.ic_menu_help,
						10));
			}
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(final int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View view, final ViewGroup parent) {
			// A recycled view is reused as is; text, color, tag and icon are reset on every call,
			// so no state from its previous row is kept.
			final MenuItem2 item = (MenuItem2) getItem(position);
			final TextView result = (TextView) (view == null ? inflater.inflate(
					R.layout.add_list_item, parent, false) : view);

			result.setTag(item);
			result.setText(item.label);
			// 需要確認は目だつように
			result.setTextColor( (item.actionType == 10)?Color.argb(0xFF, 0, 100, 100):Color.DKGRAY);
			result.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			return result;
		}

		private final LayoutInflater inflater;
	}

	/**
	 * Resolves label and icon once at construction; the actionType is a dispatch code and is
	 * unrelated to the list position.
	 */
	public  class MenuItem2 {
		public final CharSequence label;
		public final Drawable icon;
		public final int actionType;

		public MenuItem2(final Resources res, final int labelResId, final int iconResId,
				final int actionType) {
			label = res.getString(labelResId);
			// An icon id of -1 gives a null drawable, which
			// setCompoundDrawablesWithIntrinsicBounds shows as no icon.
			icon = (iconResId != -1 ? res.getDrawable(iconResId) : null);
			this.actionType = actionType;
		}
	}

	/**
	 * Writes needConfirmation as 1 or 0 for the slot and returns silently if the database cannot
	 * be opened; it runs on each checkbox toggle, so every change is stored at once.
	 */
	private void setNeedConfirmation(final int index, final boolean value) {
        final SideLauncherDbHelper helper = new SideLauncherDbHelper(hostContext);
        SQLiteDatabase dbio = null;
        try {
            dbio = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            helper.close();
            return;
        }
        // The lookup and the write share one transaction; it is committed only if
        // setTransactionSuccessful is reached, and endTransaction in the outer finally rolls it
        // back otherwise.
        dbio.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                cursor = dbio.query(
                        "registered_app"
                        , new String[] { "_id", "local_index" }
                        , "local_index = ?"
                        , new String[] { String.valueOf(index) }
                        , null
                        , null
                        , null);
                // moveToFirst is false for an empty result, so a slot counts as registered when at
                // least one row matches; only the first matching row's _id is updated.
                final boolean registered = (cursor != null && cursor.moveToFirst());

                if (registered) {
                    final int count = cursor.getCount();
                    final int idIndex = cursor.getColumnIndex("_id");
                    final String idValue = cursor.getString(idIndex);

                    final int localIndexValue = cursor.getInt(cursor.getColumnIndex(
                            "local_index"));
                    final ContentValues values = new ContentValues();
                    values.put("needConfirmation",
                            Integer.valueOf(value ?1:0));

                    dbio.update("registered_app",
                            values,
                            "_id=?",
                            new String[] { idValue });

                } else {
                    // With no row for the slot, a new row is inserted holding only
                    // needConfirmation and local_index, with local_index taken from the itemIndex
                    // field.
                    final ContentValues values = new ContentValues();
                    values.put("needConfirmation",
                            Integer.valueOf(value ?1:0));
                    values.put("local_index", Integer.valueOf(
                            itemIndex));
                    dbio.insert("registered_app", null, values);
                }

                // Marks the shared table as changed; registerItem and deleteRegisteredItem set the
                // same flag.
                final SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(hostContext);
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("sidelauncher_db_updated_flag", true);
                editor.commit();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            dbio.setTransactionSuccessful();
        } finally {
            dbio.endTransaction();
        }
        if (helper != null) {
            helper.close();
        }
	}

	/**
	 * Register intent to the specified index.
	 *
	 * @param item
	 */
	private void registerItem(final Intent item, final String label, final int actionType) {
		// A null intent does nothing: no row, no toast, no flag.
		if (item != null) {
			// The slot number is put into the intent before it is serialized, so the stored URI
			// carries its own index; toUri(0) keeps the extras.
			item.putExtra("db_register_index", itemIndex);
			final String intentStr = item.toUri(0);
			
			final ContentValues values = new ContentValues();
			values.put("app_name", label);
			values.put("intent", intentStr);

			// Every registration resets icon, visible_type, needConfirmation and needRelaunchTile,
			// so picking a new action clears an earlier confirmation setting for the slot.
			values.put("icon", (byte[])null);
			values.put("visible_type", 0);
			values.put("item_type", actionType);
			values.put("needConfirmation", 0);
			values.put("needRelaunchTile", 0);
			values.put("local_index",
					Integer.valueOf(itemIndex));

			final SideLauncherDbHelper helper = new SideLauncherDbHelper(getApplicationContext());
			SQLiteDatabase dbio = null;
			try {
				dbio = helper.getWritableDatabase();
			} catch (SQLiteException e) {
				helper.close();
				return;
			}
			Cursor cursor = null;

			try {
				cursor = dbio.query(
						"registered_app"
						, null
						, "local_index = ?"
						, new String[] { String.valueOf(itemIndex) }
						, null
						, null
						, null);
				// Upsert by local_index: every row with this index is overwritten when one exists,
				// otherwise one row is inserted. Unlike the other writers, this one uses no
				// transaction.
				if (cursor != null && cursor.moveToFirst()) {
					dbio.update("registered_app", values,
							"local_index = ?"
							, new String[] { String.valueOf(itemIndex) });
				}
				else {
					dbio.insert("registered_app", null, values);
				}

				// The toast is shown after the write call returns, using the label that was just
				// stored.
				Toast.makeText(hostContext.getApplicationContext(),
						hostContext.getString(R.string.sidelaucher_item_registered, label),
						Toast.LENGTH_SHORT).show();

				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(hostContext);
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("sidelauncher_db_updated_flag", true);
				editor.commit();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			helper.close();
		}
	}

	/**
	*   index に対応するアイテムが DB に登録済みかどうかを返す.
	*/
	private boolean hasRegisteredItem(final int index){
		// This starting value is always overwritten by the query result; the only other exit
		// returns false, which in onCreate forces cannotConfirm to true.
		boolean ret = true;
		final SideLauncherDbHelper helper = new SideLauncherDbHelper(hostContext);
		SQLiteDatabase dbio = null;
		try {
			dbio = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			helper.close();
			return false;
		}
		dbio.beginTransaction();
		Cursor cursor = null;
		try {
			try {
				cursor = dbio.query(
						"registered_app"
						, null
						, "local_index = ?"
						, new String[] { String.valueOf(index) }
						, null
						, null
						, null);
				final boolean registered = (cursor != null && cursor.moveToFirst());
				ret = registered; // 見つかったら登録済み
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			dbio.setTransactionSuccessful();
		} finally {
			dbio.endTransaction();
		}
		if (helper != null) {
			helper.close();
		}
		return ret;
	}

	/**
	*  DB より、item に対応した確認が必要かどうか
	*/
	private int getNeedConfirmation(final int item){
		// Returns 0 when the database cannot be opened or the slot has no row, so an unknown slot
		// reads as not needing confirmation.
		final SideLauncherDbHelper helper = new SideLauncherDbHelper(hostContext);
		int result = 0;
		SQLiteDatabase dbio = null;
		try {
			dbio = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			helper.close();
			return 0;
		}
		dbio.beginTransaction();
		Cursor cursor = null;
		try {
			try {
				final int localIndex = item;
				cursor = dbio.query(
						"registered_app"
						, null
						, "local_index = ?"
						, new String[] { String.valueOf(localIndex) }
						, null
						, null
						, null);
				// Reads only the first matching row; other rows with the same local_index are
				// ignored.
				if (cursor != null && cursor.moveToFirst()) {
					final int idIndex = cursor.getColumnIndex("needConfirmation");
					result = cursor.getInt(idIndex);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} finally {
			dbio.endTransaction();
		}
		
		if (helper != null) {
			helper.close();
		}
		return result;
	}

	/**
	 * Dismisses the menu dialog.
	 */
	private void dismissMenuDialog() {
		// dismissDialog throws when dialog 1 was never shown through showDialog, so that case is
		// swallowed and a double dismiss is harmless.
		try {
			dismissDialog(1);
		} catch (final Exception e) {
			// nop
		}
	}

	/**
	 * Runs when the menu list is cancelled, for example with the back key; the activity only
	 * exists to host this menu, so it finishes as well.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(final DialogInterface arg0) {
			// 開いているメニューを閉じて
			dismissMenuDialog();
			// 自身を finish する
			GestureSettingsMenuDialogActivity.this.finish();
		}

	};
	/**
	 * Does nothing, so dismissing the list before a second dialog opens does not end the activity.
	 */
	public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(final DialogInterface arg0) {
		}

	};

	/**
	 * DIalog の OnClick ハンドラ
	 */
	public DialogInterface.OnClickListener  clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			final Resources res = getResources();
			// "which" is the list position; a position outside the list maps to null, then to
			// actionType -1, which reaches the default branch and does nothing.
			final MenuItem2 item = (menuItems != null) ? 
					((which < menuItems.size()) ? menuItems.get(which) : null) : null;
					
			// The list is closed before the action runs, so any second dialog opened below is
			// shown alone on top of this activity.
			dismissMenuDialog();

			final int at = (item != null ? item.actionType : -1);

			switch (at) {
			case 0: {
				// Removes the slot's row, so the slot reverts to no action, then reports
				// RESULT_OK.
				deleteRegisteredItem(itemIndex);
				setResult(Activity.RESULT_OK, null);
				finish();
			}
			break;
			case 1: { 
				// close tile
					final Intent closeTileIntent = new Intent(getApplicationContext()
						, MainService.class);
					closeTileIntent.setAction("close_tile");

					registerItem(closeTileIntent,
							getString(R.string.sidelauncher_gesture_settings_close_tile), -1);
					setResult(Activity.RESULT_OK, null);
					finish();
			}
			break;
			case 2: {
				// launcher tile
				final SharedPreferences pref =
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				// The preference is stored as a string and parsed here, with "2" used when it is
				// unset.
				String maxPageCount = pref.getString("sidelauncher_max_page_count",
						"2");
				AlertDialog.Builder builder = null;

				int page = Integer.parseInt(maxPageCount);
				--page;
				if (page < 0) {
					page = 0;
				}

				final boolean startPageFirst = pref.getBoolean(
						"sidelauncher_start_page_first",
						false);

				// A single-page setup (page 0) or the start-page-first setting skips the chooser
				// and stores launcher_page -1. For example, a max page count of "1" gives page 0
				// and this direct path.
				if (startPageFirst || page <= 0) {
					final Intent launcherIntent = new Intent(getApplicationContext(), MainService.class);
					launcherIntent.setAction("start_tile");
					launcherIntent.putExtra("launcher_page", -1);

					registerItem(launcherIntent
							, getString(R.string.sidelauncher_gesture_settings_launcher_tile), -1);
					setResult(Activity.RESULT_OK, null);
					finish();
				} else {
					// Makes room for the "not care" entry plus one numbered entry per page. For
					// example, "3" gives page 2, then 4, so the titles are not care, 1, 2, 3.
					page += 2;
					final String titles[] = new String[page];
					titles[0] = getString(
							R.string.sidelauncher_gesture_settings_launcher_tile_start_page_not_care);
					for (int i = 1; i < page; i++) {
						titles[i] = String.valueOf(i);
					}
					selectedPage = 0;
					builder = new AlertDialog.Builder(hostContext)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(
									R.string.sidelauncher_gesture_settings_launcher_tile_start_page_dialog))
									.setSingleChoiceItems(titles, selectedPage,
											new DialogInterface.OnClickListener() {

										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											selectedPage = which;
										}
									})

									.setPositiveButton(getString(R.string.ok),
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											final Intent launcherIntent = new Intent(getApplicationContext(),
													MainService.class);
											launcherIntent.setAction("start_tile");
											// Choice 0 ("not care") stores -1, the same as the
											// direct path; choice 2 stores 1 and the label suffix
											// " Page2".
											launcherIntent.putExtra("launcher_page", selectedPage -1);
											String title;
											if (selectedPage > 0) {
												title = " Page" + String.valueOf(selectedPage);
											} else {
												title = "";
											}
											registerItem(launcherIntent, 
													getString(
															R.string.sidelauncher_gesture_settings_launcher_tile)
																+ title,
																-1);
											setResult(Activity.RESULT_OK, null);
											finish();
										}
									})
									.setNegativeButton(getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											finish();
										}
									});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// ダイアログを閉じたら、この Activity も閉じる
						@Override
						public void onCancel(final DialogInterface dialog) {
							finish();
						}
					}).show();
				}
			}
			break;
			case 3:
			{
				// app
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(getApplicationContext(), ApplicationDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("index", itemIndex);
				try {

					startActivity(intent);
				} catch (final ActivityNotFoundException e1) {
					Toast.makeText(hostContext.getApplicationContext(),
							"ActivityNotFound", Toast.LENGTH_SHORT).show();
				} catch (final SecurityException e2) {
					Toast.makeText(hostContext.getApplicationContext(),
							"SecurityException", Toast.LENGTH_SHORT).show();
				}
			}
			break;
			case 4:
			{
				// shortcut
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(getApplicationContext(), ShortCutDialogActivity.class);
				// The shortcut, widget and action pickers are started with NEW_TASK and without
				// exception handling, unlike the application picker.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("index", itemIndex);
				// igniontion の時は false
				intent.putExtra("isFromTile",
						!(fromIgnitionBar || fromFloatingIcon || fromHomeKeySwipe));

				startActivity(intent);
			}
			break;
			case 5: // widget
			{
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(getApplicationContext(), AppWidgetDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("index", itemIndex);

				startActivity(intent);
			}
			break;
			case 6: // action
			{
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(getApplicationContext(), AddActionDialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("index", itemIndex);
				// igniontion,floatingicon, tile の時の時は false

				intent.putExtra("isFromTile",
						!(fromIgnitionBar || fromFloatingIcon || fromHomeKeySwipe));

				startActivity(intent);
			}
			break;
			case 7:
			{
				// previous_app
				final Intent previousAppIntent = new Intent(getApplicationContext()
				, MainService.class);
				previousAppIntent.setAction("previous_app");

				registerItem(previousAppIntent,
						getString(R.string.sidelauncher_gesture_settings_previous_app), -1);
				setResult(Activity.RESULT_OK, null);
				finish();				
			}
			break;

			case 8: // hide
			{
				// Delay per radio entry in seconds, with entry 0 labelled "until refresh"; the
				// stored extra is in milliseconds. For example, choice 4 gives 5, so hide_seconds
				// is 5000.
				final int[] hideSeconds = { 0 /* until refresh */, 1, 2, 3, 5, 10, 15, 30, 60, 180, 360 };
				String[] seconds = new String[hideSeconds.length];
				seconds[0] = getString(R.string.sidelauncher_gesture_settings_hide_until_refresh);
				for (int i = 1; i < seconds.length; i++) {
					seconds[i] = String.valueOf(hideSeconds[i]) +
							getString(R.string.sidelauncher_gesture_settings_hide_dlg_title_second);
				}
				selectedPage = 0;
				final AlertDialog.Builder builder = new AlertDialog.Builder(hostContext)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(R.string.sidelauncher_gesture_settings_hide_dlg_title))
						.setSingleChoiceItems(seconds, selectedPage,
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								selectedPage = which;
							}
						})

						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								final Intent hideIntent = new Intent(getApplicationContext(),
										MainService.class);
								hideIntent.setAction("hide");
								hideIntent.putExtra("hide_seconds",
										hideSeconds[selectedPage] * 1000);

								// The label repeats the chosen entry text after " : ", so the
								// stored row shows which delay was picked.
								registerItem(hideIntent,
										getString(R.string.sidelauncher_gesture_settings_hide_ignitionbar_or_floatingicon)
										+ " : " + seconds[selectedPage],
										-1);
								setResult(Activity.RESULT_OK, null);
								Toast.makeText(hostContext.getApplicationContext(),
										hostContext.getString(R.string.sidelauncher_gesture_settings_hide_toast_message),
										Toast.LENGTH_SHORT).show();
								finish();
							}
						})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								finish();
							}
						});
				builder.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							// ダイアログを閉じたら、この Activity も閉じる
							@Override
							public void onCancel(final DialogInterface dialog) {
								finish();
							}
						}).show();
			}
			break;
			case 9: // temp shift bar position
			{
				final Intent tempShiftBarPosIntent = new Intent(getApplicationContext()
				, MainService.class);
				// The bar_index extra depends only on the slot number: itemIndex 5 gives -1 and
				// itemIndex 1002 gives 0.
				tempShiftBarPosIntent.putExtra("bar_index",
						itemIndex < 1000 ? -1 : 0);
				tempShiftBarPosIntent.setAction("temp_shift_bar_position");
				// 設定変更
				registerItem(tempShiftBarPosIntent,
						getString(R.string.sidelauncher_ignition_bar_settings_temp_shift_bar_position), -1);
				setResult(Activity.RESULT_OK, null);
				finish();	
			}
			break;

			case 10 : {	// need コンファメーションかどうかの設定メニューを選択した場合
				// Only one confirmation dialog is kept; an earlier one is dismissed before a new
				// one is built.
				if (confirmDialog != null) {
					confirmDialog.dismiss();
					confirmDialog = null;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(hostContext);
				builder.setTitle(R.string.change_confirmation_type);
				CheckBox checkBox = new CheckBox(hostContext);
				checkBox.setText(R.string.change_confirmation_type_title);
				checkBox.setChecked((needConfirmation == 1) ? true : false);
				// Each toggle writes straight to the database, so closing or cancelling afterwards
				// keeps the last state and there is no undo.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean check) {
						setNeedConfirmation(itemIndex, check);
					}
				});

				builder.setView(checkBox);

				builder.setPositiveButton(R.string.sidelauncher_app_current_tasks_close,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						finish();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// ダイアログを閉じたら、この Activity も閉じる
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				confirmDialog = builder.create();
				// Every way of closing this dialog, by button, cancel or dismiss, ends the
				// activity.
				confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					// ダイアログが消えたら、この Activity も消す
					@Override
					public void onDismiss(DialogInterface arg0) {
						finish();
					}
				});
				confirmDialog.show();
			}
			break;

			default:
				break;
			}
		}

	};
	
	/**
	 * Deletes registered intent that is associated with the specified index.
	 */
	private void deleteRegisteredItem(final int index) {
		// Deletes every row for the index, returns silently if the database cannot be opened, and
		// sets the update flag even when no row matched.
		final SideLauncherDbHelper helper = new SideLauncherDbHelper(hostContext);
		SQLiteDatabase dbio = null;
		try {
			dbio = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			helper.close();
			return;
		}
		dbio.beginTransaction();
		Cursor cursor = null;
		try {
			try {
				final int localIndex = index;
				cursor = dbio.query(
						"registered_app"
						, null
						, "local_index = ?"
						, new String[] { String.valueOf(localIndex) }
						, null
						, null
						, null);
				// The query only decides whether the delete runs; the delete itself matches rows
				// by local_index again.
				if (cursor != null && cursor.moveToFirst()) {
					dbio.delete("registered_app",
							"local_index = ?",
							new String[] { String.valueOf(localIndex) });
				}

				final SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(hostContext);
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("sidelauncher_db_updated_flag", true);
				editor.commit();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			dbio.setTransactionSuccessful();
		} finally {
			dbio.endTransaction();
		}

		if (helper != null) {
			helper.close();
		}
	}
	/**
	 * Create the menu dialog to show the list of menu items.
	 *
	 * @return The dialog created.
	 */
	Dialog createMenuDialog() {
		// Constructs the adapter, which fills menuItems; this relies on onCreate having set the
		// flags, which holds because showDialog(1) runs later, in onResume.
		menuAdapter = new MenuAdapter(getApplicationContext());
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.sidelauncher_gesture_settings_menu_item_add));
		builder.setAdapter(menuAdapter, clickListener);
		builder.setInverseBackgroundForced(true);
		final AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);
		// The Cancel button dismisses the list and finishes, the same outcome as cancelling the
		// list.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				finish();
			}
		});

		return dialog;
	}


	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostContext = this;
		// getExtras() is dereferenced directly, so the launching intent must carry extras or
		// onCreate throws; "index" defaults to -1 when absent.
		itemIndex = getIntent().getExtras().getInt("index", -1);
		fromIgnitionBar = getIntent().getExtras().getBoolean("igniation_bar", false);
		fromFloatingIcon = getIntent().getExtras().getBoolean("floating_icon", false);
		fromHomeKeySwipe = getIntent().getExtras().getBoolean("homekey_swipe", false);
		cannotConfirm = getIntent().getExtras().getBoolean("cannot_confirm", false);
		// A slot with no stored row, or with a database that cannot be opened, always hides the
		// confirmation entry, whatever "cannot_confirm" said.
		cannotConfirm = (hasRegisteredItem(itemIndex))? cannotConfirm : true;
		if (!cannotConfirm) {
			needConfirmation = getNeedConfirmation(itemIndex);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1, the menu list, is handled; the framework calls this on the first
		// showDialog(1) and reuses the dialog after that.
		switch (id) {
		case 1:
			return createMenuDialog();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Closing the confirmation dialog and finishing here means that starting any picker
		// activity, which pauses this one, also ends it; the picker carries on with the index it
		// was given.
		super.onPause();
		if(confirmDialog != null){
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		finish();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// UI画面の言語変更
		final SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final boolean isChangeLanguageSetting = sp.getBoolean("change_to_english", false);
		// The locale is replaced before showDialog(1) below, so a newly created menu is built
		// after the switch; it changes the default Locale for the whole process, not only for this
		// screen.
		if (isChangeLanguageSetting) {
			final Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			final Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}

		// The first call creates the menu through onCreateDialog; later calls reuse the dialog
		// that was already made.
		showDialog(1);

	}
	
}
