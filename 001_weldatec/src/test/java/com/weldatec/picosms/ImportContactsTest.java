/*
 * Checks the import offer shown when Contacts is opened with no stored contacts. A stub address
 * book is fed in through the "stubs.addressbook" property, and each test starts from wiped stores.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

public class ImportContactsTest {
    private static void answerImport(String label) throws Exception {
        // The prompt is expected on this path only while the contact list is empty.
        Phone.choose("Contacts", "Select");
        assertEquals("Import contacts from phone contact list into PicoSMS?\n", Phone.text(Phone.waitFor("Confirm Action")));
        Phone.fire(label);
    }

    @After
    public void noAddressBook() {
        // Cleared after each test so a later test starts with no address book.
        System.clearProperty("stubs.addressbook");
    }

    @Test
    public void importsOnEmptyListThenShowsList() throws Exception {
        Phone.wipe();
        // Each line holds first name, last name, e-mail and two phone numbers; the blank line adds
        // nothing, so three contacts result.
        Phone.addressBook("Ann;Lee;ann@example.com;+15550001;+15550009\n\n;;nobody@example.com;;+15550002\n(Bob);;;;+15550003\n");
        Phone.start("com.weldatec.picosms.PicoSMS");
        Phone.waitFor("PicoSMS 2.3");
        answerImport("Yes");
        Phone.added(3);
        // Going by the expected entries, a contact takes the first non-empty phone, a bracketed
        // name loses its brackets, and first and last names join with a space.
        assertEquals(Arrays.asList("nobody@example.com,+15550002", "(Ann Lee)ann@example.com,+15550001",
                "(Bob)+15550003"), Phone.entries((List) Phone.waitFor("Contacts")));
    }

    @Test
    public void noOrEmptyBookOpensNewContactAndImportSkipsPresent() throws Exception {
        Phone.wipe();
        Phone.start("com.weldatec.picosms.PicoSMS");
        Phone.waitFor("PicoSMS 2.3");
        answerImport("No");
        Phone.waitFor("New Contact");
        Phone.fire("Cancel");
        Phone.waitFor("PicoSMS 2.3");
        // Yes with no address book adds 0 contacts and still opens New Contact.
        answerImport("Yes");
        Phone.added(0);
        Phone.waitFor("New Contact");
        Phone.field("Display name").setString("Ann Lee");
        Phone.field("Email").setString("ann@example.com");
        Phone.field("Phone").setString("+15550001");
        Phone.fire("Save");
        Phone.waitFor("Contacts");

        Phone.addressBook("Ann;Lee;ann@example.com;+15550001;\nCy;;;;+15550004\n");
        Phone.fire("Import");
        // Ann is already stored with the same addresses, so only Cy is added.
        Phone.added(1);
        assertEquals(Arrays.asList("(Ann Lee)ann@example.com,+15550001", "(Cy)+15550004"),
                Phone.entries((List) Phone.waitFor("Contacts")));
    }
}
