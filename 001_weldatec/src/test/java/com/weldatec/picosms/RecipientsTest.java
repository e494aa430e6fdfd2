/*
 * Drives the contacts MIDlet through the emulated phone UI to check how recipients are picked for
 * a message and how phone calls are handed to the host. Each test first calls fourContacts to seed
 * a known address book. The tests then move between screens by firing commands and waiting for
 * titles, so every step needs the screen that the step before it opened. The "To" list stays the
 * same List object across sub-screens, which lets a single reference show how each sub-picker
 * changes its order and ticks.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class RecipientsTest {
    /** A fresh phone holding Amy, Bob, Carl (e-mail only) and Dan, used 1, 5, 3 and 0 times. */
    private static void fourContacts() throws Exception {
        // The MIDlet is started before the wipe and started again after the contacts are stored,
        // so the tests run against a MIDlet launched with these four contacts already saved.
        Phone.start(ContactsTest.MIDLET);
        Phone.wipe();
        // Contacts are added out of name order, with the last argument as the use count, so the
        // sorted lists below show real sorting rather than insertion order.
        Phone.contact("Dan", "3003", "", 0);
        Phone.contact("Bob", "3002", "", 5);
        Phone.contact("Amy", "2001", "", 1);
        Phone.contact("Carl", "", "carl@x.example", 3);
        Phone.start(ContactsTest.MIDLET);
    }

    @Test
    public void recipientListsNarrowSelectAndFillTo() throws Exception {
        fourContacts();
        ContactsTest.open("Send SMS", "Send SMS");
        Phone.fire("Send to");
        List to = (List) Phone.waitFor("To");
        // Entries read "(name)number", or "(name)e-mail" when there is no number, and start in
        // name order.
        assertEquals(Arrays.asList("(Amy)2001", "(Bob)3002", "(Carl)carl@x.example", "(Dan)3003"), Phone.entries(to));
        Phone.fire("Select all");
        // selected gives one 0/1 digit per entry, in list order.
        assertEquals("1111", Phone.selected(to));
        Phone.fire("Unselect all");
        assertEquals("0000", Phone.selected(to));

        Phone.fire("A-Z");
        assertEquals(Arrays.asList("A", "B", "C", "D"), Phone.entries((List) Phone.waitFor("A-Z")));
        Phone.choose("B", null);
        Phone.waitFor("B");
        Phone.choose("(Bob)3002", "Ok");
        Phone.waitFor("To");
        Phone.fire("0-9");
        // Groups come from the first digit of each number: 2001 gives 2, while 3002 and 3003 give
        // 3; Carl has no number, so he is in no group.
        assertEquals(Arrays.asList("2", "3"), Phone.entries((List) Phone.waitFor("0-9")));
        Phone.choose("3", "Select");
        List three = (List) Phone.waitFor("3");
        // Bob was ticked through the B group, so the 3 group opens with him already ticked: "10".
        assertEquals("10", Phone.selected(three));
        Phone.choose("(Dan)3003", "Ok");
        Phone.waitFor("To");
        // Picked entries move to the front with the latest pick first (Dan, then Bob), and the
        // rest keep name order.
        assertEquals(Arrays.asList("(Dan)3003", "(Bob)3002", "(Amy)2001", "(Carl)carl@x.example"), Phone.entries(to));
        assertEquals("1100", Phone.selected(to));

        Phone.fire("Most popular");
        List popular = (List) Phone.waitFor("Most Popular");
        // Sorted by use count, highest first: Bob 5, Carl 3, Amy 1, Dan 0; the ticks on Bob and
        // Dan carry over as "1001".
        assertEquals(Arrays.asList("(Bob)3002", "(Carl)carl@x.example", "(Amy)2001", "(Dan)3003"), Phone.entries(popular));
        assertEquals("1001", Phone.selected(popular));
        Phone.choose("(Carl)carl@x.example", "Ok");
        Phone.waitFor("To");
        // Carl becomes the third tick, and the "To:" text below shows him at the front.
        assertEquals("1110", Phone.selected(to));

        Phone.fire("New Contact");
        ContactsTest.contactForm("New Contact", "Eve", "", "4004");
        Phone.waitFor("To");
        // A contact created from the picker goes to index 0 and is ticked, giving five digits,
        // "11110".
        assertEquals("(Eve)4004", to.getString(0));
        assertEquals("11110", Phone.selected(to));
        Phone.fire("Ok");
        Form sms = (Form) Phone.waitFor("Send SMS");
        // The recipients item is the form's last item: one line per ticked entry in list order,
        // each with a leading space.
        StringItem toItem = (StringItem) sms.get(sms.size() - 1);
        assertEquals("To: ", toItem.getLabel());
        assertEquals(" (Eve)4004\n (Carl)carl@x.example\n (Dan)3003\n (Bob)3002\n", toItem.getText());

        // Ticking Amy, then New Contact and Cancel, leaves the recipients that "To:" shows.
        Phone.fire("Send to");
        Phone.waitFor("To");
        to.setSelectedIndex(Phone.indexOf(to, "(Amy)2001"), true);
        Phone.fire("New Contact");
        Phone.waitFor("New Contact");
        Phone.fire("Cancel");
        Phone.waitFor("Send SMS");
        Phone.field("Msg").setString("Hi");
        String m = Phone.send().get(0);
        assertTrue(m, m.contains("to: mms://4004\n") && !m.contains("2001"));
    }

    @Test
    public void phoneCallsGoToTheHost() throws Exception {
        // A Vector is used because its methods are synchronized, so the listener and the polling
        // loop below can share it.
        final Vector<String> host = new Vector<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                // Only platform URL requests are recorded; any other message shown is ignored.
                if (text.startsWith("MIDlet requests")) {
                    host.add(text);
                }
            }
        });
        fourContacts();
        ContactsTest.open("Phone", "Phone");
        Phone.fire("Phone");
        assertEquals("Missing phone number\n", Phone.text(Phone.waitFor("Error")));
        Phone.fire("Ok");
        Phone.waitFor("Phone");
        Phone.fire("Contacts");
        // The picker opened from the Phone form lists only contacts with a number, so Carl (e-mail
        // only) is left out.
        assertEquals(Arrays.asList("(Amy)2001", "(Bob)3002", "(Dan)3003"), Phone.entries((List) Phone.waitFor("To")));
        Phone.choose("(Bob)3002", "Ok");
        Phone.waitFor("Phone");
        // Firing Phone with Bob's 3002 in place makes the first URL request the host records.
        Phone.fire("Phone");
        Phone.fire("Cancel");

        ContactsTest.open("Contacts", "Contacts");
        Phone.choose("(Carl)carl@x.example", "Phone");
        // The Contacts list refuses to call an e-mail-only contact and names that entry in the
        // error.
        assertEquals("Missing phone number for contact: '(Carl)carl@x.example'\n", Phone.text(Phone.waitFor("Error")));
        Phone.fire("Ok");
        Phone.waitFor("Contacts");
        Phone.choose("(Amy)2001", "Phone");
        Phone.waitFor("Phone");
        assertEquals("2001", Phone.field("Phone #").getString());
        Phone.fire("Phone");
        // Waits at most 100 × 20 ms, or 2 s, for both requests, because they arrive outside the
        // test's own call sequence.
        for (int i = 0; i < 100 && host.size() < 2; i++) {
            Thread.sleep(20);
        }
        String request = "MIDlet requests that the device handle the following URL: tel:";
        // The order matters: the call made from the Phone form comes first, then Amy's call made
        // from the Contacts list.
        assertEquals(Arrays.asList(request + "3002", request + "2001"), host);
    }
}
