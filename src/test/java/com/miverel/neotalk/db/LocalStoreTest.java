/*
 * Exercises DatabaseHandler on the Robolectric application's database, together with the JSON
 * round trips of Contact, Group and Invitation and the text parser Contact.extract. The tests
 * count rows, so each one relies on starting from empty tables. The contact helper builds a
 * contact from licence, name and phone. The names helper turns a list into licence|name|channel
 * strings, so a whole list, order included, is checked in one assert.
 */
package com.miverel.neotalk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.miverel.neotalk.models.Contact;
import com.miverel.neotalk.models.Group;
import com.miverel.neotalk.models.Invitation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local store: contacts, groups, invitations, their JSON and Contact.extract. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest
{
    /**
     * A new handler for each test, since JUnit builds a new instance for every test method.
     */
    private final DatabaseHandler mDb = new DatabaseHandler(RuntimeEnvironment.getApplication());

    private static Contact contact(String pLicence, String pName, String pPhone)
    {
        Contact contact = new Contact(pName, pPhone);
        contact.setLicense(pLicence);
        return contact;
    }

    /**
     * A channel of -1 in these strings is a contact whose voice channel was never set, as the
     * asserts on freshly built contacts show.
     */
    private static List<String> names(List<Contact> pContacts)
    {
        List<String> names = new ArrayList<>();
        for (Contact contact : pContacts)
        {
            names.add(contact.getLicense() + "|" + contact.getName() + "|" + contact.getVoipUserChannelId());
        }
        return names;
    }

    @Test
    public void contactsAreAddedReadUpdatedResetAndDeleted()
    {
        // addContact answers true when the contact is stored; addContacts answers nothing, so its
        // rows are checked through later reads.
        assertTrue(mDb.addContact(contact("MA0000001", "Alice", "0033612345678")));
        mDb.addContacts(Arrays.asList(contact("MA0000002", "Bruno", "0033612345679"), contact("MA0000003", "Chloe", "0033612345680")));

        Contact bruno = mDb.getContact("MA0000002");
        bruno.setVoipUserChannelId(7);
        bruno.setVoipUserSessionId(12);
        bruno.setVoipUserState(Contact.STATUS_ONLINE);
        // Channel 7, session 12 and the online state are written back to the row of licence
        // MA0000002.
        assertTrue(mDb.updateContact(bruno));

        Contact stored = mDb.getContactByPhone("0033612345679");
        assertEquals("Bruno", stored.getName());
        assertEquals(12, stored.getVoipUserSessionId());
        assertEquals(Arrays.asList("MA0000002|Bruno|7"), names(mDb.getContactsByChannel(7)));
        // Channel 0 returns all three contacts, although only one of them is in a channel.
        assertEquals(3, mDb.getContactsByChannel(0).size());
        // getContactId gives the row id that getContactById reads back.
        assertEquals("Chloe", mDb.getContactById(mDb.getContactId("MA0000003")).getName());

        // Clears channel, session and state on every contact but keeps the other fields, such as
        // the phone.
        mDb.resetAllContactVoipData();
        // When no contact is in a channel, the lookup gives null rather than an empty list.
        assertNull(mDb.getContactsByChannel(7));
        stored = mDb.getContact("MA0000002");
        assertEquals(-1, stored.getVoipUserSessionId());
        assertEquals(Contact.STATUS_UNKNOWN, stored.getVoipUserState());
        assertEquals("0033612345679", stored.getPhone());

        mDb.deleteAllContacts();
        // After every contact is deleted, even the all-contacts lookup gives null.
        assertNull(mDb.getContactsByChannel(0));
        // a lookup that finds nothing closes its handle as well
        SQLiteDatabase handle = mDb.getReadableDatabase();
        assertNull(mDb.getContact("MA0000001"));
        // The handle taken before the lookup is closed by it, so a handle cannot be kept across
        // DatabaseHandler calls.
        assertFalse(handle.isOpen());
    }

    /** A contact is known by its licence: a second add of it stores nothing, alone or in a list. */
    @Test
    public void aStoredLicenceIsNotAddedTwice()
    {
        assertTrue(mDb.addContact(contact("MA0000001", "Alice", "0033612345678")));
        assertFalse(mDb.addContact(contact("MA0000001", "Alice", "0033612345678")));
        // two licences may share a phone (the app server's data has such a pair)
        assertTrue(mDb.addContact(contact("MA0000004", "Chloe 2", "0033612345678")));

        // The list add skips the known licence MA0000001 and stores MA0000005, so three contacts
        // remain, listed in the order they were added.
        mDb.addContacts(Arrays.asList(contact("MA0000001", "Alice", "0033612345678"), contact("MA0000005", "Denis", "0033612345681")));

        assertEquals(Arrays.asList("MA0000001|Alice|-1", "MA0000004|Chloe 2|-1", "MA0000005|Denis|-1"), names(mDb.getContactsByChannel(0)));
    }

    @Test
    public void groupsKeepTheirContactsPerOwner()
    {
        assertTrue(mDb.addGroup(new Group("Team", new ArrayList<>()), 1));
        assertFalse(mDb.addGroup(new Group("Team", new ArrayList<>()), 1));
        // Group names are unique per owner id: a second Team for owner 1 is refused, but owner 2
        // may have its own.
        assertTrue(mDb.addGroup(new Group("Team", new ArrayList<>()), 2));
        mDb.addContact(contact("MA0000001", "Alice", "0033612345678"));
        Contact alice = mDb.getContact("MA0000001");
        Contact bruno = contact("MA0000002", "Bruno", "0033612345679");

        // a contact not stored yet is stored on the way
        assertEquals("Team", mDb.addContactToGroup("Team", alice, 1).getName());
        assertEquals("Team", mDb.addContactToGroup("Team", bruno, 1).getName());
        // Linking the same contact again adds no second link; the group still lists two contacts.
        mDb.addContactToGroup("Team", alice, 1);

        assertEquals(Arrays.asList("MA0000001|Alice|-1", "MA0000002|Bruno|-1"), names(mDb.getGroup("Team", 1).getContacts()));
        assertTrue(mDb.isContactInGroup("Team", bruno, 1));
        // Membership is per owner: owner 2's Team does not hold this contact.
        assertFalse(mDb.isContactInGroup("Team", bruno, 2));
        assertTrue(mDb.getGroup("Team", 2).getContacts().isEmpty());

        mDb.removeContactFromGroup("Team", alice, 1);
        // After the removal, owner 1 has one group left, with one contact.
        assertEquals(Arrays.asList("MA0000002|Bruno|-1"), names(mDb.getAllGroups(1).get(0).getContacts()));

        // Deleting owner 1's Team also drops its links, while owner 2's Team stays.
        mDb.deleteGroup("Team", 1);
        assertNull(mDb.getGroup("Team", 1));
        assertTrue(mDb.getAllGroups(1).isEmpty());
        assertFalse(mDb.isContactInGroup("Team", bruno, 1));
        assertEquals(1, mDb.getAllGroups(2).size());

        // a group is renamed from its stored name
        assertTrue(mDb.getGroupTable().updateGroup("Team", new Group("Crew", new ArrayList<>()), 2));
        assertEquals("Crew", mDb.getGroup("Crew", 2).getName());
    }

    @Test
    public void groupWithoutStoredGroupRowLinksNothing()
    {
        // With no group row named Nobody, the call returns null; the contact is still stored, but
        // no link is made.
        assertNull(mDb.addContactToGroup("Nobody", contact("MA0000001", "Alice", "0033612345678"), 1));
        assertEquals("Alice", mDb.getContact("MA0000001").getName());
        assertFalse(mDb.isContactInGroup("Nobody", mDb.getContact("MA0000001"), 1));
    }

    /**
     * Every invitation built here has the same host phone and parent channel; only pseudo, channel
     * and date differ.
     */
    private static Invitation invitation(String pPseudo, String pChannel, long pDate)
    {
        Invitation invitation = new Invitation();
        invitation.setHostPseudo(pPseudo);
        invitation.setHostPhone("0033612345678");
        invitation.setChannelName(pChannel);
        invitation.setParentChannelName("Acme");
        invitation.setDate(new Date(pDate));
        return invitation;
    }

    @Test
    public void invitationsAreStoredFoundAndDeleted()
    {
        assertTrue(mDb.addInvitation(invitation("Alice", "12", 1000L)));
        mDb.addInvitations(Arrays.asList(invitation("Alice", "13", 2000L), invitation("Bruno", "14", 3000L)));

        // An invitation is found by host pseudo, phone and exact date: date 2000 matches channel
        // 13, while the one at 3000 belongs to another host and is not found.
        assertEquals("13", mDb.getInvitation("Alice", "0033612345678", new Date(2000L)).getChannelName());
        assertNull(mDb.getInvitation("Alice", "0033612345678", new Date(3000L)));
        assertEquals(2, mDb.getInvitations("Alice", "0033612345678").size());

        // Deletion matches a newly built equal invitation, not the stored object; the second
        // delete finds nothing and returns false.
        assertTrue(mDb.deleteInvitation(invitation("Alice", "12", 1000L)));
        assertFalse(mDb.deleteInvitation(invitation("Alice", "12", 1000L)));
        // The all-invitations read still lists the other two.
        assertEquals(2, mDb.getInvitations().size());

        mDb.deleteAllInvitations();
        // An empty table gives null rather than an empty list.
        assertNull(mDb.getInvitations());
    }

    @Test
    public void contactGroupAndInvitationSurviveTheirJson()
    {
        Contact alice = contact("MA0000001", "Alice", "0033612345678");
        alice.setEmail("alice@example.org");
        alice.setPassword("pw");
        // Name, phone, licence, email and password all survive toJson and fromJson.
        Contact back = Contact.fromJson(alice.toJson());
        assertEquals("Alice|0033612345678|MA0000001|alice@example.org|pw",
                back.getName() + "|" + back.getPhone() + "|" + back.getLicense() + "|" + back.getEmail() + "|" + back.getPassword());

        Group group = new Group("Team", new ArrayList<>(Arrays.asList(alice, contact("MA0000002", "Bruno", "0033612345679"))));
        group.setDescription("day shift");
        // The group's contacts travel inside its JSON and come back in order.
        Group groupBack = Group.fromJson(group.toJson());
        assertEquals("Team|day shift", groupBack.getName() + "|" + groupBack.getDescription());
        assertEquals(Arrays.asList("MA0000001|Alice|-1", "MA0000002|Bruno|-1"), names(groupBack.getContacts()));

        Invitation invitation = invitation("Alice", "12", 1234567890123L);
        Invitation invitationBack = Invitation.fromJson(invitation.toJson());
        // The date travels as milliseconds, so 1234567890123 comes back exact.
        assertEquals("Alice|0033612345678|12|Acme|1234567890123",
                invitationBack.getHostPseudo() + "|" + invitationBack.getHostPhone() + "|" + invitationBack.getChannelName() + "|"
                        + invitationBack.getParentChannelName() + "|" + invitationBack.getDate().getTime());

        // a quote or a backslash in a text, an invitation without parent channel: each comes back as it was
        alice.setName("Alice \"Ali\"");
        alice.setPassword("p\\w");
        back = Contact.fromJson(alice.toJson());
        assertEquals("Alice \"Ali\"|p\\w", back.getName() + "|" + back.getPassword());
        group.setName("Team \"B\"");
        group.setDescription("night\\day");
        groupBack = Group.fromJson(group.toJson());
        // The count of 2 shows the contacts still parse after a name and a description that hold a
        // quote and a backslash.
        assertEquals("Team \"B\"|night\\day|2", groupBack.getName() + "|" + groupBack.getDescription() + "|" + groupBack.getContacts().size());
        invitation.setChannelName("Room \"12\"");
        invitation.setParentChannelName(null);
        invitationBack = Invitation.fromJson(invitation.toJson());
        assertEquals("Room \"12\"", invitationBack.getChannelName());
        // A null parent channel comes back as null, not as a text.
        assertNull(invitationBack.getParentChannelName());
    }

    /** The text FIL_GetAllParticipants answers: licence TAB name TAB 0/1, entries joined by commas. */
    @Test
    public void extractReadsTheParticipantsText()
    {
        // Entries become contacts in input order, and both flags 0 and 1 are accepted.
        List<Contact> contacts = Contact.extract("MA0000001\tAlice Martin\t1,MA0000002\tBruno Petit\t0,MA0000003\tChloe Moreau\t1");
        assertEquals(Arrays.asList("MA0000001|Alice Martin|-1", "MA0000002|Bruno Petit|-1", "MA0000003|Chloe Moreau|-1"), names(contacts));
        // The text carries no phone, so each contact gets an empty one.
        assertEquals("", contacts.get(0).getPhone());

        // malformed entries (short licence, no flag, other flag) are skipped; nothing gives nothing
        assertEquals(Arrays.asList("MA0000004|Denis Roux|-1"),
                names(Contact.extract("MA12345\tShort\t1,MA0000005\tNo flag,MA0000006\tOther\t2,MA0000004\tDenis Roux\t0")));
        // Both empty and null text give an empty list, not null.
        assertTrue(Contact.extract("").isEmpty());
        assertTrue(Contact.extract(null).isEmpty());
    }
}
