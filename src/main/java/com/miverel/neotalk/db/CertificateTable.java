package com.miverel.neotalk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Data access for the certificates table: the client certificate used on the voice server.
 */
public class CertificateTable {
    public static final String TAG = CertificateTable.class.getSimpleName();
    public static final String TABLE_NAME = "certificates";
    public static final String COLUMN_DATA = "data";

    DatabaseHandler mDatabase;

    public CertificateTable(DatabaseHandler database) {
        mDatabase = database;
    }

    /**
     * The stored certificate bytes, or null when none is stored.
     */
    public byte[] getCertificate() {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_DATA}, null, null, null, null, "_id", "1");
        byte[] certificate = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();
        db.close();
        return certificate;
    }
}
