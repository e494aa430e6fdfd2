/*
 * Checks that the settings form keeps its values across a restart and that an invalid maximum text
 * length falls back to 140. It also covers typing shortcuts: listing, adding, editing and deleting
 * them, and how they expand. Expansion happens as the Msg field is typed and through its Expand
 * shortcuts item command. choices condenses every choice group into a single 0/1 string, so one
 * assertion covers all flags. Each test wipes storage and starts the MIDlet before opening any
 * screen.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SettingsTest {
    private static Form settings() throws Exception {
        return (Form) ContactsTest.open("Settings", "Settings");
    }

    /** The settings form's choices, one flag a choice, in form order. */
    private static String choices(Form f) {
        // Items that are not choice groups (the text fields) are skipped, so the string holds only
        // choice flags.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup) {
                sb.append(Phone.selected((ChoiceGroup) f.get(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void everySettingIsKeptAndBadLengthsBecome140() throws Exception {
        Phone.wipe();
        Phone.start(ContactsTest.MIDLET);
        Form f = settings();
        // The defaults are seven flags across the form's choice groups.
        assertEquals("0110100", choices(f));
        // Choice 0 is ticked in item 1 and unticked in items 2 and 3.
        for (int i = 1; i < 4; i++) {
            ((ChoiceGroup) f.get(i)).setSelectedIndex(0, i == 1);
        }
        ((ChoiceGroup) f.get(6)).setSelectedIndex(0, true);
        ((ChoiceGroup) f.get(7)).setSelectedFlags(new boolean[] {true, true});
        Phone.field("Max text msg length").setString("160");
        Phone.field("SMS character encoding").setString("UTF-16BE");
        Phone.fire("Ok");

        // Restarting makes the form below show the values read back after the MIDlet reloads, not
        // the ones just typed.
        Phone.start(ContactsTest.MIDLET);
        List menu = (List) Phone.waitFor("PicoSMS 2.3");
        // Highlighting Statistics with no command leaves the menu on screen 100 ms later.
        Phone.choose("Statistics", null);
        Thread.sleep(100);
        assertSame(menu, Phone.current());
        f = settings();
        assertEquals("1001011", choices(f));
        assertEquals("160", Phone.field("Max text msg length").getString());
        assertEquals("UTF-16BE", Phone.field("SMS character encoding").getString());

        // Both "0" and an empty field are saved as 140.
        for (String bad : new String[] {"0", ""}) {
            Phone.field("Max text msg length").setString(bad);
            Phone.fire("Ok");
            f = settings();
            assertEquals("140", Phone.field("Max text msg length").getString());
        }
    }

    /**
     * The timeout turns an endless expansion of the nameless shortcut into a test failure instead
     * of a hang.
     */
    @Test(timeout = 60000)
    public void shortcutsAreListedAddedEditedDeletedAndExpanded() throws Exception {
        Phone.wipe();
        Phone.start(ContactsTest.MIDLET);
        settings();
        Phone.fire("Shortcuts");
        List list = (List) Phone.waitFor("Typing Shortcuts");
        // The default shortcuts, in sorted order.
        assertEquals(Arrays.asList("bts", "lu", "omw"), Phone.entries(list));
        Phone.fire("New shortcut");
        Phone.waitFor("New shortcut");
        Phone.field("Shortcut").setString("brb");
        Phone.field("Phrase").setString("Be right back");
        Phone.fire("Save");
        Phone.waitFor("Typing Shortcuts");
        Phone.choose("lu", "Edit");
        Phone.waitFor("Edit");
        assertEquals("Love you", Phone.field("Phrase").getString());
        Phone.field("Phrase").setString("Love you lots");
        Phone.fire("Save");
        Phone.waitFor("Typing Shortcuts");
        Phone.choose("omw", "Delete");
        assertEquals("Are you sure you want to delete the shortcut: 'omw'?\n",
                Phone.text(Phone.waitFor("Confirm Action")));
        Phone.fire("Yes");
        list = (List) Phone.waitFor("Typing Shortcuts");
        // The new "brb" sorts first, and "omw" is gone.
        assertEquals(Arrays.asList("brb", "bts", "lu"), Phone.entries(list));
        // A shortcut saved with no name matches no word: Expand shortcuts must still end.
        Phone.fire("New shortcut");
        Phone.waitFor("New shortcut");
        Phone.field("Phrase").setString("Nothing");
        Phone.fire("Save");
        Phone.waitFor("Typing Shortcuts");

        Phone.fire("Back");
        Phone.waitFor("Settings");
        Phone.fire("Cancel");
        ContactsTest.open("Send SMS", "Send SMS");
        // Typing a word followed by a space expands it straight away.
        Phone.type("Msg", "brb ");
        assertEquals("Be right back ", Phone.field("Msg").getString());
        Phone.field("Msg").setString("lu omw");
        Phone.fireItem("Msg", "Expand shortcuts");
        // "lu" uses the edited phrase, and "omw" stays as typed because it was deleted.
        assertEquals("Love you lots omw", Phone.field("Msg").getString());
        Phone.field("Msg").setString("Hi, lu");
        Phone.fireItem("Msg", "Expand shortcuts");
        assertEquals("Hi, Love you lots", Phone.field("Msg").getString());
    }

    @Test
    public void shortcutsExpandOnlyAsWholeWordsBeforeABreak() throws Exception {
        Phone.wipe();
        Phone.start(ContactsTest.MIDLET);
        ContactsTest.open("Send SMS", "Send SMS");
        // Pairs of typed text and the field's expected content. A shortcut expands when a break
        // such as ".", "!", ")" or a space follows it, and case is ignored ("LU"). A word that
        // only contains a shortcut ("plus", "omwx") stays, and so does a shortcut with nothing
        // after it yet.
        String[][] typed = {
            {"I am omw.", "I am On my way."},
            {"LU!", "Love you!"},
            {"ok,bts)", "ok,Be there soon)"},
            {"plus ", "plus "},
            {"omwx ", "omwx "},
            {"omw", "omw"},
        };
        for (String[] t : typed) {
            Phone.type("Msg", t[0]);
            assertEquals(t[1], Phone.field("Msg").getString());
        }
        Phone.field("Msg").setString("omw,lu-bts plus xlu lu");
        Phone.fireItem("Msg", "Expand shortcuts");
        // The command expands words split by "," and "-", and also the final "lu" with no break
        // after it; "xlu" stays because it is not a whole word.
        assertEquals("On my way,Love you-Be there soon plus xlu Love you", Phone.field("Msg").getString());
    }
}
