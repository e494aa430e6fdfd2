/*
 * Stand-in for the phone's address book behind JSR 75 PIM, which MicroEmulator
 * lacks: PIM.getInstance() answers with it. Its contacts come from the text
 * file named by system property stubs.addressbook, read at each openPIMList
 * (no property or no such file: an empty address book). UTF-8, one contact a
 * line, five fields separated by ';', any of them empty:
 *
 *   given name;family name;e-mail;mobile number;home number
 *
 * Blank lines are skipped. openPIMList answers only once the phone has shown
 * the screens asked for so far (stubs.display.ShownScreens).
 */
package stubs.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

import stubs.display.ShownScreens;

public final class AddressBook extends PIM {
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("Only the contact list is kept");
        }
        ShownScreens.awaitShown();
        Vector cards = new Vector();
        String name = System.getProperty("stubs.addressbook", "");
        if (new File(name).isFile()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(name), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null;) {
                    if (line.trim().length() != 0) {
                        cards.addElement(new Card((line + ";;;;").split(";", -1)));
                    }
                }
            } catch (IOException e) {
                throw new PIMException("Cannot read " + name + ": " + e);
            }
        }
        return new Cards(cards);
    }

    /** The contact list: the file's contacts, with the fields NAME, EMAIL and TEL. */
    static final class Cards implements ContactList {
        private final Vector cards;

        Cards(Vector cards) {
            this.cards = cards;
        }

        public boolean isSupportedField(int field) {
            return field == Contact.NAME || field == Contact.EMAIL || field == Contact.TEL;
        }

        public Enumeration items() {
            return cards.elements();
        }

        public void close() {
        }
    }

    /** One contact: a NAME value when a name is given, an EMAIL value, TEL values mobile then home. */
    static final class Card implements Contact {
        private final String[] name = new String[5];

        private final Vector emails = new Vector();

        private final Vector tels = new Vector();

        private final Vector telAttributes = new Vector();

        Card(String[] f) {
            name[NAME_GIVEN] = value(f[0]);
            name[NAME_FAMILY] = value(f[1]);
            add(emails, f[2]);
            if (add(tels, f[3])) {
                telAttributes.addElement(Integer.valueOf(ATTR_MOBILE));
            }
            if (add(tels, f[4])) {
                telAttributes.addElement(Integer.valueOf(ATTR_HOME));
            }
        }

        private static String value(String s) {
            s = s.trim();
            return s.length() == 0 ? null : s;
        }

        private static boolean add(Vector values, String s) {
            String v = value(s);
            if (v != null) {
                values.addElement(v);
            }
            return v != null;
        }

        private Vector values(int field) {
            return field == EMAIL ? emails : field == TEL ? tels : new Vector();
        }

        public int countValues(int field) {
            if (field == NAME) {
                return name[NAME_GIVEN] != null || name[NAME_FAMILY] != null ? 1 : 0;
            }
            return values(field).size();
        }

        public String getString(int field, int index) {
            return (String) values(field).elementAt(index);
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) name.clone();
        }

        public int getAttributes(int field, int index) {
            return field == TEL ? ((Integer) telAttributes.elementAt(index)).intValue() : 0;
        }
    }
}
