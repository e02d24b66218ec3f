/*
 * Stores and reads Contact rows in the contact table of the SQLite database owned by
 * DatabaseHandler, which also runs TABLE_CREATE_SQL when the database is created or upgraded.
 * Reads go through cursorToContact, which copies each column into a new Contact; writes build
 * ContentValues from the same seven fields. License is the working key: inserts are refused when a
 * row with that license exists, and updates match on it. _id is exposed only through getId and
 * getContactById, which the group composition links use. Every public method gets its handle from
 * the shared helper and closes it before returning.
 */
package com.miverel.neotalk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miverel.neotalk.models.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the contact table. Every public method opens its own database handle and closes
 * it before returning.
 */
public class ContactTable {
    public static final String TAG = ContactTable.class.getSimpleName();
    public static final String TABLE_NAME = "contact";
    public static final String COLUMN_AUTO_ID = "_id";
    public static final String COLUMN_ID = "userid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_LICENSE = "license";
    public static final String COLUMN_SESSION = "session";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_STATE = "state";
    public static final Integer TABLE_VERSION = 1;
    /**
     * _id is the only key constraint; nothing makes license, phone or userid unique, so one row
     * per license rests on the lookup in addContact. A null name, phone or license makes the
     * insert fail.
     */
    public static final String TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS `" + TABLE_NAME + "` ("
            + "`" + COLUMN_AUTO_ID + "` INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "`" + COLUMN_ID + "` INTEGER,"
            + "`" + COLUMN_NAME + "` TEXT NOT NULL,"
            + "`" + COLUMN_PHONE + "` TEXT NOT NULL,"
            + "`" + COLUMN_LICENSE + "` TEXT NOT NULL,"
            + "`" + COLUMN_SESSION + "` INTEGER,"
            + "`" + COLUMN_CHANNEL + "` INTEGER,"
            + "`" + COLUMN_STATE + "` INTEGER"
            + ");";

    /**
     * The helper caches one open database, so the handle each method gets is the same object the
     * other table classes get, and closing it here closes it for them too.
     */
    DatabaseHandler mDatabase;

    public ContactTable(DatabaseHandler database) {
        mDatabase = database;
    }

    public boolean addContact(Contact contact) {
        // Passing null makes the private overload open and close its own handle.
        return addContact(contact, null);
    }

    /**
     * The lookup before each insert closes the handle opened here, so each insert opens and closes
     * one of its own. An empty list opens and closes the handle without writing anything.
     */
    public void addContacts(List<Contact> contacts) {

        SQLiteDatabase db = mDatabase.getWritableDatabase();

        for (Contact contact : contacts) {
            addContact(contact, db);
        }

        db.close();
    }

    /**
     * Rows are matched on license, not _id. Every row sharing the license is overwritten. Returns
     * false when no row matches.
     */
    public boolean updateContact(Contact contact) {

        SQLiteDatabase db = mDatabase.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, contact.getVoipUserId());
        values.put(COLUMN_NAME, contact.getName());
        values.put(COLUMN_PHONE, contact.getPhone());
        values.put(COLUMN_LICENSE, contact.getLicense());
        values.put(COLUMN_SESSION, contact.getVoipUserSessionId());
        values.put(COLUMN_CHANNEL, contact.getVoipUserChannelId());
        values.put(COLUMN_STATE, contact.getVoipUserState());

        String condition = COLUMN_LICENSE + "=?";
        // update returns the affected row count. String.valueOf turns a null license into the text
        // null, which is then matched literally. The license column is rewritten with the value it
        // already holds.
        long ret = db.update(TABLE_NAME, values, condition, new String[]{String.valueOf(contact.getLicense())});

        db.close();

        return (ret > 0);
    }

    /**
     * Returns null when no row matches.
     */
    public Contact getContact(String license) {

        SQLiteDatabase db = mDatabase.getReadableDatabase();

        // If several rows share the license, only the first one the cursor returns is read.
        String query = "SELECT  * FROM " + TABLE_NAME + " WHERE " + COLUMN_LICENSE + "=?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(license)});

        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }

        Contact contact = cursorToContact(cursor);

        cursor.close();
        db.close();

        return contact;
    }


    /**
     * Returns null, not an empty list, when no row matches, so callers must check for null.
     */
    public List<Contact> getContacts(int channelId) {
        SQLiteDatabase db = mDatabase.getReadableDatabase();

        String query;

        Cursor cursor;

        // if channelId = 0 => get all contacts
        if (channelId == 0) {
            query = "SELECT * FROM " + TABLE_NAME;
            cursor = db.rawQuery(query, null);
        } else {
            // The channel id goes in as a quoted literal. The INTEGER column affinity converts '5'
            // to 5, so channelId 5 selects rows whose channel is 5. Rows reset by resetAllVoipData
            // hold channel -1, so they come back only from the channelId 0 branch or from a call
            // with -1.
            query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_CHANNEL + "='" + channelId + "'";
            cursor = db.rawQuery(query, null);
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }

        List<Contact> contacts = new ArrayList<>();

        // The do-while relies on moveToFirst having succeeded above, so the first row is read and
        // not skipped.
        do {
            Contact contact = cursorToContact(cursor);
            contacts.add(contact);
        } while (cursor.moveToNext());

        cursor.close();
        db.close();

        return contacts;
    }

    /**
     * Matches on phone; if several rows share a phone, only the first is returned, and null when
     * none does.
     */
    public Contact getContactByPhone(String phone) {

        SQLiteDatabase db = mDatabase.getReadableDatabase();

        String query = "SELECT  * FROM " + TABLE_NAME + " WHERE " + COLUMN_PHONE + "=?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(phone)});

        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return null;
        }

        Contact contact = cursorToContact(cursor);

        cursor.close();
        db.close();

        return contact;
    }

    /**
     * Removes every row. _id values keep growing afterward because AUTOINCREMENT does not reuse
     * them, so group composition rows that point at old ids no longer resolve to a contact.
     */
    public void deleteContacts() {

        SQLiteDatabase db = mDatabase.getWritableDatabase();

        db.delete(TABLE_NAME, null, null);

        db.close();
    }

    /**
     * Clears the voip fields of every row: userid, session and channel become -1 and state becomes
     * Contact.STATUS_UNKNOWN. Name, phone and license stay as they were.
     */
    public void resetAllVoipData() {

        SQLiteDatabase db = mDatabase.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, -1);
        values.put(COLUMN_SESSION, -1);
        values.put(COLUMN_CHANNEL, -1);
        values.put(COLUMN_STATE, Contact.STATUS_UNKNOWN);

        db.update(ContactTable.TABLE_NAME, values, null, null);

        db.close();
    }

    /**
     * Returns the _id of the first row with this license, or -1 when none exists. DatabaseHandler
     * stores this value as the contact id in group composition rows.
     */
    public int getId(String license) {

        SQLiteDatabase db = mDatabase.getReadableDatabase();

        String query = "SELECT  * FROM " + TABLE_NAME + " WHERE " + COLUMN_LICENSE + "=?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(license)});

        int id = -1;

        if (cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex(ContactTable.COLUMN_AUTO_ID));
        }

        cursor.close();
        db.close();

        return id;
    }

    /**
     * Looks up by _id, the same id GroupCompositionTable stores; returns null when no row has it.
     */
    public Contact getContactById(Integer contactId) {

        SQLiteDatabase db = mDatabase.getReadableDatabase();

        String query = "SELECT  * FROM " + TABLE_NAME + " WHERE " + COLUMN_AUTO_ID + "='" + contactId + "'";

        Cursor cursor = db.rawQuery(query, null);

        Contact contact = null;

        if (cursor.moveToFirst()) {
            contact = cursorToContact(cursor);
        }

        cursor.close();
        db.close();

        return contact;
    }

    /**
     * Reads columns by name, so the column order of SELECT * does not matter, but the cursor must
     * already sit on a row. _id is not copied into the Contact.
     */
    private Contact cursorToContact(Cursor cursor) {

        Contact contact = new Contact();

        contact.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        contact.setLicense(cursor.getString(cursor.getColumnIndex(COLUMN_LICENSE)));
        contact.setPhone(cursor.getString(cursor.getColumnIndex(COLUMN_PHONE)));
        contact.setVoipUserId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        contact.setVoipUserSessionId(cursor.getInt(cursor.getColumnIndex(COLUMN_SESSION)));
        contact.setVoipUserChannelId(cursor.getInt(cursor.getColumnIndex(COLUMN_CHANNEL)));
        contact.setVoipUserState(cursor.getInt(cursor.getColumnIndex(COLUMN_STATE)));

        return contact;
    }

    /**
     * With a null db, this method opens and closes its own handle. With a non-null db, the caller
     * owns the handle and closes it; if it is closed already, a handle is opened and closed here.
     */
    private boolean addContact(Contact contact, SQLiteDatabase db) {

        // check if contact doesn't already exist
        if (getContact(contact.getLicense()) != null)
            return false;

        SQLiteDatabase database;

        if (db == null || !db.isOpen())
            database = mDatabase.getWritableDatabase();
        else
            database = db;

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, contact.getVoipUserId());
        values.put(COLUMN_NAME, contact.getName());
        values.put(COLUMN_PHONE, contact.getPhone());
        values.put(COLUMN_LICENSE, contact.getLicense());
        values.put(COLUMN_SESSION, contact.getVoipUserSessionId());
        values.put(COLUMN_CHANNEL, contact.getVoipUserChannelId());
        values.put(COLUMN_STATE, contact.getVoipUserState());

        // Inserting Row
        long insertId = database.insertWithOnConflict(
                TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);

        if (database != db)
            database.close();

        // insertWithOnConflict returns -1 on failure, such as a null name, phone or license.
        // CONFLICT_REPLACE could only act on an _id clash, which cannot happen here because _id is
        // never set.
        return (insertId != -1);
    }
}
