/*
 * Checks the Settings form. Each text field's Clear item command empties it, and saved values
 * survive a restart. A maximum text length shorter than the Tell A Friend text raises an error.
 * Typing shortcuts can be added, edited and deleted, and they expand as text is typed. clear()
 * reads Item's private command list and listener by reflection and calls the listener itself.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** PicoSMS 3.2's Settings: saved and read back, Clear, the max length check, typing shortcuts. */
public class Settings32Test {
    /** Fires the item command of a text field, as its menu would. */
    private static void clear(TextField tf) throws Exception {
        // These names must match the emulator's Item fields; if they differ, getDeclaredField
        // throws NoSuchFieldException.
        Field commands = Item.class.getDeclaredField("commands");
        Field listener = Item.class.getDeclaredField("commandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // Takes the first command attached to the field and asserts it is Clear before firing it.
        Command c = (Command) ((Vector) commands.get(tf)).elementAt(0);
        assertEquals("Clear", c.getLabel());
        ((ItemCommandListener) listener.get(tf)).commandAction(c, tf);
    }

    private static ChoiceGroup group(int index) {
        // Items are found by position, so reordering the Settings form changes what groups 6 and 7
        // refer to.
        return (ChoiceGroup) ((Form) Phone.current()).get(index);
    }

    @Test
    public void settingsAreKeptAndEveryFieldClears() throws Exception {
        Pico32.open("Settings", "Settings");
        for (String label : new String[] { "Password", "Max text msg", "SMS character" }) {
            Phone.field(label).setString("42");
            clear(Phone.field(label));
            assertEquals("", Phone.field(label).getString());
        }
        Phone.field("SMS character").setString("UTF-8");
        group(6).setSelectedIndex(0, true);
        group(7).setSelectedFlags(new boolean[] { true, true });
        Phone.fire("Ok");
        Phone.waitFor("PicoSMS 3.2");

        Phone.start(Pico32.PICO);
        Pico32.menu("Settings", "Settings");
        assertEquals("UTF-8", Phone.field("SMS character").getString());
        // Max text msg was cleared and saved empty, yet it reads back as 140, so an empty value
        // falls back to that length.
        assertEquals("140", Phone.field("Max text msg").getString());
        assertEquals(0, group(6).getSelectedIndex());
        assertEquals(true, group(7).isSelected(0) && group(7).isSelected(1));

        // 20 characters is shorter than the Tell A Friend text, so opening it fails with the size
        // error.
        Phone.field("Max text msg").setString("20");
        Phone.fire("Ok");
        Pico32.menu("Tell A Friend", "Error");
        assertEquals("Message too large. Change maximum message size at: PicoSMS -> Settings -> SMS\n",
                Phone.text(Phone.current()));
        Phone.fire("Ok");
        Phone.waitFor("PicoSMS 3.2");
    }

    @Test
    public void shortcutsAreEditedAndExpand() throws Exception {
        Pico32.open("Settings", "Settings");
        Phone.fire("Shortcuts");
        // Three shortcuts exist by default, and the list is ordered alphabetically, as the later
        // check with brb first confirms.
        assertEquals(Arrays.asList("bts", "lu", "omw"), Phone.entries((javax.microedition.lcdui.List) Phone.waitFor("Typing Shortcuts")));
        Phone.fire("New shortcut");
        Phone.waitFor("New shortcut");
        Phone.field("Shortcut").setString("brb");
        Phone.field("Phrase").setString("Be right back");
        Phone.fire("Save");
        Phone.waitFor("Typing Shortcuts");
        Phone.choose("lu", "Edit");
        Phone.waitFor("Edit");
        Phone.field("Phrase").setString("Later");
        Phone.fire("Save");
        Phone.waitFor("Typing Shortcuts");
        Phone.choose("omw", "Delete");
        Phone.waitFor("Confirm Action");
        Phone.fire("Yes");
        assertEquals(Arrays.asList("brb", "bts", "lu"), Phone.entries((javax.microedition.lcdui.List) Phone.waitFor("Typing Shortcuts")));
        Phone.fire("Back");

        Phone.waitFor("Settings");
        Phone.fire("Cancel");
        Pico32.menu("Contacts", "Confirm Action");
        Phone.fire("No");
        Phone.waitFor("New Contact");
        // Phone.type enters text as typing would. A shortcut followed by punctuation expands, so
        // brb, becomes Be right back, and the edited lu becomes Later.
        Phone.type("Display name", "brb,");
        Phone.type("Display name", Phone.field("Display name").getString() + " lu.");
        assertEquals("Be right back, Later.", Phone.field("Display name").getString());
    }
}
