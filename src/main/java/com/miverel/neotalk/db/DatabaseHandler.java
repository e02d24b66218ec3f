/*
 * Opens the app's SQLite database through SQLiteOpenHelper, creates its tables and routes calls to
 * per-table classes. Each table class is built with this helper, so they all draw handles from it.
 * Contact, channel and invitation calls are passed straight through. Group calls combine
 * GroupTable, GroupCompositionTable and ContactTable: before touching the link table, they resolve
 * a group name and owner to an id and a contact license to an _id. Each table call opens and
 * closes its own handle, so a group operation runs as several separate statements with no
 * enclosing transaction.
 */
package com.miverel.neotalk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miverel.neotalk.models.Channel;
import com.miverel.neotalk.models.Contact;
import com.miverel.neotalk.models.Group;
import com.miverel.neotalk.models.Invitation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    public static final String TAG = DatabaseHandler.class.getSimpleName();
    public static final String DATABASE_NAME = "DatabaseHandler.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which drops and rebuilds every table.
     */
    public static final Integer DATABASE_VERSION = 1;

    /**
     * Each table keeps this helper and asks it for handles; all six share the one cached database.
     */
    private ChannelTable mChannelTable = new ChannelTable(this);
    private ContactTable mContactTable = new ContactTable(this);
    private CertificateTable mCertificateTable = new CertificateTable(this);
    private GroupTable mGroupTable = new GroupTable(this);
    /**
     * Has no getter; only the group methods below use it.
     */
    private GroupCompositionTable mGroupCompositionTable = new GroupCompositionTable(this);
    private InvitationTable mInvitationTable = new InvitationTable(this);

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file is first created. The contact and group_composition schemas
     * come from their table classes, while the other tables are written inline here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `channel` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`id` INTEGER,`name` TEXT NOT NULL,`parent` INTEGER,`description` TEXT);");
        db.execSQL(ContactTable.TABLE_CREATE_SQL);
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_of_contacts` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT NOT NULL,`owner` INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS `certificates` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`data` BLOB NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_of_contacts` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT NOT NULL,`owner` INTEGER NOT NULL);");
        db.execSQL(GroupCompositionTable.TABLE_CREATE_SQL);
        db.execSQL("CREATE TABLE IF NOT EXISTS `invitation` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`pseudo` TEXT NOT NULL,`phone` TEXT NOT NULL,`date` INTEGER NOT NULL,`channel` TEXT NOT NULL,`parent_channel` TEXT NOT NULL);");
    }

    /**
     * Drops and recreates every table, so all stored channels, contacts, certificates, groups,
     * links and invitations are lost on a version increase; no data is carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS channel;");
        db.execSQL("CREATE TABLE IF NOT EXISTS `channel` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`id` INTEGER,`name` TEXT NOT NULL,`parent` INTEGER,`description` TEXT);");

        db.execSQL("DROP TABLE IF EXISTS " + ContactTable.TABLE_NAME + ";");
        db.execSQL(ContactTable.TABLE_CREATE_SQL);

        db.execSQL("DROP TABLE IF EXISTS certificates;");
        db.execSQL("CREATE TABLE IF NOT EXISTS `certificates` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`data` BLOB NOT NULL);");

        db.execSQL("DROP TABLE IF EXISTS group_of_contacts;");
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_of_contacts` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT NOT NULL,`owner` INTEGER NOT NULL);");

        db.execSQL("DROP TABLE IF EXISTS " + GroupCompositionTable.TABLE_NAME + ";");
        db.execSQL(GroupCompositionTable.TABLE_CREATE_SQL);

        db.execSQL("DROP TABLE IF EXISTS invitation;");
        db.execSQL("CREATE TABLE IF NOT EXISTS `invitation` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT,`pseudo` TEXT NOT NULL,`phone` TEXT NOT NULL,`date` INTEGER NOT NULL,`channel` TEXT NOT NULL,`parent_channel` TEXT NOT NULL);");
    }

    public ChannelTable getChannelTable() {
        return mChannelTable;
    }

    public ContactTable getContactTable() {
        return mContactTable;
    }

    public CertificateTable getCertificateTable() {
        return mCertificateTable;
    }

    public GroupTable getGroupTable() {
        return mGroupTable;
    }

    public InvitationTable getInvitationTable() {
        return mInvitationTable;
    }

    //
    // Contacts
    //
    public boolean addContact(Contact contact) {
        return (getContactTable().addContact(contact));
    }

    public void addContacts(List<Contact> contacts) {
        getContactTable().addContacts(contacts);
    }

    public boolean updateContact(Contact contact) {
        return getContactTable().updateContact(contact);
    }

    public Contact getContact(String license) {
        return getContactTable().getContact(license);
    }

    public Contact getContactById(Integer contactId) {
        return getContactTable().getContactById(contactId);
    }

    public Contact getContactByPhone(String phone) {
        return getContactTable().getContactByPhone(phone);
    }

    /**
     * Channel id 0 returns all contacts, and an empty result comes back as null, not as an empty
     * list.
     */
    public List<Contact> getContactsByChannel(int channelId) {
        return getContactTable().getContacts(channelId);
    }

    /**
     * Group composition rows are not removed here, so they keep pointing at contact ids that no
     * longer exist; getGroup skips those.
     */
    public void deleteAllContacts() {
        getContactTable().deleteContacts();
    }

    public void resetAllContactVoipData() {
        getContactTable().resetAllVoipData();
    }

    public int getContactId(String license) {
        return getContactTable().getId(license);
    }

    //
    // Channels
    //
    public boolean addChannel(Channel channel) {
        return getChannelTable().addChannel(channel);
    }

    public void addChannels(List<Channel> channels) {
        getChannelTable().addChannels(channels);
    }

    public boolean updateChannel(Channel channel, boolean byName) {
        return getChannelTable().updateChannel(channel, byName);
    }

    public Channel getChannel(int id) {
        return getChannelTable().getChannel(id);
    }

    public Channel getChannel(String name) {
        return getChannelTable().getChannel(name);
    }

    public List<Channel> getChannels() {
        return getChannelTable().getChannels();
    }

    public void deleteChannels() {
        getChannelTable().deleteChannels();
    }

    //
    // Contact Groups
    //
    public Group getGroup(String groupName, int owner) {

        // A null result means this owner has no group by that name, and that null is returned
        // unchanged.
        Group group = mGroupTable.getGroup(groupName, owner);

        if (group != null) {

            // The group id is resolved again from name and owner. Each linked contact _id is then
            // read one query at a time, and ids with no contact row, such as after
            // deleteAllContacts, are skipped.
            List<Integer> contacts_ids =
                    mGroupCompositionTable.getAllByGroup(
                            getGroupTable().getGroupId(group.getName(), owner));

            for (int i = 0; i < contacts_ids.size(); i++) {
                Contact contact = getContactTable().getContactById(contacts_ids.get(i));
                if (contact != null)
                    group.addContact(contact);
            }
        }
        return group;
    }

    public List<Group> getAllGroups(int owner) {

        List<Group> groups = new ArrayList<>();

        // Returns an empty list rather than null when the owner has no groups. Each name is
        // reloaded in full through getGroup, which costs one query per group plus one per member.
        List<GroupTable.RowElements> groups_names = getGroupTable().getAllGroups(owner);

        if (groups_names != null) {
            for (int i = 0; i < groups_names.size(); i++) {
                Group g = getGroup(groups_names.get(i).name, owner);
                groups.add(g);
            }
        }
        return groups;
    }

    public boolean addGroup(Group group, int owner) {
        return getGroupTable().addGroup(group, owner);
    }

    public void deleteGroup(String name, int owner) {
        // Links go first because their removal resolves the group id by name and owner, which
        // needs the group row still present.
        deleteAllContactsInGroup(name, owner);
        mGroupTable.deleteGroup(name, owner);
    }

    /**
     * Stores the contact when its license is unknown, then links it to the group. Returns null
     * when contact is null or either insert fails. Otherwise it returns the group as read from
     * GroupTable, which is null when the group does not exist, and in that case the contact may
     * already have been stored.
     */
    public Group addContactToGroup(String groupName, Contact contact, int owner) {

        if (contact == null)
            return null;

        Contact c = getContactTable().getContact(contact.getLicense());

        if (c == null) {
            if (getContactTable().addContact(contact)) {
                c = getContactTable().getContact(contact.getLicense());
            } else {
                return null;
            }
        }

        Group group = mGroupTable.getGroup(groupName, owner);

        if (group != null) {
            int group_id = getGroupTable().getGroupId(group.getName(), owner);
            int contact_id = getContactTable().getId(c.getLicense());

            // If the pair is already linked, nothing is written and the group is still returned,
            // so a repeat call gives the same result.
            if (mGroupCompositionTable.getId(group_id, contact_id) == -1)
                if (!mGroupCompositionTable.add(group_id, contact_id))
                    return null;
        }

        return group;
    }

    /**
     * contact must be non-null. Its license is resolved to an _id and only the matching link rows
     * are removed; the contact row itself stays.
     */
    public void removeContactFromGroup(String groupName, Contact contact, int owner) {
        int group_id = getGroupTable().getGroupId(groupName, owner);
        int contact_id = getContactTable().getId(contact.getLicense());

        mGroupCompositionTable.delete(group_id, contact_id);
    }

    /**
     * Removes every link for the group; the group row and contact rows are kept.
     */
    public void deleteAllContactsInGroup(String name, int owner) {
        int group_id = getGroupTable().getGroupId(name, owner);
        mGroupCompositionTable.delete(group_id);
    }

    public boolean isContactInGroup(String groupName, Contact contact, int owner) {

        // groupName must be non-null; an empty name or a null contact returns false without any
        // query.
        if (groupName.isEmpty() || (contact == null))
            return false;

        int group_id = getGroupTable().getGroupId(groupName, owner);
        int contact_id = getContactTable().getId(contact.getLicense());

        // True when any link row joins the two ids.
        return (mGroupCompositionTable.getId(group_id, contact_id) != -1);
    }

    //
    // Invitations
    //
    public boolean addInvitation(Invitation invitation) {
        // Invitation calls pass straight through to InvitationTable.
        return mInvitationTable.addInvitation(invitation);
    }

    public void addInvitations(List<Invitation> invitations) {
        mInvitationTable.addInvitations(invitations);
    }

    public Invitation getInvitation(String pseudo, String phone, Date date) {
        return mInvitationTable.getInvitation(pseudo, phone, date);
    }

    public List<Invitation> getInvitations(String pseudo, String phone) {
        return mInvitationTable.getInvitations(pseudo, phone);
    }

    public List<Invitation> getInvitations() {
        return mInvitationTable.getInvitations();
    }

    public void deleteAllInvitations() {
        mInvitationTable.deleteAllInvitations();
    }

    public boolean deleteInvitation(Invitation invitation) {
        return mInvitationTable.deleteInvitation(invitation);
    }

}
