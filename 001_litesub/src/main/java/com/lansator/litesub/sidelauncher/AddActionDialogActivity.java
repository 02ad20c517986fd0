package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.KeyAccessibilityService;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.locknow.LockNowPrepareActivity;
import com.lansator.litesub.settings.ColorPickerDialog;
import com.lansator.litesub.sidelauncher.cropimage.CropUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AddActionDialogActivity extends Activity {
	private ShortcutListAdapter m_adapter;
	private Context m_context;
	List<ResolveInfo> m_resolveInfos;
	private boolean m_iconLoaded = false;
	private BitmapDrawable m_iconDrawable = null;
	private String m_shortcutTitle = null;
	/**
	 * Shared by every single-choice dialog here. Each dialog resets it to 0 before showing, so it
	 * only reflects the dialog that is currently open.
	 */
	private int m_selectedIndex = 0;

	int m_iconWidth;
	int m_iconHeight;

	private boolean m_fromTile = false;

	private final int DIALOG_ITEMS = 1;
	/**
	 * This is the row key for registered_app and the value of "db_register_index". It is -1 when
	 * the launcher gave no "index".
	 */
	private int m_localIndex = -1;

	private void showRingerModeDialog(final Intent targetIntent) {

		String[] items = new String[3];
		items[0] = getString(R.string.lock_settings_entries_list_ringer_mode_normal_manner);
		items[1] = getString(R.string.lock_settings_entries_list_ringer_mode_normal_silent);
		items[2] = getString(R.string.lock_settings_entries_list_ringer_mode_normal_manner_silent);
		m_selectedIndex = 0;

		new AlertDialog.Builder(m_context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getString(R.string.app_name_ringer_change))
		.setSingleChoiceItems(items, m_selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selected) {
				m_selectedIndex = selected;
			}
		})
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The stored ringer mode is 1-based: list choice 0 is saved as 1 and choice 2 as
				// 3.
				int lock_lockNow_mode = m_selectedIndex + 1;
				targetIntent.putExtra("ringer_mode", lock_lockNow_mode);

				saveShortcutFromIntent(null, targetIntent, true);
				finish();
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		})
		.show();
	}

    /**
     * Saves one launcher item. If launchIntent is null, the title, intent and icon are read from
     * the standard shortcut extras of data; otherwise the title comes from the label of the
     * intent's target activity, when that resolves. Icon fallback order: extra icon, then
     * m_iconDrawable, then the default shortcut resource.
     */
    private void saveShortcutFromIntent(Intent data, Intent launchIntent, boolean toastMsgKeepCurrent) {

    	String title = null;
    	Intent launcherIntent = null;
    	Bitmap icon = null;

    	if(launchIntent == null) {
        	if( data != null ) {
        		title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        		launcherIntent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        		icon = (Bitmap) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        	}
    	} else {
    		launcherIntent = launchIntent;

                final PackageManager packageManager = getPackageManager();
                ActivityInfo ai = null;
                try {
                    if( launchIntent != null) {
                    	ComponentName compName = launchIntent.getComponent();
						if (compName == null) {
							ai = null;
						} else {
							ai = packageManager.getActivityInfo(compName, 0);
						}
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (ai != null) {
                	title = ai.loadLabel(packageManager).toString();
                }
    	}

        if( icon == null ) {
        	if( m_iconDrawable != null ) {
        		icon=m_iconDrawable.getBitmap();
        	} else {
        		icon = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher_shortcut);
        	}
        }

        // When toastMsgKeepCurrent is false, m_shortcutTitle always replaces the resolved label.
        // The URL and brightness paths pass false so that a typed title or a "40%" title is kept.
        // With true, the activity label wins whenever it resolves, and m_shortcutTitle is only the
        // fallback.
        if( (title == null) || (!toastMsgKeepCurrent) ) {
        	if( m_shortcutTitle != null ) {
        		title = m_shortcutTitle;
        	}
        }

        // 0: normal item, 1: switch item, -1: item without confirmation toggle
        int itemType = 0;
        // The item type is chosen by comparing the title with localized strings, so it only
        // matches titles produced by getString under the same locale.
        if( title != null ) {
        	if(    (title.equals(getString(R.string.app_name_ringer_change)))
        		|| (title.equals(getString(R.string.app_name_wifi_change)))
        		|| (title.equals(getString(R.string.app_name_bluetooth_change)))
        		|| (title.equals(getString(R.string.app_name_disp_orientation_change)))
        		|| (title.equals(getString(R.string.app_name_data_transport_change)))
        	) {
        		itemType = 1;
        	} else if(
                  (title.equals(getString(R.string.app_name_status_bar)))
              ||(title.equals(getString(R.string.app_name_switch_force_status_bar)))
              ||(title.equals(getString(R.string.app_name_settings_panel)))
              ||(title.equals(getString(R.string.app_name_back)))
        	) {
        		itemType = -1;
        	}
        }

        if( launcherIntent != null ) {

            // The index is put into the intent before toUri so the stored URI carries it. It is
            // also the key of the row written below.
            launcherIntent.putExtra("db_register_index", m_localIndex);

            final String intentInfo = launcherIntent.toUri(0);

	        byte[] bytes = null;
	        ByteArrayOutputStream os = null;
	        os = new ByteArrayOutputStream();
	        if( icon != null ) {
	        	// PNG is lossless, so the quality argument has no effect. When there is no icon,
	        	// the column is stored as NULL.
	        	icon.compress(Bitmap.CompressFormat.PNG, 100, os);
	        	bytes = os.toByteArray();
	        }


	        ContentValues values = new ContentValues();
	        values.put("app_name", title);
	        values.put("intent", intentInfo);
	        values.put("icon", bytes);
	        values.put("visible_type", 0);
	        values.put("item_type", itemType);
	        values.put("needConfirmation", 0);
	        values.put("needRelaunchTile", 0);
	        values.put("local_index", m_localIndex);

	        SQLiteDatabase db = null;
	        SideLauncherDbHelper mSideLauncherDbHelper = new SideLauncherDbHelper(m_context);
	        try {
    	        db = mSideLauncherDbHelper.getWritableDatabase();
	        } catch (SQLiteException e) {
	        	mSideLauncherDbHelper.close();
	        	return;
	        }

	        Cursor c = null;
	        String where = "local_index = ?";
	        String[] param = {String.valueOf(m_localIndex)};
	        try {
        	        c = db.query("registered_app",
        	        		null,
        	                where,
        	                param,
        	        		null,
        	        		null,
        	        		null
        	        		);
        	        // This is an upsert keyed by local_index. An existing row is updated in place,
        	        // otherwise a new row is inserted, so repeated saves for one index leave one
        	        // row.
        	        if (c != null && c.moveToFirst()) {
						db.update("registered_app", values, where, param);
        	        } else {
        	            db.insert("registered_app", null, values);
        	        }

        			// A duration of 0 is Toast.LENGTH_SHORT.
        			Toast.makeText(m_context, m_context.getString(R.string.sidelaucher_item_registered, title), 0).show();

        			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
        			SharedPreferences.Editor editor = sp.edit();
      				// Raised after every write and committed synchronously. Nothing in this class
      				// clears it.
      				editor.putBoolean("sidelauncher_db_updated_flag", true);
    				editor.commit();
	        } finally {
	            if (c != null) { c.close(); }
	        }

	        mSideLauncherDbHelper.close();
        }

    	finish();

    }

    /**
     * Same row write as saveShortcutFromIntent, but the caller supplies the title and item type
     * and must finish the activity itself. A null intent writes nothing.
     */
    private void saveShortcutWithLabel(Intent launcherIntent, String title, int itemType) {

    	if( launcherIntent == null ) {
    		return;
    	}

    	Bitmap icon;
    	if( m_iconDrawable != null ) {
    		icon = m_iconDrawable.getBitmap();
    	} else {
    		icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher_shortcut);
    	}

        launcherIntent.putExtra("db_register_index", m_localIndex);

        final String intentInfo = launcherIntent.toUri(0);

        byte[] bytes = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if( icon != null ) {
        	icon.compress(Bitmap.CompressFormat.PNG, 100, os);
        	bytes = os.toByteArray();
        }

        ContentValues values = new ContentValues();
        values.put("app_name", title);
        values.put("intent", intentInfo);
        values.put("icon", bytes);
        values.put("visible_type", 0);
        values.put("item_type", itemType);
        values.put("needConfirmation", 0);
        values.put("needRelaunchTile", 0);
        values.put("local_index", m_localIndex);

        SQLiteDatabase db = null;
        SideLauncherDbHelper mSideLauncherDbHelper = new SideLauncherDbHelper(getApplicationContext());
        try {
	        db = mSideLauncherDbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
        	mSideLauncherDbHelper.close();
        	return;
        }

        Cursor c = null;
        String where = "local_index = ?";
        String[] param = {String.valueOf(m_localIndex)};
        try {
    	        c = db.query("registered_app", null, where, param, null, null, null);
    	        if (c != null && c.moveToFirst()) {
					db.update("registered_app", values, where, param);
    	        } else {
    	            db.insert("registered_app", null, values);
    	        }

    			Toast.makeText(m_context.getApplicationContext(), m_context.getString(R.string.sidelaucher_item_registered, title), 0).show();

    			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
    			SharedPreferences.Editor editor = sp.edit();
  				editor.putBoolean("sidelauncher_db_updated_flag", true);
				editor.commit();
        } finally {
            if (c != null) { c.close(); }
        }

        mSideLauncherDbHelper.close();
    }


    /**
     * ブラックフィルタ
     */
    private boolean m_blackFilterEnabled = false;
    private int m_blackFilterRatio = 0;
    private int m_blackFilterColor = 0xFF000000; //黒
    private boolean m_blackFilterSaved = false;

    /**
     * 画面輝度・ブラックフィルタのショートカット設定ダイアログ
     * @param targetIntent 設定値を格納してDB登録するIntent
     */
	private void showBrightnessDialog(final Intent targetIntent) {

		//必要に応じて書き込みオプション許可ダイアログを表示して、画面輝度設定を許可する。
		if (android.os.Build.VERSION.SDK_INT >= 23) {
		    // On API 23 and above, without write-settings permission, the system permission page
		    // is opened and the dialog is still built. Leaving for that page pauses this activity,
		    // and onPause finishes it.
		    if(!Settings.System.canWrite(getApplicationContext())) {
		        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		        intent.setData(Uri.parse("package:" + getPackageName()));
		        startActivity(intent);
		        // Cleared so that onDestroy does not restart the tile service while the permission
		        // page is in front.
		        this.m_fromTile = false;
		        Toast.makeText(getApplicationContext(), "Give the permission for the brightness.", Toast.LENGTH_LONG).show();
		    }
		}


    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


		int originalMode = 0;
		try {
			originalMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {}
		// 255 is the top of the SCREEN_BRIGHTNESS range. origRatio is the current level as a
		// percentage, truncated: 128 gives 100*128/255 = 50.
		int limit = 255;
		int originalBrightness = 0;
		try {
			originalBrightness = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {}

		final int origRatio = (int) ((float) 100 * (float)originalBrightness/(float)limit);

		// param_ratio is the percent scale of the brightness bar. param_bratio is the filter alpha
		// reached at progress 100.
		final float param_ratio = 100;
		final float param_bratio = 200;

        final LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.brightness_conf, null);

		Toast.makeText(m_context, m_context.getString(R.string.brightness_notice), Toast.LENGTH_LONG).show();
		final AlertDialog dialog =new AlertDialog.Builder(this).create();

		final Window window = this.getWindow();
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
    	dialog.setView(view);

    	final int fOriginalMode = originalMode;
    	final float fLimit = limit;
	    dialog.setOnShowListener(new DialogInterface.OnShowListener(){
	        @Override
	        public void onShow(DialogInterface d) {
				RadioGroup rg = (RadioGroup) view.findViewById(R.id.radiogroupBrightness);
				RadioButton radioButtonConfDlg = (RadioButton) view.findViewById(R.id.radioButtonBrightnessConfDlg);
				RadioButton radioButtonConfSpec = (RadioButton) view.findViewById(R.id.radioButtonBrightnessConfSpec);
				RadioButton radioButtonConfSwitch = (RadioButton) view.findViewById(R.id.radioButtonBlackFilterSwitch);

				final CheckBox check = (CheckBox) view.findViewById(R.id.checkBoxBrightnessAutoConf);
				final SeekBar sb = (SeekBar) view.findViewById(R.id.seekBarBrightnessConf);
				final TextView tv = (TextView) view.findViewById(R.id.textViewBrightnessRatio);
				final CheckBox bfCheck = (CheckBox) view.findViewById(R.id.checkBoxBlackFilterConf);
				final SeekBar bfSb = (SeekBar) view.findViewById(R.id.seekBarBlackFilterConf);
				final Button bfCb = (Button) view.findViewById(R.id.buttonBlackFilterColor);

				bfCheck.setEnabled(false);
				bfCheck.setChecked(false);
				bfSb.setEnabled(false);
				bfCb.setEnabled(false);

		    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
		    	// These fields hold the black filter state as it was when the dialog opened.
		    	// applyBlackFilterState writes them back on OK, Cancel, dismiss and pause, so the
		    	// preview edits below never outlive the dialog.
		    	m_blackFilterRatio = sp.getInt("black_filter_ratio", 0);
	    		// The bar always starts at 0, whatever ratio is stored, and the checkbox starts
	    		// unchecked. The user has to opt in again for each new item.
	    		bfSb.setProgress(0);
				m_blackFilterColor = sp.getInt("black_filter_color", 0xFF000000); //黒

	    		m_blackFilterEnabled = sp.getBoolean("black_filter_enabled", false);
	    		m_blackFilterSaved = true;

				targetIntent.putExtra("isDlg", true);
				targetIntent.putExtra("isSwitchBF", false);

				//画面輝度
				rg.check(R.id.radioButtonBrightnessConfDlg);
				radioButtonConfDlg.setSelected(true);
				radioButtonConfSpec.setSelected(false);
				radioButtonConfSwitch.setSelected(false);

				if( (Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == fOriginalMode) ) {
					check.setChecked(true);
				} else {
					check.setChecked(false);
				}
				// Initial values are set before any listener is attached, so filling the controls
				// here writes no system settings and no preferences.
				sb.setProgress((int)(origRatio));
				tv.setText(String.valueOf(origRatio) + "%");

				//画面輝度設定を無効にする。
				check.setEnabled(false);
				sb.setEnabled(false);
				tv.setVisibility(View.INVISIBLE);

				SensorManager mSensor = (SensorManager)getSystemService(SENSOR_SERVICE);
				final List<Sensor> brightness_sensors =mSensor.getSensorList(Sensor.TYPE_LIGHT);

				// Without a light sensor, the auto checkbox is hidden. The OK handler then forces
				// the saved mode to manual.
				if(brightness_sensors.size() > 0) {
					targetIntent.putExtra("auto_sensor", true);
				} else {
					check.setVisibility(View.GONE);
					targetIntent.putExtra("auto_sensor", false);
				}


				//RadioButtonの選択変更
				rg.setOnCheckedChangeListener(
	                     new RadioGroup.OnCheckedChangeListener() {
                   @Override
                   public void onCheckedChanged(RadioGroup rg, int checkedId) {

                	   Intent intent;

                	   // Every radio choice resets the black filter preferences to their defaults
                	   // and stops the filter. The snapshot taken when the dialog opened is still
                	   // restored on exit.
                	   if(checkedId == R.id.radioButtonBrightnessConfDlg) {

							targetIntent.putExtra("isDlg", true);
							targetIntent.putExtra("isSwitchBF", false);

            				//画面輝度設定を無効にする
            				check.setEnabled(false);
            				sb.setEnabled(false);
            				tv.setVisibility(View.INVISIBLE);

            				//ブラックフィルタ
    				    	bfCheck.setEnabled(false);
    				    	bfCheck.setChecked(false);
    				    	bfSb.setEnabled(false);
    				    	bfCb.setEnabled(false);

    	            		SharedPreferences.Editor ed = sp.edit();
    	            		ed.putInt("black_filter_ratio", 0);
    	            		ed.putInt("black_filter_color", 0xFF000000); //黒
    	            		ed.putBoolean("black_filter_enabled", false);
    	            		ed.commit();

    	            		// This fires the bar listener only if the progress actually changes.
    	            		// The listener then writes ratio 0 again, which matches the reset
    	            		// above.
    	            		bfSb.setProgress(0);
    				    	bfSb.setEnabled(false);
    				    	bfCb.setEnabled(false);

							intent = new Intent(m_context, MainService.class);
							intent.setAction("com.lansator.litesub.controller.MainService.stop_black_filter");
							m_context.startService(intent);

                	   } else if(checkedId == R.id.radioButtonBrightnessConfSpec) {

                		   targetIntent.putExtra("isDlg", false);
   						targetIntent.putExtra("isSwitchBF", false);

              				//画面輝度設定のセットアップ
              				check.setEnabled(true);

	              			sb.setEnabled(true);
	              			tv.setVisibility(View.VISIBLE);

              				//ブラックフィルタ
              				bfCheck.setEnabled(true);
              				bfCheck.setChecked(false);
              				bfSb.setEnabled(false);
              				bfCb.setEnabled(false);

            				SharedPreferences.Editor ed = sp.edit();
            				ed.putInt("black_filter_ratio", 0);
            				ed.putInt("black_filter_color", 0xFF000000); //黒
            				ed.putBoolean("black_filter_enabled", false);
            				ed.commit();

            				bfSb.setProgress(0);

							intent = new Intent(m_context, MainService.class);
            				intent.setAction("com.lansator.litesub.controller.MainService.stop_black_filter");
            				m_context.startService(intent);

                	   } else if(checkedId == R.id.radioButtonBlackFilterSwitch) {

		   						targetIntent.putExtra("isDlg", false);
		   						targetIntent.putExtra("isSwitchBF", true);

		   						//画面輝度設定を無効にする
		   	    				check.setEnabled(false);
		   	    				sb.setEnabled(false);
		   	    				tv.setVisibility(View.INVISIBLE);

			    				bfCheck.setEnabled(false);
			    				bfCheck.setChecked(false);
			    				bfSb.setEnabled(false);
			    				bfCb.setEnabled(false);

		   	            		SharedPreferences.Editor ed = sp.edit();
		   	            		ed.putInt("black_filter_ratio", 0);
		   	            		ed.putInt("black_filter_color", 0xFF000000); //黒
		   	            		ed.putBoolean("black_filter_enabled", false);
		   	            		ed.commit();


		   	            		bfSb.setProgress(0);
		   				    	bfSb.setEnabled(false);
		   				    	bfCb.setEnabled(false);


		   						intent = new Intent(m_context, MainService.class);
		   						intent.setAction("com.lansator.litesub.controller.MainService.stop_black_filter");
		   						m_context.startService(intent);

					}
                   }
	          });


                // Toggling the checkbox changes the system brightness mode immediately, as a live
                // preview. onDismiss puts the original mode back.
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton aView, boolean aChecked) {
                    	//自動か手動かを実際に設定する。
                        if (aChecked) {
                    		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        } else {
                    		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                     	}
                    }
                });

				sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar aSeekBar, int aProgress, boolean aFromUser) {
							// Maps the bar percentage onto the 0..255 setting. For example,
							// progress 40 gives 40*255/100 = 102. The window value becomes 102/255
							// = 0.4, and the 0.05 floor keeps the preview from going fully dark.
							int newBrightness = (int) ((float)aProgress * (float) fLimit/(float) param_ratio);
							tv.setText(String.valueOf(aProgress) + "%");
							Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, newBrightness);


							WindowManager.LayoutParams params = window.getAttributes();
							float calcBrightness = (float)newBrightness / (float) fLimit;
							params.screenBrightness =  Math.max(0.05f,calcBrightness);
							window.setAttributes(params);

                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar aSeekBar) {}
                        @Override
                        public void onStopTrackingTouch(SeekBar aSeekBar) {}
                 });

				bfCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton aView, boolean aChecked) {
                    	Intent intent;
                        if (aChecked) {
				    		  //バーを利用可能にする
				    		  bfSb.setEnabled(true);
				    		  bfCb.setEnabled(true);
				    		  //チェックの状態を保存
				    		  SharedPreferences.Editor ed = sp.edit();
				    		  ed.putBoolean("black_filter_enabled", true);
				    		  ed.commit();

				    		  // ブラックフィルタ用サービスを発動して画面を暗くする
				  			intent = new Intent(m_context, MainService.class);
				  			intent.setAction("com.lansator.litesub.controller.MainService.start_black_filter");
                  		} else {
					    	  //バーを利用不可能にする。
					    	  bfSb.setEnabled(false);
					    	  bfCb.setEnabled(false);
					    	  //チェックの状態を保存
					    	  SharedPreferences.Editor ed = sp.edit();
					    	  ed.putBoolean("black_filter_enabled", false);
					    	  ed.commit();

	     				  	  //ブラックフィルタ用サービスを停止して画面を明るくする
	    		  			intent = new Intent(m_context, MainService.class);
	    		  			intent.setAction("com.lansator.litesub.controller.MainService.stop_black_filter");
                     	}
                        m_context.startService(intent);
                    }
                });

				bfSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar aSeekBar, int aProgress, boolean aFromUser) {
                      	  // Maps bar progress onto the filter alpha with 200 as the top. For
                      	  // example, progress 50 gives 100, and progress 100 gives 200 out of 255,
                      	  // so the filter stays partly see-through.
                      	  int bfNewRatio = (int) ((float)aProgress * param_bratio / 100.0F);

                      	  //ブラックフィルタ
            	    	  SharedPreferences.Editor ed = sp.edit();
            	    	  ed.putInt("black_filter_ratio", bfNewRatio);
            	    	  ed.commit();

            	    	  // The overlay is only repainted when MainService currently holds a view.
            	    	  // Otherwise only the preference changes.
            	    	  if(MainService.blackFilterView != null) { //ブラックフィルタ画面が存在する場合.

		            	    //プリファレンスから現在の値をRGBに分けて取得。
		  		    		int bfColor = sp.getInt("black_filter_color", 0xFF000000); //黒
		            		int red = Color.red(bfColor);
		            		int green = Color.green(bfColor);
		            		int blue = Color.blue(bfColor);

		            		MainService.blackFilterView.setBackgroundColor(Color.argb(bfNewRatio, red, green, blue));

		            		WindowManager.LayoutParams params;
		            		if (android.os.Build.VERSION.SDK_INT < 26) {
			            		params = new WindowManager.LayoutParams(-1, -1, 2006, 262144, -3);
		            		} else {
			            		params = new WindowManager.LayoutParams(-1, -1, 2038, 24, -3);
		            		}

		            		WindowManager wm = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
		            		//レイアウトパラメータを渡して、黒塗り部分と画面を更新する
		            		wm.updateViewLayout(MainService.blackFilterView, params);
            	    	  }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar aSeekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar aSeekBar) {}
           });

				bfCb.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
			    		int bfColor = sp.getInt("black_filter_color", 0xFF000000); //黒
			    		new ColorPickerDialog(m_context, bfColor, 0xFF000000,
			    				getResources().getString(R.string.sidelauncher_background_color_title), false,
			    				new ColorPickerDialog.ColorPickerListener() {
			    					@Override
			    					public void onCancelled(ColorPickerDialog colorDialog) {
			    					}

			    					@Override
			    					public void onColorSelected(ColorPickerDialog colorDialog, int color) {
			    						//新しい色を保存して、表示も更新する。
			    						SharedPreferences.Editor ed = sp.edit();
			    						ed.putInt("black_filter_color", color);
			    						ed.commit();

			    						int red = Color.red(color);
			    						int green = Color.green(color);
			    						int blue = Color.blue(color);

			    						if(MainService.blackFilterView != null) { //ブラックフィルタ画面が存在する場合.
			    							int bfRatio = sp.getInt("black_filter_ratio", 0);
			    							MainService.blackFilterView.setBackgroundColor(Color.argb(bfRatio, red, green, blue));

			    							WindowManager.LayoutParams params;
			    							if (android.os.Build.VERSION.SDK_INT < 26) {
			    								params = new WindowManager.LayoutParams(-1, -1, 2006, 262144, -3);
			    							} else {
			    								params = new WindowManager.LayoutParams(-1, -1, 2038, 24, -3);
			    							}

			    							WindowManager wm = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
			    							//レイアウトパラメータを渡して、黒塗り部分と画面を更新する
			    							wm.updateViewLayout(MainService.blackFilterView, params);
			    						}
			    					}
			    				}).show();
		            }
				});
	        }
	    });

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
                    setResult(Activity.RESULT_OK, null);

        		    if( targetIntent != null ) {

                        targetIntent.putExtra("brightness_local_index", m_localIndex);

                    	int int_brightness_mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        				try {
        					int_brightness_mode = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE);
        				} catch (Settings.SettingNotFoundException e) {}

        				int brightness = 0;
        				try {
        					brightness = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
        				} catch (Exception e) {}

        				CheckBox check = (CheckBox) view.findViewById(R.id.checkBoxBrightnessAutoConf);
        				// A hidden checkbox means there is no light sensor, so the saved mode is
        				// always manual.
        				if (check.getVisibility() == View.GONE ) {
							int_brightness_mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        				}
        				targetIntent.putExtra("brightness_mode", int_brightness_mode);
						targetIntent.putExtra("brightness_value", brightness);

            	    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);

						boolean blackFilterEnabled=  preferences.getBoolean("black_filter_enabled", false);
						int blackFilterRatio =  preferences.getInt("black_filter_ratio", 0);

						targetIntent.putExtra("black_filter_enabled", blackFilterEnabled);
						targetIntent.putExtra("black_filter_ratio", blackFilterRatio);
						int bfColor = preferences.getInt("black_filter_color", 0xFF000000);
						targetIntent.putExtra("black_filter_color", bfColor);

						// This must run after the black filter values are copied into the intent.
						// The intent keeps the values chosen in this dialog, while the stored
						// preferences and the running filter go back to what they were when the
						// dialog opened.
						applyBlackFilterState();

        				boolean toastMsgKeepCurrent = false;

        				// "isDlg" is true only for the first radio choice. In that case the
        				// activity label is kept as the title. The other two choices get a
        				// generated title and pass false so that this title wins.
        				if(targetIntent.getExtras() != null && !targetIntent.getExtras().getBoolean("isDlg", false)) {
        					if(targetIntent.getExtras().getBoolean("isSwitchBF", false)) {
        						m_shortcutTitle = getString(R.string.black_filter_switch);
        					} else {
                                // Builds a percentage title from the raw setting. For example,
                                // brightness 102 gives 102*100/255 = 40, so "40%". Auto mode
                                // replaces it with the auto label.
                                m_shortcutTitle = String.valueOf( (int) ((float)brightness * param_ratio/(float) fLimit) )+"%";
            					if(int_brightness_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            						m_shortcutTitle = getString(R.string.brightness_auto);
            					}
        					}
        				} else {
        					toastMsgKeepCurrent = true;
        				}

						saveShortcutFromIntent(null, targetIntent, toastMsgKeepCurrent);
        			}

        			// Dismissing fires onDismiss, which restores the system brightness that was
        			// changed during the preview.
        			dialog.dismiss();
		        }
			});

			// Brightness is not restored here directly. The AlertDialog button dismisses the
			// dialog, and onDismiss performs the restore.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,  getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        @Override
	        	public void onClick(DialogInterface dialog, int whichButton) {
					applyBlackFilterState();
		        	AddActionDialogActivity.this.finish();
	        	}

			});

        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
        		@Override
        		public void onCancel(DialogInterface dialog2) {
					applyBlackFilterState();
					// Dialog cancel also dismisses, so onDismiss repeats this restore. Writing the
					// same values twice has no further effect.
					Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE, fOriginalMode);
					// The restored value is rebuilt from the truncated percentage. For example, an
					// original 128 becomes 50%, which is written back as 127.
					Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, (int) ((float)origRatio * (float) fLimit/(float) param_ratio));

					WindowManager.LayoutParams params = window.getAttributes();
					// The window brightness goes back to origRatio as a fraction, e.g. 50 gives
					// 0.5, with the same 0.05 floor used during the preview.
					float calcBrightness = (float) origRatio / (float) param_ratio;
					params.screenBrightness =  Math.max(0.05f,calcBrightness);
					window.setAttributes(params);

			 	    (new Handler()).postDelayed(new Runnable(){
			 	    	 @Override
			 	    	 public void run(){
			 	    		AddActionDialogActivity.this.finish();
			 	    	  }
			 	    }, 3000);

        		}
        	});

        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
        		@Override
        		public void onDismiss(DialogInterface dialog2) {
					Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE, fOriginalMode);
					Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, (int) ((float)origRatio * (float) fLimit/(float) param_ratio));

					WindowManager.LayoutParams params = window.getAttributes();
					float calcBrightness = (float) origRatio / (float) param_ratio;
					params.screenBrightness =  Math.max(0.05f,calcBrightness);
					window.setAttributes(params);

					applyBlackFilterState();
        		}
        	});

             dialog.show();
        }


    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
	        case DIALOG_ITEMS:
	        	return createItemDialog();

	        default:
	        	return super.onCreateDialog(id);
        }
    }

    private void dismissCurrentDialog() {
    	try {
    		dismissDialog(DIALOG_ITEMS);
    	} catch(Exception e) {
    		// ダイアログが表示されていない場合は無視する
    	}
    }

    /**
     * Page choices come from the "sidelauncher_max_page_count" preference, which is stored as a
     * string. For example, "2" gives page_count 1 and choices "1" and "2". A value of "1" or lower
     * closes the activity without a dialog.
     */
    private void showStartPageDialog() {
    	String max_page_count = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
    			getString("sidelauncher_max_page_count", "2");
    	int page_count = Integer.parseInt(max_page_count)-1;
    	if(page_count < 0) {page_count=0;}

    	if(page_count > 0) {
    		//page1 が0ページ、page2が1ページを示すのでpage_countに1プラスする。
    		int page_index=page_count+1;

        	String[] items = new String[page_index];
        	for(int i=0;i<page_index;i++) { items[i] = String.valueOf(i+1); }

        	m_selectedIndex = 0;

        	new AlertDialog.Builder(m_context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.sidelauncher_gesture_settings_launcher_tile_start_page_dialog))
			.setSingleChoiceItems(items, m_selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selected) {
						m_selectedIndex = selected;
					}
			})
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
            		Intent intent = new Intent(getApplicationContext(), MainService.class);
		    		intent.setAction("jump_tile");
		    		// "launcher_page" is 0-based, while the title and the icon use the 1-based
		    		// page number.
		    		intent.putExtra( "launcher_page", m_selectedIndex );

		    		String displayTitle = null;
					int resId = -1;
	    			int page = m_selectedIndex + 1; //選択行は0始まりなので+1する
					switch(page) {
						case 1: { resId = R.drawable.ic_page1; break; }
						case 2: { resId = R.drawable.ic_page2; break; }
						case 3: { resId = R.drawable.ic_page3; break; }
						case 4: { resId = R.drawable.ic_page4; break; }
						case 5: { resId = R.drawable.ic_page5; break; }
						case 6: { resId = R.drawable.ic_page6; break; }
						case 7: { resId = R.drawable.ic_page7; break; }
						case 8: { resId = R.drawable.ic_page8; break; }
						default: { resId = -1; break; }
					}

					// Only pages 1 to 8 have their own icon. Higher pages keep the icon set when
					// the entry was tapped.
					if( resId != -1) {
						Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
		                if( m_iconDrawable != null ) {
		                	Bitmap bitmap_tmp=m_iconDrawable.getBitmap();
		                	if( bitmap_tmp != null ) {
		                		// The previous bitmap is recycled before it is replaced, because
		                		// m_iconDrawable is its only holder in this class.
		                		bitmap_tmp.recycle();
		                	}
		                }
		                m_iconDrawable = new BitmapDrawable(b);
					}
        			// The title is " Page N", with a leading space.
        			displayTitle = " Page " + (page);


	    			saveShortcutWithLabel(intent, displayTitle, -1);

					setResult(Activity.RESULT_OK, null);
					finish();

				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.show();

    	} else {
    		finish(); //何もせず閉じる
    	}

    }

	private void showBarIconDialog() {

		String[] items = new String[2];
		items[0] = getString(R.string.pref_ignition_bar1_settings_title);
		items[1] = getString(R.string.pref_floating_icon1_settings_title);
        	m_selectedIndex = 0;

		new AlertDialog.Builder(m_context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.app_name_bar_icon_disp))
				.setSingleChoiceItems(items, m_selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selected) {
						m_selectedIndex = selected;
					}
				})
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(getApplicationContext(), MainService.class);
						intent.setAction("enable_switch_bar_icon");
						// "bar_icon_number" is 0 for the bar and 1 for the floating icon, matching
						// the order of the items.
						intent.putExtra("bar_icon_number", m_selectedIndex );

						int resId = -1;
						switch(m_selectedIndex) {
							case 0: { resId = R.drawable.ic_bar1; break; }
							case 1: { resId = R.drawable.ic_icon1; break; }
							default: { resId = -1; break; }
						}

						if( resId != -1 ) {
							Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
							if( m_iconDrawable != null ) {
								Bitmap bitmap_tmp=m_iconDrawable.getBitmap();
								if( bitmap_tmp != null ) {
									bitmap_tmp.recycle();
								}
							}
							m_iconDrawable = new BitmapDrawable(b);
						}

						String displayTitle = items[m_selectedIndex];

						saveShortcutWithLabel(intent, displayTitle, -1);

						setResult(Activity.RESULT_OK, null);
						finish();

					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();

	}

    private void showUrlDialog() {

        String shortcutName = "Site Title";
        String uri = "http://";

        // Edit URL
        LayoutInflater factory = LayoutInflater.from(this);
        final View youtubeView = factory.inflate(R.layout.add_url_and_title, null);
        final EditText editText = (EditText) youtubeView.findViewById(R.id.editTextViewURLTitle);
        final EditText editUri = (EditText) youtubeView.findViewById(R.id.editTextViewURL);

        editText.setText(shortcutName);
        editText.setSingleLine();
        // The default text is preselected, so typing replaces it.
        editText.setSelection(0, editText.getText().length());
        editUri.setText(uri);
        editUri.setSingleLine();
        editUri.setSelection(0, editUri.getText().length());

        // Titles are limited to 100 characters and URLs to 2000.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        editUri.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });

        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("URL");
        b.setIcon(R.drawable.ic_launcher_home);

        DialogInterface.OnClickListener onPositiveButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //ボタンをクリックした時の処理
        		String title = editText.getText().toString();
        		String uri = editUri.getText().toString();

        		// An empty URL closes the activity without saving anything.
        		if (uri == null || uri.isEmpty()) {
            		dialog.dismiss();
    				AddActionDialogActivity.this.finish();
    				return;
        		}

        		if (title != null) {
        			m_shortcutTitle = title;
        		} else {
        			m_shortcutTitle = null;
        		}
        		final Intent addShortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

            	// Passes false so the typed title replaces any label resolved from the intent.
            	AddActionDialogActivity.this.saveShortcutFromIntent(null, addShortcutIntent, false);

				dialog.dismiss();
            }
        };
        b.setPositiveButton(getString(R.string.newshortcut_register), onPositiveButtonClickListener);

        DialogInterface.OnClickListener onNegativeButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	//中止ボタンをクリックして中止でダイアログを閉じた時の処理
        		dialog.dismiss();
		        AddActionDialogActivity.this.finish();
            }
        };
        b.setNegativeButton(getString(R.string.cancel), onNegativeButtonClickListener );
        b.setView(youtubeView);
        b.setCancelable(true);
        b.setOnCancelListener(new DialogInterface.OnCancelListener(){
    		@Override
    		public void onCancel(DialogInterface dialog) {
         		dialog.dismiss();
 		        AddActionDialogActivity.this.finish();
    		}
    	});

        final AlertDialog dialog = b.create();

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if(hasFocus){
	                // The keyboard is forced visible whenever either field gains focus.
	                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	            }
	        }
		});
        editUri.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if(hasFocus){
	                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	            }
	        }
		});

        dialog.show();
    }

    Dialog createItemDialog() {
        m_adapter = new ShortcutListAdapter(m_context);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sidelauncher_menu_item_add_item));
        builder.setAdapter(m_adapter, itemClickListener);

        builder.setInverseBackgroundForced(true);

        final AlertDialog dialog = builder.create();

        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,  getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
	        	AddActionDialogActivity.this.finish();
	        }
		});

        return dialog;
    }


	/**
	 * Writes the saved black filter snapshot back to the preferences, then starts or stops the
	 * filter service so the screen matches it.
	 */
	void applyBlackFilterState() {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_context);
    	SharedPreferences.Editor ed = sp.edit();

		ed.putInt("black_filter_ratio", m_blackFilterRatio);
		ed.putInt("black_filter_color", m_blackFilterColor);
		ed.putBoolean("black_filter_enabled", m_blackFilterEnabled);
		ed.commit();

		//リアルタイム変更
		Intent intent;
        if (m_blackFilterEnabled) {
			intent = new Intent(m_context, MainService.class);
			intent.setAction("com.lansator.litesub.controller.MainService.start_black_filter");
        } else {
			intent = new Intent(m_context, MainService.class);
			intent.setAction("com.lansator.litesub.controller.MainService.stop_black_filter");
        }
        m_context.startService(intent);
	}


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_context = this;
        // The launching intent must carry extras, because getExtras() is dereferenced directly.
        // When "index" is missing, -1 is used as the row key.
        m_localIndex = getIntent().getExtras().getInt("index", -1);

        m_fromTile = getIntent().getExtras().getBoolean("isFromTile", false);


        // The list order here is a contract: the position of each entry is the "which" value the
        // click handler switches on and the listIndex the adapter uses for labels and icons. Each
        // add(i, item) must get i equal to the current size. Inserting, removing or reordering an
        // entry means changing both the click handler and the adapter to match.
        m_resolveInfos = new ArrayList<ResolveInfo>();

        final PackageManager pm = getPackageManager();

        {
	        Intent item_Intent = new Intent(m_context, AppLauncherDialogActivity.class);
	        item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(0, item);
        }

        {
	        Intent item_Intent = new Intent(m_context, CurrentTasksListDialogActivity.class);
	        item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(1, item);
        }


        {
	        ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(2, item);
        }

		{
			Intent item_Intent = new Intent(m_context, LockNowPrepareActivity.class);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(3, item);
		}

        {

			// A service component is not an activity, so the getActivityInfo lookup for this entry
			// fails and activityInfo stays null. The adapter therefore supplies this entry's label
			// and icon by position. The same holds for the other MainService entries.
			Intent item_Intent = new Intent(m_context.getApplicationContext(), MainService.class);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			item_Intent.setAction("show_notification_bar");

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(4, item);
        }

        {
			Intent item_Intent = new Intent(m_context.getApplicationContext(), MainService.class);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			item_Intent.setAction("SWITCH_FORCE_NOTIFICATION_BAR");

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(5, item);
        }

        {
			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(6, item);
        }

        {
	        ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(7, item);
        }

        {
			Intent item_Intent = new Intent(m_context, RingerModeChangeActivity.class);
	        item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(8, item);
        }

        {
			Intent item_Intent = new Intent(m_context, WiFiModeChangeActivity.class);
	        item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(9, item);
        }

        {
			Intent item_Intent = new Intent(m_context, BluetoothModeChangeActivity.class);
	        item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(10, item);
        }

        {
			Intent item_Intent = new Intent(m_context, DispOrientationModeChangeActivity.class);
	        item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(11, item);
        }

		{
			//データ通信
			Intent item_Intent = new Intent(m_context, DataTransportModeChangeActivity.class);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(12, item);
		}

		{
			Intent item_Intent = new Intent(m_context, NetworkRecoveryActivity.class);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(13, item);
		}

        {
	        Intent item_Intent = new Intent(m_context, BrightnessChangeActivity.class);
	        item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(14, item);
        }

        {
	        Intent item_Intent = new Intent(m_context, LightChangeActivity.class);
	        item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(15, item);
        }
         {
	        Intent item_Intent = new Intent(m_context, MemoryOptimizeActivity.class);
	        item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(16, item);
        }

        {
			Intent item_Intent = new Intent(m_context.getApplicationContext(), MainService.class);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			item_Intent.setAction("open_settings_panel");

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(17, item);
        }


         {
	        Intent item_Intent = new Intent(m_context, MirrorQuickActivity.class);
	        item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(18, item);
        }


		{
			Intent item_Intent = new Intent(m_context.getApplicationContext(), MainService.class);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			item_Intent.setAction("enable_switch_bar_icon");

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(19, item);
		}


         {
	        ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(20, item);
        }


		{
			Intent item_Intent = new Intent(m_context, RestartActivity.class);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			ResolveInfo item = new ResolveInfo();
			ActivityInfo item_ActivityInfo = null;
			try {
				ComponentName compName =  item_Intent.getComponent();
				if (compName == null) {
					item_ActivityInfo = null;
				} else {
					item_ActivityInfo = pm.getActivityInfo(compName, 0);
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			item.activityInfo = item_ActivityInfo;
			m_resolveInfos.add(21, item);
		}


 		// The page-jump entry is appended last, and only when the activity was opened from a tile.
 		// This keeps every other position unchanged, and the list then has 23 entries instead of
 		// 22.
 		if(m_fromTile) {
    			Intent item_Intent = new Intent(this.getApplicationContext(), MainService.class);
		    	item_Intent.setAction("start_tile");

		        ResolveInfo item = new ResolveInfo();
		        ActivityInfo item_ActivityInfo = null;
		        try {
					ComponentName compName =  item_Intent.getComponent();
					if (compName != null) {
						item_ActivityInfo = pm.getActivityInfo(compName, 0);
					}
				} catch (final PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
                item.activityInfo = item_ActivityInfo;
                m_resolveInfos.add(22, item);
		}



		{
			final Resources res = getResources();
			// The list icons are 1.85 times the platform app icon size, shrunk if fewer than 5
			// would fit across the screen width. For example, 144 px gives 266, 1080/266 = 4,
			// which is below 5, so both sides become 1080/5 = 216.
			m_iconWidth = (int) (res.getDimension(android.R.dimen.app_icon_size)*1.85);
			m_iconHeight = (int) (res.getDimension(android.R.dimen.app_icon_size)*1.85);

			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			//デフォルトディスプレイを取得する
			Display disp=wm.getDefaultDisplay();
			//スクリーンサイズ（ピクセル単位）を取得する
			disp.getMetrics(metrics);

			int screenWidth = metrics.widthPixels;

			if( (int)(screenWidth/ Math.min(m_iconWidth, m_iconHeight)) < 5 ) {
				int temp_width,temp_height;
				temp_width = (int)(screenWidth/5);
				temp_height = (int)(screenWidth/5);

				if(m_iconWidth < temp_width) {
					temp_width=m_iconWidth;
				}
				if(m_iconHeight < temp_height) {
					temp_height=m_iconHeight;
				}

				m_iconWidth = temp_width;
				m_iconHeight = temp_height;
			}

		}
    }

	@Override
	protected void onResume() {
	 	super.onResume();
		// Preferenceの読み込み
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean changeToEnglish = sPref.getBoolean("change_to_english", false);
	    if (changeToEnglish) {
	    	Locale locale = Locale.ENGLISH;
    		Locale.setDefault(locale);
    		Configuration config = new Configuration();
    		config.locale = locale;
    		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    }

		// showDialog builds the list once through onCreateDialog and reuses it on later resumes.
		// The locale switch above therefore only affects labels if it happens before the first
		// build.
		showDialog(DIALOG_ITEMS);
	}

    /**
     * Builds one row per m_resolveInfos entry. listIndex always equals the entry's position, and
     * fixed positions replace their label and icon.
     */
    public class ShortcutListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final ArrayList<ListItem> mItems;
        public class ListItem {
            public final CharSequence label;
            public final Drawable icon;
            public final int index;
            public ListItem(String label, BitmapDrawable b, int index) {
                this.label = label;
                if( b != null) {
                	this.icon = b;
                } else {
                    this.icon = null;
                }
                this.index = index;
            }
        }

        public ShortcutListAdapter(Context context) {

            super();

            mItems = new ArrayList<ListItem>();

            mInflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            final Resources resources = context.getResources();

            final PackageManager packageManager = getPackageManager();

            ResolveInfo resolveInfo;

            int listIndex = 0;

            if( m_resolveInfos == null ) return;
            for( final Iterator<ResolveInfo> it = m_resolveInfos.iterator(); it.hasNext(); ) {
	            resolveInfo = it.next();
            	ActivityInfo activityInfo = resolveInfo.activityInfo;

	            String applicationPackageName = null;

	            String label = null;
	            BitmapDrawable icon = null;
	            if( activityInfo != null ) {
	            	label = activityInfo.loadLabel(packageManager).toString();
	            	applicationPackageName = activityInfo.packageName;
	            }

	            // アダプティブアイコンは背景と前景を合成してビットマップにする
	            Drawable loadedIcon = null;
	            // On API 26 and above, an adaptive icon is flattened by drawing its background and
	            // foreground into one bitmap, which is then trimmed. A failed lookup falls back to
	            // the activity icon.
	            if (Build.VERSION.SDK_INT >= 26 && applicationPackageName != null) {
	            	try {
	            		loadedIcon = packageManager.getApplicationIcon(applicationPackageName);
	            		if (loadedIcon instanceof AdaptiveIconDrawable) {
	            			Drawable[] layers = new Drawable[2];
	            			layers[0] = ((AdaptiveIconDrawable) loadedIcon).getBackground();
	            			layers[1] = ((AdaptiveIconDrawable) loadedIcon).getForeground();

	            			LayerDrawable layerDrawable = new LayerDrawable(layers);
	            			Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	            			Canvas canvas = new Canvas(bitmap);
	            			layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	            			layerDrawable.draw(canvas);
	            			Bitmap trimedBitmap = CropUtil.trimBitmap(bitmap);
	            			bitmap.recycle();
	            			loadedIcon = new BitmapDrawable(m_context.getResources(), trimedBitmap);
	            		}
	            	} catch (PackageManager.NameNotFoundException e) {
	            		if(activityInfo != null)
	            		loadedIcon = activityInfo.loadIcon(packageManager);
	            	} catch (NullPointerException e) {
	            		if(activityInfo != null)
	            		loadedIcon = activityInfo.loadIcon(packageManager);
	            	}
	            } else if (activityInfo != null) {
	            	loadedIcon = activityInfo.loadIcon(packageManager);
	            }
	            // Only bitmap icons are kept. Any other drawable falls through to the default
	            // shortcut icon below.
	            if (loadedIcon instanceof BitmapDrawable) {
	            	icon = (BitmapDrawable) loadedIcon;
	            }

				if(listIndex==2) {
					label = getString(R.string.app_name_sms);
		    		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_start_conversation);
		            icon =  new BitmapDrawable(b);
				}
				if(listIndex==3) {
					label = getString(R.string.app_name_screen_off);
		    		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_close_clear_cancel);
		            icon =  new BitmapDrawable(b);
				}
				if(listIndex==4) {
					label = getString(R.string.app_name_status_bar);
		    		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.open_statusbar);
		            icon =  new BitmapDrawable(b);
				}
				if(listIndex==5) {
					label = getString(R.string.app_name_switch_force_status_bar);
		    		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_force_show_statusbar);
		            icon =  new BitmapDrawable(b);
				}
				if(listIndex==6) {
					label = getString(R.string.app_name_home);
		    		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_home);
		            icon =  new BitmapDrawable(b);
				}
				if(listIndex==7) {
					label = getString(R.string.app_name_back);
		    		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_revert);
		            icon =  new BitmapDrawable(b);
				}
				if(listIndex==17) {
					label = getString(R.string.app_name_settings_panel);
		    		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_panel);
		            icon =  new BitmapDrawable(b);
				}
				if(listIndex==19) {
					label = getString(R.string.app_name_bar_icon_disp);
		    		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bar_icon_disp);
		            icon =  new BitmapDrawable(b);
				}
				if(listIndex==20) {
					label = "URL";
		    		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_home);
		            icon =  new BitmapDrawable(b);
				}
				if(listIndex==21) {
					label = getString(R.string.app_name_restart_service);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_refresh);
					icon =  new BitmapDrawable(b);
				}
                if(m_fromTile) {
                    if(listIndex==22) {
                    	label = getString(R.string.app_name_jump_page);
                		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_litesub_icon);
                        icon =  new BitmapDrawable(b);
                     }
                }
                if(icon == null) {
            		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_shortcut);
                    icon =  new BitmapDrawable(b);
                }
                // アスペクト比を保ったまま一覧用のサイズに縮小する
                if( icon != null ) {
                	int sourceIconWidth = icon.getIntrinsicWidth();
                	int sourceIconHeight = icon .getIntrinsicHeight();
	                int desiredWidth = m_iconWidth;
	                int desiredHeight = m_iconHeight;
	                // Scales the icon to fit the target size while keeping its aspect ratio. For
	                // example, a 200x100 source with a 266x266 target gives ratio 2 and a 266x133
	                // bitmap.
	                if( ( m_iconWidth > 0 ) && ( m_iconHeight > 0) ) {
		                float ratio = (float)sourceIconWidth/(float)sourceIconHeight;
		                if(sourceIconWidth > sourceIconHeight) {
		                	desiredHeight = (int) ((float)desiredWidth / ratio);
		                } else {
		            		if(sourceIconHeight > sourceIconWidth) {
		            			desiredWidth = (int) ((float)desiredHeight * ratio);
		            		}
		                }

		                Bitmap bitmap;
		                // Opaque icons use RGB_565 to halve memory. Translucent icons need
		                // ARGB_8888 for alpha.
		                if( icon.getOpacity() != PixelFormat.OPAQUE ) {
		                	bitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
		                } else {
		                	bitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.RGB_565);
		                }

		                Canvas canvas = new Canvas(bitmap);
		                // Clears the dither flag on every draw into this canvas.
		                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
		                Rect bounds = new Rect();
		                // The bounds are saved and restored because the drawable may be drawn
		                // elsewhere at its own size.
		                bounds.set(icon.getBounds());
		                icon.setBounds(0, 0, desiredWidth, desiredHeight);
		                icon.draw(canvas);
		                icon.setBounds(bounds);

		                icon = new BitmapDrawable(bitmap);
	                }
                }

	            mItems.add(new ListItem(label, icon, listIndex));
	            listIndex++;
            }
        }

		@Override
		public int getCount() {
			return mItems.size();
		}
		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = mInflater.inflate(
                        R.layout.add_list_item_with_sub,
                        parent, false);
            }
            final ListItem item = (ListItem) this.getItem(position);

            final TextView textView = (TextView) view.findViewById(R.id.add_list_textview_main);

            textView.setTag(item);
            textView.setText(item.label);

            textView.setCompoundDrawablesWithIntrinsicBounds(
                    item.icon, null, null, null);

            final TextView subTextView = (TextView) view.findViewById(R.id.add_list_textview_sub);

            if(item.label.equals(getString(R.string.app_name_back))) {
            	subTextView.setVisibility(View.VISIBLE);
            	// Below API 16 the back row is shown grey, and isEnabled blocks tapping it.
            	if (android.os.Build.VERSION.SDK_INT < 16) {
            		subTextView.setText(R.string.shortcut_back_error_not_supported);
            		subTextView.setTextColor(Color.GRAY);
            		textView.setTextColor(Color.GRAY);
            	} else {
            		subTextView.setText(R.string.shortcut_back_tutorial);
            		subTextView.setTextColor(Color.BLACK);
            		textView.setTextColor(Color.BLACK);
            	}
            } else if(item.label.equals(getString(R.string.app_name_settings_panel))) {
            	subTextView.setVisibility(View.VISIBLE);
            	// At API 16 and below the settings panel row is only shown grey. The click handler
            	// finishes without saving.
            	if (android.os.Build.VERSION.SDK_INT <= 16) {
            		subTextView.setText(R.string.shortcut_settings_panel_error_not_supported);
            		subTextView.setTextColor(Color.GRAY);
            		textView.setTextColor(Color.GRAY);
            	} else {
            		subTextView.setText(R.string.shortcut_settings_panel_note);
            		subTextView.setTextColor(Color.BLACK);
            		textView.setTextColor(Color.BLACK);
            	}
            } else {
            	textView.setTextColor(Color.BLACK);
            	subTextView.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
        	// Position 7 is the back entry in the fixed list order.
        	if(position == 7) { //back key
        		if (android.os.Build.VERSION.SDK_INT < 16) {
        			return false;
        		}
        	}
        	return super.isEnabled(position);
        }
    }

    /**
     * Handles a tap in the item list. The list is dismissed first. Each position then sets
     * m_shortcutTitle and m_iconDrawable, and either saves at once or opens a follow-up dialog
     * that saves.
     */
    public DialogInterface.OnClickListener itemClickListener
                = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	AddActionDialogActivity.this.dismissCurrentDialog();

        	// Rejects position 22 when the page-jump entry was not added.
        	if (which >= m_resolveInfos.size()) return;

			ResolveInfo resolveInfo = m_resolveInfos.get(which);
            if( resolveInfo == null) return;
            final ActivityInfo activityInfo = resolveInfo.activityInfo;

            final PackageManager packageManager = getPackageManager();

            String intentActivityName = null;
            String packageName = null;

    		packageName = (activityInfo == null)? null :activityInfo.packageName;

    		intentActivityName = (activityInfo == null)? null :activityInfo.name;

	        // The default intent asks the row's activity to create a shortcut by its explicit
	        // class name. Rows without activityInfo get no component.
	        String intentAction = Intent.ACTION_CREATE_SHORTCUT;

            final Intent intent = new Intent(intentAction);
            if(    (packageName != null)
            	&& (intentActivityName != null) ) {
                intent.setClassName(packageName, intentActivityName);
            }

			{
				if(which == 0) { // for 起動用アイコン
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_launcher);
					m_iconDrawable = new BitmapDrawable(b);

					saveShortcutFromIntent(null, intent, true);
				} else if(which == 1) {
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.show_current_tasks);
					m_iconDrawable = new BitmapDrawable(b);

					// API 14 and above asks which recent-tasks view to use. Older versions save
					// directly.
					if (android.os.Build.VERSION.SDK_INT >= 14) {
						showCurrentTasksDialog(intent);
					} else {
						saveShortcutFromIntent(null, intent, true);
					}
				} else if(which == 2) {
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_start_conversation);
					m_iconDrawable = new BitmapDrawable(b);

					//SMSメッセージ画面を開くショートカットをセット
					final Intent addShortcutIntent = new Intent(Intent.ACTION_MAIN);
					m_shortcutTitle = getString(R.string.app_name_sms);
					// The MIME type is what selects the messaging screen, because the intent has
					// no component.
					addShortcutIntent.setType("vnd.android-dir/mms-sms");
					saveShortcutFromIntent(null,addShortcutIntent, true);
			    } else if(which==3) {
					m_shortcutTitle = getString(R.string.app_name_screen_off);
    				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_close_clear_cancel);
    				m_iconDrawable = new BitmapDrawable(b);
    				saveShortcutFromIntent(null, intent, true);
				} else if(which==4) {
					Intent item_Intent = new Intent(m_context.getApplicationContext(), MainService.class);
					item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					item_Intent.setAction("show_notification_bar");
					m_shortcutTitle = getString(R.string.app_name_status_bar);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.open_statusbar);
					m_iconDrawable = new BitmapDrawable(b);
					saveShortcutFromIntent(null, item_Intent, true);
				} else if(which==5) {
					Intent item_Intent = new Intent(m_context.getApplicationContext(), MainService.class);
					item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					item_Intent.setAction("SWITCH_FORCE_NOTIFICATION_BAR");
					m_shortcutTitle = getString(R.string.app_name_switch_force_status_bar);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_force_show_statusbar);
					m_iconDrawable = new BitmapDrawable(b);
					saveShortcutFromIntent(null, item_Intent, true);
				} else if(which==6) {
					Intent item_Intent = new Intent(Intent.ACTION_MAIN);
					item_Intent.addCategory(Intent.CATEGORY_HOME);
					item_Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					m_shortcutTitle = getString(R.string.app_name_home);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_home);
					m_iconDrawable = new BitmapDrawable(b);
					saveShortcutFromIntent(null, item_Intent, true);
				} else if(which==7) {

					if (android.os.Build.VERSION.SDK_INT < 16) {
						finish();
						return;
					}

					Intent item_Intent = new Intent(m_context.getApplicationContext(), KeyAccessibilityService.class);
					item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The stored action depends on whether the activity was opened from a tile.
					item_Intent.setAction(m_fromTile ? "go_back2" : "go_back");
					m_shortcutTitle = getString(R.string.app_name_back);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_revert);
					m_iconDrawable = new BitmapDrawable(b);
					saveShortcutFromIntent(null, item_Intent, true);

					// ユーザー補助の設定画面を開く
					Intent settingsIntent = new Intent(Intent.ACTION_MAIN);
					settingsIntent.setClassName("com.android.settings",
							"com.android.settings.Settings$AccessibilitySettingsActivity");
					settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					try {
						startActivity(settingsIntent);
					} catch (ActivityNotFoundException e) {
					}
					// Cleared so that onDestroy does not restart the tile service on top of the
					// settings screen.
					m_fromTile = false;
				} else if(which == 13) {

					m_shortcutTitle = getString(R.string.app_name_network_recovery);

					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_connection_recovery);
					m_iconDrawable = new BitmapDrawable(b);

					saveShortcutFromIntent(null, intent, true);

				} else if(which==8) {
					m_shortcutTitle = getString(R.string.app_name_ringer_change);

					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_jog_dial_vibrate_on);
					m_iconDrawable = new BitmapDrawable(b);

					showRingerModeDialog(intent);
				} else if(which==9) {
					m_shortcutTitle = getString(R.string.app_name_wifi_change);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wifi_on);
					m_iconDrawable = new BitmapDrawable(b);
					saveShortcutFromIntent(null, intent, true);
				} else if(which==10) {
					m_shortcutTitle = getString(R.string.app_name_bluetooth_change);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_on);
					m_iconDrawable = new BitmapDrawable(b);
					saveShortcutFromIntent(null, intent, true);
				} else if(which==11) {
					m_shortcutTitle = getString(R.string.app_name_disp_orientation_change);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_auto_orientation_on);
					m_iconDrawable = new BitmapDrawable(b);
					saveShortcutFromIntent(null, intent, true);
				} else if(which==12) {
					m_shortcutTitle = getString(R.string.app_name_data_transport_change);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_data_transport_on);
					m_iconDrawable = new BitmapDrawable(b);
					saveShortcutFromIntent(null, intent, true);
				} else if(which==14) {
					m_shortcutTitle = getString(R.string.app_name_brightness_change);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_brightness);
					m_iconDrawable = new BitmapDrawable(b);

					showBrightnessDialog(intent);
				} else if(which==15) {
					m_shortcutTitle = getString(R.string.app_name_light_switch);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_light);
					m_iconDrawable = new BitmapDrawable(b);
					saveShortcutFromIntent(null, intent, true);
				} else if(which==16) {
					m_shortcutTitle = getString(R.string.app_name_memory_optimize);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_memory_optimize);
					m_iconDrawable = new BitmapDrawable(b);
					saveShortcutFromIntent(null, intent, true);
				} else if(which==17) {

					if (android.os.Build.VERSION.SDK_INT <= 16) { // 4.1 API Level:16以下なら
						finish();
						return;
					}

					Intent item_Intent = new Intent(m_context.getApplicationContext(), MainService.class);
					item_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					item_Intent.setAction("open_settings_panel");

					m_shortcutTitle = getString(R.string.app_name_settings_panel);

					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_panel);
					m_iconDrawable = new BitmapDrawable(b);

					saveShortcutFromIntent(null, item_Intent, true);
				} else if(which==18) {
					m_shortcutTitle = getString(R.string.app_name_quick_mirror);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mirror);
					m_iconDrawable = new BitmapDrawable(b);

					saveShortcutFromIntent(null, intent, true);
				} else if(which==19) {
					m_shortcutTitle = getString(R.string.app_name_bar_icon_disp);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bar_icon_disp);
					m_iconDrawable = new BitmapDrawable(b);
					showBarIconDialog();
				} else if(which==20) {
					m_shortcutTitle = "URL";
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_home);
					m_iconDrawable = new BitmapDrawable(b);
					showUrlDialog();
				} else if(which==21) {
					m_shortcutTitle = getString(R.string.app_name_restart_service);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_refresh);
					m_iconDrawable = new BitmapDrawable(b);
					saveShortcutFromIntent(null, intent, true);
				} else if(m_fromTile && (which==22)) {
					m_shortcutTitle =  getString(R.string.app_name_jump_page);
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_litesub_icon);
					m_iconDrawable = new BitmapDrawable(b);
					showStartPageDialog();
				} else {

					Drawable d = null;
					if(Build.VERSION.SDK_INT >= 26 && packageName != null) {
						try {
				            d = packageManager.getApplicationIcon(packageName);
				            if (d instanceof AdaptiveIconDrawable) {
				                Drawable[] layers = new Drawable[2];
				                layers[0] = ((AdaptiveIconDrawable) d).getBackground();
				                layers[1] = ((AdaptiveIconDrawable) d).getForeground();

				                LayerDrawable layerDrawable = new LayerDrawable(layers);
				                Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				                Canvas canvas = new Canvas(bitmap);
				                layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				                layerDrawable.draw(canvas);
				                Bitmap trimedBitmap = CropUtil.trimBitmap(bitmap);
				                bitmap.recycle();
				                d = new BitmapDrawable(m_context.getResources(), trimedBitmap);
				            }
						} catch (PackageManager.NameNotFoundException e) {
							if(activityInfo != null)
							d = activityInfo.loadIcon(packageManager);
						} catch (NullPointerException e) {
							if(activityInfo != null)
							d = activityInfo.loadIcon(packageManager);
						}
					} else if (activityInfo != null) {
						d = activityInfo.loadIcon(packageManager);
					}
					BitmapDrawable on_icon = (d instanceof BitmapDrawable) ? (BitmapDrawable) d : null;
					m_iconDrawable = (activityInfo == null)?null:on_icon;
					m_iconLoaded = true;
				}
        	}
        }
    };

    /**
     * Backing out of the item list closes the activity.
     */
    public DialogInterface.OnCancelListener cancelListener     =
    	new DialogInterface.OnCancelListener() {
    	@Override
    	public void onCancel(DialogInterface arg0) {
    		dismissCurrentDialog();
        	AddActionDialogActivity.this.finish();
    	}
    };

    public DialogInterface.OnDismissListener dismissListener     =
    	new DialogInterface.OnDismissListener() {
    	@Override
    	public void onDismiss(DialogInterface arg0) {
    	}
    };

    /**
     * Choice 0 adds "isDefaultRecentApps" = true. Choice 1 leaves the extra absent.
     */
    private void showCurrentTasksDialog(final Intent intent) {
    	m_selectedIndex = 0;

    	String[] items = {getString(R.string.current_tasks_system_default), getString(R.string.current_tasks_dialog)};

		new AlertDialog.Builder(m_context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getString(R.string.app_name_current_tasks))
		.setSingleChoiceItems(items, m_selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selected) {
				m_selectedIndex = selected;
			}
		})
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(m_selectedIndex==0) {
					intent.putExtra("isDefaultRecentApps", true);
				}

				saveShortcutFromIntent(null, intent, true);
				finish();
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		})
		.show();
	}

	private void startTileService() {
        final Intent intentTile = new Intent(this.getApplicationContext(), MainService.class);
        intentTile.setAction("start_tile");

        intentTile.putExtra("mode", 0);
		intentTile.putExtra("launcher_page", -2);
		intentTile.putExtra("touch_index", -2);

        startService(intentTile);
	}


	/**
	 * Any pause finishes the activity unless m_iconLoaded is set. The black filter snapshot, once
	 * the brightness dialog has taken one, is put back first. Leaving for another screen
	 * therefore ends the add flow.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!m_iconLoaded) {
			if (m_blackFilterSaved) applyBlackFilterState();
			finish();
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Restarts the tile when this activity was opened from one. Paths that hand off to another
        // screen clear m_fromTile first so this does not happen.
        if(m_fromTile) {
			startTileService();
        }

    }

}
