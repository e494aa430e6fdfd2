/*
 * Feeds the emulated address book as semicolon-separated lines and accepts the import offered on
 * an empty contact list, expecting two contacts. A second import, with one known and one new
 * entry, adds only the new one. A contact with both email and phone shows them joined by a comma.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/** PicoSMS 3.2's Contacts → Import from the phone's address book, asked on an empty list, and by its command. */
public class Import32Test {
    /**
     * Removes the system property holding the address book so later tests start without one.
     */
    @After
    public void noAddressBook() {
        System.clearProperty("stubs.addressbook");
    }

    @Test
    public void importsOnEmptyListThenSkipsDuplicates() throws Exception {
        Phone.addressBook("Ann;Lee;ann@example.com;+15550001;\nCy;;;;+15550004\n");
        Pico32.open("Contacts", "Confirm Action");
        assertEquals("Import contacts from phone contact list into PicoSMS?\n", Phone.text(Phone.current()));
        Phone.fire("Yes");
        Phone.added(2);
        Phone.waitFor("Contacts");
        Phone.addressBook("Ann;Lee;ann@example.com;+15550001;\nDee;;dee@example.com;;\n");
        Phone.fire("Import");
        Phone.added(1);
        assertEquals(Arrays.asList("(Ann Lee)ann@example.com,+15550001", "(Cy)+15550004", "(Dee)dee@example.com"),
                Phone.entries((List) Phone.waitFor("Contacts")));
    }
}
