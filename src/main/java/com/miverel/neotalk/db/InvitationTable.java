/*
 * Persists invitations, each made of host pseudo, host phone, channel, parent channel and a
 * timestamp, in one SQLite table. The date is stored as epoch milliseconds from Date.getTime and
 * rebuilt into a Date by cursorToInvitation, which every read path uses to turn a row into an
 * Invitation. Public methods open a database from the handler and close it before returning. The
 * private addInvitation also accepts an already open database, so addInvitations can insert a
 * whole list through one connection and close it once at the end. Reads return null rather than an
 * empty list when nothing matches.
 */
package com.miverel.neotalk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miverel.neotalk.models.Invitation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvitationTable {
    private static final String TAG = InvitationTable.class.getSimpleName();

    //--------------------------------------------------------------------------------------------------
    // TABLE
    //--------------------------------------------------------------------------------------------------
    public static final String TABLE_NAME = "invitation";
    public static final Integer TABLE_VERSION = 1;

    public static final String COLUMN_AUTO_ID = "_id";
    public static final String COLUMN_PSEUDO = "pseudo";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_DATE= "date";
    public static final String COLUMN_CHANNEL_NAME = "channel";
    public static final String COLUMN_PARENT_CHANNEL_NAME = "parent_channel";


    /**
     * Every column is NOT NULL, so every field of an invitation must be set before it is stored.
     * The date column holds milliseconds: a Date 1000 ms after the epoch is stored as 1000.
     */
    public static final String TABLE_CREATE_SQL =
            "CREATE TABLE IF NOT EXISTS `" + TABLE_NAME + "` (" +
                    "`"  + COLUMN_AUTO_ID               + "` INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "`"  + COLUMN_PSEUDO                + "` TEXT NOT NULL," +
                    "`"  + COLUMN_PHONE                 + "` TEXT NOT NULL," +
                    "`"  + COLUMN_DATE                  + "` INTEGER NOT NULL," +
                    "`"  + COLUMN_CHANNEL_NAME          + "` TEXT NOT NULL," +
                    "`"  + COLUMN_PARENT_CHANNEL_NAME   + "` TEXT NOT NULL" +
                    ");";

    //--------------------------------------------------------------------------------------------------
    // OTHERS
    //--------------------------------------------------------------------------------------------------
    DatabaseHandler mDatabase;

    //--------------------------------------------------------------------------------------------------
    /**
     * InvitationTable construtor
     */
    public InvitationTable(final DatabaseHandler database) {
        mDatabase = database;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * @param invitation
     *
     * @return boolean
     */

    public boolean addInvitation(Invitation invitation) {

        return addInvitation(invitation, null);
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * @param invitations
     */

    public void addInvitations(List<Invitation> invitations) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();

        // All inserts share the writable database opened above, and the private overload leaves it
        // open between rows; it is closed once after the loop. Results of individual inserts are
        // not returned, and an empty list just opens and closes the database.
        for(Invitation invite : invitations) {
            addInvitation(invite, db);
        }
        db.close();
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * @param pseudo
     * @param phone
     * @param date
     *
     * @return pointer to invitation object
     */
    public Invitation getInvitation(String pseudo, String phone, Date date) {
        Invitation invite;
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        // The long from date.getTime is written into the SQL text while pseudo and phone are
        // bound, so a date one millisecond off finds nothing.
        String sql = "SELECT  * FROM " + InvitationTable.TABLE_NAME + " WHERE " +
                InvitationTable.COLUMN_PSEUDO  +  "=? AND " +
                InvitationTable.COLUMN_PHONE + "=? AND " +
                InvitationTable.COLUMN_DATE + "=" + date.getTime();

        // String.valueOf turns a null pseudo or phone into the text "null", which is then compared
        // as that four-letter string rather than as SQL NULL.
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(pseudo), String.valueOf(phone) });

        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }

        invite = cursorToInvitation(cursor);

        cursor.close();
        db.close();

        return invite;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * @param pseudo
     * @param phone
     *
     * @return list of pointers to invitation object
     */
    public List<Invitation> getInvitations(String pseudo, String phone) {
        List<Invitation> invitations;

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        String sql = "SELECT  * FROM " + InvitationTable.TABLE_NAME + " WHERE " +
                InvitationTable.COLUMN_PSEUDO  +  "=? AND " +
                InvitationTable.COLUMN_PHONE + "=?";

        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(pseudo), String.valueOf(phone) });

        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }

        invitations = new ArrayList<Invitation>();
        do {
            invitations.add(cursorToInvitation(cursor));
        }while(cursor.moveToNext());

        cursor.close();
        db.close();

        return invitations;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * @return list of pointers to invitation object
     */
    public List<Invitation> getInvitations() {
        List<Invitation> invitations;

        SQLiteDatabase db = mDatabase.getReadableDatabase();
        String sql = "SELECT * FROM " + InvitationTable.TABLE_NAME;

        Cursor cursor = db.rawQuery(sql, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }

        invitations = new ArrayList<Invitation>();
        do {
            invitations.add(cursorToInvitation(cursor));
        }while(cursor.moveToNext());

        cursor.close();
        db.close();

        return invitations;
    }

    //--------------------------------------------------------------------------------------------------
    public void deleteAllInvitations() {
        SQLiteDatabase db = mDatabase.getReadableDatabase();

        // A null where clause makes delete remove every row of the invitation table.
        db.delete(TABLE_NAME, null, null);

        db.close();
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * @return boolean
     */
    public boolean deleteInvitation(Invitation invite) {
        SQLiteDatabase db = mDatabase.getReadableDatabase();

        // A row is removed only when all five stored fields equal those of the given invitation.
        // The date is bound as its millisecond value in text form, so 1000 becomes "1000", which
        // SQLite converts through the INTEGER affinity of the date column before comparing.
        // Returns true when at least one row went.
        int rows = db.delete(TABLE_NAME, InvitationTable.COLUMN_PSEUDO + "=? and " +
                                            InvitationTable.COLUMN_PHONE + "=? and " +
                                            InvitationTable.COLUMN_CHANNEL_NAME + "=? and " +
                                            InvitationTable.COLUMN_PARENT_CHANNEL_NAME + "=? and " +
                                            InvitationTable.COLUMN_DATE + "=?",
                new String[] {
                        String.valueOf(invite.getHostPseudo()),
                        String.valueOf(invite.getHostPhone()),
                        String.valueOf(invite.getChannelName()),
                        String.valueOf(invite.getParentChannelName()),
                        String.valueOf(invite.getDate().getTime())
                });

        db.close();

        return rows > 0;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Insert a new invitation object in the DB
     *
     * @param invite    : pointer to invitation object
     * @param db        : pointer to DB, or null to open (and close) one here
     *
     * @return boolean
     */
    private boolean addInvitation(Invitation invite, SQLiteDatabase db) {
        // Open the database for writing
        SQLiteDatabase writableDb = (db == null) ? mDatabase.getWritableDatabase() : db;

        ContentValues values = new ContentValues();
        values.put(InvitationTable.COLUMN_PSEUDO, invite.getHostPseudo());
        values.put(InvitationTable.COLUMN_PHONE, invite.getHostPhone());
        values.put(InvitationTable.COLUMN_DATE, invite.getDate().getTime());
        values.put(InvitationTable.COLUMN_CHANNEL_NAME, invite.getChannelName());
        values.put(InvitationTable.COLUMN_PARENT_CHANNEL_NAME, invite.getParentChannelName());

        // CONFLICT_REPLACE replaces a clashing row instead of rejecting the insert. Since the only
        // key is the auto id, two equal invitations are stored as separate rows.
        long rowId = writableDb.insertWithOnConflict(InvitationTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // Close the database only if it was opened here
        if (db == null)
            writableDb.close();

        // -1 is what insertWithOnConflict reports when no row was inserted.
        return rowId != -1;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * @param cursor : pointer to a database table return that must be design for invitation table
     */
    private Invitation cursorToInvitation(Cursor cursor) {
        // Reads columns by name, so it works on any cursor that selects all invitation columns,
        // such as the SELECT * queries here. The caller positions the cursor and keeps the job of
        // closing it.
        Invitation invitation = new Invitation();
        invitation.setHostPseudo(cursor.getString(cursor.getColumnIndex(InvitationTable.COLUMN_PSEUDO)));
        invitation.setHostPhone(cursor.getString(cursor.getColumnIndex(InvitationTable.COLUMN_PHONE)));
        invitation.setDate(new Date(cursor.getLong(cursor.getColumnIndex(InvitationTable.COLUMN_DATE))));
        invitation.setChannelName(cursor.getString(cursor.getColumnIndex(InvitationTable.COLUMN_CHANNEL_NAME)));
        invitation.setParentChannelName(cursor.getString(cursor.getColumnIndex(InvitationTable.COLUMN_PARENT_CHANNEL_NAME)));
        return invitation;
    }

}
