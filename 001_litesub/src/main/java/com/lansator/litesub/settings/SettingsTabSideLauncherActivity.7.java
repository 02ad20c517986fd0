package com.lansator.litesub.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.SideLauncherDatabaseHelper;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Settings screen for the side launcher. Each preference click is routed to a static listener that
 * starts a dialog, activity or service.
 */
public class SettingsTabSideLauncherActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private boolean changed;

	/**
	 * Holds the label, package name and icon of one app entry.
	 */
	public class AppItem {
		public CharSequence label;
		public String packageName;
		public Drawable icon;
	}

	private List<AppItem> appItems2;

	/**
	 * Listeners hold the activity weakly so that the preferences keeping them do not keep the
	 * activity alive.
	 */
	private static class HomeKeySwipeClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<Activity> activityRef;

		HomeKeySwipeClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {

			Intent intent = new Intent(activityRef.get(), GestureSettingsMenuDialogActivity.class);
			// REORDER_TO_FRONT brings an existing dialog activity forward instead of stacking
			// another instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			/* homekey swipe */
			int requestCode = -1;
			// 4000 is the only request code used for the home key swipe. Any other key starts
			// nothing.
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

	private static class SoundIndex4ClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> settingsRef;

		SoundIndex4ClickListener(SettingsTabSideLauncherActivity activity) {
			settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent soundSelectionDialogIntent = new Intent(settingsRef.get()
					.getApplicationContext(), SoundSelectionDialogActivity.class);
			soundSelectionDialogIntent.putExtra("index", 4);
			settingsRef.get().startActivityForResult(soundSelectionDialogIntent, 550);
			return true;
		}
	}

	private static class SoundIndex3ClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> settingsRef;

		SoundIndex3ClickListener(SettingsTabSideLauncherActivity activity) {
			settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent soundSelectionDialogIntent = new Intent(settingsRef.get()
					.getApplicationContext(), SoundSelectionDialogActivity.class);
			soundSelectionDialogIntent.putExtra("index", 3);
			settingsRef.get().startActivityForResult(soundSelectionDialogIntent, 550);
			return true;
		}
	}

	private static class IconSizeClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<Activity> activityRef;

		IconSizeClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			int index = -1;
			if (preference.getKey().equals("sidelauncher_view_floating_icon_size_change")) {
				// For any other key the index stays -1 and is still sent to the service.
				index = 0;
			}

			/* execute */
			Intent intent = new Intent(activityRef.get().getApplicationContext(), MainService.class);
			intent.setAction("floating_icon_start_size_change_mode");
			intent.putExtra("floating_icon_index", index);
			activityRef.get().startService(intent);

			return true;
		}
	}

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
			// The image file name doubles as the preference key that holds the chosen path.
			String filePath = sharedPref.getString(fileName, "");
			// An empty stored path means no image has been chosen yet, so the source picker opens
			// directly instead of the change/reset question.
			if (filePath.equals("")) {
				/* not set yet */
				if (preference.getKey().equals("sidelauncher_background_image_portrait")) {
					// Request code 101 marks a portrait image and 102 a landscape one, so the
					// result can be stored under the right orientation.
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
									// Clearing the path to "" sends the next click on this
									// preference straight to the source picker.
									editor.putString(fileName, "");
									editor
											.putBoolean(
													"sidelauncher_background_image_update_flag",
													true);
									// commit writes synchronously, so the cleared path and update
									// flag are stored before the icon is removed.
									editor.commit();

									IconPreferenceScreen imagePreferenceScreen = (IconPreferenceScreen) ((PreferenceActivity) settingsRef
											.get()).findPreference(prefKey);
									// Removing the icon keeps the preference from still showing
									// the image that was just reset.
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

	private static class FloatingIconImageClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> activityRef;

		FloatingIconImageClickListener(SettingsTabSideLauncherActivity activity) {
			activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference.getKey().equals("sidelauncher_view_floating_icon_image_change")) {
				// 501 is the request code for the icon picker. Other keys do nothing but still
				// report the click as handled.
				activityRef.get().showIconPickerDialog(501);
			}
			return true;
		}
	}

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
				// The request code is also sent as the "index" extra, so the dialog knows which
				// gesture it is editing.
				intent.putExtra("index", requestCode);
				activityRef.get().startActivityForResult(intent, requestCode);
			}

			return true;
		}
	}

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
			// Extra keys are matched by exact string, so "igniation_bar" must keep the spelling it
			// has here.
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
				// Launcher tile gestures (2001, 2002) set both "igniation_bar" and "floating_icon"
				// to false, unlike the ignition bar (1001 to 1006) and floating icon (3020 to
				// 3026) ranges.
				requestCode = 2001;
				intent.putExtra("igniation_bar", false);
				intent.putExtra("floating_icon", false);
			} else if (preference.getKey().equals(
					"sidelauncher_launcher_tile_gesture_flick_up")) {
				requestCode = 2002;
				intent.putExtra("igniation_bar", false);
				intent.putExtra("floating_icon", false);
			}

			// A key outside the known set leaves requestCode at -1, and then no dialog is started.
			if (requestCode != -1) {
				intent.putExtra("index", requestCode);
				activityRef.get().startActivityForResult(intent, requestCode);
			}

			return true;
		}
	}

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
					// The service is started only after the user confirms. Cancel just dismisses
					// the dialog.
					dialog.dismiss();
					int index = -1;
					if (preference
							.getKey()
							.equals("sidelauncher_view_floating_icon_size_position_reset")) {
						// As with the size change, any key other than the reset key sends index
						// -1.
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
							SideLauncherDatabaseHelper dbHelper = new SideLauncherDatabaseHelper(activityRef.get()
									.getApplicationContext());
							SQLiteDatabase db = null;
							// If the database cannot be opened, nothing is deleted, the updated
							// flag is not set and no toast is shown.
							try {
								db = dbHelper.getWritableDatabase();
							} catch (SQLiteException e) {
								dbHelper.close();
								return;
							}

							SharedPreferences sharedPref = PreferenceManager
									.getDefaultSharedPreferences(activityRef.get()
											.getApplicationContext());
							// The max page count is stored as a string, so it is parsed here. A
							// non-numeric stored value throws NumberFormatException.
							int pageMaxCount = Integer.parseInt(sharedPref.getString(
									"sidelauncher_max_page_count", "2"));
							// Ignition bar pages are the max page count minus one, never below
							// zero. A max count of 0 or 1 still clears the first page.
							int ignitionBarPageCount = pageMaxCount - 1;
							if (ignitionBarPageCount < 0) {
								ignitionBarPageCount = 0;
							}

							int iconSizePerRow = sharedPref.getInt(
									"sidelauncher_view_icon_count_per_row", 2);
							int iconSizePerColumn = sharedPref.getInt(
									"sidelauncher_view_icon_count_per_column", 2);
							// Each page holds (per row + 2) × (per column + 1) slots. With the
							// defaults of 2 and 2 that is 4 × 3 = 12 slots.
							int regularPageItemCount = (iconSizePerRow + 2) * (iconSizePerColumn + 1);

							// This covers the first page plus one page per ignition bar page. With
							// the default max page count "2", that is 12 × (1 + 1) = 24, so local
							// indexes 0 to 23 are cleared.
							int itemCount = regularPageItemCount * (1 + ignitionBarPageCount);

							// All deletes run in one transaction. If anything throws before
							// setTransactionSuccessful, endTransaction rolls back every delete.
							db.beginTransaction();
							try {
								Cursor cursor = null;
								try {
									// Only local indexes below itemCount are touched. Rows stored
									// at higher indexes survive a "delete all".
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
											// Nulling the cursor after closing it keeps the
											// finally block from closing it a second time.
											cursor = null;
										}
									}
								} finally {
									// This closes a cursor left open when query or delete throws
									// part way through the loop.
									if (cursor != null) {
										cursor.close();
									}
								}

								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}

							if (dbHelper != null) {
								dbHelper.close();
							}

							/* notify DB updated flag */
							SharedPreferences.Editor editor = sharedPref.edit();
							// The flag is raised only after the transaction ends and the helper is
							// closed, so it never signals a half-finished delete.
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

	private static class OpenIconSettingsClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<Activity> activityRef;

		OpenIconSettingsClickListener(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(activityRef.get(), SwitchIconSettingsActivity.class);
			// NEW_TASK with REORDER_TO_FRONT reuses an existing icon settings screen rather than
			// opening a second one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			activityRef.get().startActivity(intent);

			return true;
		}
	}

	private static class SoundIndex2ClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> settingsRef;

		SoundIndex2ClickListener(SettingsTabSideLauncherActivity activity) {
			settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent soundSelectionDialogIntent = new Intent(settingsRef.get()
					.getApplicationContext(), SoundSelectionDialogActivity.class);
			soundSelectionDialogIntent.putExtra("index", 2);
			settingsRef.get().startActivityForResult(soundSelectionDialogIntent, 550);
			return true;
		}
	}

	private static class SoundIndex1ClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> settingsRef;

		SoundIndex1ClickListener(SettingsTabSideLauncherActivity activity) {
			settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent soundSelectionDialogIntent = new Intent(settingsRef.get()
					.getApplicationContext(), SoundSelectionDialogActivity.class);
			soundSelectionDialogIntent.putExtra("index", 1);
			settingsRef.get().startActivityForResult(soundSelectionDialogIntent, 550);
			return true;
		}
	}

	private static class SoundIndex0ClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> settingsRef;

		SoundIndex0ClickListener(SettingsTabSideLauncherActivity activity) {
			settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent soundSelectionDialogIntent = new Intent(settingsRef.get()
					.getApplicationContext(), SoundSelectionDialogActivity.class);
			soundSelectionDialogIntent.putExtra("index", 0);
			// Every sound listener shares request code 550. Only the "index" extra (0 to 4) tells
			// the five selections apart.
			settingsRef.get().startActivityForResult(soundSelectionDialogIntent, 550);
			return true;
		}
	}

	private static class PageNameChangeClickListener implements Preference.OnPreferenceClickListener {
		private WeakReference<SettingsTabSideLauncherActivity> settingsRef;

		PageNameChangeClickListener(SettingsTabSideLauncherActivity activity) {
			settingsRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(settingsRef.get().getApplicationContext(),
					PageNameChangeActivity.class);
			settingsRef.get().startActivity(intent);
			return true;
		}
	}

	class CheckBoxItemView extends LinearLayout {
		private CheckBox checkBox;

		public CheckBoxItemView(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with attachToRoot false returns the row view itself, which the following
			// lookups and the click listener need. It is then added by hand.
			View itemView = inflater.inflate(R.layout.checkbox_icon_text_item, this,
					false);
			checkBox = (CheckBox) itemView.findViewById(R.id.checkBox1);
			// Tapping anywhere on the row toggles the checkbox, not just the box itself.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
			addView(itemView);
		}
	}

	private List<Boolean> checkedStates;
}
