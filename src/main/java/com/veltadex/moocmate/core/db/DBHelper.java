/*
 * Opens the SQLite file moocmate.db at schema version 1. On first creation it builds the room and
 * mission tables from the SQL their DAOs supply.
 */
package com.veltadex.moocmate.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltadex.moocmate.model.dao.MissionDao;
import com.veltadex.moocmate.model.dao.RoomDao;

final class DBHelper extends SQLiteOpenHelper{

	private static final String TAG = DBHelper.class.getSimpleName();

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, not onCreate, for databases already on a
	 * device.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "moocmate.db";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet.
		createDBV80(db);
	}


    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	private void createDBV80(SQLiteDatabase db) {
        db.execSQL(RoomDao.getCreateSQL());
        db.execSQL(MissionDao.getCreateSQL());
	}

}
