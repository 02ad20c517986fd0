/*
 * Lets the user pick an app widget and saves it as a side-launcher entry. onCreate allocates a
 * widget id from an AppWidgetHost and opens the system picker. onActivityResult then runs the
 * widget's configuration activity if it has one, else treats the pick as configured, centers the
 * widget by turning its minimum size into screen percentages, and calls registerWidget, which
 * stores a launch intent and icon in the registered_app table under the index passed in. On cancel
 * the allocated id is released, and closing relaunches the tile service when the activity came
 * from a tile.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppWidgetDialogActivity extends Activity {
	
	List<AppWidgetProviderInfo> installedProviders = null;
	private Context activityContext;
	/**
	 * Request codes that tell the picker result from the configuration result in onActivityResult.
	 */
	private final int REQUEST_PICK_WIDGET = 0x100;
	private final int REQUEST_CONFIGURE_WIDGET = 0x200;
	/**
	 * Slot index from the launching intent's index extra; it keys the registered_app row and is
	 * also sent as db_register_index.
	 */
	private int localIndex = -1;
	/**
	 * Set once the picker has been launched, so onPause does not finish the activity while the
	 * picker covers it.
	 */
	private boolean pickerStarted = false;
	/**
	 * Id allocated in onCreate; used when a result carries no data, so the id can still be
	 * registered or deleted.
	 */
	private int pendingWidgetId = -1;
	private boolean fromTile = false;
	
	/**
	 * Sends a start_tile action to MainService with fixed extras; onDestroy calls it only when the
	 * activity was opened from a tile.
	 */
	private void startTileService() {
		Intent intent = new Intent(this.getApplicationContext(), MainService.class);
		intent.setAction("start_tile");
		intent.putExtra("mode", 0);
		intent.putExtra("launcher_page", -2);
		intent.putExtra("touch_index", -2);
		this.startService(intent);
	}
	
	/**
	 * Builds an intent for AppWidgetSheetActivity carrying the widget id, name and both
	 * orientations' size and position percentages, serializes it as a URI string, and stores it
	 * with a PNG icon in registered_app, replacing any row at localIndex. If no writable database
	 * opens, nothing is stored and no toast or flag follows.
	 */
	private void registerWidget(int widgetId, String widgetName, Drawable icon, int portraitWidthRatio, int portraitHeightRatio, int portraitLeftRatio, int portraitTopRatio, int landscapeWidthRatio, int landscapeHeightRatio, int landscapeLeftRatio, int landscapeTopRatio) {	
		// ウィジェット起動用のIntentを組み立てる
		Intent newIntent = new Intent(this.activityContext, AppWidgetSheetActivity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		newIntent.putExtra("widget_id", widgetId);
		newIntent.putExtra("widget_name", widgetName);
		newIntent.putExtra("portrait_widget_width_ratio", portraitWidthRatio);
		newIntent.putExtra("portrait_widget_height_ratio", portraitHeightRatio);
		newIntent.putExtra("portrait_widget_left_ratio", portraitLeftRatio);
		newIntent.putExtra("portrait_widget_top_ratio", portraitTopRatio);
    	newIntent.putExtra("landscape_widget_width_ratio", landscapeWidthRatio);
    	newIntent.putExtra("landscape_widget_height_ratio", landscapeHeightRatio);
    	newIntent.putExtra("landscape_widget_left_ratio", landscapeLeftRatio);
    	newIntent.putExtra("landscape_widget_top_ratio", landscapeTopRatio);
    	int backGroundColor = Color.argb(0xbe, 0x1f, 0x1f, 0x1f);
		newIntent.putExtra("bgcolor", backGroundColor);
		newIntent.putExtra("db_register_index", this.localIndex);
		// toUri(0) flattens the intent and its extras into the string stored in the intent column.
		String appIntentUrl = newIntent.toUri(0);
		
		// アイコンをPNGのバイト列に変換
		final int localSizeLimit = 200 * 200;
		byte[] iconAsBytes = null;
		if (icon != null) {
			Drawable iconToShow = icon;
			BitmapDrawable bitmapDrawable = null;
			if (iconToShow instanceof BitmapDrawable) {
				bitmapDrawable = ((BitmapDrawable)iconToShow);
			}
			// A drawable that is not a BitmapDrawable is replaced by the app's widget image; a
			// null icon stores a null blob.
			Bitmap decodedBitmap = bitmapDrawable == null ? BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher_appwidget) : bitmapDrawable.getBitmap();
			if (decodedBitmap != null && decodedBitmap.getWidth() * decodedBitmap.getHeight() > localSizeLimit) {
				decodedBitmap = Bitmap.createScaledBitmap(decodedBitmap, 200, 200, true);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (decodedBitmap != null) {
				// PNG is lossless, so the quality argument 80 has no effect on the output.
				decodedBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
				iconAsBytes = baos.toByteArray();
			}
		}

		// DBにレコード挿入
		ContentValues newLaunchCatValues = new ContentValues();
		newLaunchCatValues.put("app_name", widgetName);
		newLaunchCatValues.put("intent", appIntentUrl);
		newLaunchCatValues.put("icon", iconAsBytes);
		newLaunchCatValues.put("visible_type", 0);
		newLaunchCatValues.put("item_type", 0);
		newLaunchCatValues.put("needConfirmation", 0);
		newLaunchCatValues.put("needRelaunchTile", 0);
		newLaunchCatValues.put("local_index", this.localIndex);
		
		SideLauncherDbHelper sideLauncherDb = new SideLauncherDbHelper(this.activityContext);
		SQLiteDatabase sideLauncherDatabase = null;			
		try {
			sideLauncherDatabase = sideLauncherDb.getWritableDatabase();
		} catch (SQLiteException ex) {
			sideLauncherDb.close();
			return;
		}
		
		
		// ローカルインデックスが既にあるレコードはこうする
		Cursor cursor = null;
		try {
			String whereArgs[] = {String.valueOf(this.localIndex)};
			// Any existing row for this slot is deleted first, so the insert below replaces what
			// the slot held.
			cursor = sideLauncherDatabase.query("registered_app", null, "local_index = ?", whereArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// そのアプリコンフォメーションレコードがもともとあれば削除
				sideLauncherDatabase.delete("registered_app", "local_index = ?", whereArgs);				
			}
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// 今度は新規挿入
		sideLauncherDatabase.insert("registered_app", null, newLaunchCatValues);
		sideLauncherDb.close();
		String itemRegisteredAnnounce = this.activityContext.getString(R.string.sidelaucher_item_registered, widgetName);
		Toast toast = Toast.makeText(this.activityContext, itemRegisteredAnnounce, Toast.LENGTH_SHORT);
		toast.show();

		// サイドランチャー側の更新チェックフラグセット
		SharedPreferences packageDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.activityContext);
		SharedPreferences.Editor editor = packageDefaultPrefs.edit();
		editor.putBoolean("sidelauncher_db_updated_flag", true);
		editor.commit(); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ウィジットの登録とか起動ダイアログ出したりとかはこの辺
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == REQUEST_PICK_WIDGET) {
				// 選択完了の場合
				int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                AppWidgetProviderInfo mAppWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
                // A widget with a configuration activity is registered only after that activity
                // returns; otherwise this method calls itself as if configuration had succeeded,
                // reusing the picker's data.
                if (mAppWidgetInfo.configure != null) {
                	// 構成アクティビティがあればそれを起動
                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .setComponent(mAppWidgetInfo.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    startActivityForResult(intent, REQUEST_CONFIGURE_WIDGET);
                } else {
                	// 構成アクティビティがなければそのまま登録。
                    onActivityResult(REQUEST_CONFIGURE_WIDGET, Activity.RESULT_OK, data);
                }
			}else if (requestCode == REQUEST_CONFIGURE_WIDGET) {
				// 構成アクティビティ付きウィジットのときは構成アクティビティから来るかも
				int appWidgetId = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.pendingWidgetId) : this.pendingWidgetId;
				AppWidgetProviderInfo mAppWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
                String appWidgetName = mAppWidgetInfo.label;
                Drawable appWidgetIcon = this.getPackageManager().getDrawable(mAppWidgetInfo.provider.getPackageName(), mAppWidgetInfo.icon, null);
				
                // 画面に対するパーセントに変換
        		int portraitWidth = mAppWidgetInfo.minWidth + 20;
        		int portraitHeight = mAppWidgetInfo.minHeight + 50;
        		int landscapeWidth = portraitWidth;
        		int landscapeHeight = portraitHeight;

        		int portraitWidthRatio = 0;
        		int portraitHeightRatio = 0;
        		int portraitMerginLeftRatio = 0;
        		int portraitMerginTopRatio = 0;
        		DisplayMetrics displayMetrics = null;
        		displayMetrics = this.getResources().getDisplayMetrics();
        		if (displayMetrics != null) {
        			portraitWidthRatio = 100 * portraitWidth / displayMetrics.widthPixels;
        		} 
        		if (displayMetrics != null) {
        			portraitHeightRatio = 100 * portraitHeight / displayMetrics.heightPixels;
        		}
        		// ウィジットだからまあセンタリング
        		portraitMerginLeftRatio = 50 - portraitWidthRatio / 2;
        		portraitMerginTopRatio = 50 - portraitHeightRatio / 2;
        		int landscapeWidthRatio = portraitWidthRatio;
        		int landscapeHeightRatio = portraitHeightRatio;
        		int landscapeMerginLeftRatio = portraitMerginLeftRatio; 
        		int landscapeMerginTopRatio = portraitMerginTopRatio;
				
        		registerWidget(appWidgetId, appWidgetName, appWidgetIcon, 
						portraitWidthRatio, portraitHeightRatio, portraitMerginLeftRatio, portraitMerginTopRatio,
						landscapeWidthRatio, landscapeHeightRatio, landscapeMerginLeftRatio, landscapeMerginTopRatio);
				// Finishing leads to onDestroy, which restarts the tile service when the activity
				// was opened from a tile.
				finish();
			}
			break;
		case RESULT_CANCELED:
			// キャンセルの場合
			if (requestCode == REQUEST_PICK_WIDGET || requestCode == REQUEST_CONFIGURE_WIDGET) {
				// 登録に失敗した場合、新しくなったウィジットIDをぶっ壊す
				if (data != null || this.pendingWidgetId != -1) {
					int appWidgetId = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.pendingWidgetId) : this.pendingWidgetId;
					// Uses the same host id as onCreate, so the deletion targets that host's
					// allocation.
					AppWidgetHost mMyHost = new AppWidgetHost(this, 100816);
					if (appWidgetId != -1) {
						mMyHost.deleteAppWidgetId(appWidgetId);
					}
				}
			}
			// A cancel always finishes, whether or not an id was deleted.
			finish();
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// アプリ登録したいウィジェットを選ばせる。
		this.activityContext = this;
		// Reads the slot index and the tile origin from the launching intent's extras, defaulting
		// to -1 and false.
		this.localIndex = this.getIntent().getExtras().getInt("index", -1);
		this.fromTile = this.getIntent().getExtras().getBoolean("isFromTile", false);
		AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this.activityContext);
		this.installedProviders = mAppWidgetManager.getInstalledProviders();
		int mAppWidgetId;
		AppWidgetHost mMyHost = new AppWidgetHost(this, 100816);
		if (mMyHost != null) {
			// The id is allocated before the picker opens; the empty custom info and extras lists
			// add no entries to the picker's list.
			mAppWidgetId = mMyHost.allocateAppWidgetId();
			this.pendingWidgetId = mAppWidgetId;
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			ArrayList customInfo = new ArrayList();
			intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
			ArrayList customExtras = new ArrayList();
			intent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
			startActivityForResult(intent, REQUEST_PICK_WIDGET);
			this.pickerStarted = true;
		}
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.fromTile){
			this.startTileService();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishes only when paused before the picker has been launched.
		if (!this.pickerStarted) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 言語設定
		// 環境設定から英語表示フラグのチェック。
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		boolean changeLanguageEnglish = defaultPrefs.getBoolean("change_to_english", false);

		if (changeLanguageEnglish ){
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();//コンフィギュレーションクラスの生成
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}	
	}
}
