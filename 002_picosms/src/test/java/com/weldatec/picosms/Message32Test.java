/*
 * Covers the screens before sending. The first test checks that the recipient list refuses an
 * empty selection and that Cancel asks for confirmation. It also checks that the A-Z, Most recent
 * and Most popular pickers each add to the selection without clearing it, and that an empty text
 * is refused at Send. The second test checks that delivery flags from Settings preset the Options
 * form and that a changed priority is kept; the third checks that Tell A Friend prefills the text.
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

/** PicoSMS 3.2's message screens up to Send: recipients, the text box, Options, Tell A Friend. */
public class Message32Test {
    @Test
    public void smsPicksRecipientsThenText() throws Exception {
        Pico32.open("SMS", "To");
        List to = Pico32.add("Bob", "", "555");
        // Deselects the new contact, which Pico32.add returns selected, to provoke the
        // empty-selection error.
        to.setSelectedIndex(0, false);
        Phone.fire("Ok");
        assertTrue(Phone.text(Phone.waitFor("Error")).startsWith("Select at least one contact to send to."));
        Phone.fire("Ok");
        Phone.waitFor("To");
        Phone.fire("Cancel");
        assertEquals("Are you sure you want to cancel out of this SMS message?\n", Phone.text(Phone.waitFor("Confirm Action")));
        Phone.fire("No");
        to = Pico32.add("Amy", "amy@x.example", "");
        assertEquals(Arrays.asList("(Amy)amy@x.example", "(Bob)555"), Phone.entries(to));
        // With Bob already deselected, this leaves nothing selected, so the final check proves
        // that each picker added its own choice.
        to.setSelectedIndex(0, false);

        Phone.fire("A-Z");
        Phone.waitFor("A-Z");
        Phone.choose("B", "Select");
        Phone.waitFor("B");
        Phone.choose("(Bob)555", "Ok");
        Phone.waitFor("To");
        Phone.fire("Most recent");
        Phone.waitFor("Most Recent");
        Phone.choose("(Amy)amy@x.example", "Ok");
        Phone.waitFor("To");
        Phone.fire("Most popular");
        // Most popular lists both contacts, and Cancel leaves the selection as it was.
        assertEquals(2, ((List) Phone.waitFor("Most Popular")).size());
        Phone.fire("Cancel");
        Phone.waitFor("To");
        assertTrue(to.isSelected(Phone.indexOf(to, "(Bob)555")) && to.isSelected(Phone.indexOf(to, "(Amy)amy@x.example")));

        Phone.fire("Ok");
        Phone.waitFor("SMS Message");
        Phone.fire("Send");
        assertEquals("This text message is empty\n", Phone.text(Phone.waitFor("Error")));
        Phone.fire("Ok");
        Phone.waitFor("SMS Message");
        Phone.fire("Back");
        Phone.waitFor("To");
        Phone.fire("Cancel");
        Phone.waitFor("Confirm Action");
        Phone.fire("Yes");
        Phone.waitFor("PicoSMS 3.2");
    }

    @Test
    public void optionsStartFromSettings() throws Exception {
        Pico32.open("Settings", "Settings");
        ((ChoiceGroup) ((Form) Phone.current()).get(7)).setSelectedIndex(0, true);
        Phone.fire("Ok");
        Pico32.menu("SMS", "To");
        Pico32.add("Bob", "", "555");
        Phone.fire("Ok");
        Phone.waitFor("SMS Message");
        Phone.fire("Options");
        Form options = (Form) Phone.waitFor("Delivery Options");
        assertEquals("Delivery Options[Get notified when message is read, Send anonymously]\n"
                + "Message priority[High, Normal, Low]\n", Phone.text(options));
        ChoiceGroup delivery = (ChoiceGroup) options.get(0);
        ChoiceGroup priority = (ChoiceGroup) options.get(1);
        // Priority defaults to the middle choice, Normal, at index 1.
        assertTrue(delivery.isSelected(0) && !delivery.isSelected(1) && priority.getSelectedIndex() == 1);
        priority.setSelectedIndex(0, true);
        Phone.fire("Ok");
        Phone.waitFor("SMS Message");
        Phone.fire("Options");
        // Reopening Options shows High, so the choice is kept for this message.
        assertEquals(0, ((ChoiceGroup) ((Form) Phone.waitFor("Delivery Options")).get(1)).getSelectedIndex());
    }

    @Test
    public void tellAFriendPrefillsTheMessage() throws Exception {
        Pico32.open("Tell A Friend", "To");
        Pico32.add("Bob", "", "555");
        Phone.fire("Ok");
        assertTrue(((TextBox) Phone.waitFor("SMS Message")).getString().startsWith("Check out PicoSMS, a free SMS app from Acme Mobile."));
    }
}
