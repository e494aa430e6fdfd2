/*
 * Drives the contacts screens through the Phone helper, from wiped stores with the import prompt
 * declined. It checks the saving rule, list order, editing, and deletion with and without
 * confirmation. It also checks ContactRecord's "(name)email,phone" record strings and, through
 * reflection, the private PicoSMS.findMatchingContact. Phone.start keeps record stores, so the
 * second start reloads what the first session saved.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ContactsTest {
    static final String MIDLET = "com.weldatec.picosms.PicoSMS";

    /** Fills the contact form with this title and saves it. */
    static void contactForm(String title, String name, String email, String phone) throws Exception {
        Phone.waitFor(title);
        Phone.field("Display name").setString(name);
        Phone.field("Email address").setString(email);
        Phone.field("Phone number").setString(phone);
        Phone.fire("Save");
    }

    /** Opens this entry of the main menu and returns the screen with this title. */
    static Displayable open(String entry, String title) throws Exception {
        Phone.waitFor("PicoSMS 2.3");
        Phone.choose(entry, "Select");
        return Phone.waitFor(title);
    }

    @Test
    public void contactsAreAddedEditedDeletedAndKeptSortedByName() throws Exception {
        Phone.wipe();
        Phone.start(MIDLET);
        // With no contacts stored, opening Contacts first asks about importing; No leads to the
        // New Contact form.
        open("Contacts", "Confirm Action");
        Phone.fire("No");
        contactForm("New Contact", "Zed", "", "");
        // Zed has neither an e-mail address nor a phone, so Save is refused with an error alert,
        // and Ok returns to the form.
        assertEquals("You must specify at least an email address or phone number for each contact\n",
                Phone.text(Phone.waitFor("Error")));
        Phone.fire("Ok");
        contactForm("New Contact", "Zed", "", "555");
        Phone.waitFor("Contacts");
        Phone.fire("New Contact");
        contactForm("New Contact", "Amy", "amy@x.example", "");
        Phone.waitFor("Contacts");
        Phone.fire("New Contact");
        contactForm("New Contact", "Bob", "", "777");
        Phone.waitFor("Contacts");
        Phone.choose("(Zed)555", "Edit");
        contactForm("Edit Contact", "Zed", "zed@x.example", "556");
        Phone.waitFor("Contacts");
        Phone.choose("(Bob)777", "Delete");
        assertEquals("Are you sure you want to delete '(Bob)777'?\n", Phone.text(Phone.waitFor("Confirm Action")));
        Phone.fire("Yes");
        List list = (List) Phone.waitFor("Contacts");
        // Before the restart Zed precedes Amy in the list.
        assertEquals(Arrays.asList("(Zed)zed@x.example,556", "(Amy)amy@x.example"), Phone.entries(list));

        Phone.start(MIDLET);
        ((ChoiceGroup) ((Form) open("Settings", "Settings")).get(2)).setSelectedIndex(0, false);
        Phone.fire("Ok");
        list = (List) open("Contacts", "Contacts");
        // The list reloaded after the restart is in name order.
        assertEquals(Arrays.asList("(Amy)amy@x.example", "(Zed)zed@x.example,556"), Phone.entries(list));
        Phone.choose("(Amy)amy@x.example", "Delete");
        // Without confirmation the same List object stays current and only loses the entry; the
        // pause lets the command finish.
        Thread.sleep(100);
        assertSame(list, Phone.current());
        assertEquals(Arrays.asList("(Zed)zed@x.example,556"), Phone.entries(list));

        // Brackets mark the name in a record string: a name typed with them keeps its phone number.
        Phone.fire("New Contact");
        contactForm("New Contact", "Mom (cell)", "", "5551234");
        // The new contact is the second entry, and parsing it back must still yield its phone.
        assertEquals("5551234", new ContactRecord(Phone.entries((List) Phone.waitFor("Contacts")).get(1)).phone);
    }

    @Test
    public void recordStringsParseAndRoundTrip() {
        // The cases show the parts: a bracketed name, then an e-mail address and a phone split by
        // a comma, each optional. The comma in "(A, B)" belongs to the name, and the empty string
        // gives three empty parts.
        String[][] cases = {
            // record string, name, e-mail address, phone (label)
            {"(Amy)amy@x.example,555", "Amy", "amy@x.example", "555"},
            {"(Bob)555", "Bob", "", "555"},
            {"(Carl)carl@x.example", "Carl", "carl@x.example", ""},
            {"dan@x.example,556", "", "dan@x.example", "556"},
            {"557", "", "", "557"},
            {"(A, B)5-8", "A, B", "", "5-8"},
            {"", "", "", ""},
        };
        for (String[] c : cases) {
            ContactRecord cr = new ContactRecord(c[0]);
            assertEquals(c[0], Arrays.asList(c[1], c[2], c[3]), Arrays.asList(cr.name, cr.email, cr.phone));
            // Formatting the parsed parts must give back the same string.
            assertEquals(c[0], cr.toRecordString());
        }
    }

    @Test
    public void findMatchingContactNeedsEveryGivenAddressToMatch() throws Exception {
        Method find = PicoSMS.class.getDeclaredMethod("findMatchingContact", ContactRecord.class, Vector.class);
        find.setAccessible(true);
        Vector list = new Vector();
        ContactRecord both = new ContactRecord(-1, "Amy", "amy@x.example", "555");
        ContactRecord phone = new ContactRecord(-1, "Amy", "", "777");
        ContactRecord email = new ContactRecord(-1, "Bob", "bob@x.example", "");
        list.addElement(both);
        list.addElement(phone);
        list.addElement(email);
        // Each case pairs a query with the expected element or null. Every non-empty address in
        // the query must match, so "amy" with "999" finds nothing. In these cases the name counts
        // only when both addresses are empty ("Amy" finds the first Amy), and an empty query finds
        // nothing.
        Object[][] cases = {
            {new ContactRecord(-1, "X", "amy@x.example", "555"), both},
            {new ContactRecord(-1, "", "amy@x.example", "999"), null},
            {new ContactRecord(-1, "Bob", "", "777"), phone},
            {new ContactRecord(-1, "", "bob@x.example", ""), email},
            {new ContactRecord(-1, "Amy", "", ""), both},
            {new ContactRecord(-1, "Zed", "", ""), null},
            {new ContactRecord(), null},
        };
        for (Object[] c : cases) {
            // assertSame requires the very element of the vector, not an equal copy.
            assertSame(((ContactRecord) c[0]).toRecordString(), c[1], find.invoke(null, c[0], list));
        }
    }
}
