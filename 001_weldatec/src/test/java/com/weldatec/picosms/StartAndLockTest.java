/*
 * Drives the app on the emulated phone from a wiped state. It checks the ten main menu entries,
 * sets a password in Settings, exits, then restarts and expects the lock screen. A wrong password
 * keeps the lock screen and empties the field, and the right one reaches the main menu.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartAndLockTest {
    @Test
    public void startsOnMainMenuAndLocksWithPassword() throws Exception {
        Phone.wipe();
        Phone.start("com.weldatec.picosms.PicoSMS");
        List menu = (List) Phone.waitFor("PicoSMS 2.3");
        assertEquals(Arrays.asList("Send SMS", "Contacts", "Settings", "Phone", "My Files", "Statistics", "Users Guide",
                "About", "Tell A Friend", "Privacy"), Phone.entries(menu));

        Phone.choose("Settings", "Select");
        Phone.waitFor("Settings");
        Phone.field("PicoSMS password").setString("1234");
        Phone.fire("Ok");
        Phone.waitFor("PicoSMS 2.3");
        Phone.fire("Exit");
        // After Exit, the emulator's current MIDlet is no longer a PicoSMS, so the restart below
        // goes through the app's start-up path again.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof PicoSMS);

        Phone.start("com.weldatec.picosms.PicoSMS");
        Phone.waitFor("PicoSMS Locked");
        Phone.field("PicoSMS password").setString("0000");
        Phone.fire("Ok");
        Phone.waitFor("PicoSMS Locked");
        assertEquals("", Phone.field("PicoSMS password").getString());

        Phone.field("PicoSMS password").setString("1234");
        Phone.fire("Ok");
        Phone.waitFor("PicoSMS 2.3");
    }
}
