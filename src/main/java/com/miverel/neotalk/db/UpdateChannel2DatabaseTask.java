/*
 * Background task that rewrites the stored channels from a given list. Using a DatabaseHandler
 * built from a weakly held context, it calls deleteChannels on the channel table, then
 * updateChannel(channel, true) for each channel, and closes the handler.
 */
package com.miverel.neotalk.db;

import android.content.Context;
import android.os.AsyncTask;

import com.miverel.neotalk.models.Channel;

import java.lang.ref.WeakReference;
import java.util.List;

public class UpdateChannel2DatabaseTask extends AsyncTask<List<Channel>, Void, Void> {

    /**
     * Weak so that a pending task does not keep the context alive; once the context is collected,
     * doInBackground skips all database work.
     */
    private WeakReference<Context> weakContext;


    public UpdateChannel2DatabaseTask(Context context) {
        weakContext = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(List<Channel>... params) {

        Context context = weakContext.get();
        if (context!=null) {
            DatabaseHandler db = new DatabaseHandler(context);
            db.getChannelTable().deleteChannels();

            List<Channel> channels = params[0];

            for(Channel channel : channels) {
                // update informations into the internal database
                db.getChannelTable().updateChannel(channel, true);
            }
            db.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
    }
}
