/*
 * Walks through the app's contact screens. A contact with neither email nor phone is refused,
 * saved contacts survive a restart, an edit replaces the phone number, and Phone, Delete and SMS
 * act on the chosen entry. A listener on the emulator's message window captures the text shown
 * when the app asks the platform for a tel: URL.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** PicoSMS 3.2's contacts: New, Edit, Delete, kept in RMS; Phone and SMS from a contact. */
public class Contacts32Test {
    @Test
    public void contactsAreKeptPhonedAndMessaged() throws Exception {
        final StringBuffer host = new StringBuffer();
        // Collects every message the emulator pops up. The Phone command's request shows up there,
        // so the test reads it from this buffer.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                host.append(text);
            }
        });
        Pico32.open("Contacts", "Confirm Action");
        // No declines the import offered on an empty list, which leads straight to the New Contact
        // form.
        Phone.fire("No");
        Phone.waitFor("New Contact");
        Pico32.save("Zed", "", "");
        assertEquals("You must specify at least an email address or phone number for each contact\n",
                Phone.text(Phone.waitFor("Error")));
        Phone.fire("Ok");
        Phone.waitFor("New Contact");
        Pico32.save("Zed", "", "555");
        Phone.waitFor("Contacts");
        Phone.fire("New Contact");
        Phone.waitFor("New Contact");
        Pico32.save("Amy", "amy@x.example", "");
        Phone.waitFor("Contacts");

        // Restarting without a wipe checks that contacts were written to record storage. After the
        // restart, Amy is listed before Zed even though she was added second.
        Phone.start(Pico32.PICO);
        Pico32.menu("Contacts", "Contacts");
        assertEquals(Arrays.asList("(Amy)amy@x.example", "(Zed)555"), Phone.entries((List) Phone.waitFor("Contacts")));
        Phone.choose("(Zed)555", "Edit");
        Phone.waitFor("Edit Contact");
        Pico32.save("Zed", "", "556");
        Phone.waitFor("Contacts");
        Phone.choose("(Amy)amy@x.example", "Phone");
        assertEquals("Missing phone number for contact: '(Amy)amy@x.example'\n", Phone.text(Phone.waitFor("Error")));
        Phone.fire("Ok");
        Phone.waitFor("Contacts");
        Phone.choose("(Zed)556", "Phone");
        Phone.waitFor("Phone");
        assertEquals("556", Phone.field("Phone #").getString());
        Phone.fire("Phone");
        // Polls up to 100 times at 20 ms, about two seconds, because the platform request arrives
        // asynchronously.
        for (int i = 0; i < 100 && host.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(host.toString(), host.toString().contains("tel:556"));
        Phone.fire("Cancel");

        Phone.waitFor("Contacts");
        Phone.choose("(Amy)amy@x.example", "Delete");
        assertEquals("Are you sure you want to delete '(Amy)amy@x.example'?\n", Phone.text(Phone.waitFor("Confirm Action")));
        Phone.fire("Yes");
        assertEquals(Arrays.asList("(Zed)556"), Phone.entries((List) Phone.waitFor("Contacts")));
        // Brackets mark the name in a record string: a name typed with them keeps its phone number.
        Phone.fire("New Contact");
        Phone.waitFor("New Contact");
        Pico32.save("Mom (cell)", "", "5551234");
        // ContactRecord parses the entry at index 1 and must yield 5551234 as the phone, even
        // though the name itself contains brackets.
        assertEquals("5551234", new ContactRecord(Phone.entries((List) Phone.waitFor("Contacts")).get(1)).phone);
        Phone.choose("(Zed)556", "SMS");
        List to = (List) Phone.waitFor("To");
        assertTrue(to.isSelected(Phone.indexOf(to, "(Zed)556")));
        Phone.fire("Ok");
        Phone.waitFor("SMS Message");
    }
}
