package com.lansator.litesub.settings;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.lansator.litesub.R;
import com.lansator.litesub.controller.DebugLog;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.cropimage.CropImagePickerActivity;
import com.lansator.litesub.sidelauncher.cropimage.CropPresetPickerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/*
 * サイドランチャーの設定 Tab
 */
public class SettingsTabSideLauncherActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    Context context;

    private List<AppItem> appItems2;
    private List<Boolean> checkedStates;

    private boolean changed;

    /**
     * Copies each file named in iconAssetNames from internal storage to <external
     * storage>/<package name>/ with the same name. Names with no internal file are skipped and
     * leave the result as it is.
     */
    public static boolean copyImagesToSd(Context context) {
        boolean res = true;

        for (int i=0; i<iconAssetNames.length; i++) {

        	String fileName = iconAssetNames[i];

            FileInputStream fis = null;
            FileOutputStream fos = null;
            FileChannel srcChannel = null, dstChannel = null;

            try {
	            File file = new File(context.getFilesDir() + "/" + fileName);
	            if (file.exists()) {

	                fis  = context.openFileInput(fileName);

	                String path = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName();
	                File dir = new File(path);
	                if (!dir.exists()) {
	                    if (!dir.mkdirs()) {
	                        throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
	                    }
	                }

	                path = path + "/" + fileName;

	                DebugLog.log(6, "copyImage2Sd    copy to(SD) : " + path);

	                srcChannel = fis.getChannel();

	                fos = new FileOutputStream(path);

	                dstChannel = fos.getChannel();

	                srcChannel.transferTo(0, srcChannel.size(), dstChannel);

	                srcChannel.close();
	                dstChannel.close();

	                fis.close();
	                res = true;
	            }

            } catch( IOException e ){
                res = false;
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
                    	// Decodes at 1/8 width and height, so a 1080x1920 image becomes 135x240
                    	// (1/64 of the pixels). That is enough for a preview icon and keeps memory
                    	// low.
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
	                    		// Alpha 30 of 255 leaves the preview at about 12% opacity, marking
	                    		// the image as chosen but switched off.
	                    		drawable.setAlpha(30);
	                    	}
	                    	portrait.setIcon(drawable);
                    	}
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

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
                    	// Same 1/8 sampling as the portrait preview.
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
     * All three sources return through the same requestCode, so onActivityResult cannot tell them
     * apart by code.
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


        final AlertDialog d = dialog.create();
        d.show();
        // The button views are looked up only after show(), because the dialog builds them when it
        // is first shown. button1 is positive, button2 negative and button3 neutral.
        final Button button1 = (Button) d.findViewById(android.R.id.button1);
        final Button button2 = (Button) d.findViewById(android.R.id.button2);
        final Button button3 = (Button) d.findViewById(android.R.id.button3);
        button1.setTextSize(10.0f);
        button2.setTextSize(10.0f);
        button3.setTextSize(10.0f);
    }


	/**
	 * Reverse of copyImagesToSd: copies each named file from <external storage>/<package name>/
	 * back into internal storage, replacing any file there. Returns false if no file was found or
	 * the last attempt threw.
	 */
	public static boolean restoreImagesFromSd(Context context) {
        boolean res = false;

        for (int i=0; i<iconAssetNames.length; i++) {

        	String fileName = iconAssetNames[i];

            FileOutputStream fos = null;
            FileInputStream fis = null;
            FileChannel srcChannel, dstChannel;

            try {
                // The directory is created even when only reading from it, so a missing directory
                // throws before any file is looked at.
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

                    fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    DebugLog.log(6, "copySd2Image    copy to(SD) : " + path);

                    srcChannel = fis.getChannel();
                    dstChannel = fos.getChannel();

                    srcChannel.transferTo(0, srcChannel.size(), dstChannel);
                    // The two background images are found through a preference whose key and value
                    // are both the file name. applyBackgroundImages reads that key, so restoring
                    // the file alone would leave the image unshown until it is registered here.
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
     * The item order added below must match the positions in the switch in onItemClick.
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

        ListView list = new ListView(getApplicationContext());
        // Before API 11, the list gets a white background, and a cache color hint of 0 so it is
        // not drawn with the old default color while scrolling.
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
                    // For the three app-based pickers, 501 to 504 are shifted to 511 to 514, so
                    // their results can be told apart from the image pickers that keep the
                    // original code.
                    if (requestCode == 501) {
                    	reqCode = 511;
                    } else if (requestCode == 502) {
                    	reqCode = 512;
                    } else if (requestCode == 503) {
                    	reqCode = 513;
                    } else if (requestCode == 504) {
                    	reqCode = 514;
                    } else {
                    	// An unknown code becomes -1; with a negative code startActivityForResult
                    	// delivers no result.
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
        // The list is set after create() so the click listener can dismiss d, but it must be set
        // before show().
        d.setView(list);
        d.show();
    }

    /**
     * Holds the activity weakly so a stored listener does not keep a finished activity alive.
     */
    private static class FloatingIconImageClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<SettingsTabSideLauncherActivity> activityRef;

        FloatingIconImageClickListener(final SettingsTabSideLauncherActivity activity) {
            activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final int requestCode;

            // Only this key opens the picker, with code 501. Other keys are still reported as
            // handled.
            if (preference.getKey().equals("sidelauncher_view_floating_icon_image_change")) {
            	requestCode = 501;
            	activityRef.get().showIconPickerDialog(requestCode);
            }

            return true;
        }
    }

    private static class IconSizeClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<Activity> activityRef;

        IconSizeClickListener(final Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // The service gets index 0 for the floating icon size key and -1 for any other key.
            final int index;
            if (preference.getKey().equals(
                    "sidelauncher_view_floating_icon_size_change")) {
                index = 0;
            } else {
                index = -1;
            }
            final Intent intent = new Intent(activityRef.get().getApplicationContext(), MainService.class);
            intent.setAction("floating_icon_start_size_change_mode");
            intent.putExtra("floating_icon_index", index);
            activityRef.get().startService(intent);
            return true;
        }
    }

    /**
     * listType 0 edits the ignition bar blacklist and 1 edits the floating icon blacklist.
     * checkedStates is read by index, so it must stay aligned with appItems2.
     */
    private void showBlacklistDialog(final Activity activity, final int listType) {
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
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();
                // Clearing the update flag to 0 makes checkAppListUpdate rebuild the app list
                // instead of reusing the stored one.
                editor.putLong("sidelauncher_blacklist_applist_db_update_flag", 0);
                editor.commit();
                changed = true;
                checkAppListUpdate(activity, listType);
            }
        });

        // Not cancelable, so the dialog can be closed only through OK, Cancel or the refresh
        // button.
        dialog.setCancelable(false);
        dialog.setView(listView);
        dialog.setCustomTitle(titleLayout);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ArrayList<AppItem> blackList = new ArrayList<AppItem>();

                // With no checked states, nothing is saved and the service is not notified.
                if (checkedStates != null) {

                    String settings = "";
                    String blacklist = "";
                    for (int idx = 0; idx < checkedStates.size(); ++idx) {
                        if (checkedStates.get(idx)) {
                            AppItem item = appItems2.get(idx);
                            String label = item == null ? null : (String)item.label;
                            String pkgName = item == null ? null : item.packageName;
                            // Entries are joined with a trailing comma. For checked apps com.a
                            // labelled A and com.b labelled B, blacklist is "com.a,com.b," and
                            // settings is "A:com.a,B:com.b,".
                            blacklist += pkgName + ",";
                            settings += label + ":" + pkgName + ",";
                        }
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();

                	if (listType == 0) {
                		editor.putString("sidelauncher_blacklist_ignition_bar_settings", blacklist);
                	} else if (listType == 1) {
                		editor.putString("sidelauncher_blacklist_floating_icon_settings", blacklist);
                	}
                	editor.commit();
                	Intent intent;

                    if (!blacklist.equals("")) {
                        // The toast shows one "label:package" per line.
                        Toast.makeText(getApplicationContext(), settings.replace(",", "\n"), Toast.LENGTH_SHORT).show();
                    }
                	if (!blacklist.equals("")) {
                		if (listType == 0) {
                			// The monitor is started only when this list goes from disabled to
                			// enabled, so it is not started again on each save.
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
                		// The monitor is stopped only when both lists are disabled, because one
                		// monitor serves both.
                		if (!prefs.getBoolean("sidelauncher_blacklist_ignition_bar_enabled", false) &&
                			!prefs.getBoolean("sidelauncher_blacklist_floating_icon_enabled", false)) {
                			intent = new Intent(context, MainService.class);
                			intent.setAction("com.lansator.litesub.controller.MainService.stop_blacklist_monitor");
	            			startService(intent);
                		}
                	}
                    // Sent after every save, including an empty one, so the service picks up the
                    // new list.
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
     * Inner (non-static) class, so each instance is tied to an activity instance.
     */
    public class AppItem {
        public CharSequence label;
        public Drawable icon;
        public String packageName;
    }

}
