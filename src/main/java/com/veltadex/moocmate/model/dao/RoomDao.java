/*
 * Caches Room objects in the SQLite table "rooms", one row per room keyed by entity_id, with the
 * whole room serialized by Gson into the content column. Writers use replace, so saving a room
 * whose id is already stored overwrites that row. Readers parse the JSON back into Room objects,
 * which restores fields the parcel leaves out. Every method is static and gets its database from
 * DBManager, and getCreateSQL supplies the statement that creates the table when it does not
 * exist.
 */
package com.veltadex.moocmate.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.google.gson.Gson;
import com.veltadex.moocmate.core.db.DBManager;
import com.veltadex.moocmate.model.Room;

import java.util.ArrayList;

public class RoomDao{

    public final static String TABLE_NAME = "rooms";

    public final static String COLUMN_PARENT_ID = "parent_id";

    public final static String COLUMN_ENTITY_ID = "entity_id";

    public final static String COLUMN_CONTENT = "content";

    public final static String COLUMN_TIMESTAMP = "timestamp";

    private static final String TAG = "RoomDao";

    public static String getCreateSQL() {
        // IF NOT EXISTS lets this statement run again without error. Making entity_id the integer
        // primary key is what lets replace overwrite a row by room id.
        return "create table IF NOT EXISTS rooms ( entity_id integer primary key,parent_id integer,content text,timestamp text);";
    }

    public static Room getRoomByID(int id) {

        return null;

    }

    public static ArrayList<Room> getRooms(int offset, int limit, boolean decending) {

        SQLiteDatabase database = DBManager.getInstance().getReadableDatabase();

        ArrayList<Room> rooms = new ArrayList<>();

        Gson gson = new Gson();

        // The direction keyword is padded with spaces so it joins the query string as valid SQL.
        String orderType = decending ? " desc " : " asc ";

        // distinct applies to the JSON text, so two rows with identical content produce a single
        // room.
        Cursor cursor = database.rawQuery("select distinct content from " + TABLE_NAME + " order by " + COLUMN_ENTITY_ID + orderType, null);

        if (cursor != null) {

            try {

                while (cursor.moveToNext()) {
                    String json = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT));
                    // A row that fails to parse jumps to the catch below, so the returned list
                    // holds only the rooms read before it. The finally block closes the cursor in
                    // every case.
                    rooms.add(gson.fromJson(json, Room.class));
                }

            } catch (Exception e) {

                e.printStackTrace();

            } finally {
                cursor.close();
            }
        }

        return rooms;
    }

    public static void putRooms(ArrayList<Room> rooms) {
        SQLiteDatabase database = DBManager.getInstance().getWritableDatabase();

        Gson gson = new Gson();

        // All replaces run in one transaction. setTransactionSuccessful is reached only if every
        // room was written, so any exception makes endTransaction roll back the whole batch.
        database.beginTransaction();

        try {

            for (Room room : rooms) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ENTITY_ID, room.getId());

                String roomJson = gson.toJson(room);

                values.put(COLUMN_CONTENT, roomJson);
                database.replace(TABLE_NAME, null, values);
            }

            database.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        }

        database.endTransaction();

    }

    /**
     * Writes a single room outside any transaction. Only a full-disk error is caught, so other
     * SQLite exceptions reach the caller.
     */
    public static void putRoom(Room room) {

        try{
            SQLiteDatabase database = DBManager.getInstance().getWritableDatabase();

            Gson gson = new Gson();

            ContentValues values = new ContentValues();
            values.put(COLUMN_ENTITY_ID, room.getId());


            String roomJson = gson.toJson(room);

            values.put(COLUMN_CONTENT, roomJson);
            database.replace(TABLE_NAME, null, values);

        } catch (SQLiteFullException e) {
            e.printStackTrace();
        }

    }

    public static void deleteRooms() {

        try{
            SQLiteDatabase database = DBManager.getInstance().getWritableDatabase();

            // A null where clause deletes every row, emptying the cache.
            database.delete(TABLE_NAME, null, null);
        } catch (SQLiteFullException e) {
            e.printStackTrace();
        }

    }

}
