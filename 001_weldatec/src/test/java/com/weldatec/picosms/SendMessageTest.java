/*
 * Checks what the Send SMS screen puts in the emulated outbox. Plain recipients get one text each.
 * Adding an e-mail recipient gives one multipart message to everyone, with headers, a subject and
 * text and WML parts. Sending errors and a direct SmsSender call are covered too. Each test calls
 * start to get a fresh MIDlet and an empty outbox. Message counters are read from the static
 * smsSinceReset and mmsSinceReset fields before sending and then compared with the Statistics
 * screen or the field afterwards.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.weldatec.sms.SmsSender;

public class SendMessageTest {
    /**
     * The text of the Info alert shown after SmsSender succeeds.
     */
    private static final String SENT = "PicoSMS has successfully sent this message";

    @Test
    public void sendsOneSmsPerRecipient() throws Exception {
        start(null);
        // Read before sending because the counter is static and keeps what earlier tests added;
        // the check is relative to it.
        long sms = PicoSMS.smsSinceReset;
        compose("See you at eight");
        // Two phone-number recipients give two separate text messages with the same text.
        assertEquals(Arrays.asList("kind: text\nto: sms://5550001\ntext: See you at eight\n",
                "kind: text\nto: sms://5550002\ntext: See you at eight\n"), Phone.send());
        // OK closes the result screen, which returns to the main menu that statistics waits for.
        Phone.fire("OK");
        // One SMS is counted for each recipient, so the count rises by 2.
        assertTrue(statistics().contains("Since reset: " + (sms + 2) + " SMS"));
    }

    @Test
    public void sendsMmsWithHeadersTextInItsEncodingAndWmlParts() throws Exception {
        start("ISO-8859-1");
        long mms = PicoSMS.mmsSinceReset;
        // An e-mail recipient makes the send one multipart message addressed to all three
        // recipients.
        compose("Café crème à 5, room 204 at noon", "Eve", "eve@example.org", "");
        priority(0);
        Phone.fire("Delivery options");
        ((ChoiceGroup) ((Form) Phone.waitFor("Delivery options")).get(0)).setSelectedFlags(new boolean[] { true, true });
        Phone.fire("Ok");
        Phone.waitFor("Send SMS");
        java.util.List<String> sent = Phone.send();
        assertEquals(1, sent.size());
        String m = sent.get(0);
        // The subject is the text cut to its first 19 characters, "Café crème à 5, roo", plus
        // "...". The text part uses the configured ISO-8859-1, and the WML part is always UTF-8.
        assertTrue(m, m.startsWith("kind: multipart\nto: mms://5550001\nto: mms://5550002\nto: mms://eve@example.org\n"
                + "header X-Mms-Priority: high\nheader X-Mms-Read-Reply: Yes\nheader X-Mms-Sender-Visibility: No\n"
                + "subject: Café crème à 5, roo...\nstart: 0\n\npart: text/plain\ncontent-id: 0\n"
                + "content-location: null\nencoding: ISO-8859-1\ntext: Café crème à 5, room 204 at noon\n\n"
                + "part: text/wml\ncontent-id: 1\ncontent-location: null\nencoding: UTF-8\ntext: <?xml"));
        assertTrue(m, m.contains("Powered by PicoSMS"));
        Phone.fire("OK");
        // One MMS is counted even though it has three recipients.
        assertTrue(statistics().contains(", " + (mms + 1) + " MMS"));
    }

    @Test
    public void reportsMissingRecipientEmptyMsgAndBadEncoding() throws Exception {
        // The bad encoding is set first; it only shows up on the last send, after the other two
        // errors have been checked.
        start("NO-SUCH-CHARSET");
        // The form is opened directly rather than through compose, so there are no recipients yet.
        Phone.choose("Send SMS", "Select");
        Phone.waitFor("Send SMS");
        Phone.field("Msg").setString("Hi");
        Phone.fire("Send");
        assertEquals("Missing recipient(s). Select 'Send to' and select recipient(s)\n", Phone.text(Phone.waitFor("Error")));
        Phone.fire("Ok");
        // compose detects that the error left the Send SMS form open and adds recipients without
        // going through the menu.
        compose("");
        Phone.fire("Send");
        assertEquals("'Msg' field is empty\n", Phone.text(Phone.waitFor("Error")));
        Phone.fire("Ok");
        Phone.waitFor("Send SMS");
        Phone.field("Msg").setString("Hi");
        priority(2);
        Phone.fire("Send");
        assertEquals("PicoSMS failed to send this message: SMS encoding parameter is not valid. "
                + "Please update your SMS encoding setting", Phone.text(Phone.waitFor("Error")));
        // A failed send leaves nothing in the outbox.
        assertEquals(0, Phone.sent().size());
    }

    @Test
    public void smsSenderSendsOneTextPerRecipient() throws Exception {
        MIDlet midlet = start(null);
        long sms = PicoSMS.smsSinceReset;
        // The numbers stay exactly as given, including the leading "+".
        Vector to = new Vector();
        to.addElement("5550001");
        to.addElement("+15550002");
        Form done = new Form("Done");
        // The same form is passed for both screen arguments.
        SmsSender.getInstance().send(Display.getDisplay(midlet), to, "Running late", done, done);
        assertEquals(SENT, Phone.text(Phone.waitFor("Info")));
        assertEquals(Arrays.asList("kind: text\nto: sms://5550001\ntext: Running late\n",
                "kind: text\nto: sms://+15550002\ntext: Running late\n"), Phone.sent());
        assertEquals(sms + 2, PicoSMS.smsSinceReset);
    }

    /** A fresh PicoSMS on its main menu, with this SMS character encoding set (if any), and an empty outbox. */
    private static MIDlet start(String encoding) throws Exception {
        Phone.wipe();
        MIDlet midlet = Phone.start("com.weldatec.picosms.PicoSMS");
        Phone.waitFor("PicoSMS 2.3");
        if (encoding != null) {
            Phone.choose("Settings", "Select");
            Phone.waitFor("Settings");
            Phone.field("SMS character encoding").setString(encoding);
            Phone.fire("Ok");
            Phone.waitFor("PicoSMS 2.3");
        }
        // Calling sent and dropping its result empties the outbox, so later reads see only this
        // test's messages.
        Phone.sent();
        return midlet;
    }

    /**
     * On the Send SMS form (opened from the main menu if needed): sends to two new contacts with phone
     * numbers, and to more given as name, e-mail, phone; types the Msg.
     */
    private static void compose(String text, String... more) throws Exception {
        if (Phone.current().getTitle().equals("PicoSMS 2.3")) {
            Phone.choose("Send SMS", "Select");
        }
        java.util.List<String> contacts = new java.util.ArrayList<String>(
                Arrays.asList("Ann", "", "5550001", "Bob", "", "5550002"));
        contacts.addAll(Arrays.asList(more));
        Phone.sendTo(contacts.toArray(new String[contacts.size()]));
        Phone.field("Msg").setString(text);
    }

    /** Sets the message priority: 0 High, 1 Normal, 2 Low. */
    private static void priority(int index) throws Exception {
        Phone.fire("Priority");
        ((ChoiceGroup) ((Form) Phone.waitFor("Message Priority")).get(0)).setSelectedIndex(index, true);
        Phone.fire("Ok");
        Phone.waitFor("Send SMS");
    }

    /**
     * Waits for the main menu first, so it has to be called after the result screen is closed.
     */
    private static String statistics() throws Exception {
        Phone.waitFor("PicoSMS 2.3");
        Phone.choose("Statistics", "Select");
        return Phone.text(Phone.waitFor("Statistics"));
    }
}
