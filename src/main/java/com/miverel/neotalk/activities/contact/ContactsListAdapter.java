/*
 * RecyclerView adapter that shows each contact as a row with its name, the name of its channel
 * looked up in the database, and a colored circle for its VoIP state. The list is held by
 * reference, not copied, so the owner changes it in place and then calls notifyDataSetChanged, as
 * ContactsUi does. A null list is treated as empty.
 */
package com.miverel.neotalk.activities.contact;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miverel.neotalk.R;
import com.miverel.neotalk.app.MainApp;
import com.miverel.neotalk.db.DatabaseHandler;
import com.miverel.neotalk.models.Channel;
import com.miverel.neotalk.models.Contact;

import java.util.List;

public class ContactsListAdapter extends RecyclerView.Adapter<ContactsListAdapter.MyViewHolder> {

    /**
     * Shared with the caller; may be null when a null list is passed, which both onBindViewHolder
     * and getItemCount tolerate.
     */
    private final List<Contact> mContacts;
    /**
     * Null when built with the single-argument constructor until setParentListener is called.
     */
    private ListenerI mListener;

    public interface ListenerI {
        void contactSelected(Contact contact);
        void contactDeselected(Contact contact);
        void onLongClick(Contact contact);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView mName;
        private TextView mChannel;

        public MyViewHolder(View itemView) {
            super(itemView);

            mName = itemView.findViewById(R.id.tv_name);
            mChannel = itemView.findViewById(R.id.tv_channel);
        }

        /**
         * Called on every bind because holders are recycled, so the name and click listener are
         * reset for the contact now shown.
         */
        public void bind(final ListenerI listener, final Contact contact, final int position) {
            mName.setText(contact.getName());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    public ContactsListAdapter(List<Contact> contacts) {
        mContacts = contacts;
    }

    public ContactsListAdapter(ListenerI listener, List<Contact> contacts) {
        mListener = listener;
        mContacts = contacts;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // inflate the layout
        View view = layoutInflater.inflate(R.layout.contacts_list_item, parent, false);
        // Return the ViewHolder instance
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        if (mContacts != null) {
            // Display contact name
            holder.mName.setText(mContacts.get(position).getName());

            // Display contact channel name
            DatabaseHandler db = new DatabaseHandler(MainApp.getContext());
            // The database is opened and closed on each bind, once per row that comes into view.
            int contactChannelId = mContacts.get(position).getVoipUserChannelId();
            Channel contactChannel = db.getChannel(contactChannelId);
            db.close();

            // A channel id of -1 or an id with no channel row shows "-" instead of a name.
            if ((contactChannelId != -1) && (contactChannel != null)) {
                holder.mChannel.setText(contactChannel.getName());
            } else {
                holder.mChannel.setText("-");
            }

            // Display contact voip status
            int state = mContacts.get(position).getVoipUserState();

            // Only STATUS_ONLINE is drawn orange; every other value, including STATUS_DISCONNECTED
            // and any unset value, is drawn purple.
            if (state == Contact.STATUS_ONLINE) {
                holder.mChannel.setBackgroundResource(R.drawable.circle_orange);
            } else {
                holder.mChannel.setBackgroundResource(R.drawable.circle_purple);
            }

            // Supply specific actions to perform when the item is selected or unselected
            holder.bind(mListener, mContacts.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        if (mContacts != null)
            return mContacts.size();
        else
            return 0;
    }

    /**
     * Replaces the listener; later binds pass the new one to each holder.
     */
    public void setParentListener(ListenerI listener) {
        mListener = listener;
    }
}
