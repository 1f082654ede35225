/*
 * Single access point to the app database. init creates the DBHelper once, and each later call
 * opens the readable or writable database through it. execSQL and the query methods catch
 * SQLException and return false or null instead of throwing. Before init the database getters
 * return null, so the other methods need init to have run.
 */
package com.veltadex.moocmate.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.veltadex.moocmate.core.util.GKLog;

/**
 * DB Manger.
 */

public class DBManager {

	private static final String TAG = "DBManager";

	private DBHelper mDBHelper;
	private Context mContext;
	/**
	 * Static lock taken only by execSQL; the other methods do not synchronize on it.
	 */
	private static Object mDBLock = new Object();

	/**
	 * The JVM creates the single instance lazily on the first getInstance call, and class loading
	 * makes that creation thread-safe.
	 */
	private static class InstanceHolder {
		public static DBManager holder = new DBManager();
	}

	private DBManager() {
	}

	public static DBManager getInstance() {
		return InstanceHolder.holder;
	}

	public void init(Context context) {
		mContext = context;
		// Repeat calls keep the first helper, while mContext is replaced each time.
		if (null == mDBHelper) {
			mDBHelper = new DBHelper(mContext);
		}
	}


	public SQLiteDatabase getReadableDatabase() {
		return null == mDBHelper ? null : mDBHelper.getReadableDatabase();
	}

	public SQLiteDatabase getWritableDatabase() {
		return null == mDBHelper ? null : mDBHelper.getWritableDatabase();
	}

	/**
	 * @param sql
	 * @return true:without exeception while exec sql.
	 */
	public Boolean execSQL(String sql) {

		try {
			synchronized (mDBLock) {
				getWritableDatabase().execSQL(sql);
			}
			return true;
		} catch (SQLException e) {
			GKLog.e(TAG, e.getMessage());
		}
		return false;
	}

	/**
	 * Non-null statements commit together or not at all. Any exception skips
	 * setTransactionSuccessful, so endTransaction rolls back and false is returned. Null entries
	 * are skipped, and an empty array returns true.
	 */
	public boolean insertBatch(String sqlBatch[]) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < sqlBatch.length; i++) {
				if (sqlBatch[i] != null) {
					db.execSQL(sqlBatch[i]);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			GKLog.e(TAG, e.getMessage());
			return false;
		}finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * @param sql
	 * @return Cursor or null.
	 */
	public Cursor query(String sql) {
		Cursor cursor = null;
		try {
			// Returns null on an SQL error, and the caller must close any non-null cursor.
			cursor = getReadableDatabase().rawQuery(sql, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return cursor;
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
	                    String having, String orderBy, String limit) {
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Must be paired with endTransaction on the same thread. endTransaction commits only if
	 * setTransactionSuccessful was called on the database in between; otherwise it rolls back.
	 */
	public void beginTransaction() {
		getWritableDatabase().beginTransaction();
	}

	public void endTransaction() {
		getWritableDatabase().endTransaction();
	}


}
