/*
 * Lets the user choose a new icon image for one registered app, picked by the "index" extra, and
 * stores it as PNG in the registered_app table. onCreate shows a picker dialog with five sources.
 * The gallery and the internal picker return under request 210, and that result is forwarded to
 * CropImageActivity for a square 128 x 128 crop. The crop result, and the results of the three
 * other pickers, come back under request 211. For a 211 result, the returned Uri is turned into a
 * file path through MediaStore, decoded and saved, and then the activity closes. Every exit path
 * ends in onDestroy, which restarts the tile service.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.AdScheduler;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.settings.ApplicationExtractImagePickerActivity;
import com.lansator.litesub.settings.ApplicationIconPickerActivity;
import com.lansator.litesub.settings.ShortcutIconPickerActivity;
import com.lansator.litesub.sidelauncher.cropimage.CropImageActivity;
import com.lansator.litesub.sidelauncher.cropimage.CropImagePickerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class IconChangeDialogActivity extends Activity {
	/**
	 * This is the local_index of the row to update. It stays -1 when the extra is absent, and then
	 * only a row whose local_index is -1 could match.
	 */
	private int appIndex = -1;
	/**
	 * Set to the activity itself in onCreate, before the dialog is built. It is used for intents,
	 * the database helper, preferences and toasts.
	 */
	private Context hostContext;
	/**
	 * Set true right after the dialog is shown, so onPause does not finish the activity while a
	 * picker launched from the dialog is in front.
	 */
	private boolean dialogShown = false;
	Handler handler = null;

	/**
	 * The requestcode argument is used only by the first two choices, so their images pass through
	 * the crop step. The other three choices always use 211 and skip cropping.
	 */
	private Dialog buildPickerDialog(final int requestcode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.sidelauncher_image_cropping_select_image_message));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		adapter.add(getString(R.string.sidelauncher_image_cropping_external_picker));
		adapter.add(getString(R.string.sidelauncher_image_cropping_internal_picker));
		adapter.add(getString(R.string.sidelauncher_image_cropping_appicon_picker));
		adapter.add(getString(R.string.sidelauncher_image_cropping_extract_appimage_picker));
		adapter.add(getString(R.string.sidelauncher_image_cropping_shortcuticon_picker));

		ListView listView = new ListView(getApplicationContext());
		// On API levels before 11, the list is given a white background and a transparent cache
		// color hint so it stays white while scrolling.
		if (Build.VERSION.SDK_INT < 11) {
			listView.setBackgroundColor(Color.WHITE);
			listView.setCacheColorHint(0);
		}

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = null;
				switch (position) {
					case 0:
						// Hands the choice to any app that supplies an image. The content Uri it
						// returns is forwarded to the cropper.
						i = new Intent();
						i.setType("image/*");
						i.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(i, requestcode);
						break;

					case 1:
						i = new Intent();
						i.setClass(hostContext, CropImagePickerActivity.class);
						startActivityForResult(i, requestcode);
						break;

					case 2:
						// Pick Application Icon
						i = new Intent();
						i.setClass(hostContext, ApplicationIconPickerActivity.class);
						startActivityForResult(i, 211);
						break;

					case 3:
						// Extract Application Image
						i = new Intent();
						i.setClass(hostContext, ApplicationExtractImagePickerActivity.class);
						startActivityForResult(i, 211);
						break;

					case 4:
						// Shortcut icon
						i = new Intent();
						i.setClass(hostContext, ShortcutIconPickerActivity.class);
						startActivityForResult(i, 211);
						break;
				}

			}
		});

		// The Cancel button and cancelling by back or an outside touch both finish the activity,
		// which in turn triggers the tile service restart in onDestroy.
		builder.setPositiveButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						closeDialog();
					}
				});

		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				closeDialog();
			}
		});

		AlertDialog dialog = builder.create();
		// The view is attached after create, so the list is the dialog's body under the title.
		dialog.setView(listView);

		return dialog;
	}

	/**
	 * Called from onDestroy, so MainService gets this "start_tile" request after every exit,
	 * whether or not an icon was saved.
	 */
	private void startTileService() {
		Intent intent = new Intent(getApplicationContext(), MainService.class);
		intent.setAction("start_tile");
		intent.putExtra("mode", 0);
		intent.putExtra("launcher_page", -2);
		intent.putExtra("touch_index", -2);
		startService(intent);
	}
	/**
	 * A null bitmap would set the icon column to NULL. PNG is lossless, so the quality value 100
	 * has no effect. If the database cannot be opened, the method returns silently and nothing is
	 * saved.
	 */
	private void saveIcon(int index, Bitmap bitmap) {
		byte[] data = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		if( bitmap != null ) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			data = out.toByteArray();
		}

		SQLiteDatabase mDb = null;

		SideLauncherDbHelper mDbHelper = new SideLauncherDbHelper(hostContext);
		try{
			mDb = mDbHelper.getWritableDatabase();
		}catch(SQLiteException e){
			if(mDbHelper != null){
				mDbHelper.close();
				mDbHelper = null;
			}
			return;
		}

		// If anything throws before setTransactionSuccessful, endTransaction rolls back the
		// update.
		mDb.beginTransaction();

		Cursor c = null;

		try{
			// Only the first row whose local_index matches is updated. When no row matches,
			// nothing changes and no toast appears, but the updated flag below is still set.
			c = mDb.query("registered_app", new String[]{"_id", "local_index"},  "local_index" + " = ?", new String[]{String.valueOf(index)}, null, null, null);

			if(c != null) {

				if(c.moveToFirst()) {
					String id = c.getString(c.getColumnIndex("_id"));

					ContentValues updateValues = new ContentValues();
					if(data == null) {
						updateValues.putNull("icon");
					}else {
						updateValues.put("icon", data);
					}
					mDb.update("registered_app", updateValues, "_id" + "=?", new String[]{id});

					String messageDone = getString(R.string.sidelauncher_icon_change_done);
					Toast.makeText(hostContext, messageDone, Toast.LENGTH_SHORT).show();
				}

			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(hostContext);
			SharedPreferences.Editor editSet = prefs.edit();
			editSet.putBoolean("sidelauncher_db_updated_flag", true);
			editSet.commit();

			// Closing here and nulling the cursor keeps the finally block from closing it a second
			// time.
			if(c != null){
				c.close();
				c = null;
			}
			mDb.setTransactionSuccessful();
		}finally{
			if(c != null){
				c.close();
				c = null;
			}
			mDb.endTransaction();
		}

		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}


	private void closeDialog() {
		finish();
	}

	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 210
				&& resultCode == Activity.RESULT_OK) {
			Uri imageUri;
			try {
				// When data is null, the exception is caught, a toast is shown, and the method
				// returns without calling closeDialog.
				imageUri = data.getData();
			} catch (Exception e) {
				Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT).show();
				return;
			}

			Intent i = new Intent();
			i.setClass(hostContext, CropImageActivity.class);
			i.setData(imageUri);
			// These extras ask the cropper for a 1:1 crop scaled to 128 x 128 and saved as PNG.
			// Because return-data is false, the result comes back as a Uri and not as a bitmap
			// extra.
			i.putExtra("outputX", 128);
			i.putExtra("outputY", 128);
			i.putExtra("aspectX", 128);
			i.putExtra("aspectY", 128);
			i.putExtra("scale", true);
			i.putExtra("return-data", false);
			i.putExtra("setWallpaper", false);
			i.putExtra("noFaceDetection", false);
			i.putExtra("output", "");
			i.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

			startActivityForResult(i, 211);
			return;
		}

		if (requestCode == 211 && resultCode == Activity.RESULT_OK) {
			Bitmap bitmap = null;
			String uriString = null;

			try {
				Uri outputUri = data.getData();
				if (outputUri == null && (uriString = data.getAction()) != null) {
					int uriIndex = uriString.indexOf("content://");
					if (uriIndex > -1) {
						outputUri = Uri.parse(uriString);
					}
				}
				if (outputUri != null) {
					// Looks up the file path in the first row's DATA column, and the image is then
					// read directly from that file.
					Cursor cur = getContentResolver().query(outputUri,
							new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					try {
					if (cur != null && cur.moveToFirst()) {
						String info = cur.getString(0);

						String capturePath = info;
						File f = new File(capturePath);
						FileInputStream fi = new FileInputStream(f);

						if (fi != null) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							try {
								// If decoding runs out of memory, bitmap stays null, so nothing is
								// saved. The content entry is still deleted and the activity still
								// closes.
								bitmap = BitmapFactory.decodeStream(fi, null, options);
							}catch(OutOfMemoryError e) {

							}

							if( bitmap != null ) {
								saveIcon(appIndex, bitmap);
							}
							fi.close();
						}
						// The cropped image is only needed until it has been saved
						getContentResolver().delete(outputUri, null, null);
					}
					} finally {
						if (cur != null) {
							cur.close();
						}
					}
				}
			} catch (Exception e) {
				// Any failure while resolving, reading or deleting shows this toast, and control
				// still reaches closeDialog.
				Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else {
			// This branch handles any result that is not RESULT_OK. RESULT_CANCELED shows the
			// failure toast and closes the activity. Any other non-OK code returns and leaves the
			// activity open.
			if (resultCode != Activity.RESULT_CANCELED) {
				return;
			}
			String messageCanceled = getString(R.string.sidelauncher_icon_change_failed);
			Toast.makeText(hostContext, messageCanceled, Toast.LENGTH_SHORT).show();
		}

		// Reached after every 211 result, whether or not saving worked, and after a cancel.
		closeDialog();
	}


	@Override
	public void onBackPressed() {
		closeDialog();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hostContext = this;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The value is matched against the local_index column in saveIcon, not against _id.
		appIndex = extras.getInt("index", -1);

		// Show Select Image for changing icon
		showDialog(0);
		dialogShown = true;

		boolean bRemoveAd = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("remove_ad", false);

		if(bRemoveAd == false && AdScheduler.isOpenAdDue(getApplicationContext())) {
			String locale = Locale.getDefault().toString();
		}

		handler = new Handler();

		// On API 23 and later, storage write permission is requested with code 1. The picker
		// dialog is already showing and does not wait for the answer.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
								PackageManager.PERMISSION_GRANTED)
		{
			boolean flag = shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

			requestPermissions(new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// The default implementation builds no dialog, so only id 0 gets one. It is built with
		// request 210 so that gallery and internal picks are cropped.
		Dialog dialog = super.onCreateDialog(dialogId);
		switch (dialogId) {
			case 0:
				dialog = buildPickerDialog(210);
				break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		startTileService();
	}

	/**
	 * Returning true consumes the back key here, so the activity closes without the default back
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				closeDialog();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if( dialogShown == false) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When "change_to_english" is set, each resume makes English the default locale and
		// updates the base resources, so strings loaded afterwards, such as toast texts, come out
		// in English.
		boolean bChangeToEnglish = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("change_to_english", false);
		if( bChangeToEnglish ) {
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			android.content.res.Configuration config2 = new android.content.res.Configuration();
			config2.locale = locale;
			getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
		}
	}

}
