/*
 * Exercises main-menu entries other than contacts and files: the Statistics counters and Reset,
 * the Users Guide topics, About, Privacy and Tell A Friend. It also calls the private
 * PicoSMS.fillPlaceholder through reflection.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Calendar;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class MenuTest {
    @Test
    public void statisticsShowCountersAndResetZeroesAndDates() throws Exception {
        Phone.wipe();
        Phone.start(ContactsTest.MIDLET);
        // The counters are static fields, set directly after start so the Statistics screen shows
        // known values.
        PicoSMS.smsSinceReset = 3;
        PicoSMS.mmsSinceReset = 2;
        PicoSMS.smsThisMonth = 4;
        PicoSMS.mmsThisMonth = 5;
        Displayable before = ContactsTest.open("Statistics", "Statistics");
        assertEquals("Since reset: 3 SMS, 2 MMS messages\n\nReset date: Never\n\nSMS this month: 4\n\nMMS this month: 5\n\n",
                Phone.text(before));
        Phone.fire("Reset");
        // Reset replaces the screen; waiting for a different displayable avoids reading the old
        // one.
        while (Phone.current() == before) {
            Thread.sleep(20);
        }
        Calendar now = Calendar.getInstance();
        // The expected reset date is day/month/year without padding; Calendar counts months from
        // 0, hence the plus one.
        String today = now.get(Calendar.DATE) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        // Reset zeroes only the since-reset counts; the monthly counts stay 4 and 5.
        assertEquals("Since reset: 0 SMS, 0 MMS messages\n\nReset date: " + today + "\n\nSMS this month: 4\n\nMMS this month: 5\n\n",
                Phone.text(Phone.waitFor("Statistics")));
        Phone.fire("Ok");
        Phone.start(ContactsTest.MIDLET);
        // After a restart the reset date is read back from the kept record stores.
        assertTrue(Phone.text(ContactsTest.open("Statistics", "Statistics")).contains("Reset date: " + today + "\n"));
    }

    @Test
    public void guideAboutPrivacyAndTellAFriendOpen() throws Exception {
        Phone.wipe();
        Phone.start(ContactsTest.MIDLET);
        List guide = (List) ContactsTest.open("Users Guide", "PicoSMS Users Guide");
        // The guide has ten topics; each is opened, checked for more than 100 characters of text,
        // and left with Back.
        assertEquals(10, guide.size());
        for (String topic : Phone.entries(guide)) {
            Phone.choose(topic, "Open");
            assertTrue(topic, Phone.text(Phone.waitFor(topic)).length() > 100);
            Phone.fire("Back");
            Phone.waitFor("PicoSMS Users Guide");
        }
        Phone.fire("Back");
        String[][] texts = {
            {"About", "About PicoSMS", "PicoSMS is a fast, feature- rich and free SMS application"},
            {"Privacy", "Privacy Policy", "Examplesoft takes the privacy of your personal data seriously."},
        };
        for (String[] t : texts) {
            assertTrue(Phone.text(ContactsTest.open(t[0], t[1])).startsWith(t[2]));
            Phone.fire("Ok");
        }
        // Tell A Friend opens Send SMS with Msg already filled.
        ContactsTest.open("Tell A Friend", "Send SMS");
        assertEquals("Check out PicoSMS, a free SMS app from Examplesoft. Download by entering "
                + "http://examplesoft.example/wap into the browser on your phone.", Phone.field("Msg").getString());
    }

    @Test
    public void fillPlaceholderReplacesTheFirstPercentOne() throws Exception {
        Method fill = PicoSMS.class.getDeclaredMethod("fillPlaceholder", String.class, String.class);
        fill.setAccessible(true);
        // Only the first "%1" is replaced, and a null value removes it. Text without "%1",
        // including the empty string, comes back unchanged.
        String[][] cases = {
            {"Delete '%1'?", "Bob", "Delete 'Bob'?"},
            {"%1", "Bob", "Bob"},
            {"%1 and %1", "Bob", "Bob and %1"},
            {"a %1 b", null, "a  b"},
            {"no placeholder", "Bob", "no placeholder"},
            {"", "Bob", ""},
        };
        for (String[] c : cases) {
            assertEquals(c[2], fill.invoke(null, c[0], c[1]));
        }
    }
}
