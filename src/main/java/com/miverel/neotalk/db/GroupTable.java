/*
 * Stores named contact groups per owner id in one SQLite table and supports adding, renaming,
 * looking up, deleting and listing them. Every method takes a database from the shared handler,
 * runs one statement or query and closes that database before returning, so no connection is held
 * between calls. Names are always matched together with the owner id, so two owners may each have
 * a group with the same name.
 */
package com.miverel.neotalk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miverel.neotalk.models.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupTable {
    public static final String TAG = GroupTable.class.getSimpleName();

    //--------------------------------------------------------------------------------------------------
    // TABLE
    //--------------------------------------------------------------------------------------------------
    public static final String TABLE_NAME       = "group_of_contacts";
    public static final Integer TABLE_VERSION   = 1;

    public static final String COLUMN_AUTO_ID   = "_id";
    public static final String COLUMN_NAME      = "name";
    public static final String COLUMN_OWNER     = "owner";

    /**
     * Name has no UNIQUE constraint in this schema; a second group with the same name for one
     * owner is kept out by the lookup in addGroup.
     */
    public static final String TABLE_CREATE_SQL =
                    "CREATE TABLE IF NOT EXISTS `" + TABLE_NAME + "` (" +
                    "`"  + COLUMN_AUTO_ID   + "` INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "`"  + COLUMN_NAME      + "` TEXT NOT NULL," +
                    "`"  + COLUMN_OWNER     + "` INTEGER NOT NULL" +
                    ");";

    //--------------------------------------------------------------------------------------------------
    // OTHERS
    //--------------------------------------------------------------------------------------------------
    DatabaseHandler mDatabase;

    public class RowElements {
        public int id;
        public String name;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * GroupTable construtor
     */
    public GroupTable(final DatabaseHandler database) {
        mDatabase = database;
    }

    /**
     * Returns true only after inserting name and owner. getGroup opens and closes its own database
     * before the writable one is opened here, so the two never overlap.
     */
    public boolean addGroup(Group group, int userId) {
        // a group with the same name already exists for this owner
        Group existingGroup = getGroup(group.getName(), userId);
        if (existingGroup != null)
            return false;

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(GroupTable.COLUMN_NAME, group.getName());
        values.put(GroupTable.COLUMN_OWNER, userId);

        // insertWithOnConflict returns the new row id, and -1 when no row was inserted.
        long rowId = db.insertWithOnConflict(GroupTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();

        if (rowId == -1)
           return false;
        else return true;
    }

    /**
     * Renames this owner's group stored as oldName to the name of the given group. Returns false
     * when no row matches.
     */
    public boolean updateGroup(String oldName, Group group, int userId) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(GroupTable.COLUMN_NAME, group.getName());

        // Only the name column changes. The old name is bound as a parameter and the integer owner
        // id is written into the clause, so a row matches only on both. The count of changed rows
        // lands in rowId.
        long rowId = db.update(GroupTable.TABLE_NAME, values,
                GroupTable.COLUMN_NAME + "=? AND " +
                GroupTable.COLUMN_OWNER + "=" + userId,
                new String[] { String.valueOf(oldName) });
        db.close();

        return rowId > 0;
    }

    /**
     * Returns a Group with only its name set when the owner has a row with that name, and null
     * otherwise; the row id is not copied, so getGroupId is needed for it.
     */
    public Group getGroup(String name, int userId) {
        Group grp = null;

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        String sql = "SELECT  * FROM " + TABLE_NAME + " WHERE " +
                                COLUMN_NAME + "=? AND " +
                                COLUMN_OWNER + "=" + userId;

        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });

        if (cursor.moveToFirst()) {
            grp = new Group();
            grp.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        }
        cursor.close();
        db.close();

        return grp;
    }

    /**
     * Returns -1 rather than null when the owner has no group with this name, so callers test for
     * -1.
     */
    public Integer getGroupId(String name, int userId) {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        String sql = "SELECT  * FROM " + TABLE_NAME + " WHERE " +
                COLUMN_NAME + "=? AND " +
                COLUMN_OWNER + "=" + userId;

        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(name) });
        Integer groupId;
        if (!cursor.moveToFirst()) {
            groupId = -1;
        }
        else {
            groupId = cursor.getInt(cursor.getColumnIndex(COLUMN_AUTO_ID));
        }
        cursor.close();
        db.close();

        return groupId;
    }

    /**
     * Deletes every row of this owner with that name; a missing group passes silently because no
     * result is returned.
     */
    public void deleteGroup(String name, int userId) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.delete(TABLE_NAME, GroupTable.COLUMN_NAME + "=? AND " + GroupTable.COLUMN_OWNER + "=" + userId,
                  new String[] { String.valueOf(name) });
        db.close();
    }

    public List<RowElements> getAllGroups(int owner) {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        String sql = "SELECT  * FROM " + GroupTable.TABLE_NAME + " WHERE " +
                GroupTable.COLUMN_OWNER + "=" + owner;
        Cursor cursor = db.rawQuery(sql, null);

        // With no rows for the owner this returns null, not an empty list, so callers must check
        // for null before iterating.
        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }

        List<RowElements> list = new ArrayList<RowElements>();
        do {
            RowElements row = new RowElements();
            row.id = cursor.getInt(cursor.getColumnIndex(GroupTable.COLUMN_AUTO_ID));
            row.name = cursor.getString(cursor.getColumnIndex(GroupTable.COLUMN_NAME));

            list.add(row);
        } while (cursor.moveToNext());
        cursor.close();
        db.close();

        return list;
    }

}
