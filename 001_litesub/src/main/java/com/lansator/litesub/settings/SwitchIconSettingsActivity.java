/*
 * Lets the user replace each of eleven switch icons (ringer sound on, vibrate, sound off, and
 * on/off for Wi-Fi, Bluetooth, auto-orientation and data transport) with a custom image, or
 * restore the default. Tapping an icon stores its index in selectedIndex and opens an action
 * dialog; choosing change shows the picker dialog, and onActivityResult handles the result.
 * Request 210 sends a gallery or internal pick through CropImageActivity as a 128×128 square, and
 * request 211 copies the final image into app-private storage under a fixed per-icon file name. A
 * boolean preference keyed by that same file name marks the custom file as active, and onResume
 * reads those flags to redraw every icon, while pickerOpen keeps onPause from finishing the
 * activity while a picker covers it.
 */
package com.lansator.litesub.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.cropimage.CropImageActivity;
import com.lansator.litesub.sidelauncher.cropimage.CropImagePickerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * Listens for clicks on all eleven icon views itself; the close button uses its own listener.
 */
public class SwitchIconSettingsActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Set to this in onCreate so the anonymous dialog listeners can use it as the context for
	 * builders and toasts.
	 */
	private Activity activity;
	private ImageView closeButton;
	private ImageView soundOnIcon;
	private ImageView vibrateOnIcon;
	private ImageView soundOffIcon;
	private ImageView wifiOnIcon;
	private ImageView wifiOffIcon;
	private ImageView bluetoothOnIcon;
	private ImageView bluetoothOffIcon;
	private ImageView orientationOnIcon;
	private ImageView orientationOffIcon;
	private ImageView dataTransportOnIcon;
	private ImageView dataTransportOffIcon;
	/**
	 * Index 0–10 of the icon last tapped, in the order used by onClick and both file-name
	 * switches; -1 until an icon is tapped.
	 */
	private int selectedIndex = -1;

	/**
	 * True while the picker dialog or a picker activity it launched is in front; onPause finishes
	 * the activity only when this is false.
	 */
	private boolean pickerOpen = false;

	/**
	 * Builds the five-entry chooser list, with entries 0 and 1 reporting back under ResultCode so
	 * their image gets cropped first, and entries 2–4 under 211 so their result is copied as it
	 * is.
	 */
	private Dialog createIconPickerDialog(final int ResultCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.sidelauncher_image_cropping_select_image_message));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		adapter.add(getString(R.string.sidelauncher_image_cropping_external_picker));
		adapter.add(getString(R.string.sidelauncher_image_cropping_internal_picker));
		adapter.add(getString(R.string.sidelauncher_image_cropping_appicon_picker));
		adapter.add(getString(R.string.sidelauncher_image_cropping_extract_appimage_picker));
		adapter.add(getString(R.string.sidelauncher_image_cropping_shortcuticon_picker));
		ListView lv = new ListView(getApplicationContext());
		lv.setAdapter(adapter);
		// On pre-Honeycomb themes a ListView placed in a dialog needs an explicit background; the
		// cache hint of 0 goes with it.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
			lv.setBackgroundColor(Color.WHITE);
			// ちらつき抑制
			lv.setCacheColorHint(0);
		}
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = null;
				// The position matches the order of the adapter.add calls above, so reordering
				// those entries also requires reordering these cases.
				switch (position) {
				case 0:
					intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// ResultCode is 210 here (see onCreateDialog), so the picked image is routed
					// to the crop step in onActivityResult.
					startActivityForResult(intent,ResultCode);
					break;
				case 1:
					intent = new Intent();
					intent.setClass(getApplicationContext(),
							CropImagePickerActivity.class);
					startActivityForResult(intent,ResultCode);
					break;
				case 2:
					intent = new Intent();
					intent.setClass(getApplicationContext(),
							ApplicationIconPickerActivity.class);
					// 211 skips cropping, and onActivityResult copies whatever image this picker
					// returns straight to the icon file.
					startActivityForResult(intent,211);
					break;
				case 3:
					intent = new Intent();
					intent.setClass(getApplicationContext(),
							ApplicationExtractImagePickerActivity.class);
					startActivityForResult(intent,211);
					break;
				case 4:
					intent = new Intent();
					intent.setClass(getApplicationContext(),
							ShortcutIconPickerActivity.class);
					startActivityForResult(intent,211);
					break;
				}
			}
		});

		// Cancel sits in the positive slot; dismissing fires the dismiss listener added in
		// onCreateDialog, which clears pickerOpen.
		builder.setPositiveButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		AlertDialog alertdialog = builder.create();
		// The list is attached after create(), so it replaces the dialog's content area rather
		// than using the builder's item handling.
		alertdialog.setView(lv);
		return alertdialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Step one of the crop path: the uri chosen by the external or internal picker is handed
		// to CropImageActivity, whose result comes back as request 211.
		if (requestCode == 210 && resultCode == Activity.RESULT_OK) {
			Uri uri;
			try {
				// A null intent throws here and is reported with a toast instead of starting the
				// crop.
				uri = intent.getData();
			} catch (Exception e) {
				Toast.makeText(this, "Failed to get the image",
						Toast.LENGTH_SHORT).show();
				return;
			}
			intent = new Intent();
			intent.setClass(getApplicationContext(), CropImageActivity.class);
			intent.setData(uri);
			// Output is fixed at 128×128, and equal aspect values (128:128, i.e. 1:1) force a
			// square selection.
			intent.putExtra("outputX", 128);
			intent.putExtra("outputY", 128);
			intent.putExtra("aspectX", 128);
			intent.putExtra("aspectY", 128);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", false);
			intent.putExtra("setWallpaper", false);
			intent.putExtra("noFaceDetection", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, "");
			intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
			// Reuses 211, so cropped images and images from the icon pickers both end in the same
			// copy branch below.
			startActivityForResult(intent, 211);
		} else if (requestCode == 211 && resultCode == Activity.RESULT_OK) {
			try {
				Uri uri = intent.getData();
				if (uri == null) {
					String url = intent.getAction();
					if (url != null && url.indexOf("content://") > -1)
						uri = Uri.parse(url);
				}
				String fileName = "";
				// Maps selectedIndex to the private file name, which is also the preference key
				// read in onResume and the key cleared by the reset button in onClick; all three
				// must stay in step.
				switch(selectedIndex){
				case 0:
					fileName = "switch_icon_ringer_sound_on"; break;
				case 1:
					fileName = "switch_icon_ringer_sound_vibrate"; break;
				case 2:
					fileName = "switch_icon_ringer_sound_off"; break;
				case 3:
					fileName = "switch_icon_wifi_on"; break;
				case 4:
					fileName = "switch_icon_wifi_off"; break;
				case 5:
					fileName = "switch_icon_bluetooth_on"; break;
				case 6:
					fileName = "switch_icon_bluetooth_off"; break;
				case 7:
					fileName = "switch_icon_auto_orientation_on"; break;
				case 8:
					fileName = "switch_icon_auto_orientation_off"; break;
				case 9:
					fileName = "switch_icon_data_transport_on"; break;
				case 10:
					fileName = "switch_icon_data_transport_off"; break;
				default:
					break;
				}
				// With no uri, or an index outside 0–10 (which leaves fileName empty), nothing is
				// copied, but the dialog is still closed below.
				if (uri != null && !fileName.isEmpty()) {
					ContentResolver cr = getContentResolver();
					// The DATA column gives a filesystem path, and the copy reads that file
					// directly rather than through the content stream.
					String[] columns = { MediaStore.Images.ImageColumns.DATA };
					Cursor cursor = cr.query(uri, columns, null, null, null);
					try {
					if (cursor != null && cursor.moveToFirst()) {
						String path = cursor.getString(0);
						File src = new File(path);
						// getFileStreamPath points into the app's private files directory; opening
						// a FileOutputStream there overwrites any earlier custom icon of the same
						// name.
						File dst = new File(getFileStreamPath(fileName).getPath());
						FileChannel srcChannel = new FileInputStream(src).getChannel(); 
						FileChannel dstChannel = new FileOutputStream(dst).getChannel(); 
						// Copies the whole source, from position 0 through its full size, into the
						// destination channel.
						srcChannel.transferTo(0, srcChannel.size(), dstChannel); 
						srcChannel.close(); 
						dstChannel.close(); 
						
						// Once copied, the source entry is deleted through the content resolver,
						// so only the private copy remains.
						cr.delete(uri, null, null); 
						 
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = pref.edit();
						// Marks this icon as custom so onResume loads the file, and raises
						// sidelauncher_db_updated_flag alongside it.
						editor.putBoolean(fileName, true);
						editor.putBoolean("sidelauncher_db_updated_flag", true);
						editor.commit();
						Toast.makeText(activity,
								getString(R.string.sidelauncher_icon_change_done),
								Toast.LENGTH_LONG).show();
					}
					} finally {
						if (cursor != null)
							cursor.close();
					}
				}
				// The picker is finished, so pickerOpen is cleared before dialog 0 is dismissed,
				// and onResume is called directly to redraw the new image at once.
				pickerOpen = false;
				dismissDialog(0);
				onResume();
			} catch (Exception e) {
				// Any failure in the copy or the preference write ends here: an error toast, the
				// picker dialog dismissed, and the stack trace printed.
				Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
				dismissDialog(0);
				e.printStackTrace();
			}
		}else if(resultCode == Activity.RESULT_CANCELED){
			Toast.makeText(activity, getString(R.string.sidelauncher_icon_change_failed), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View view) {
		// The index values here are the contract used by both fileName switches; a new icon needs
		// a new index in all three places.
		if (view.equals(soundOnIcon)) {
			selectedIndex = 0;
		} else if (view.equals(vibrateOnIcon)) {
			selectedIndex = 1;
		} else if (view.equals(soundOffIcon)) {
			selectedIndex = 2;
		} else if (view.equals(wifiOnIcon)) {
			selectedIndex = 3;
		} else if (view.equals(wifiOffIcon)) {
			selectedIndex = 4;
		} else if (view.equals(bluetoothOnIcon)) {
			selectedIndex = 5;
		} else if (view.equals(bluetoothOffIcon)) {
			selectedIndex = 6;
		} else if (view.equals(orientationOnIcon)) {
			selectedIndex = 7;
		} else if (view.equals(orientationOffIcon)) {
			selectedIndex = 8;
		} else if (view.equals(dataTransportOnIcon)) {
			selectedIndex = 9;
		} else if (view.equals(dataTransportOffIcon)) {
			selectedIndex = 10;
		}

		// Offers three actions for the tapped icon: change (opens the picker), restore default
		// (asks for confirmation) and close.
		AlertDialog ad = new AlertDialog.Builder(activity)

				.setPositiveButton(R.string.sidelauncher_background_image_settings_change,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface alertdialog,
									int which) {
								alertdialog.dismiss();
								// showDialog(0) creates the picker dialog through onCreateDialog
								// on first use and reuses it afterwards; pickerOpen is set so the
								// picker activity launched from it does not cause onPause to
								// finish this screen.
								showDialog(0);
								pickerOpen = true;
							}
						})
				.setNeutralButton(R.string.color_picker_set_defalut,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface alertdialog,
									int which) {

								// Confirmation step before restoring the default icon; No only
								// dismisses.
								AlertDialog child = new AlertDialog.Builder(
										activity)
										.setNegativeButton(
												R.string.no,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												})
										.setPositiveButton(
												R.string.yes,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														String fileName = "";
														// Same index-to-name mapping as in onActivityResult,
														// here used only as the preference key to clear.
														switch(selectedIndex){
														case 0:
															fileName = "switch_icon_ringer_sound_on"; break;
														case 1:
															fileName = "switch_icon_ringer_sound_vibrate"; break;
														case 2:
															fileName = "switch_icon_ringer_sound_off"; break;
														case 3:
															fileName = "switch_icon_wifi_on"; break;
														case 4:
															fileName = "switch_icon_wifi_off"; break;
														case 5:
															fileName = "switch_icon_bluetooth_on"; break;
														case 6:
															fileName = "switch_icon_bluetooth_off"; break;
														case 7:
															fileName = "switch_icon_auto_orientation_on"; break;
														case 8:
															fileName = "switch_icon_auto_orientation_off"; break;
														case 9:
															fileName = "switch_icon_data_transport_on"; break;
														case 10:
															fileName = "switch_icon_data_transport_off"; break;
														default:
															break;
														}
														SharedPreferences pref = PreferenceManager
																.getDefaultSharedPreferences(getApplicationContext());
														SharedPreferences.Editor editor = pref
																.edit();
														// Setting the flag to false leaves the private file
														// on disk, but onResume then shows the built-in
														// drawable instead.
														editor.putBoolean(
																fileName, false);
														editor.putBoolean("sidelauncher_db_updated_flag", true);
														editor.commit();
														Toast.makeText(
																activity,
																getString(R.string.sidelauncher_background_image_settings_done),
																Toast.LENGTH_LONG)
																.show();
														dialog.dismiss();
														// Calling onResume directly redraws all icons, so
														// the default image appears without leaving the
														// screen.
														onResume();

													}
												}).create();
								child.setMessage(getString(R.string.color_picker_set_defalut) + "?");
								child.show();
							}
						})
				.setNegativeButton(R.string.sidelauncher_app_current_tasks_close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface alertdialog,
									int which) {
								alertdialog.dismiss();
							}
						}).create();
		ad.setIcon(android.R.drawable.ic_dialog_info);
		ad.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.switch_icon_settings);

		closeButton = (ImageView) findViewById(R.id.imageViewClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		soundOnIcon = (ImageView) findViewById(R.id.imageView_sound_on);
		vibrateOnIcon = (ImageView) findViewById(R.id.imageView_vibrate_on);
		soundOffIcon = (ImageView) findViewById(R.id.imageView_sound_off);
		wifiOnIcon = (ImageView) findViewById(R.id.imageView_wifi_on);
		wifiOffIcon = (ImageView) findViewById(R.id.imageView_wifi_off);
		bluetoothOnIcon = (ImageView) findViewById(R.id.imageView_bluetooth_on);
		bluetoothOffIcon = (ImageView) findViewById(R.id.imageView_bluetooth_off);
		orientationOnIcon = (ImageView) findViewById(R.id.imageView_orientation_on);
		orientationOffIcon = (ImageView) findViewById(R.id.imageView_orientation_off);
		dataTransportOnIcon = (ImageView) findViewById(R.id.imageView_data_transport_on);
		dataTransportOffIcon = (ImageView) findViewById(R.id.imageView_data_transport_off);
		
		// All eleven icons share this activity's onClick, which tells them apart by comparing the
		// clicked view with each field.
		soundOnIcon.setOnClickListener(this);
		vibrateOnIcon.setOnClickListener(this);
		soundOffIcon.setOnClickListener(this);
		wifiOnIcon.setOnClickListener(this);
		wifiOffIcon.setOnClickListener(this);
		bluetoothOnIcon.setOnClickListener(this);
		bluetoothOffIcon.setOnClickListener(this);
		orientationOnIcon.setOnClickListener(this);
		orientationOffIcon.setOnClickListener(this);
		dataTransportOnIcon.setOnClickListener(this);
		dataTransportOffIcon.setOnClickListener(this);

	}

	/**
	 * Managed dialogs are built once per id; id 0 becomes the picker with request code 210, and
	 * every dialog built here clears pickerOpen when dismissed, however it is dismissed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		if (id == 0) {
			dialog = createIconPickerDialog(210);
		}
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface di) {
				pickerOpen = false;
			}
		});
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen for anything other than a picker, such as pressing Home, closes this
		// activity.
		if (!pickerOpen)
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// When change_to_english is set, the default locale and this context's resources are
		// switched to English each time the screen resumes.
		boolean changeToEnFlag = pref.getBoolean("change_to_english", false);
		if(changeToEnFlag){
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
		
		// For each icon in turn, a true flag loads the private file of the same name, and a false
		// flag shows the built-in drawable. Any exception, for example a flagged file that cannot
		// be opened, drops to the empty catch at the end, and the icons after it keep whatever
		// image they already had.
		try{
			if(pref.getBoolean("switch_icon_ringer_sound_on", false)){
				// The old bitmap is cleared first, so if decoding fails the view is left empty
				// rather than showing a stale image.
				soundOnIcon.setImageBitmap(null);
				FileInputStream in = new FileInputStream(getFileStreamPath("switch_icon_ringer_sound_on").getPath());
				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap img = null;
					try{
						// An OutOfMemoryError while decoding is swallowed, leaving img null and
						// the view blank instead of crashing the activity.
						img = BitmapFactory.decodeStream(in, null, options);
					}catch(OutOfMemoryError e){
						
					}
                    if (img != null) {
                    	soundOnIcon.setImageBitmap(img);
                    } 
					// The stream is closed only on this path; an exception thrown before this line
					// jumps to the outer catch.
					in.close();
				}
			}else{
				// With no custom file flagged, the default drawable is shown for this switch
				// state.
				soundOnIcon.setImageBitmap(null);
				soundOnIcon
						.setImageResource(R.drawable.ic_jog_dial_sound_on);
			}
			if(pref.getBoolean("switch_icon_ringer_sound_vibrate", false)){
				vibrateOnIcon.setImageBitmap(null);
				FileInputStream in = new FileInputStream(getFileStreamPath("switch_icon_ringer_sound_vibrate").getPath());
				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap img = null;
					try{
						img = BitmapFactory.decodeStream(in, null, options);
					}catch(OutOfMemoryError e){
						
					}
                    if (img != null) {
                    	vibrateOnIcon.setImageBitmap(img);
                    } 
					in.close();
				}
			}else{
				vibrateOnIcon.setImageBitmap(null);
				vibrateOnIcon
						.setImageResource(R.drawable.ic_jog_dial_vibrate_on);
			}
			if(pref.getBoolean("switch_icon_ringer_sound_off", false)){
				soundOffIcon.setImageBitmap(null);
				FileInputStream in = new FileInputStream(getFileStreamPath("switch_icon_ringer_sound_off").getPath());
				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap img = null;
					try{
						img = BitmapFactory.decodeStream(in, null, options);
					}catch(OutOfMemoryError e){
						
					}
                    if (img != null) {
                    	soundOffIcon.setImageBitmap(img);
                    } 
					in.close();
				}
			}else{
				soundOffIcon.setImageBitmap(null);
				soundOffIcon
						.setImageResource(R.drawable.ic_jog_dial_sound_off);
			}
			if(pref.getBoolean("switch_icon_wifi_on", false)){
				wifiOnIcon.setImageBitmap(null);
				FileInputStream in = new FileInputStream(getFileStreamPath("switch_icon_wifi_on").getPath());
				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap img = null;
					try{
						img = BitmapFactory.decodeStream(in, null, options);
					}catch(OutOfMemoryError e){
						
					}
                    if (img != null) {
                    	wifiOnIcon.setImageBitmap(img);
                    } 
					in.close();
				}
			}else{
				wifiOnIcon.setImageBitmap(null);
				wifiOnIcon
						.setImageResource(R.drawable.ic_wifi_on);
			}
			if(pref.getBoolean("switch_icon_wifi_off", false)){
				wifiOffIcon.setImageBitmap(null);
				FileInputStream in = new FileInputStream(getFileStreamPath("switch_icon_wifi_off").getPath());
				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap img = null;
					try{
						img = BitmapFactory.decodeStream(in, null, options);
					}catch(OutOfMemoryError e){
						
					}
                    if (img != null) {
                    	wifiOffIcon.setImageBitmap(img);
                    } 
					in.close();
				}
			}else{
				wifiOffIcon.setImageBitmap(null);
				wifiOffIcon
						.setImageResource(R.drawable.ic_wifi_off);
			}
			if(pref.getBoolean("switch_icon_bluetooth_on", false)){
				bluetoothOnIcon.setImageBitmap(null);
				FileInputStream in = new FileInputStream(getFileStreamPath("switch_icon_bluetooth_on").getPath());
				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap img = null;
					try{
						img = BitmapFactory.decodeStream(in, null, options);
					}catch(OutOfMemoryError e){
						
					}
                    if (img != null) {
                    	bluetoothOnIcon.setImageBitmap(img);
                    } 
					in.close();
				}
			}else{
				bluetoothOnIcon.setImageBitmap(null);
				bluetoothOnIcon
						.setImageResource(R.drawable.ic_bluetooth_on);
			}
			if(pref.getBoolean("switch_icon_bluetooth_off", false)){
				bluetoothOffIcon.setImageBitmap(null);
				FileInputStream in = new FileInputStream(getFileStreamPath("switch_icon_bluetooth_off").getPath());
				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap img = null;
					try{
						img = BitmapFactory.decodeStream(in, null, options);
					}catch(OutOfMemoryError e){
						
					}
                    if (img != null) {
                    	bluetoothOffIcon.setImageBitmap(img);
                    } 
					in.close();
				}
			}else{
				bluetoothOffIcon.setImageBitmap(null);
				bluetoothOffIcon
						.setImageResource(R.drawable.ic_bluetooth_off);
			}
			if(pref.getBoolean("switch_icon_auto_orientation_on", false)){
				orientationOnIcon.setImageBitmap(null);
				FileInputStream in = new FileInputStream(getFileStreamPath("switch_icon_auto_orientation_on").getPath());
				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap img = null;
					try{
						img = BitmapFactory.decodeStream(in, null, options);
					}catch(OutOfMemoryError e){
						
					}
                    if (img != null) {
                    	orientationOnIcon.setImageBitmap(img);
                    } 
					in.close();
				}
			}else{
				orientationOnIcon.setImageBitmap(null);
				orientationOnIcon
						.setImageResource(R.drawable.ic_menu_auto_orientation_on);
			}
			if(pref.getBoolean("switch_icon_auto_orientation_off", false)){
				orientationOffIcon.setImageBitmap(null);
				FileInputStream in = new FileInputStream(getFileStreamPath("switch_icon_auto_orientation_off").getPath());
				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap img = null;
					try{
						img = BitmapFactory.decodeStream(in, null, options);
					}catch(OutOfMemoryError e){
						
					}
                    if (img != null) {
                    	orientationOffIcon.setImageBitmap(img);
                    } 
					in.close();
				}
			}else{
				orientationOffIcon.setImageBitmap(null);
				orientationOffIcon
						.setImageResource(R.drawable.ic_menu_auto_orientation_off);
			}
			if(pref.getBoolean("switch_icon_data_transport_on", false)){
				dataTransportOnIcon.setImageBitmap(null);
				FileInputStream in = new FileInputStream(getFileStreamPath("switch_icon_data_transport_on").getPath());
				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap img = null;
					try{
						img = BitmapFactory.decodeStream(in, null, options);
					}catch(OutOfMemoryError e){
						
					}
                    if (img != null) {
                    	dataTransportOnIcon.setImageBitmap(img);
                    } 
					in.close();
				}
			}else{
				dataTransportOnIcon.setImageBitmap(null);
				dataTransportOnIcon
						.setImageResource(R.drawable.ic_data_transport_on);
			}
			// Last icon block; the same load-or-default pattern applies, keyed by
			// switch_icon_data_transport_off.
			if(pref.getBoolean("switch_icon_data_transport_off", false)){
				dataTransportOffIcon.setImageBitmap(null);
				FileInputStream in = new FileInputStream(getFileStreamPath("switch_icon_data_transport_off").getPath());
				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					Bitmap img = null;
					try{
						img = BitmapFactory.decodeStream(in, null, options);
					}catch(OutOfMemoryError e){
						
					}
                    if (img != null) {
                    	dataTransportOffIcon.setImageBitmap(img);
                    } 
					in.close();
				}
			}else{
				dataTransportOffIcon.setImageBitmap(null);
				dataTransportOffIcon
						.setImageResource(R.drawable.ic_data_transport_off);
			}

		
		}catch(Exception e){
			
		}
	}
}
