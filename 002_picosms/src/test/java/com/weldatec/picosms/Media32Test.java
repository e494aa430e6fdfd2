/*
 * Exercises file browsing, the camera and attachments. card() prepares a wiped phone whose file
 * root holds two small text files, and pick() and snap() walk the browser and camera screens. One
 * test snaps, replaces and removes a photo, then sends the photo with empty text and checks that
 * only an image part goes out. The other attaches, removes and restores files and checks the sent
 * file content.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** PicoSMS 3.2's Files, and its message screen with a photo or files: the "SMS/MMS Message" form, sent as MMS. */
public class Media32Test {
    /** Starts 3.2 on a fresh phone with files a.txt and b.txt in root "card", and this main menu item open. */
    private static void card(String item, String title) throws Exception {
        Phone.wipe();
        Phone.start(Pico32.PICO);
        // The test expects a root named card/, so a folder made under Phone.files() appears in the
        // browser as that root.
        File card = new File(Phone.files(), "card");
        card.mkdirs();
        Files.write(new File(card, "a.txt").toPath(), "A".getBytes());
        Files.write(new File(card, "b.txt").toPath(), "B".getBytes());
        Pico32.menu(item, title);
    }

    /** Opens card/ in the file browser and picks this file. */
    private static void pick(String file) throws Exception {
        Phone.waitFor("Attach file");
        Phone.choose("card/", null);
        Phone.waitFor("/card/");
        Phone.choose(file, "Select");
    }

    /** Snaps on the camera screen; the message form comes back. */
    private static Form snap() throws Exception {
        Phone.waitFor("Camera");
        Phone.fire("Snap photo");
        return (Form) Phone.waitFor("SMS/MMS Message");
    }

    @Test
    public void filesBrowsesRootsAndFolders() throws Exception {
        card("Files", "My Files");
        Phone.choose("card/", "Open");
        assertTrue(Phone.entries((List) Phone.waitFor("/card/")).contains("a.txt"));
        Phone.fire("Cancel");
        Phone.waitFor("PicoSMS 3.2");
    }

    @Test
    public void snapsReplacesRemovesAndSendsPhotoWithNoText() throws Exception {
        Pico32.open("SMS", "To");
        Pico32.add("Bob", "", "555");
        Phone.fire("Ok");
        ((TextBox) Phone.waitFor("SMS Message")).setString("Look");
        Phone.fire("Snap photo");
        Phone.waitFor("Camera");
        // The camera form defines only Snap and Back, so Full screen reaches the video handler
        // through commandAction's last branch. Its counterpart, Normal screen, must then be
        // offered.
        Phone.fire("Full screen");
        assertNotNull(Phone.command(Phone.current(), "Normal screen"));
        Form form = snap();
        assertTrue(form.get(1) instanceof ImageItem);
        // The text typed into the text box has moved into the form's Text field, and messageBox is
        // cleared, as run() does after a snapshot.
        assertEquals("Look", Phone.field("Text").getString());
        assertNull(PicoSMS.messageBox);

        Phone.fire("Snap photo");
        assertEquals("This will replace the current image, proceed?\n", Phone.text(Phone.waitFor("Confirm Action")));
        Phone.fire("Yes");
        // Replacing keeps three items because the new image overwrites index 1 instead of being
        // inserted.
        assertEquals(3, snap().size());
        Phone.fire("Remove image");
        assertEquals("Are you sure you want to remove this image?\n", Phone.text(Phone.waitFor("Confirm Action")));
        Phone.fire("Yes");
        Phone.waitFor("SMS/MMS Message");
        // form still refers to the same Form object, so index 1 is checked on it directly after
        // the removal.
        assertFalse(form.get(1) instanceof ImageItem);
        assertNull(Phone.command(form, "Remove image"));

        Phone.fire("Snap photo");
        snap();
        // Snap photo again, Yes to replace, then Back on the camera: the photo stays and still goes out.
        Phone.fire("Snap photo");
        Phone.waitFor("Confirm Action");
        Phone.fire("Yes");
        Phone.waitFor("Camera");
        Phone.fire("Back");
        Phone.waitFor("SMS/MMS Message");
        Phone.field("Text").setString("");
        String m = Pico32.send().get(0);
        // The expected base64 is computed from the image bytes the app stored. No text/plain part
        // appears because the text was emptied.
        assertTrue(m, m.contains("start: 0\n\npart: image/jpg\ncontent-id: 0\ncontent-location: null\nencoding: null\nbase64: "
                + Base64.getEncoder().encodeToString(PicoSMS.imageData) + "\n") && !m.contains("text/plain"));
    }

    @Test
    public void attachesRemovesRestoresAndSendsFiles() throws Exception {
        card("SMS", "To");
        Pico32.add("Bob", "", "555");
        Phone.fire("Ok");
        ((TextBox) Phone.waitFor("SMS Message")).setString("Files");
        Phone.fire("Attach file");
        pick("a.txt");
        Phone.waitFor("Attached files");
        // Cancel discards this first pick, so the text box returns with no attachment.
        Phone.fire("Cancel");
        Phone.waitFor("SMS Message");
        Phone.fire("Attach file");
        pick("a.txt");
        assertEquals(Arrays.asList("file:///card/a.txt"), Phone.entries((List) Phone.waitFor("Attached files")));
        Phone.fire("Ok");
        Form form = (Form) Phone.waitFor("SMS/MMS Message");
        assertEquals("Text: Files\nTo:  (Bob)555\n\nAttachments: file:///card/a.txt\n\n", Phone.text(form));

        Phone.fire("Remove attachment");
        Phone.waitFor("Attached files");
        Phone.fire("Attach file");
        pick("b.txt");
        Phone.waitFor("Attached files");
        // a.txt is removed, then Cancel is pressed; the later check expects the list from before,
        // with only a.txt.
        Phone.choose("file:///card/a.txt", "Remove");
        assertEquals(Arrays.asList("file:///card/b.txt"), Phone.entries((List) Phone.waitFor("Attached files")));
        Phone.fire("Cancel");
        Phone.waitFor("SMS/MMS Message");
        Phone.fire("Remove attachment");
        assertEquals(Arrays.asList("file:///card/a.txt"), Phone.entries((List) Phone.waitFor("Attached files")));
        Phone.fire("Ok");
        Phone.waitFor("SMS/MMS Message");
        String m = Pico32.send().get(0);
        // Text files go out as readable text parts, so a.txt's content, A, follows its location.
        assertTrue(m, m.contains("text: Files\n") && m.contains("content-location: file:///card/a.txt\nencoding: null\ntext: A\n"));
    }
}
