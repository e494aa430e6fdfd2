/*
 * Sends one plain text to two phone recipients and expects one SMS each. It then sends to an
 * e-mail and a phone recipient with options set, and expects one multipart MMS with priority,
 * read-reply and visibility headers. The app's static counters must rise by two SMS and one MMS,
 * and the picker lists must then rank contacts by last use and by use count.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** PicoSMS 3.2's Send: an SMS to each recipient, one MMS when Options or an e-mail recipient need it; then Most recent and Most popular. */
public class Send32Test {
    @Test
    public void sendsSmsOrMmsAndOrdersRecentAndPopular() throws Exception {
        Pico32.open("SMS", "To");
        Pico32.add("Bob", "", "555");
        Pico32.add("Cy", "", "556");
        // The counters are read before sending, so the check holds whatever earlier tests left in
        // them.
        long sms = PicoSMS.smsSinceReset;
        long mms = PicoSMS.mmsSinceReset;
        Phone.fire("Ok");
        ((TextBox) Phone.waitFor("SMS Message")).setString("Hi");
        assertEquals(Arrays.asList("kind: text\nto: sms://555\ntext: Hi\n", "kind: text\nto: sms://556\ntext: Hi\n"), Pico32.send());

        Pico32.menu("SMS", "To");
        List to = Pico32.add("Amy", "amy@x.example", "");
        to.setSelectedIndex(Phone.indexOf(to, "(Bob)555"), true);
        Phone.fire("Ok");
        Phone.waitFor("SMS Message");
        Phone.fire("Options");
        Form options = (Form) Phone.waitFor("Delivery Options");
        ((ChoiceGroup) options.get(0)).setSelectedFlags(new boolean[] { true, true });
        ((ChoiceGroup) options.get(1)).setSelectedIndex(2, true);
        Phone.fire("Ok");
        ((TextBox) Phone.waitFor("SMS Message")).setString("Yo");
        String m = Pico32.send().get(0);
        assertTrue(m, m.startsWith("kind: multipart\nto: mms://amy@x.example\nto: mms://555\nheader X-Mms-Priority: low\n"
                + "header X-Mms-Read-Reply: Yes\nheader X-Mms-Sender-Visibility: No\nsubject: Yo\n") && m.contains("text: Yo\n"));
        assertEquals(sms + 2, PicoSMS.smsSinceReset);
        assertEquals(mms + 1, PicoSMS.mmsSinceReset);

        Pico32.menu("SMS", "To");
        Phone.fire("Most recent");
        // Cy, used only in the first send, ranks third by recency. Bob, used in both sends, ranks
        // first by count.
        assertEquals("(Cy)556", Phone.entries((List) Phone.waitFor("Most Recent")).get(2));
        Phone.fire("Cancel");
        Phone.waitFor("To");
        Phone.fire("Most popular");
        assertEquals("(Bob)555", Phone.entries((List) Phone.waitFor("Most Popular")).get(0));
    }
}
