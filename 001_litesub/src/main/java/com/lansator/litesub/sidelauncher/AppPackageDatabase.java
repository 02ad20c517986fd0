/*
 * Stores app entries (display name, icon compressed to PNG bytes, package name) as rows of the
 * single SQLite table app_pkg_list, keyed by an autoincrement _id. Callers construct the object,
 * call open() to obtain the writable database, and only then use insertPackage, deleteAll,
 * queryAll or the transaction wrappers, all of which work on the shared database field that open()
 * sets. close() releases the connection through the nested helper. The helper creates the table on
 * first use and, when the version number changes, rebuilds the table and copies over the columns
 * that both layouts share.
 */
package com.lansator.litesub.sidelauncher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*------------------------------------------------------------*
 * app packageをDBに永続登録する
 *------------------------------------------------------------*/
public class AppPackageDatabase {

  /**
   * File name of the SQLite database that the helper opens or creates.
   */
  static String databaseName = "app_pkg_list_reg_db";
  /**
   * Schema version passed to the helper; a stored database with a different version makes the
   * helper call onUpgrade on the next open.
   */
  static int databaseVersion = 1;

  private Context context;
  protected DbHelper dbHelper;
  protected SQLiteDatabase database;
  static SQLiteDatabase.CursorFactory cursorFactory;

  /*------------------------------------------------------------*
   * コンストラクト
   * @param context Context : このアプリ自身のコンテキスト
   *------------------------------------------------------------*/
  public AppPackageDatabase(Context context) {
    this.context = context;
    dbHelper = new DbHelper(context);
  }

  /*------------------------------------------------------------*
   * オープン
   * @return AppPackageDatabase : インスタンス
   *------------------------------------------------------------*/
  public AppPackageDatabase open() {
    // The first call creates the file or migrates it, running onCreate or onUpgrade, so this is
    // where schema errors surface; later calls reuse the open connection.
    database = dbHelper.getWritableDatabase();

    return this;
  }

  /*------------------------------------------------------------*
   * インサート
   * @param appName String : アプリ名
   * @param icon Bitmap : アイコン
   * @param pkgName String : パッケージ名
   *------------------------------------------------------------*/
  public void insertPackage(String appName, Bitmap icon, String pkgName) {
    // bitmapからbyte配列へ変換する
    byte[] iconData = null;
    // When icon is null, iconData stays null and the icon column is written as SQL NULL.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    if (icon != null) {
      // PNG is lossless, so the quality value 100 has no effect on the stored bytes.
      icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
      iconData = baos.toByteArray();
    }

    ContentValues values = new ContentValues();
    values.put("app_name", appName); // アプリ名
    values.put("icon", iconData); // アイコン
    values.put("pkg_name", pkgName); // パッケージ名
    // Needs open() to have run first, because database is otherwise null; insertOrThrow throws
    // SQLException on a failed insert rather than returning -1.
    database.insertOrThrow("app_pkg_list", null, values);
  }

  /*------------------------------------------------------------*
   * クローズ
   *------------------------------------------------------------*/
  public void close() {
    dbHelper.close();
  }

  /*------------------------------------------------------------*
   * 全消去
   * @return boolean : true:1件以上消去できた, false:消去なし
   *------------------------------------------------------------*/
  public boolean deleteAll() {
    // A null where clause deletes every row and returns the count, so an already empty table
    // yields false.
    boolean lj = database.delete("app_pkg_list", null, null) > 0;

    return lj;
  }

  /*------------------------------------------------------------*
   * 全取得
   * @return Cursor : カーソル
   *------------------------------------------------------------*/
  public Cursor queryAll() {
    database.beginTransaction();
    Cursor cursor;

    try {
      // Ordering by _id ascending returns rows in insertion order, since AUTOINCREMENT ids only
      // grow; the caller owns the returned cursor and must close it.
      cursor = database.query("app_pkg_list", null, null, null, null, null, "_id asc");
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }

    return cursor;
  }

  /*------------------------------------------------------------*
   * トランザクションスタート
   *------------------------------------------------------------*/
  public void beginTransaction() {
    // The null check makes this and the two wrappers below do nothing before open(), instead of
    // throwing.
    if (database != null) {
      database.beginTransaction();
    }
  }

  /*------------------------------------------------------------*
   * Transaction Successful
   *------------------------------------------------------------*/
  public void setTransactionSuccessful() {
    if (database != null) {
      database.setTransactionSuccessful();
    }
  }

  /*------------------------------------------------------------*
   * トランザクションエンド
   *------------------------------------------------------------*/
  public void endTransaction() {
    if (database != null) {
      database.endTransaction();
    }
  }

  /*------------------------------------------------------------*
   * DBヘルパ
   *------------------------------------------------------------*/
  private static class DbHelper extends SQLiteOpenHelper {
    public DbHelper(Context context) {
      super(context, databaseName, AppPackageDatabase.cursorFactory, AppPackageDatabase.databaseVersion);
    }

    /*------------------------------------------------------------*
     * join
     * @param list List<String> : ジョイン対象リスト
     * @param delim String : 区切り文字
     * @return String : 区切り文字によるジョイン後の文字列
     *------------------------------------------------------------*/
    private static String join(List<String> list, String delim) {
      // Example: ["app_name","icon","pkg_name"] with "," gives "app_name,icon,pkg_name"; an empty
      // list gives an empty string.
      StringBuilder buffer = new StringBuilder();
      int num = list.size();
      for (int i = 0; i < num; i++) {
        if (i != 0)
          buffer.append(delim);
        buffer.append(list.get(i));
      }
      return buffer.toString();
    }

    /*------------------------------------------------------------*
     * queryColumnNames
     * @param db SQLiteDatabase : DB
     * @param name String : テーブル名
     * @return List<String> : カラム名リスト
     *------------------------------------------------------------*/
    private static List<String> queryColumnNames(SQLiteDatabase db, String name) {
      List<String> lj = null;
      Cursor c = null;

      try {
        // Only the column names of the result are used, so LIMIT 1 keeps the query from reading
        // more than one row.
        c = db.rawQuery("SELECT * FROM " + name + " LIMIT 1", null);
        if (c != null) {
          lj = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
        }
      } finally {
        if (c != null)
          c.close();
      }
      return lj;
    }

    /*------------------------------------------------------------*
     * DB作成
     * @param db SQLiteDatabase : DB
     *------------------------------------------------------------*/
    @Override
    public void onCreate(SQLiteDatabase db) {
      db.beginTransaction();
      try {
        // _id is the first column, which onUpgrade depends on when it drops the first shared
        // column name.
        db.execSQL("CREATE TABLE app_pkg_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,app_name TEXT,icon BLOB,pkg_name TEXT);");
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }

    /*------------------------------------------------------------*
     * DBアップグレード
     * @param db SQLiteDatabase : DB
     * @param oldVer int : 前バージョン
     * @param newVer int : 最新バージョン
     *------------------------------------------------------------*/
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
      // The rename, rebuild, copy and drop run in one transaction, so a failure at any step rolls
      // the table back to its old name and contents.
      db.beginTransaction();
      try {
        // Column names are read while the old table still has its original name, before it is
        // renamed.
        List<String> cols = queryColumnNames(db, "app_pkg_list");

        db.execSQL("ALTER TABLE app_pkg_list RENAME TO temp_app_pkg_list");
        // onCreate starts its own transaction, which nests inside this one, and creates a fresh,
        // empty app_pkg_list with the current schema.
        onCreate(db);

        // retainAll keeps, in the old order, only the columns that also exist in the new table, so
        // columns dropped from the schema are not copied.
        cols.retainAll(queryColumnNames(db, "app_pkg_list"));
        // Leaving _id out of the copy lets the new table assign fresh ids, which follow the order
        // the SELECT returns the rows in.
        cols.remove(0); // idを削除
        String tmpCols = join(cols, ",");

        // With the current schema this runs INSERT INTO app_pkg_list (app_name,icon,pkg_name)
        // SELECT app_name,icon,pkg_name from temp_app_pkg_list.
        db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "app_pkg_list", tmpCols, tmpCols,
            "app_pkg_list"));
        // The renamed old table is dropped only after its rows have been copied.
        db.execSQL("DROP TABLE temp_app_pkg_list");
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }
}
