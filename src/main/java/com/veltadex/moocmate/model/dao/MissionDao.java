/*
 * Caches TaskStatus objects in the SQLite table "missions", storing each one as Gson JSON in the
 * content column under its id. The database comes from the DBManager singleton. getCreateSQL
 * provides the schema, putMissions and putMission upsert rows, getMissions decodes them back in id
 * order, and clearMissions empties the table. The parent_id and timestamp columns are not written
 * by these methods.
 */
package com.veltadex.moocmate.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.google.gson.Gson;
import com.veltadex.moocmate.core.db.DBManager;
import com.veltadex.moocmate.model.TaskStatus;

import java.util.ArrayList;
import java.util.List;

public class MissionDao {

    public static final String TABLE_NAME = "missions";
    public static final String COLUMN_PARENT_ID = "parent_id";
    public static final String COLUMN_ENTITY_ID = "entity_id";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    private static final String TAG = "MissionDao";

    /**
     * IF NOT EXISTS lets this run on every open without failing. Because entity_id is the primary
     * key, a later replace with the same id overwrites the row.
     */
    public static String getCreateSQL() {
        return "create table IF NOT EXISTS " + TABLE_NAME
                + " ( " + COLUMN_ENTITY_ID
                + " integer primary key,"
                + COLUMN_PARENT_ID + " integer,"
                + COLUMN_CONTENT + " text,"
                + COLUMN_TIMESTAMP + " text);";
    }

    public static ArrayList<TaskStatus> getMissions(int page, int pageSize, boolean desc) {
        SQLiteDatabase database = DBManager.getInstance().getReadableDatabase();
        ArrayList<TaskStatus> result = new ArrayList<TaskStatus>();

        Gson gson = new Gson();

        Cursor cursor;

        // Only the sort direction of entity_id differs between the two queries. DISTINCT on
        // content collapses rows whose JSON is identical.
        if (desc) {
            cursor = database.rawQuery("select distinct " + COLUMN_CONTENT + " from " + TABLE_NAME
                    + " order by " + COLUMN_ENTITY_ID + " desc ", null);
        } else {
            cursor = database.rawQuery("select distinct " + COLUMN_CONTENT + " from " + TABLE_NAME
                    + " order by " + COLUMN_ENTITY_ID + " asc " , null);
        }

        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    String content = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT));
                    TaskStatus taskStatus = gson.fromJson(content, TaskStatus.class);
                    result.add(taskStatus);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public static void putMissions(List<TaskStatus> missions) {
        SQLiteDatabase database = DBManager.getInstance().getWritableDatabase();

        Gson gson = new Gson();

        // Groups all replaces. setTransactionSuccessful is reached only if no item threw.
        // endTransaction runs either way, so a failure on any item rolls back the whole batch.
        database.beginTransaction();
        try {
            for (TaskStatus taskStatuse : missions) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_ENTITY_ID, taskStatuse.getId());
                contentValues.put(COLUMN_CONTENT, gson.toJson(taskStatuse));
                // Replace deletes any row with the same entity_id and inserts a new one, so
                // columns not given here end up null.
                database.replace(TABLE_NAME, null, contentValues);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.endTransaction();
    }

    /**
     * A single replace with no explicit transaction. Unlike the batch method, exceptions are not
     * caught here.
     */
    public static void putMission(TaskStatus mission) {
        SQLiteDatabase database = DBManager.getInstance().getWritableDatabase();

        Gson gson = new Gson();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_ENTITY_ID, mission.getId());
            contentValues.put(COLUMN_CONTENT, gson.toJson(mission));
            database.replace(TABLE_NAME, null, contentValues);
    }

    /**
     * Only SQLiteFullException is caught. Any other database error reaches the caller.
     */
    public static void clearMissions() {
        try {
            SQLiteDatabase database = DBManager.getInstance().getWritableDatabase();
            database.delete(TABLE_NAME, null, null);
        } catch (SQLiteFullException e) {
            e.printStackTrace();
        }

    }
}
