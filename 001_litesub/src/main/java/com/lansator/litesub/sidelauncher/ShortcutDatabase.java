/*
 * Stores launcher shortcuts in one SQLite table, shortcut_list, where each row holds a display
 * name, the icon as PNG bytes and the launch intent as a URI string. A caller constructs the
 * object, calls open() to get the writable database held in the database field, then inserts,
 * deletes or queries rows, and finally calls close(). Every row method dereferences that field, so
 * open() must come first. The nested helper creates the table and, on a version change, rebuilds
 * it while keeping the columns the old and new tables share. Two static methods copy the raw
 * database file to and from a .bak file in a folder named after the package on external storage.
 */
package com.lansator.litesub.sidelauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.lansator.litesub.controller.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortcutDatabase {

	/**
	 * File name shared by the helper and by both backup methods, so the .bak file is named after
	 * it too.
	 */
	static String databaseName = "new_shortcut_list_reg_db";
	
	/**
	 * Passed to the helper; raising it above the stored version makes SQLiteOpenHelper run
	 * onUpgrade on the next open.
	 */
	static int databaseVersion = 1;
	static SQLiteDatabase.CursorFactory cursorFactory = null;
	private Context context = null;
	protected SQLiteDatabase database = null;
	protected DbHelper helper = null;

	public ShortcutDatabase(Context context) {
		this.context = context;
		helper = new DbHelper(context);
	}

	/**
	 * Copies the database file byte for byte to <external storage>/<package
	 * name>/<databaseName>.bak, creating the folder first. It still returns true when there is no
	 * database file yet.
	 */
	public static boolean backupDbToSd(Context context) throws IOException
	{
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName();
		File file = new File(path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
			}
		}

		String copy_from = context.getDatabasePath(databaseName).getPath();
		String copy_to = path + "/" + databaseName + ".bak";
		DebugLog.logWithCaller(Log.ERROR, "copyDb2Sd  copy from(DB): " + copy_from + "  copy to(SD) : " + copy_to);

		File db = new File(copy_from);
		if (db != null && !db.exists()) {     //DBファイルがないとき保存は行わない
			return true;
		}

		// transferTo copies from position 0 through the source size; try-with-resources closes
		// both channels even if the copy throws.
		try (FileChannel src = new FileInputStream(copy_from).getChannel();
				FileChannel dst = new FileOutputStream(copy_to).getChannel()) {
			src.transferTo(0, src.size(), dst);
		}

		return true;
	}

		/**
		 * Reverse of backupDbToSd: overwrites the database file with the .bak copy. It throws
		 * IOException with a distinct message when the folder is missing and when the backup file
		 * is missing.
		 */
		public static boolean restoreDbFromSd(Context context) throws IOException
		{
			String path = Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName();
			File file = new File(path);
			if (!file.exists()) {
				throw new IOException("FAILED_TO_NOT_EXIST_DIRECTORY");
			}

			String copy_to = context.getDatabasePath(databaseName).getPath();
			String copy_from = path + "/" + databaseName + ".bak";
			if (!new File(copy_from).exists()) {
				throw new IOException("FAILED_TO_NOT_EXIST_SAVED_FILE");
			}
			DebugLog.logWithCaller(Log.ERROR, "copySd2Db  copy from(SD): " + copy_from + "  copy to(DB) : " + copy_to);

			try (FileChannel src = new FileInputStream(copy_from).getChannel();
					FileChannel dst = new FileOutputStream(copy_to).getChannel()) {
				src.transferTo(0, src.size(), dst);
			}

			return true;
		}

	/**
	 * Returns this so construction and opening can be chained; on first use getWritableDatabase
	 * creates the table through DbHelper.onCreate.
	 */
	public ShortcutDatabase open() 
		{
			database = helper.getWritableDatabase();
			return this;
		}

	/**
	 * A null intent or icon is stored as SQL NULL. Otherwise the intent becomes its URI form with
	 * flags 0, and the bitmap is PNG-encoded, which ignores the quality argument. insertOrThrow
	 * raises SQLException on failure instead of returning -1.
	 */
	public void insertShortcut(String name, Bitmap icon, Intent intent){
		String insert_intent = null;
		if (intent != null){
			insert_intent = intent.toUri(0);
		}
		byte[] insert_icon = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (icon != null) {
			icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
			insert_icon = baos.toByteArray();
		}
		ContentValues values = new ContentValues();
		values.put("app_name", name);
		values.put("icon", insert_icon);
		values.put("intent", insert_intent);
		database.insertOrThrow("shortcut_list", null, values);
	}
	
	/**
	 * Returns true only when a row with that _id was removed.
	 */
	public boolean deleteShortcut(int id) {
		return database.delete("shortcut_list", "_id=" + id, null) > 0;
	}
	
	public void close() {
		helper.close();
	}

	/** After a cursor error, drops the connection and opens a fresh one. */
	public void onCursorError() {
		DebugLog.logWithCaller(Log.ERROR, "cursor error on shortcut_list");
		helper.close();
		open();
	}

	/**
	 * Empties the table and returns false when it was already empty; AUTOINCREMENT keeps new _id
	 * values above the deleted ones.
	 */
	public boolean deleteAll() {
		return database.delete("shortcut_list", null, null) > 0;
	}

	/**
	 * Returns every column of every row ordered by _id ascending, which is insertion order; the
	 * caller receives the cursor and is responsible for closing it.
	 */
	public Cursor queryAll() {
		Cursor c = null;
		database.beginTransaction();
		try {
			c = database.query("shortcut_list", null, null, null, null, null,  "_id asc");
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return c;
	}

	/**
	 * SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when the stored
	 * version is lower than databaseVersion.
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			super(context, databaseName, cursorFactory, databaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.beginTransaction();
			try {
				db.execSQL("CREATE TABLE shortcut_list (" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"app_name TEXT," +
						"icon BLOB," +
						"intent TEXT" +
						");");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}


		/**
		 * Migrates by renaming the old table to temp_shortcut_list, recreating shortcut_list
		 * through onCreate, copying the shared columns and dropping the temp table. Everything
		 * runs in one transaction, so a failure leaves the old table in place. Example: old
		 * columns [_id, app_name, icon, intent] against the same schema give cols
		 * "app_name,icon,intent" once _id is removed, so copied rows get new _id values.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.beginTransaction();
			try {
				final String tableName = "shortcut_list";

				List<String> columns = queryColumnNames(db, tableName);

				// ALTER TABLE tableName RENAME TO temp_tableName
				String alterTableQuery = String.format("ALTER TABLE %s RENAME TO temp_%s", tableName, tableName);
				db.execSQL(alterTableQuery);

				// CREATE TABLE (tableName)...
				onCreate(db);

				// INTERSECT the columns
				List<String> newColumns = queryColumnNames(db, tableName);
				columns.retainAll(newColumns);

				// _idは先頭に配置されかつ一意になる必要があるので要素を一つ消す
				columns.remove(0);

				String cols = joinColumns(columns, ",");

				// INSERT INTO tableName(cols) SELECT cols FROM temp_tableName
				String insertTableQuery = String.format(
						"INSERT INTO %s (%s) SELECT %s from temp_%s",
						tableName,
						cols,
						cols,
						tableName);
				db.execSQL(insertTableQuery);
				// DROP TABLE temp_tableName
				String dropTableQuery = String.format("DROP TABLE temp_%s", tableName);
				db.execSQL(dropTableQuery);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * The LIMIT 1 select is run only to read the cursor's column names, which are reported
		 * even when the table has no rows. The result is wrapped in an ArrayList so that retainAll
		 * and remove can change it.
		 */
		private static List<String> queryColumnNames(SQLiteDatabase db, String tableName) {
			List<String> columnName = null;
			// column名だけ取得するためのクエリ
			String query = "SELECT * FROM " + tableName + " LIMIT 1";
			Cursor res = null;
			try {
				res = db.rawQuery(query, null);
				if (res != null) columnName = new ArrayList<>(Arrays.asList(res.getColumnNames()));
			} finally {
				if (res != null) res.close();
			}
			return columnName;
		}

		/**
		 * Puts the separator only between items, so [a, b, c] with "," gives "a,b,c".
		 */
		private static String joinColumns(List<String> columns, String symbol) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0, size = columns.size(); i < size; i++) {
				if (i != 0) sb.append(symbol);
				sb.append(columns.get(i));
			}
			return sb.toString();
		}
	}

	/**
	 * These wrappers let callers group several inserts or deletes into one transaction, and each
	 * does nothing before open(). Every beginTransaction needs a matching endTransaction, and
	 * changes are kept only if setTransactionSuccessful ran in between.
	 */
	public void beginTransaction() {
		if (database != null)
			database.beginTransaction();
	}
	public void setTransactionSuccessful() {
		if (database != null)
			database.setTransactionSuccessful();
	}
	public void endTransaction() {
		if (database != null)
			database.endTransaction();
	}
}
