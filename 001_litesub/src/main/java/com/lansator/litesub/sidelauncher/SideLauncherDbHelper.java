/*
 * Creates and upgrades the SQLite database behind the side launcher. Its single table,
 * registered_app, holds one row per launchable tile: a display name, a serialized Intent URI, an
 * optional PNG icon and a few integer flags. On first creation, onCreate builds the table and
 * seeds it by calling insertDefaultEntries and then insertCoreEntries. onUpgrade renames the old
 * table, calls onCreate with the upgrading flag set so nothing is seeded, then copies the columns
 * both tables share. Static helpers copy the database file to and from a .bak file under external
 * storage and report whether that backup exists.
 */
package com.lansator.litesub.sidelauncher;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.DebugLog;
import com.lansator.litesub.controller.KeyAccessibilityService;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.cropimage.CropImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets newer-API calls such as AdaptiveIconDrawable compile without lint errors; those calls below
 * sit inside Build.VERSION.SDK_INT checks, so they only run on devices that have them.
 */
@SuppressLint("NewApi")
public class SideLauncherDbHelper extends SQLiteOpenHelper {
	/**
	 * Database name handed to SQLiteOpenHelper. It is also used to find the database file for the
	 * backup helpers, whose backup file is this name plus ".bak".
	 */
	static String dbName = "sample_litesub_db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
	 * rebuilds registered_app with the current onCreate schema and carries shared columns over.
	 */
	static int dbVersion = 6;
	
	/**
	 * Not assigned anywhere in this class; while it is null, SQLiteOpenHelper uses its default
	 * cursor factory.
	 */
	static SQLiteDatabase.CursorFactory cursorFactory;
	/**
	 * Set by onUpgrade just before it calls onCreate, so onCreate only creates the empty table and
	 * seeds no rows. onCreate clears the flag again before returning, so a later onCreate on the
	 * same helper seeds normally.
	 */
	private boolean upgrading = false;
	/**
	 * Kept for resources, package lookups and the sensor service while seeding rows, because the
	 * insert methods only receive the database.
	 */
	private Context context;
	
	public SideLauncherDbHelper(Context context) {
		super(context, dbName, SideLauncherDbHelper.cursorFactory, dbVersion);
		
		this.context = context;
	}

	/**
	 * Joins the strings with delim between neighbours only. For example,
	 * ["local_index","app_name"] with "," gives "local_index,app_name", one element gives just
	 * that element, and an empty list gives an empty string. onUpgrade uses it to build the column
	 * list for the copy statement.
	 */
	private static String joinList(List<String> l, String delim) {
		StringBuilder buf = new StringBuilder();
		int num = l.size();
		for (int i = 0; i < num; i++) {
			if (i != 0) {
				buf.append(delim);
			}
			buf.append((String) l.get(i));
		}
		return buf.toString();
	}


	/**
	 * Reads a table's column names by running SELECT * with LIMIT 1; the cursor reports its column
	 * names even when the table has no rows. Returns a mutable ArrayList so onUpgrade can call
	 * retainAll and remove on it, or null if rawQuery gave no cursor. The table name is
	 * concatenated into the SQL text, so it must be a plain identifier.
	 */
	private static List<String> queryColumnNames(SQLiteDatabase db,
			String table) {
		List<String> result = null;
		Cursor cursor = null;
		try {
			String query = "SELECT * FROM " + table + " LIMIT 1";
			cursor = db.rawQuery(query, null);
			if (cursor != null) {
				result = new ArrayList<String>(Arrays.asList(cursor
						.getColumnNames()));
			}
		} finally {
			// Closed in finally so the cursor is released even when getColumnNames throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}



	/****************************************/
	/**
	 * copyDbToSdCard
	 * ＜処理概要＞
	 *  現在のDBファイルをＳＤカードに保存する
	 * ＜引数＞
	 *   Context context	: コンテキスト
	 * ＜戻り値＞
	 *  	boolean bRet: true: success, false: failed
	 * @throws IOException 
	 */
	/****************************************/
	public static boolean copyDbToSdCard(Context context) throws IOException{

		// The backup path is <external storage>/<package name>/<dbName>.bak. copySdCardToDb and
		// hasSavedBackup build the same path, so a change here must be made in all three.
		boolean bRet = false;
		/* ＳＤカードのパスの取得	*/
		String path = Environment.getExternalStorageDirectory().getPath();
		String packageName = context.getPackageName();
		String targetPath = path + "/" + packageName;
		File dir = new File(targetPath);
		
		// The directory is created on demand. If it cannot be created, the method throws an
		// IOException rather than returning false.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
			}
		}
		
		// getDatabasePath gives the same file that SQLiteOpenHelper opens under dbName.
		String resPath = context.getDatabasePath(dbName).getPath();
		String dstPath = targetPath + "/" + dbName + ".bak";
		DebugLog.logWithCaller(Log.ERROR, "copyDb2Sd  copy from(DB): "+resPath+"  copy to(SD) : "+dstPath);
		
		File resFile = new File(resPath);
		if(resFile != null){
			// When no database file exists yet there is nothing to back up, and this counts as
			// success. No .bak is written in that case, so any older backup stays as it was.
			if(!resFile.exists()){
				/* データベース自体、がない場合は、そのまま　trueを返す	*/
				return true;
			}
		}
		
		// try-with-resources closes both channels even if the transfer throws. Opening the
		// FileOutputStream creates or truncates the destination, so an earlier backup is replaced.
		try (FileChannel src = new FileInputStream(resPath).getChannel();
				FileChannel dst = new FileOutputStream(dstPath).getChannel()) {
			src.transferTo(0, src.size(), dst);
		}
		// Only reached when the copy did not throw, so this method either returns true or throws;
		// it never returns false.
		bRet = true;
		
		return bRet;
	}

	/****************************************/
	/**
	 * isPackageInstalled
	 * ＜処理概要＞
	 *  指定パッケージが存在するかチェック
	 * ＜引数＞
	 *   Context context	: コンテキスト
	 *   String packageName	: パッケージ名
	 * ＜戻り値＞
	 *  	boolean: true: 存在する, false: 存在しない
	 */
	/****************************************/
	public static boolean isPackageInstalled(Context context, String packageName) {
		// Whether the package exists is decided only by whether getPackageInfo throws
		// NameNotFoundException; the returned info is not used.
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (NameNotFoundException e) {
		}
		
		return false;
	}
	
	/****************************************/
	/**
	 * copySdCardToDb
	 * ＜処理概要＞
	 *  現在のＳＤカードのＤＢをローカルファイルに保存する
	 * ＜引数＞
	 *   Context context	: コンテキスト
	 * ＜戻り値＞
	 *  	boolean bRet: true: success, false: failed
	 * @throws IOException 
	 */
	/****************************************/
	public static boolean copySdCardToDb(Context context) throws IOException{
		// Reverse of copyDbToSdCard: reads the .bak file from the same external directory and
		// writes it over the app's database file.
		boolean bRet = false;
		
		/* ＳＤカードのパスの取得	*/
		String path = Environment.getExternalStorageDirectory().getPath();
		String packageName = context.getPackageName();
		String targetPath = path + "/" + packageName;
		File dir = new File(targetPath);
		
		// Unlike the backup direction, a missing directory or a missing .bak file is reported by
		// throwing. Calling hasSavedBackup first avoids the second exception.
		if (!dir.exists()) {
			throw new IOException("FAILED_TO_NOT_EXIST_DIRECTORY");
		}
		
		String resPath = targetPath + "/" + dbName + ".bak";
		String dstPath = context.getDatabasePath(dbName).getPath();
		
		File file = new File(resPath);
		if(!file.exists()){
			throw new IOException("FAILED_TO_NOT_EXIST_SAVED_FILE");
		}
		
		DebugLog.logWithCaller(Log.ERROR, "copySd2Db  copy from(SD): "+resPath+"  copy to(DB) : "+dstPath);
		
		// The destination is opened with FileOutputStream, so the current database file is
		// truncated before the backup bytes are written into it.
		try (FileChannel src = new FileInputStream(resPath).getChannel();
				FileChannel dst = new FileOutputStream(dstPath).getChannel()) {
			src.transferTo(0, src.size(), dst);
		}
		// As in copyDbToSdCard, the method either returns true here or has already thrown.
		bRet = true;
		
		return bRet;
	}

	
	

	/**
	 * Returns true only when the .bak file exists at the shared backup path; the file is not
	 * opened or checked beyond that.
	 */
	public static boolean hasSavedBackup(Context context) {
		
		/* ＳＤカードのパスの取得	*/
		String path = Environment.getExternalStorageDirectory().getPath();
		String packageName = context.getPackageName();
		String targetPath = path + "/" + packageName;
		
		String resPath = targetPath + "/" + dbName + ".bak";

		File file = new File(resPath);
		if(!file.exists()){
			return false;
		}
		return true;
	}

	
	/**
	 * Inserts the built-in control rows, all with item_type -1 and a null icon: local_index 1001,
	 * 1002, 1004 (API 16 and above only), 1005 and 4000. Each intent targets a service of this app
	 * and carries an action string. Each stored URI comes from Intent.toUri(0), and its
	 * db_register_index extra equals the row's local_index. onCreate calls this after
	 * insertDefaultEntries, so these rows get larger _id values than the default rows.
	 */
	public void insertCoreEntries(SQLiteDatabase db){
		ContentValues contentValues = new ContentValues();
		String intentUri = "";
		Resources res = context.getResources();
	
			Intent i;
			
			/*********** ２．ランチャータイルを開く　************************************/
			i = new Intent(context.getApplicationContext(), MainService.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction("start_tile");
			i.putExtra("launcher_page", -1);
			i.putExtra("db_register_index", 1001);
			intentUri = i.toUri(0);

			// The label is read from the app's string resources at seeding time, so it is stored
			// in the language active when the table was created.
			String appName = res.getString(R.string.sidelauncher_gesture_settings_launcher_tile);

			// These rows store a null icon BLOB, so any picture for them has to come from outside
			// the database.
			byte[] bdata = null;
			contentValues = new ContentValues();
			contentValues.put("app_name", appName);
			contentValues.put("intent", intentUri);
			contentValues.put("icon", bdata);
			contentValues.put("local_index", 1001);
			contentValues.put("visible_type", 0);
			contentValues.put("item_type", -1);
			contentValues.put("needConfirmation", 0);
			contentValues.put("needRelaunchTile", 0);
			// db.insert returns the new row id, or -1 on failure; the value is not used here.
			db.insert("registered_app", null, contentValues);
			
			/*********** ２．ステータスバーを開く　************************************/

			i = new Intent(context.getApplicationContext(), MainService.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction("show_notification_bar");
			i.putExtra("db_register_index", 1002);
			intentUri = i.toUri(0);

			appName = res.getString(R.string.app_name_status_bar);
			bdata = null;
			contentValues = new ContentValues();
			contentValues.put("app_name", appName);
			contentValues.put("intent", intentUri);
			contentValues.put("icon", bdata);
			contentValues.put("local_index", 1002);
			contentValues.put("visible_type", 0);
			contentValues.put("item_type", -1);
			contentValues.put("needConfirmation", 0);
			contentValues.put("needRelaunchTile", 0);
			db.insert("registered_app", null, contentValues);

			// The back-button row exists only on API 16 and above. On older devices local_index
			// goes straight from 1002 to 1005.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			
				/*********** ３．戻るボタンを開く　************************************/

				i = new Intent(context.getApplicationContext(), KeyAccessibilityService.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction("go_back");
				i.putExtra("db_register_index", 1004);
				intentUri = i.toUri(0);

				appName = res.getString(R.string.app_name_back);
				bdata = null;
				contentValues = new ContentValues();
				contentValues.put("app_name", appName);
				contentValues.put("intent", intentUri);
				contentValues.put("icon", bdata);
				contentValues.put("local_index", 1004);
				contentValues.put("visible_type", 0);
				contentValues.put("item_type", -1);
				contentValues.put("needConfirmation", 0);
				contentValues.put("needRelaunchTile", 0);
				db.insert("registered_app", null, contentValues);
			}
			
			/*********** ４．バー位置の一時移動　************************************/
			i = new Intent(context.getApplicationContext(), MainService.class);
			// Besides the action temp_shift_bar_position, this intent adds
			// FLAG_ACTIVITY_REORDER_TO_FRONT and a bar_index extra of 0.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("bar_index", 0);
			i.setAction("temp_shift_bar_position");
			i.putExtra("db_register_index", 1005);
			intentUri = i.toUri(0);

			appName = res.getString(R.string.sidelauncher_ignition_bar_settings_temp_shift_bar_position);

			bdata = null;
			contentValues = new ContentValues();
			contentValues.put("app_name", appName);
			contentValues.put("intent", intentUri);
			contentValues.put("icon", bdata);
			contentValues.put("local_index", 1005);
			contentValues.put("visible_type", 0);
			contentValues.put("item_type", -1);
			contentValues.put("needConfirmation", 0);
			contentValues.put("needRelaunchTile", 0);
			db.insert("registered_app", null, contentValues);

			/*********** ２．ランチャータイルを開くを後半に登録　************************************/
			i = new Intent(context.getApplicationContext(), MainService.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction("start_tile");
			i.putExtra("launcher_page", -1);
			i.putExtra("db_register_index", 4000);		//4000から
			intentUri = i.toUri(0);

			appName = res.getString(R.string.sidelauncher_gesture_settings_launcher_tile);

			bdata = null;
			contentValues = new ContentValues();
			contentValues.put("app_name", appName);
			contentValues.put("intent", intentUri);
			contentValues.put("icon", bdata);
			contentValues.put("local_index", 4000);
			contentValues.put("visible_type", 0);
			contentValues.put("item_type", -1);
			contentValues.put("needConfirmation", 0);
			contentValues.put("needRelaunchTile", 0);
			db.insert("registered_app", null, contentValues);
			
	}
	
	/**
	 * Seeds the user-facing rows. Five fixed activity rows use local_index 0 to 4. A counter, num,
	 * starting at 5 then numbers six optional app rows (one per installed package), the
	 * app-launcher row (always inserted), and two more optional app rows. num grows only after an
	 * insert, so indices stay contiguous. For example, if only the first and fourth optional apps
	 * are installed, they get 5 and 6, and the app-launcher row gets 7.
	 */
	public void insertDefaultEntries(SQLiteDatabase db){
		ContentValues contentValues = new ContentValues();
		String intentUri = "";
		Resources res = context.getResources();
	
			Intent i;
			
			/*********** １．明るさ調整　************************************/
			i = new Intent(context.getApplicationContext(),BrightnessChangeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("db_register_index", 0);
			// isDlg is true only for the brightness row.
			i.putExtra("isDlg", true);
			// 機能としてサポートするためのコンテンツをＩｎｔｅｎｔにセット
			SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			// auto_sensor tells the brightness activity whether a light sensor exists: false when
			// getSensorList returns an empty list for Sensor.TYPE_LIGHT, true when it returns one
			// or more.
			if(sensorManager.getSensorList(Sensor.TYPE_LIGHT).size()<=0){
				//SENSOR_TYPE_LIGHTが無い
				i.putExtra("auto_sensor", false);
			}else{
				//SENSOR_TYPE_LIGHTがある
				i.putExtra("auto_sensor", true);
			}

			intentUri = i.toUri(0);
			String appName = res.getString(R.string.app_name_brightness_change);
			
			// The resource is decoded and stored as PNG bytes. decodeResource returns null when it
			// cannot decode the resource, and then the row is stored with a null icon.
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_brightness);
			ByteArrayOutputStream  baos;
			byte[] 	bdata = null;
			if(bmp != null){
				baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				bdata = baos.toByteArray();
			}
			contentValues = new ContentValues();
			contentValues.put("app_name", appName);
			contentValues.put("intent", intentUri);
			contentValues.put("icon", bdata);
			// local_index and the db_register_index extra are both 0 here; each row keeps these
			// two values equal.
			contentValues.put("local_index", 0);
			contentValues.put("visible_type", 0);
			// The first three fixed rows use item_type 0; the ringer and orientation rows below
			// use 1.
			contentValues.put("item_type", 0);
			contentValues.put("needConfirmation", 0);
			contentValues.put("needRelaunchTile", 0);
			db.insert("registered_app", null, contentValues);


			/*********** ２．ライト操作　************************************/
			i = new Intent(context.getApplicationContext(),LightChangeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("db_register_index", 1);
			intentUri = i.toUri(0);
			appName = res.getString(R.string.app_name_light_switch);
			
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_light);
			bdata = null;
			if(bmp != null){
				baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				bdata = baos.toByteArray();
			}
			contentValues = new ContentValues();
			contentValues.put("app_name", appName);
			contentValues.put("intent", intentUri);
			contentValues.put("icon", bdata);
			contentValues.put("local_index", 1);
			contentValues.put("visible_type", 0);
			contentValues.put("item_type", 0);
			contentValues.put("needConfirmation", 0);
			contentValues.put("needRelaunchTile", 0);
			db.insert("registered_app", null, contentValues);

			
			/*********** ３．メモリクリア　************************************/
			i = new Intent(context.getApplicationContext(),MemoryOptimizeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("db_register_index", 2);
			intentUri = i.toUri(0);
			appName = res.getString(R.string.app_name_memory_optimize);
			
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_memory_optimize);
			bdata = null;
			if(bmp != null){
				baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				bdata = baos.toByteArray();
			}
			contentValues = new ContentValues();
			contentValues.put("app_name", appName);
			contentValues.put("intent", intentUri);
			contentValues.put("icon", bdata);
			contentValues.put("local_index", 2);
			contentValues.put("visible_type", 0);
			contentValues.put("item_type", 0);
			contentValues.put("needConfirmation", 0);
			contentValues.put("needRelaunchTile", 0);
			db.insert("registered_app", null, contentValues);
	
			
			/*********** ４．サイレントの切り替え　************************************/
			i = new Intent(context.getApplicationContext(),RingerModeChangeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("db_register_index", 3);
			intentUri = i.toUri(0);

			appName = res.getString(R.string.app_name_ringer_change);

			// The ringer row's stored icon is the sound-on drawable at seeding time.
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_jog_dial_sound_on);
			bdata = null;
			if(bmp != null){
				baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				bdata = baos.toByteArray();
			}

			contentValues = new ContentValues();
			contentValues.put("app_name", appName);
			contentValues.put("intent", intentUri);
			contentValues.put("icon", bdata);
			contentValues.put("local_index", 3);
			contentValues.put("visible_type", 0);
			contentValues.put("item_type", 1);
			contentValues.put("needConfirmation", 0);
			// The ringer row is the only seeded row with needRelaunchTile set to 1; every other
			// row that sets it uses 0.
			contentValues.put("needRelaunchTile", 1);
			db.insert("registered_app", null, contentValues);
			
			/*********** ５．画面回転の切り替え　************************************/
			i = new Intent(context.getApplicationContext(),DispOrientationModeChangeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("db_register_index", 4);
			intentUri = i.toUri(0);

			appName = res.getString(R.string.app_name_disp_orientation_change);

			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_auto_orientation_on);
			bdata = null;
			if(bmp != null){
				baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				bdata = baos.toByteArray();
			}

			contentValues = new ContentValues();
			contentValues.put("app_name", appName);
			contentValues.put("intent", intentUri);
			contentValues.put("icon", bdata);
			contentValues.put("local_index", 4);
			contentValues.put("visible_type", 0);
			contentValues.put("item_type", 1);
			contentValues.put("needConfirmation", 0);
			contentValues.put("needRelaunchTile", 0);
			db.insert("registered_app", null, contentValues);

			/*********** ９．Ｇｍａｉｌの登録　************************************/
			String pkgName = "com.google.android.gm";
			// num starts at 5, the first index after the fixed rows 0 to 4.
			int num = 5;
			// The row is added only when the package is installed. The intent names a fixed
			// activity class; if that class is not found, info stays null and the label falls back
			// to R.string.unknown.
			if(isPackageInstalled(context,pkgName)){
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				PackageManager pm = context.getPackageManager();
				// getActivityInfo resolves the explicit class set above. Its NameNotFoundException
				// is swallowed so that a missing activity still yields a row.
				ComponentName componentName = intent.getComponent();
				ActivityInfo info = null;
				try {
					info = pm.getActivityInfo(componentName, 0);
				} catch (NameNotFoundException e1) {
				}
				
				// Extra情報はLauncherTileのlocal_indexを入れる
				
				intent.putExtra("db_register_index", num);
				// The extra is added before toUri, so the stored URI carries the same index as
				// local_index.
				intentUri = intent.toUri(0);

				appName = (info == null) ? context.getString(R.string.unknown) : info.loadLabel(pm).toString();
				
				Drawable appDrawable = null;
				// On API 26 and above, the icon comes from getApplicationIcon for the whole
				// package. Below that, it comes from the resolved activity, and only when the
				// activity was found.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					try {
						appDrawable = pm.getApplicationIcon(pkgName);
						// An adaptive icon is flattened: its background and then its foreground
						// are put into a LayerDrawable (array order is drawing order) and drawn
						// into an ARGB_8888 bitmap at the layer's intrinsic size. The result then
						// goes through CropImageUtils.cropBitmap and is wrapped as a
						// BitmapDrawable, so the BitmapDrawable check below can extract it.
						if (appDrawable instanceof AdaptiveIconDrawable) {
							// For adaptive icon, the system seems to do some hard work.
							// So, the icon handling will be get background and forground icons and
							// combine them.
							Drawable backgroundDr = ((AdaptiveIconDrawable) appDrawable).getBackground();
							Drawable foregroundDr = ((AdaptiveIconDrawable) appDrawable).getForeground();

							Drawable[] drr = new Drawable[2];
							drr[0] = backgroundDr;
							drr[1] = foregroundDr;

							LayerDrawable layerDrawable = new LayerDrawable(drr);

							int width = layerDrawable.getIntrinsicWidth();
							int height = layerDrawable.getIntrinsicHeight();

							Bitmap adaptiveBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

							Canvas canvas = new Canvas(adaptiveBmp);
							// The bounds must be set before draw, or the layers would draw with
							// empty bounds; here they cover the whole bitmap.
							layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							layerDrawable.draw(canvas);

							Bitmap cropBmp = CropImageUtils.cropBitmap(adaptiveBmp);
							// The uncropped bitmap is recycled straight after cropping; from here
							// on only cropBmp is used.
							adaptiveBmp.recycle();

							adaptiveBmp = cropBmp;
							Resources res1 = context.getResources();
							appDrawable = new BitmapDrawable(res1, adaptiveBmp);
						}
					} catch (NameNotFoundException | NullPointerException e) {
					}
				} else {
					if (info != null) {
						appDrawable = info.loadIcon(pm);
					}
				}
				
				Bitmap bitmap = null;
				// Only BitmapDrawable icons are stored. Any other Drawable type, such as an
				// adaptive icon whose flattening failed, leaves the icon column null.
				if (appDrawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) appDrawable).getBitmap();
				}

				bdata = null;
				// ByteArrayOutputStreamの生成
				baos = new ByteArrayOutputStream();
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					bdata = baos.toByteArray();
				}

				contentValues = new ContentValues();
				contentValues.put("app_name", appName);
				contentValues.put("intent", intentUri);
				contentValues.put("icon", bdata);
				// A literal 5, equal to num here because this is the first optional row.
				contentValues.put("local_index", 5);
				contentValues.put("visible_type", 0);
				contentValues.put("item_type", 0);
				contentValues.put("needConfirmation", 0);
				contentValues.put("needRelaunchTile", 0);
				db.insert("registered_app", null, contentValues);

			// num advances only inside the installed branch, so a skipped app takes no index.
			num++;
			}
			
			/***********  １０．Facebook　*************/
			pkgName = "com.facebook.katana";
			if(isPackageInstalled(context,pkgName)){
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("com.facebook.katana", "com.facebook.katana.LoginActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = intent.getComponent();
				ActivityInfo info = null;
				try {
					info = pm.getActivityInfo(componentName, 0);
				} catch (NameNotFoundException e1) {
				}
				
				// Extra情報はLauncherTileのlocal_indexを入れる
				
				intent.putExtra("db_register_index", num);
				intentUri = intent.toUri(0);

				appName = (info == null) ? "Unknown" : info.loadLabel(pm).toString();
				
				Drawable appDrawable = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					try {
						appDrawable = pm.getApplicationIcon(pkgName);
						if (appDrawable instanceof AdaptiveIconDrawable) {
							// For adaptive icon, the system seems to do some hard work.
							// So, the icon handling will be get background and forground icons and
							// combine them.
							Drawable backgroundDr = ((AdaptiveIconDrawable) appDrawable).getBackground();
							Drawable foregroundDr = ((AdaptiveIconDrawable) appDrawable).getForeground();

							Drawable[] drr = new Drawable[2];
							drr[0] = backgroundDr;
							drr[1] = foregroundDr;

							LayerDrawable layerDrawable = new LayerDrawable(drr);

							int width = layerDrawable.getIntrinsicWidth();
							int height = layerDrawable.getIntrinsicHeight();

							Bitmap adaptiveBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

							Canvas canvas = new Canvas(adaptiveBmp);
							layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							layerDrawable.draw(canvas);

							Bitmap cropBmp = CropImageUtils.cropBitmap(adaptiveBmp);
							adaptiveBmp.recycle();

							adaptiveBmp = cropBmp;
							Resources res1 = context.getResources();
							appDrawable = new BitmapDrawable(res1, adaptiveBmp);
						}
					} catch (NameNotFoundException | NullPointerException e) {
					}
				} else {
					if (info != null) {
						appDrawable = info.loadIcon(pm);
					}
				}
				
				Bitmap bitmap = null;
				if (appDrawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) appDrawable).getBitmap();
				}

				bdata = null;
				// ByteArrayOutputStreamの生成
				baos = new ByteArrayOutputStream();
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					bdata = baos.toByteArray();
				}

				contentValues = new ContentValues();
				contentValues.put("app_name", appName);
				contentValues.put("intent", intentUri);
				contentValues.put("icon", bdata);
				contentValues.put("local_index", num);
				contentValues.put("visible_type", 0);
				contentValues.put("item_type", 0);
				db.insert("registered_app", null, contentValues);

			num++;
			}

			/***********  １１．ＬＩＮＥ　*************/
			pkgName = "jp.naver.line.android";
			if(isPackageInstalled(context,pkgName)){
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.SplashActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = intent.getComponent();
				ActivityInfo info = null;
				try {
					info = pm.getActivityInfo(componentName, 0);
				} catch (NameNotFoundException e1) {
				}
				
				// Extra情報はLauncherTileのlocal_indexを入れる
				
				intent.putExtra("db_register_index", num);
				intentUri = intent.toUri(0);

				appName = (info == null) ? "Unknown" : info.loadLabel(pm).toString();
				
				Drawable appDrawable = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					try {
						appDrawable = pm.getApplicationIcon(pkgName);
						if (appDrawable instanceof AdaptiveIconDrawable) {
							// For adaptive icon, the system seems to do some hard work.
							// So, the icon handling will be get background and forground icons and
							// combine them.
							Drawable backgroundDr = ((AdaptiveIconDrawable) appDrawable).getBackground();
							Drawable foregroundDr = ((AdaptiveIconDrawable) appDrawable).getForeground();

							Drawable[] drr = new Drawable[2];
							drr[0] = backgroundDr;
							drr[1] = foregroundDr;

							LayerDrawable layerDrawable = new LayerDrawable(drr);

							int width = layerDrawable.getIntrinsicWidth();
							int height = layerDrawable.getIntrinsicHeight();

							Bitmap adaptiveBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

							Canvas canvas = new Canvas(adaptiveBmp);
							layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							layerDrawable.draw(canvas);

							Bitmap cropBmp = CropImageUtils.cropBitmap(adaptiveBmp);
							adaptiveBmp.recycle();

							adaptiveBmp = cropBmp;
							Resources res1 = context.getResources();
							appDrawable = new BitmapDrawable(res1, adaptiveBmp);
						}
					} catch (NameNotFoundException | NullPointerException e) {
					}
				} else {
					if (info != null) {
						appDrawable = info.loadIcon(pm);
					}
				}
				
				Bitmap bitmap = null;
				if (appDrawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) appDrawable).getBitmap();
				}

				bdata = null;
				// ByteArrayOutputStreamの生成
				baos = new ByteArrayOutputStream();
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					bdata = baos.toByteArray();
				}

				contentValues = new ContentValues();
				contentValues.put("app_name", appName);
				contentValues.put("intent", intentUri);
				contentValues.put("icon", bdata);
				contentValues.put("local_index", num);
				contentValues.put("visible_type", 0);
				contentValues.put("item_type", 0);
				db.insert("registered_app", null, contentValues);

			num++;
			}

			/***********  １２．google検索　*************/
			pkgName = "com.google.android.googlequicksearchbox";
			if(isPackageInstalled(context,pkgName)){
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = intent.getComponent();
				ActivityInfo info = null;
				try {
					info = pm.getActivityInfo(componentName, 0);
				} catch (NameNotFoundException e1) {
				}
				
				// Extra情報はLauncherTileのlocal_indexを入れる
				
				intent.putExtra("db_register_index", num);
				intentUri = intent.toUri(0);

				appName = (info == null) ? context.getString(R.string.unknown) : info.loadLabel(pm).toString();
				
				Drawable appDrawable = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					try {
						appDrawable = pm.getApplicationIcon(pkgName);
						if (appDrawable instanceof AdaptiveIconDrawable) {
							// For adaptive icon, the system seems to do some hard work.
							// So, the icon handling will be get background and forground icons and
							// combine them.
							Drawable backgroundDr = ((AdaptiveIconDrawable) appDrawable).getBackground();
							Drawable foregroundDr = ((AdaptiveIconDrawable) appDrawable).getForeground();

							Drawable[] drr = new Drawable[2];
							drr[0] = backgroundDr;
							drr[1] = foregroundDr;

							LayerDrawable layerDrawable = new LayerDrawable(drr);

							int width = layerDrawable.getIntrinsicWidth();
							int height = layerDrawable.getIntrinsicHeight();

							Bitmap adaptiveBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

							Canvas canvas = new Canvas(adaptiveBmp);
							layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							layerDrawable.draw(canvas);

							Bitmap cropBmp = CropImageUtils.cropBitmap(adaptiveBmp);
							adaptiveBmp.recycle();

							adaptiveBmp = cropBmp;
							Resources res1 = context.getResources();
							appDrawable = new BitmapDrawable(res1, adaptiveBmp);
						}
					} catch (NameNotFoundException | NullPointerException e) {
					}
				} else {
					if (info != null) {
						appDrawable = info.loadIcon(pm);
					}
				}
				
				Bitmap bitmap = null;
				if (appDrawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) appDrawable).getBitmap();
				}

				bdata = null;
				// ByteArrayOutputStreamの生成
				baos = new ByteArrayOutputStream();
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					bdata = baos.toByteArray();
				}

				contentValues = new ContentValues();
				contentValues.put("app_name", appName);
				contentValues.put("intent", intentUri);
				contentValues.put("icon", bdata);
				contentValues.put("local_index", num);
				contentValues.put("visible_type", 0);
				contentValues.put("item_type", 0);
				contentValues.put("needConfirmation", 0);
				contentValues.put("needRelaunchTile", 0);
				db.insert("registered_app", null, contentValues);

			num++;
			}

			/***********  ２．ChromeBrowserの登録　************************************/

			String pkgNameArray[] = {"com.android.chrome",
					 "jp.ddo.pigsty.HabitBrowser"};
			String pkgClass[] = {"com.google.android.apps.chrome.Main",
				"jp.ddo.pigsty.HabitBrowser.Features.Browser.BrowserActivity"
				};

			// One row is added if either candidate is installed; the pair never produces two rows.
			if(
				isPackageInstalled(context,pkgNameArray[0]) ||
				isPackageInstalled(context,pkgNameArray[1])
				){
				pkgName = pkgNameArray[0];
				String pkgClassName = pkgClass[0];
				// The second candidate wins whenever it is installed, even when the first is also
				// present. If both are installed, the row uses pkgNameArray[1] and pkgClass[1].
				if(isPackageInstalled(context,pkgNameArray[1])){
					pkgName = pkgNameArray[1];
					pkgClassName = pkgClass[1];
				}
			
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				
				intent.setClassName(pkgName, pkgClassName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				PackageManager pm = context.getPackageManager();
				ComponentName componentName = intent.getComponent();
				ActivityInfo info = null;
				try {
					info = pm.getActivityInfo(componentName, 0);
				} catch (NameNotFoundException e1) {
				}
				
				intent.putExtra("db_register_index", num);
				intentUri = intent.toUri(0);

				appName = (info == null) ? context.getString(R.string.unknown) : info.loadLabel(pm).toString();

					Drawable appDrawable = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						try {
							// The icon is looked up for whichever package was chosen above, so
							// label and icon come from the same app.
							appDrawable = pm.getApplicationIcon(pkgName);
							if (appDrawable instanceof AdaptiveIconDrawable) {
								// For adaptive icon, the system seems to do some hard work.
								// So, the icon handling will be get background and forground icons and
								// combine them.
								Drawable backgroundDr = ((AdaptiveIconDrawable) appDrawable).getBackground();
								Drawable foregroundDr = ((AdaptiveIconDrawable) appDrawable).getForeground();

								Drawable[] drr = new Drawable[2];
								drr[0] = backgroundDr;
								drr[1] = foregroundDr;

								LayerDrawable layerDrawable = new LayerDrawable(drr);

								int width = layerDrawable.getIntrinsicWidth();
								int height = layerDrawable.getIntrinsicHeight();

								Bitmap adaptiveBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

								Canvas canvas = new Canvas(adaptiveBmp);
								layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
								layerDrawable.draw(canvas);

								Bitmap cropBmp = CropImageUtils.cropBitmap(adaptiveBmp);
								adaptiveBmp.recycle();

								adaptiveBmp = cropBmp;
								Resources res1 = context.getResources();
								appDrawable = new BitmapDrawable(res1, adaptiveBmp);
							}
						} catch (NameNotFoundException | NullPointerException e) {
						}
					} else {
						if (info != null) {
							appDrawable = info.loadIcon(pm);
						}
					}
					
					Bitmap bitmap = null;
					if (appDrawable instanceof BitmapDrawable) {
						bitmap = ((BitmapDrawable) appDrawable).getBitmap();
					}

					bdata = null;
					// ByteArrayOutputStreamの生成
					baos = new ByteArrayOutputStream();
					if (bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						bdata = baos.toByteArray();
					}

				contentValues = new ContentValues();
				contentValues.put("app_name", appName);
				contentValues.put("intent", intentUri);
				contentValues.put("icon", bdata);
				contentValues.put("local_index", num);
				contentValues.put("visible_type", 0);
				contentValues.put("item_type", 0);
				contentValues.put("needConfirmation", 0);
				contentValues.put("needRelaunchTile", 0);
				db.insert("registered_app", null, contentValues);

				num++;
			}


			/***********  １２．ダイヤラー　*************/
			if(isPackageInstalled(context,"com.android.dialer")){
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("com.android.dialer", "com.android.dialer.DialtactsActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = intent.getComponent();
				ActivityInfo info = null;
				try {
					info = pm.getActivityInfo(componentName, 0);
				} catch (NameNotFoundException e1) {
				}
				
				// Extra情報はLauncherTileのlocal_indexを入れる
				
				intent.putExtra("db_register_index", num);
				intentUri = intent.toUri(0);

				appName = (info == null) ? context.getString(R.string.unknown) : info.loadLabel(pm).toString();

				Drawable appDrawable = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					try {
						appDrawable = pm.getApplicationIcon("com.android.dialer");
						if (appDrawable instanceof AdaptiveIconDrawable) {
							// For adaptive icon, the system seems to do some hard work.
							// So, the icon handling will be get background and forground icons and
							// combine them.
							Drawable backgroundDr = ((AdaptiveIconDrawable) appDrawable).getBackground();
							Drawable foregroundDr = ((AdaptiveIconDrawable) appDrawable).getForeground();

							Drawable[] drr = new Drawable[2];
							drr[0] = backgroundDr;
							drr[1] = foregroundDr;

							LayerDrawable layerDrawable = new LayerDrawable(drr);

							int width = layerDrawable.getIntrinsicWidth();
							int height = layerDrawable.getIntrinsicHeight();

							Bitmap adaptiveBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

							Canvas canvas = new Canvas(adaptiveBmp);
							layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							layerDrawable.draw(canvas);

							Bitmap cropBmp = CropImageUtils.cropBitmap(adaptiveBmp);
							adaptiveBmp.recycle();

							adaptiveBmp = cropBmp;
							Resources res1 = context.getResources();
							appDrawable = new BitmapDrawable(res1, adaptiveBmp);
						}
					} catch (NameNotFoundException e) {
					}
				} else {
					if (info != null) {
						appDrawable = info.loadIcon(pm);
					}
				}

				Bitmap bitmap = null;
				if (appDrawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) appDrawable).getBitmap();
				}

				bdata = null;
				// ByteArrayOutputStreamの生成
				baos = new ByteArrayOutputStream();
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					bdata = baos.toByteArray();
				}

				contentValues = new ContentValues();
				contentValues.put("app_name", appName);
				contentValues.put("intent", intentUri);
				contentValues.put("icon", bdata);
				contentValues.put("local_index", num);
				contentValues.put("visible_type", 0);
				contentValues.put("item_type", 0);
				// The dialer is the only seeded row with needConfirmation set to 1.
				contentValues.put("needConfirmation", 1);
				contentValues.put("needRelaunchTile", 0);
				db.insert("registered_app", null, contentValues);

				num++;
			}

			/*********** ２．アプリ起動　************************************/
			i = new Intent(context.getApplicationContext(),AppLauncherDialogActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("db_register_index", num);
			intentUri = i.toUri(0);
			appName = res.getString(R.string.app_name_application_launcher);
			
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app_launcher);
			bdata = null;
			if(bmp != null){
				baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				bdata = baos.toByteArray();
			}
			contentValues = new ContentValues();
			contentValues.put("app_name", appName);
			contentValues.put("intent", intentUri);
			contentValues.put("icon", bdata);
			contentValues.put("local_index", num);
			contentValues.put("visible_type", 0);
			contentValues.put("item_type", 0);
			contentValues.put("needConfirmation", 0);
			contentValues.put("needRelaunchTile", 0);
			db.insert("registered_app", null, contentValues);

			// num advances unconditionally here, so the two remaining optional rows start right
			// after the app-launcher row.
			num++;

			/*********** １８．a2chMateの登録　************************************/
			if(isPackageInstalled(context,"jp.co.airfront.android.a2chMate")){
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("jp.co.airfront.android.a2chMate", "jp.syoboi.a2chMate.activity.HomeActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = intent.getComponent();
				ActivityInfo info = null;
				try {
					info = pm.getActivityInfo(componentName, 0);
				} catch (NameNotFoundException e1) {
				}
				
				// Extra情報はLauncherTileのlocal_indexを入れる
				
				intent.putExtra("db_register_index", num);
				intentUri = intent.toUri(0);

				appName = (info == null) ? context.getString(R.string.unknown) : info.loadLabel(pm).toString();

				Drawable appDrawable = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					try {
						appDrawable = pm.getApplicationIcon("jp.co.airfront.android.a2chMate");
						if (appDrawable instanceof AdaptiveIconDrawable) {
							// For adaptive icon, the system seems to do some hard work.
							// So, the icon handling will be get background and forground icons and
							// combine them.
							Drawable backgroundDr = ((AdaptiveIconDrawable) appDrawable).getBackground();
							Drawable foregroundDr = ((AdaptiveIconDrawable) appDrawable).getForeground();

							Drawable[] drr = new Drawable[2];
							drr[0] = backgroundDr;
							drr[1] = foregroundDr;

							LayerDrawable layerDrawable = new LayerDrawable(drr);

							int width = layerDrawable.getIntrinsicWidth();
							int height = layerDrawable.getIntrinsicHeight();

							Bitmap adaptiveBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

							Canvas canvas = new Canvas(adaptiveBmp);
							layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							layerDrawable.draw(canvas);

							Bitmap cropBmp = CropImageUtils.cropBitmap(adaptiveBmp);
							adaptiveBmp.recycle();

							adaptiveBmp = cropBmp;
							Resources res1 = context.getResources();
							appDrawable = new BitmapDrawable(res1, adaptiveBmp);
						}
					} catch (NameNotFoundException e) {
					}
				} else {
					if (info != null) {
						appDrawable = info.loadIcon(pm);
					}
				}

				Bitmap bitmap = null;
				if (appDrawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) appDrawable).getBitmap();
				}

				bdata = null;
				// ByteArrayOutputStreamの生成
				baos = new ByteArrayOutputStream();
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					bdata = baos.toByteArray();
				}

				contentValues = new ContentValues();
				contentValues.put("app_name", appName);
				contentValues.put("intent", intentUri);
				contentValues.put("icon", bdata);
				contentValues.put("local_index", num);
				contentValues.put("visible_type", 0);
				contentValues.put("item_type", 0);
				contentValues.put("needConfirmation", 0);
				contentValues.put("needRelaunchTile", 0);
				db.insert("registered_app", null, contentValues);

				num++;
			}

			/*********** １９．Androidマーケット　************************************/
			if(isPackageInstalled(context,"com.android.vending")){
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				PackageManager pm = context.getPackageManager();
				ComponentName componentName = intent.getComponent();
				ActivityInfo info = null;
				try {
					info = pm.getActivityInfo(componentName, 0);
				} catch (NameNotFoundException e1) {
				}
				
				// Extra情報はLauncherTileのlocal_indexを入れる
				
				intent.putExtra("db_register_index", num);
				intentUri = intent.toUri(0);

				appName = (info == null) ? context.getString(R.string.unknown) : info.loadLabel(pm).toString();

				Drawable appDrawable = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					try {
						appDrawable = pm.getApplicationIcon("com.android.vending");
						if (appDrawable instanceof AdaptiveIconDrawable) {
							// For adaptive icon, the system seems to do some hard work.
							// So, the icon handling will be get background and forground icons and
							// combine them.
							Drawable backgroundDr = ((AdaptiveIconDrawable) appDrawable).getBackground();
							Drawable foregroundDr = ((AdaptiveIconDrawable) appDrawable).getForeground();

							Drawable[] drr = new Drawable[2];
							drr[0] = backgroundDr;
							drr[1] = foregroundDr;

							LayerDrawable layerDrawable = new LayerDrawable(drr);

							int width = layerDrawable.getIntrinsicWidth();
							int height = layerDrawable.getIntrinsicHeight();

							Bitmap adaptiveBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

							Canvas canvas = new Canvas(adaptiveBmp);
							layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							layerDrawable.draw(canvas);

							Bitmap cropBmp = CropImageUtils.cropBitmap(adaptiveBmp);
							adaptiveBmp.recycle();

							adaptiveBmp = cropBmp;
							Resources res1 = context.getResources();
							appDrawable = new BitmapDrawable(res1, adaptiveBmp);
						}
					} catch (NameNotFoundException e) {
					}
				} else {
					if (info != null) {
						appDrawable = info.loadIcon(pm);
					}
				}
				
				Bitmap bitmap = null;
				if (appDrawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) appDrawable).getBitmap();
				}

				bdata = null;
				// ByteArrayOutputStreamの生成
				baos = new ByteArrayOutputStream();
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					bdata = baos.toByteArray();
				}

				contentValues = new ContentValues();
				contentValues.put("app_name", appName);
				contentValues.put("intent", intentUri);
				contentValues.put("icon", bdata);
				contentValues.put("local_index", num);
				contentValues.put("visible_type", 0);
				contentValues.put("item_type", 0);
				contentValues.put("needConfirmation", 0);
				contentValues.put("needRelaunchTile", 0);
				db.insert("registered_app", null, contentValues);

				num++;
			}

	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table is created in its own transaction, and seeding happens after it ends. When
		// onUpgrade calls this, the begin/end pair nests inside onUpgrade's open transaction.
		db.beginTransaction();

		try {
			// bg_color is NOT NULL with DEFAULT 0, so every insert in this class, none of which
			// sets it, stores 0. _id is the first column, which onUpgrade relies on when it drops
			// the first shared column name.
			db.execSQL("CREATE TABLE registered_app ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT" +
					", local_index INTEGER" +
					", app_name TEXT" +
					", intent TEXT" +
					", icon BLOB" +
					", item_type INTEGER" +
					", needConfirmation INTEGER" +
					", needRelaunchTile INTEGER" +
					", visible_type INTEGER" +
					", bg_color INTEGER not null DEFAULT 0" +
					");");
				
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// アップグレード中はデフォルト項目を登録しない
		if(!upgrading){
			insertDefaultEntries(db);
			insertCoreEntries(db);
		}
		// Reset unconditionally, so the skip applies only to the single call that onUpgrade makes.
		upgrading = false;

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();

		try {
			String table = "registered_app";
			String temp_table = "temp_" + table;
			// Must be read before the rename, while the table still has its old name.
			List<String> columns = queryColumnNames(db, table);

			String sql = "ALTER TABLE " + table + " RENAME TO " + temp_table;

			db.execSQL(sql);

			// Set just before onCreate so the new table starts empty; otherwise default rows would
			// be seeded and then duplicated by the copy below.
			upgrading = true;
			onCreate(db);

			// 新旧両方のテーブルに存在するカラム（_idを除く）だけをコピーする
			columns.retainAll(queryColumnNames(db, table));

			// retainAll keeps the old table's column order, so the first entry is _id when the old
			// table was created with _id first, as onCreate does. Dropping it lets the new table
			// assign fresh _id values. Example: [_id, local_index, ..., visible_type] becomes
			// [local_index, ..., visible_type].
			columns.remove(0);
			String cols = joinList(columns, ",");
			// The same list names both target and source columns, so values line up by name.
			// Columns only in the new table get their defaults; for example, bg_color becomes 0
			// when the old table lacked it.
			db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from %s",
					table, cols, cols, temp_table));
			// The temp table is dropped only after the copy succeeded, inside the same
			// transaction.
			db.execSQL("DROP TABLE " + temp_table);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

}
