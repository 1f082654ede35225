package com.veltadex.moocmate.ui.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 管理数据库的辅助类
 */
public class DatabaseManager
{
  private DatabaseHelper             mHelper;
  private SQLiteDatabase             mDatabase;

  private static DatabaseManager     sManager;

  /**
   * One shared instance until closeDatabase. Only the context from the call that builds it is used.
   */
  public static DatabaseManager getInstance(Context context)
  {
    if (sManager == null)
      sManager = new DatabaseManager(context);
    return sManager;
  }

  /**
   * 构造数据库辅助类
   *
   * @param context
   */
  private DatabaseManager(Context context)
  {
    mHelper = new DatabaseHelper(context);
    try
    {
      // The asset database must be copied before anything opens it.
      mHelper.createDataBase();
    }
    catch (final IOException e)
    {
      e.printStackTrace();
    }
    try
    {
      mHelper.openDataBase();
    }
    catch (final SQLException sqle)
    {
      sqle.printStackTrace();
    }
    // Queries use the helper's handle, not the one opened by openDataBase.
    mDatabase = mHelper.getReadableDatabase();
  }

  /**
   * 根据搜索的关键字查询学校的信息
   *
   * @param keyWord
   * @return 满足搜多关键字的数据
   */
  public ArrayList<String> queryInfo(final String keyWord)
  {
    Cursor cursor = null;
    ArrayList<String> infos = new ArrayList<String>();
    try
    {
      // Matches the keyword anywhere in the name. It is passed as a bound argument, but any % or _
      // in it still act as wildcards.
      String pattern = "%" + keyWord + "%";
      cursor = mDatabase.rawQuery("select * from " + DatabaseHelper.TABLE_NAME + " where name like ?", new String[] { pattern });
      while (cursor.moveToNext())
      {
        infos.add(cursor.getString(cursor.getColumnIndex("name")));
      }
    }
    catch (final Exception e)
    {
      // On any failure the names collected so far are returned, which may be an empty list.
      e.printStackTrace();
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
    return infos;
  }

  /**
   * 关闭数据库
   */
  public void closeDatabase()
  {
    if (mHelper != null)
    {
      mHelper.close();
    }
    // The closed handle is dropped with the instance; the next getInstance opens the database again.
    sManager = null;
  }
}
