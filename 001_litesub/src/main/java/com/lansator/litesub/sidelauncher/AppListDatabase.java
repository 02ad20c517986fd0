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

  /**
   * Must be called before any insert, query or clear, since they use database directly.
   */
  public AppListDatabase open()
  {
    this.database = helper.getWritableDatabase();
    return this;
  }

  /**
   * Null label, bitmap or intent are stored as SQL NULL. Needs open() first, and throws
   * SQLException if the row can't be inserted.
   */
  public void insertApp(String label, Bitmap bitmap, Intent intent)
  {
    String intentStr = null;
    // Stored as a URI string so it can be rebuilt later with Intent.parseUri.
    if(intent != null)
      intentStr = intent.toUri(0);

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    byte[] btbmp = null;
    if(bitmap != null){
      // PNG is lossless, so the quality value 100 has no effect.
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
   * True only if at least one row was deleted.
   */
  public boolean clearApps(){
    return database.delete("app_list", null, null) > 0;
  }

  public Cursor queryApps(){
    Cursor cursor = null;

    this.database.beginTransaction();
    try
    {
      // Ordered by _id, which with AUTOINCREMENT follows insertion order.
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
    public DbHelper(Context paramContext)
    {
      super(paramContext, AppListDatabase.DB_NAME, AppListDatabase.cursorFactory, AppListDatabase.DB_VERSION);
    }

    /**
     * Joins with the separator between items only, e.g. [a, b] with "," gives "a,b"; an empty list
     * gives "".
     */
    private static String join(List<String> paramList, String paramString)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      int i = paramList.size();
      for (int j = 0; j < i; ++j)
      {
        if (j != 0)
          localStringBuilder.append(paramString);
        localStringBuilder.append(paramList.get(j));
      }
      return localStringBuilder.toString();
    }

    /**
     * Reads column names from a one-row query; the names come back even when the table is empty.
     * Returns null only if rawQuery gives no cursor.
     */
    private static List<String> queryColumns(SQLiteDatabase paramSQLiteDatabase, String paramString)
    {
      Cursor localCursor = null;
      ArrayList localArrayList = null;
      try
      {
        localCursor = paramSQLiteDatabase.rawQuery("SELECT * FROM " + paramString + " LIMIT 1", null);
        if (localCursor != null)
          localArrayList = new ArrayList(Arrays.asList(localCursor.getColumnNames()));
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
      return localArrayList;
    }

    public void onCreate(SQLiteDatabase paramSQLiteDatabase)
    {
      paramSQLiteDatabase.beginTransaction();
      try
      {
        String str = "CREATE TABLE " + "app_list" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
                                                 "app_name TEXT," + 
                                                 "icon BLOB," + 
                                                 "intent TEXT" + ");";
        paramSQLiteDatabase.execSQL(str);
        paramSQLiteDatabase.setTransactionSuccessful();
      }
      finally
      {
        paramSQLiteDatabase.endTransaction();
      }
    }

    /**
     * Rebuilds the table and copies every column present in both the old and new schema, all in
     * one transaction, so a failure leaves temp_app_list rolled back to app_list.
     */
    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
    {
      paramSQLiteDatabase.beginTransaction();
      try
      {
        List localList = queryColumns(paramSQLiteDatabase, "app_list");
        paramSQLiteDatabase.execSQL("ALTER TABLE app_list RENAME TO temp_app_list");
        // Nested inside this method's transaction; it only commits when the outer one does.
        onCreate(paramSQLiteDatabase);
        localList.retainAll(queryColumns(paramSQLiteDatabase, "app_list"));
        // Drops the first column, which is _id as the first column of SELECT *, so copied rows get
        // fresh AUTOINCREMENT ids instead of reusing the old ones.
        localList.remove(0);
        String str = join(localList, ",");
        paramSQLiteDatabase.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", new Object[] { "app_list", str, str, "app_list" }));
        paramSQLiteDatabase.execSQL("DROP TABLE temp_app_list");
        paramSQLiteDatabase.setTransactionSuccessful();
      }
      finally
      {
        paramSQLiteDatabase.endTransaction();
      }
    }
  }
}
