/*
 * Keeps the links between groups and contacts, one row per pair, with group_id and contact_id
 * holding _id values from the group and contact tables. add calls getId before inserting, since
 * the table has no unique constraint on the pair. Every method opens and closes its own handle
 * from the shared helper.
 */
package com.miverel.neotalk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class GroupCompositionTable {
    public static final String TAG = GroupCompositionTable.class.getSimpleName();
    public static final String TABLE_NAME = "group_composition";
    public static final String COLUMN_AUTO_ID = "_id";
    public static final String COLUMN_GROUP_ID ="group_id";
    public static final String COLUMN_CONTACT_ID ="contact_id";
    public static final Integer TABLE_VERSION = 1;
    /**
     * group_id and contact_id have no foreign keys, so deleting a group or contact leaves its
     * links in place until they are removed through this class.
     */
    public static final String TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS `"+TABLE_NAME+"` ("
            +"`"+COLUMN_AUTO_ID+"` INTEGER PRIMARY KEY AUTOINCREMENT,"
            +"`"+COLUMN_GROUP_ID+"` INTEGER,"
            +"`"+COLUMN_CONTACT_ID+"` INTEGER"
            +");";

    DatabaseHandler mDatabase;

    public GroupCompositionTable(DatabaseHandler database) {
        mDatabase = database;
    }

    /**
     * Returns false both when the pair already exists and when the insert fails, so callers cannot
     * tell the two apart.
     */
    public boolean add(Integer group_id, Integer contact_id) {

        boolean ok = false;

        // check if entry doesn't already exist
        if (getId(group_id, contact_id) != -1)
            return ok;

        SQLiteDatabase database = mDatabase.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_GROUP_ID, group_id);
        values.put(COLUMN_CONTACT_ID, contact_id);

        // Inserting Row
        long insertId = database.insertWithOnConflict(
                TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);

        database.close();

        if (insertId != -1)
            ok = true;

        return ok;
    }

    /**
     * Integer.toString unboxes the arguments, so a null id throws; an id pair that no row holds
     * deletes nothing.
     */
    public void delete(Integer group_id, Integer contact_id) {
        SQLiteDatabase database = mDatabase.getReadableDatabase();
        database.delete(TABLE_NAME,
                COLUMN_GROUP_ID + "=? and " + COLUMN_CONTACT_ID + "=?",
                new String[] {Integer.toString(group_id),Integer.toString(contact_id)});
        database.close();
    }

    /**
     * Removes every link of one group; an id that no row holds deletes nothing.
     */
    public void delete(Integer group_id) {
        SQLiteDatabase database = mDatabase.getReadableDatabase();
        database.delete(TABLE_NAME,
                COLUMN_GROUP_ID + "=?",
                new String[] {Integer.toString(group_id)});
        database.close();
    }

    /**
     * Returns contact _id values in cursor order, and an empty list, not null, when the group has
     * none.
     */
    public List<Integer> getAllByGroup(Integer group) {

        List<Integer> contacts_id = new ArrayList<>();

        SQLiteDatabase db = mDatabase.getReadableDatabase();

        String query = "SELECT  * FROM " + TABLE_NAME + " WHERE " + COLUMN_GROUP_ID + "='" + group + "'";

        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            do {
                int id = cursor.getInt(cursor.getColumnIndex(COLUMN_CONTACT_ID));
                contacts_id.add(id);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return contacts_id;
    }

    /**
     * Returns the _id of the first row for the pair, or -1. add and DatabaseHandler treat -1 as
     * not linked.
     */
    public Integer getId(Integer group_id, Integer contact_id) {

        SQLiteDatabase db = mDatabase.getReadableDatabase();

        String query = "SELECT  * FROM " + TABLE_NAME
                + " WHERE " + COLUMN_GROUP_ID + "='" + group_id + "'" + " AND " + COLUMN_CONTACT_ID + "='" + contact_id + "'";

        Cursor cursor = db.rawQuery(query, null);

        Integer id = -1;

        if (cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex(COLUMN_AUTO_ID));
        }

        cursor.close();
        db.close();

        return id;
    }
}
