package com.lansator.litesub.settings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;
import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.cropimage.CropImageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsTabSideLauncherActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    Context context;

    public class AppItem {
        public CharSequence label;
        public String packageName;
        public Drawable icon;
    }


    /**
     * Holds the activity weakly so the preference listener does not keep a finished activity
     * alive.
     */
    private static class FloatingIconImageClickListener implements Preference.OnPreferenceClickListener {
        private WeakReference<SettingsTabSideLauncherActivity> activityRef;

        FloatingIconImageClickListener(SettingsTabSideLauncherActivity activity) {
            activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Every click returns true and counts as handled, but only the floating icon image key
            // opens the picker, with request code 501.
            if (preference.getKey().equals("sidelauncher_view_floating_icon_image_change")) {
                activityRef.get().showIconPickerDialog(501);
            }
            return true;
        }
    }


 	private List<Boolean> checkedStates;
    /**
     * Index 0 reads the ignition bar blacklist and 1 the floating icon blacklist. Any other index
     * uses no blacklist, so nothing is sorted and every flag is false.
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
        // The preference holds one comma-separated string of package names. Split with limit 0
        // drops trailing empty entries, so "a.b,c.d," gives two names. When the preference is
        // null, black_list stays null and the list keeps the order loadAppItems returned.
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
            		// Only the group order is compared here, never the label. Equal groups must
            		// return 0 so that the stable sort keeps the alphabetical order from the
            		// previous pass.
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
                // One flag is appended per entry in the final sorted order, so checkedStates
                // position i belongs to app_list position i. A null item or package counts as
                // unchecked.
                checkedStates.add(checked);
            }
        }

        return app_list;

    }



    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cropped background image (111: portrait, 112: landscape)
        if ( (requestCode == 111
        		|| requestCode == 112)
            && resultCode == RESULT_OK
            ){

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
                    // Only the file path from the DATA column is used. That file is copied into
                    // app-private storage under filename, and the content entry is deleted
                    // afterwards so only the private copy remains.
                    Cursor cursor = getContentResolver().query(
                            uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                    if( null != cursor && cursor.moveToFirst() ){
                        File file = new File(cursor.getString(0));
                        File outputfile = new File(getFileStreamPath(filename).getPath());

                        FileChannel src = new FileInputStream(file).getChannel();
                        // FileOutputStream creates or truncates the target, so a new crop fully
                        // replaces the previous image.
                        FileChannel dst = new FileOutputStream(outputfile).getChannel();
                        src.transferTo(0, src.size(), dst);
                        src.close();
                        dst.close();
                        getContentResolver().delete( uri, null, null );
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }


            // These writes and the done message run even when the copy above threw. The key equals
            // the file name, and the update flag marks that the background image changed. commit
            // writes synchronously before the preview is read back.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(filename, filename);
            editor.putBoolean("sidelauncher_background_image_update_flag", true);
            editor.commit();

            // Done Message
            Toast.makeText(getApplicationContext(),
            	this.getString(R.string.sidelauncher_background_image_settings_new_bg_done),
            	Toast.LENGTH_LONG).show();

            // draw background image on the preference dialog
            FileInputStream fis = null;
            try {
                // Reads back the private file just written. FileNotFoundException means the copy
                // never created it, and then the preview is left unchanged.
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
	                // Decodes at 1/8 of the width and height (1/64 of the pixels), for the preview
	                // icon only. A 1080x1920 crop becomes about 135x240.
	                options.inSampleSize = 8;
	                // On OutOfMemoryError the bitmap stays null and the preview keeps its old
	                // icon.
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
            return;
        }



        // Picked background image: crop it (101: portrait, 102: landscape)
        if ( (requestCode == 101
        		|| requestCode == 102)
            && resultCode == RESULT_OK ) {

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
            Display display = windowManager.getDefaultDisplay();
            int disp_width = display.getWidth();
            int disp_height = display.getHeight();

            int width = 0;
            int height = 0;

            // Sizes come from the display's shorter and longer side, not from its current
            // orientation. On a 1920x1080 display, portrait crops to 1080x1920 and landscape to
            // 1920x1080.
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

            Intent mIntent = new Intent();
            mIntent.setClass(context.getApplicationContext(), CropImageActivity.class);

            mIntent.setData(inputPath);
            mIntent.putExtra("outputX", width);
            mIntent.putExtra("outputY", height);
            // The aspect matches the output size so the crop frame has the same ratio as the saved
            // image.
            mIntent.putExtra("aspectX", width);
            mIntent.putExtra("aspectY", height);
            mIntent.putExtra("scale", true);
            mIntent.putExtra("return-data", false);
            mIntent.putExtra("setWallpaper", false);
            mIntent.putExtra("noFaceDetection", false);
            mIntent.putExtra("bgImage", true);
            mIntent.putExtra("output", "");
            mIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

			// The crop result comes back as 111 or 112 and is handled by the first block.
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

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            int person_width = 0;
            int person_height = 0;
            int code = -1;
            // For 501 the crop size comes from the stored floating icon size, 130x130 when nothing
            // is stored, and the crop result returns as 511.
            if (requestCode == 501) {
                person_width = prefs.getInt("sidelauncher_view_floating_icon_width", 130);
                person_height = prefs.getInt("sidelauncher_view_floating_icon_height", 130);
                code = 511;
            }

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

            // Codes 511 to 514 map to floating_icon_1.png through floating_icon_4.png in
            // app-private storage.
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

            // Same copy steps as the background image: resolve the URI, copy the DATA file into
            // the private file, then delete the content entry.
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
                    if( null != cursor && cursor.moveToFirst() ){
                        File file = new File(cursor.getString(0));
                        File outputfile = new File(getFileStreamPath(filename).getPath());

                        FileChannel src = new FileInputStream(file).getChannel();
                        FileChannel dst = new FileOutputStream(outputfile).getChannel();
                        src.transferTo(0, src.size(), dst);
                        src.close();
                        dst.close();
                        getContentResolver().delete( uri, null, null );
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            // The toast and the service start run even when the copy above threw.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String toastText = this.getString(R.string.sidelauncher_floating_icon_new_image_updated);
            Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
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

        // Each gesture code maps to one preference whose summary is set to the name returned for
        // that code. 3022 is flick down and 3023 is flick up, so the codes do not follow the order
        // of the keys here.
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
        		// The stored sound index is 0-based and shown 1-based, so 0 reads as sound 1. -1
        		// means no sound is set and shows the no-action text.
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

}
