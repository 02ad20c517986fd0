/*
 * Keeps a list of apps in one SQLite table, app_list, with a label, a PNG-encoded icon blob and
 * the launch Intent stored as a URI string. A caller builds the object and calls open() to get the
 * writable database that the other methods use. It then inserts, clears or queries rows and
 * finally calls close(). The transaction wrappers let a caller group several inserts, and they do
 * nothing before open(). The nested helper creates the table and, on a version change, rebuilds it
 * and copies over the columns that both schemas share.
 */
package com.lansator.litesub.sidelauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppListDatabase
{
  /**
   * Version passed to the helper; raising it makes SQLiteOpenHelper call onUpgrade on the next
   * open.
   */
  static int DB_VERSION = 1;
  static String DB_NAME = "app_list_reg_db";
  protected DbHelper helper;
  protected SQLiteDatabase database;
  static SQLiteDatabase.CursorFactory cursorFactory;
  private Context context;

  public AppListDatabase(Context context)
  {
    this.context = context;
    helper = new DbHelper(context);
  }

  public AppListDatabase open()
  {
    this.database = helper.getWritableDatabase();
    return this;
  }

  /**
   * A null bitmap or intent is stored as a null column value; the intent is written with toUri(0)
   * so it can be parsed back into an Intent. insertOrThrow raises an SQLException when the row
   * can't be inserted, and open() must have been called first.
   */
  public void insertApp(String label, Bitmap bitmap, Intent intent)
  {
    String intentStr = null;
    if(intent != null)
      intentStr = intent.toUri(0);

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    byte[] btbmp = null;
    if(bitmap != null){
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      btbmp = stream.toByteArray();
    }

    ContentValues contentValues = new ContentValues();
    contentValues.put("app_name", label);
    contentValues.put("icon", btbmp);
    contentValues.put("intent", intentStr);

    this.database.insertOrThrow("app_list", null, contentValues);
  }

  public void close(){
    this.helper.close();
  }

  /**
   * Deletes every row; returns false when the table was already empty, since delete then reports
   * zero rows.
   */
  public boolean clearApps(){
    return database.delete("app_list", null, null) > 0;
  }

  public Cursor queryApps(){
    Cursor cursor = null;

    this.database.beginTransaction();
    try
    {
      // Rows come back in insertion order because _id is AUTOINCREMENT and the sort is on _id
      // ascending. The caller owns the returned cursor and must close it.
      cursor = this.database.query("app_list", null, null, null, null, null, "_id asc");
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
    return cursor;
  }

  public void beginTransaction(){
    if (this.database != null)
      this.database.beginTransaction();
  }

  public void setTransactionSuccessful()
  {
    if (this.database != null)
      this.database.setTransactionSuccessful();
  }

  public void endTransaction()
  {
    if (this.database != null)
      this.database.endTransaction();
  }

  private static class DbHelper extends SQLiteOpenHelper
  {
    public DbHelper(Context context)
    {
      super(context, AppListDatabase.DB_NAME, AppListDatabase.cursorFactory, AppListDatabase.DB_VERSION);
    }

    /**
     * For example, items a, b, c with "," give "a,b,c", and an empty list gives an empty string.
     */
    private static String join(List<String> items, String separator)
    {
      StringBuilder builder = new StringBuilder();
      int i = items.size();
      for (int j = 0; j < i; ++j)
      {
        if (j != 0)
          builder.append(separator);
        builder.append(items.get(j));
      }
      return builder.toString();
    }

    private static List<String> queryColumns(SQLiteDatabase db, String table)
    {
      Cursor cursor = null;
      ArrayList<String> columns = null;
      try
      {
        // Only the column names are needed, so at most one row is read.
        cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
        if (cursor != null)
          columns = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
      return columns;
    }

    public void onCreate(SQLiteDatabase db)
    {
      db.beginTransaction();
      try
      {
        String str = "CREATE TABLE " + "app_list" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
                                                 "app_name TEXT," + 
                                                 "icon BLOB," + 
                                                 "intent TEXT" + ");";
        db.execSQL(str);
        db.setTransactionSuccessful();
      }
      finally
      {
        db.endTransaction();
      }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      // Rename, recreate, copy and drop all run in one transaction, so a failure rolls back and
      // leaves the old table in place.
      db.beginTransaction();
      try
      {
        // Column names are read before the rename, so they describe the old schema.
        List<String> columns = queryColumns(db, "app_list");
        db.execSQL("ALTER TABLE app_list RENAME TO temp_app_list");
        onCreate(db);
        // Keeps only the old columns that still exist in the new table, in the old table's order.
        columns.retainAll(queryColumns(db, "app_list"));
        // Drops the first remaining column, which is _id when the old table was built by onCreate,
        // so copied rows get fresh AUTOINCREMENT ids.
        columns.remove(0);
        String columnList = join(columns, ",");
        // With columns app_name, icon, intent this runs INSERT INTO app_list
        // (app_name,icon,intent) SELECT app_name,icon,intent from temp_app_list.
        db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "app_list", columnList, columnList, "app_list"));
        db.execSQL("DROP TABLE temp_app_list");
        db.setTransactionSuccessful();
      }
      finally
      {
        db.endTransaction();
      }
    }
  }
}
