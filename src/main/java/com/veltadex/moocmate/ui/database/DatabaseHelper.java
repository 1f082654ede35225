/*
 * Keeps a prebuilt SQLite database in the app's assets, copies it into the app's database path the
 * first time, and opens it read-only. createDataBase must run before openDataBase. If no readable
 * database file exists yet, it lets SQLiteOpenHelper create an empty one, closes it, and
 * overwrites it with the asset bytes. onCreate and onUpgrade do nothing, so the schema and rows
 * come only from the asset file. close releases both the handle from openDataBase and the helper's
 * own.
 */
package com.veltadex.moocmate.ui.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltadex.moocmate.core.util.GKLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * 该类用来处理创建和管理SQLite数据库。
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
  /**
   * 数据库文件名
   */
  public static final String DB_NAME    = "moocMate.db";

  /**
   * Table that callers query for college names.
   */
  public static final String TABLE_NAME = "college";

  /**
   * Passed to SQLiteOpenHelper; since onUpgrade does nothing, raising it does not replace a file
   * already copied.
   */
  public static final int    VERSION    = 1;

  //上下文对象
  private final Context      myContext;

  //数据库文件的路径
  private final String       dbPath;

  /**
   * Set by openDataBase and closed in close; null until openDataBase runs.
   */
  private SQLiteDatabase     myDataBase;

  /**
   * 构造函数
   *
   * @param context
   * @param name
   * @param factory
   * @param version
   */
  public DatabaseHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version)
  {
    super(context, name, factory, version);

    myContext = context;
    // The path always comes from DB_NAME, not from name, so a helper built with another name would
    // check, copy and open a different file than the one it manages itself.
    dbPath = myContext.getDatabasePath(DB_NAME).getPath();
  }

  /**
   * 构造一个数据库创建类：默认
   *
   * @param context 上下文对象
   */
  public DatabaseHelper(final Context context)
  {
    this(context, DB_NAME, null, VERSION);
  }

  @Override
  public void onCreate(final SQLiteDatabase db)
  {
    //没有可做的事
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
  {
    //没有可做的事
  }

  /**
   * 创建一个空的数据库，将存放到手机的系统里(/data)，据使用一个已经存在的数据文件
   *
   * @throws java.io.IOException
   */
  public void createDataBase() throws IOException
  {
    // Once any readable file exists, the copy is skipped on every later run, so a changed asset is
    // not copied over it.
    if (!checkDataBase())
    {
      GKLog.i("db", "creating database");
      //这个方法会创建一个空数据库，并且可以读写
      this.getReadableDatabase();
      // Closed before the copy: a connection left open keeps reading the empty file (and its
      // write-ahead log) instead of the copied one.
      this.close();
      try
      {
        //拷贝数据库文件，从本地的assets目录中
        copyDataBase();
      }
      catch (final IOException e)
      {
        // A failed copy comes out as an Error rather than the declared IOException, so handlers
        // that catch Exception do not stop it.
        throw new Error("Error copying database");
      }
    }
  }

  /**
   * 检查是否存在一个数据库在系统中，这样我们就不再要每一个应用程序运行时拷贝了·
   *
   * @return true：存在 false：不存在
   */
  private boolean checkDataBase()
  {
    SQLiteDatabase checkDB = null;
    try
    {
      // NO_LOCALIZED_COLLATORS skips the locale setup, so the asset file need not contain
      // Android's metadata table.
      checkDB = SQLiteDatabase.openDatabase(dbPath, null, 
                                            SQLiteDatabase.OPEN_READONLY |
                                            SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
    catch (final SQLiteException e)
    {
      // 数据库不存在.
    }

    if (checkDB != null)
      checkDB.close();
    // Any SQLiteException, whether the file is missing or cannot be opened, counts as no database
    // and leads to a copy.
    return checkDB != null;
  }

  /**
   * 拷贝数据库文件，从本地的assets目录中，到数据库路径中
   *
   * @throws IOException 读写流的异常
   */
  private void copyDataBase() throws IOException
  {
    //从本地的assets文件中打开数据库文件
    final InputStream myInput = myContext.getAssets().open(DB_NAME);

    //打开数据库文件
    final OutputStream myOutput = new FileOutputStream(dbPath);

    //传输字节
    byte[] buffer = new byte[1024];
    int length;
    // read returns -1 at the end of the stream, which ends the loop; a 2500-byte asset is written
    // as 1024, 1024 and 452 bytes.
    while ((length = myInput.read(buffer)) > 0)
    {
      myOutput.write(buffer, 0, length);
    }

    //Flush流，关闭流。
    myOutput.flush();
    myOutput.close();
    myInput.close();
  }

  /**
   * 如果你想打开一个数据库，首先调用
   *
   * @throws java.sql.SQLException
   */
  public void openDataBase() throws SQLException
  {
    //打开数据库文件
    myDataBase = SQLiteDatabase.openDatabase(dbPath, null, 
                                             SQLiteDatabase.OPEN_READONLY |
                                             SQLiteDatabase.NO_LOCALIZED_COLLATORS);
  }

  @Override
  public synchronized void close()
  {
    // Null when openDataBase was never called or the open failed.
    if (myDataBase != null)
      myDataBase.close();

    // Closes the database the helper itself opened through getReadableDatabase.
    super.close();
  }
}
