/*
 * Stores Channel objects as rows of the channel table and reads them back. Data goes in through
 * toValues and comes out through cursorToChannel. Each method takes a handle from the
 * DatabaseHandler and closes it when done; addChannels only repeats addChannel, so every channel
 * gets its own open and close. updateChannel turns an update that matched nothing into an insert,
 * and the single-channel getters return the first matching row or null.
 */
package com.miverel.neotalk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miverel.neotalk.models.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the channel table (voice server channels). Every public method opens its own
 * database handle and closes it before returning.
 */
public class ChannelTable {
    public static final String TAG = ChannelTable.class.getSimpleName();
    public static final String TABLE_NAME = "channel";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PARENT = "parent";
    public static final String COLUMN_DESCRIPTION = "description";

    DatabaseHandler mDatabase;

    public ChannelTable(DatabaseHandler database) {
        mDatabase = database;
    }

    public boolean addChannel(Channel channel) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // insert returns -1 on failure, which becomes false here; any other row id means success.
        long rowId = db.insert(TABLE_NAME, null, toValues(channel));
        db.close();
        return rowId != -1;
    }

    public void addChannels(List<Channel> channels) {
        // The result of each insert is dropped, so one failed row does not stop the rest.
        for (Channel channel : channels) {
            addChannel(channel);
        }
    }

    /**
     * Updates the stored row matched on the name when byName is true, else on the id; a channel
     * not stored yet is added.
     */
    public boolean updateChannel(Channel channel, boolean byName) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        String condition = (byName ? COLUMN_NAME : COLUMN_ID) + "=?";
        String key = byName ? channel.getName() : String.valueOf(channel.getId());
        // The key is passed as a bound argument, and an id is compared as its decimal text: id 7
        // is sent as "7".
        int rows = db.update(TABLE_NAME, toValues(channel), condition, new String[]{key});
        // When no row matched, the channel is inserted instead; a non-zero update count is never
        // -1, so only a failed insert yields false.
        long rowId = rows > 0 ? rows : db.insert(TABLE_NAME, null, toValues(channel));
        db.close();
        return rowId != -1;
    }

    public Channel getChannel(int id) {
        return getFirst(COLUMN_ID + "=?", String.valueOf(id));
    }

    public Channel getChannel(String name) {
        return getFirst(COLUMN_NAME + "=?", name);
    }

    public List<Channel> getChannels() {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        List<Channel> channels = new ArrayList<>();
        while (cursor.moveToNext()) {
            channels.add(cursorToChannel(cursor));
        }
        cursor.close();
        db.close();
        return channels;
    }

    public void deleteChannels() {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

    private Channel getFirst(String condition, String value) {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, condition, new String[]{value}, null, null, null);
        // When several rows match, for example two channels with one name, only the first row the
        // cursor returns is used.
        Channel channel = cursor.moveToFirst() ? cursorToChannel(cursor) : null;
        cursor.close();
        db.close();
        return channel;
    }

    private ContentValues toValues(Channel channel) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, channel.getId());
        values.put(COLUMN_NAME, channel.getName());
        values.put(COLUMN_PARENT, channel.getParent());
        values.put(COLUMN_DESCRIPTION, channel.getDescription());
        return values;
    }

    private Channel cursorToChannel(Cursor cursor) {
        Channel channel = new Channel();
        // getColumnIndexOrThrow raises an exception when a column is missing, instead of reading
        // from a wrong index.
        channel.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
        channel.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)));
        channel.setParent(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PARENT)));
        channel.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION)));
        return channel;
    }
}
