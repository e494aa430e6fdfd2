/*
 * Sets a password in Settings, exits and restarts. The lock screen stays after a wrong password
 * and empties its field, and the right password opens the main menu, whose six entries are
 * checked.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** PicoSMS 3.2 locks with the Settings password and opens on its main menu. */
public class StartAndLock32Test {
    @Test
    public void locksWithPasswordThenShowsMainMenu() throws Exception {
        Pico32.open("Settings", "Settings");
        Phone.field("Password").setString("1234");
        Phone.fire("Ok");
        Phone.waitFor("PicoSMS 3.2");
        Phone.fire("Exit");
        // Shows the app has really ended, so the restart below runs from its start-up path and
        // must show the lock screen.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof PicoSMS);

        Phone.start(Pico32.PICO);
        Phone.waitFor("PicoSMS Locked");
        Phone.field("Password").setString("0000");
        Phone.fire("Ok");
        Phone.waitFor("PicoSMS Locked");
        assertEquals("", Phone.field("Password").getString());
        Phone.field("Password").setString("1234");
        Phone.fire("Ok");
        assertEquals(Arrays.asList("SMS", "Contacts", "Files", "Settings", "Tell A Friend", "Help"),
                Phone.entries((List) Phone.waitFor("PicoSMS 3.2")));
    }
}
