/*
 * Opens Help and checks that each of the ten Users Guide topics has over 100 characters of text,
 * and that About and Privacy name the publisher. It then checks that Statistics shows counters set
 * directly on the app's static fields, and that Reset zeroes them and stamps today's date.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** PicoSMS 3.2's Help: the Users Guide's ten topics, About, Privacy, Statistics with Reset. */
public class Help32Test {
    @Test
    public void helpShowsGuideTextsAndStatistics() throws Exception {
        Pico32.open("Help", "Help");
        Phone.choose("Users Guide", "Select");
        List guide = (List) Phone.waitFor("PicoSMS Users Guide");
        assertEquals(10, guide.size());
        for (String topic : Phone.entries(guide)) {
            Phone.choose(topic, "Open");
            assertTrue(Phone.text(Phone.waitFor(topic)).length() > 100);
            Phone.fire("Back");
            Phone.waitFor("PicoSMS Users Guide");
        }
        Phone.fire("Back");
        for (String[] item : new String[][] { { "About", "About PicoSMS" }, { "Privacy", "Privacy Policy" } }) {
            Phone.waitFor("Help");
            Phone.choose(item[0], "Select");
            assertTrue(Phone.text(Phone.waitFor(item[1])).contains("Acme Mobile"));
            Phone.fire("Ok");
        }

        // The counters are static fields of the app, so the test sets them directly before opening
        // Statistics.
        PicoSMS.smsSinceReset = 3;
        PicoSMS.mmsSinceReset = 2;
        Phone.waitFor("Help");
        Phone.choose("Statistics", "Select");
        String stats = Phone.text(Phone.waitFor("Statistics"));
        assertTrue(stats, stats.startsWith("Since reset: 3 SMS, 2 MMS messages\n\nReset date: Never\n"));
        Displayable before = Phone.current();
        Phone.fire("Reset");
        // Waits up to about two seconds for Reset to replace the screen. The old Statistics screen
        // has the same title, so waitFor alone would match it at once.
        for (int i = 0; i < 100 && Phone.current() == before; i++) {
            Thread.sleep(20);
        }
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so one is added; a MONTH value of 2 prints as 3. Day and
        // month carry no leading zeros.
        String today = now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        assertTrue(Phone.text(Phone.waitFor("Statistics")).startsWith("Since reset: 0 SMS, 0 MMS messages\n\nReset date: " + today + "\n"));
    }
}
