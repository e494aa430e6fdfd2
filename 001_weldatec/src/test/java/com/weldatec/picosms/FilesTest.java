/*
 * Builds a file-system root "card" on the host disk and drives My Files and Attach file through
 * the Phone helper. The first test walks the managing browser, then turns touchscreen on and
 * delete confirmation off to check both branches. The second test attaches, removes and sends
 * files from the Send SMS form. Each step waits for the title the previous command should produce.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** My Files and Attach file of PicoSMS 2.3, on a file-system root "card" holding a folder, an image and a text. */
public class FilesTest {
    private static final String TEXT = "0123456789";

    /**
     * The root lies under Phone.files(), which is set up by starting the MIDlet, so start comes
     * before the files are written.
     */
    private static File card() throws Exception {
        Phone.wipe();
        Phone.start("com.weldatec.picosms.PicoSMS");
        File card = new File(Phone.files(), "card");
        new File(card, "docs").mkdirs();
        // A 400×400 PNG, which the preview canvas loads as an image.
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", new File(card, "pic.png"));
        FileOutputStream out = new FileOutputStream(new File(card, "note.txt"));
        // 200 copies of the 10-character TEXT make 2000 bytes, more than the 1024 the text preview
        // shows.
        out.write(String.join("", Collections.nCopies(200, TEXT)).getBytes());
        out.close();
        // docs holds a file, so deleting docs later fails.
        new File(card, "docs/inner.txt").createNewFile();
        Phone.waitFor("PicoSMS 2.3");
        return card;
    }

    /** Waits until the list with this title holds these entries, in any order. */
    private static void listed(String title, String... expected) throws Exception {
        // Listings have no guaranteed order, so entries are sorted and polled for up to 5 s until
        // they equal expected. expected must itself be given sorted.
        long end = System.currentTimeMillis() + 5000;
        java.util.List<String> l;
        do {
            Thread.sleep(20);
            l = new ArrayList<String>(Phone.entries((List) Phone.waitFor(title)));
            Collections.sort(l);
        } while (!l.equals(Arrays.asList(expected)) && System.currentTimeMillis() < end);
        assertEquals(Arrays.asList(expected), l);
    }

    @Test
    public void myFilesOpensLaunchesShowsRenamesCreatesAndDeletes() throws Exception {
        File card = card();
        final String[] requested = new String[1];
        // platformRequest reaches the host as a message; the listener keeps its text so Launch can
        // be checked.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requested[0] = text;
            }
        });
        Phone.choose("My Files", null);
        assertTrue(Phone.entries((List) Phone.waitFor("My Files")).contains("card/"));
        Phone.choose("card/", "Open");
        listed("/card/", "docs/", "note.txt", "pic.png");
        // With touchscreen off, the list's select action opens a folder.
        Phone.choose("docs/", null);
        listed("/card/docs/", "inner.txt");
        Phone.fire("Back");
        Phone.waitFor("/card/");

        Phone.choose("pic.png", "Open");
        PreviewCanvas canvas = (PreviewCanvas) Phone.waitFor("pic.png");
        assertTrue(canvas.isLoaded());
        for (int key : new int[] { Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM2, Canvas.KEY_NUM4 }) {
            canvas.keyPressed(key);
        }
        Phone.fire("Back");
        Phone.waitFor("/card/");
        Phone.choose("note.txt", "Open");
        // Only the first 1024 characters of the file appear in the text box.
        assertEquals(String.join("", Collections.nCopies(200, TEXT)).substring(0, 1024),
                ((TextBox) Phone.waitFor("note.txt")).getString());
        Phone.fire("Back");
        Phone.waitFor("/card/");

        Phone.choose("pic.png", "Launch");
        // Waits up to 250 × 20 ms, that is 5 s, for the message.
        for (int i = 0; requested[0] == null && i < 250; i++) {
            Thread.sleep(20); // the host answers in a thread of its own
        }
        assertTrue(requested[0], requested[0].contains("file:///card/pic.png"));
        Phone.choose("note.txt", "Details");
        String details = Phone.text(Phone.waitFor("note.txt"));
        // Each item's own trailing "\n" plus the newline Phone.text adds gives the doubled breaks.
        assertTrue(details, details.startsWith("Permissions: read write\n\nSize: 2000 bytes\n\nLast modified: "));
        Phone.fire("Back");
        Phone.waitFor("/card/");

        Phone.choose("note.txt", "Rename");
        Phone.waitFor("Rename");
        Phone.field("New name").setString("memo.txt");
        Phone.fire("Ok");
        listed("/card/", "docs/", "memo.txt", "pic.png");
        Phone.fire("New folder");
        Phone.waitFor("New folder");
        Phone.field("Folder name").setString("new");
        Phone.fire("Ok");
        listed("/card/", "docs/", "memo.txt", "new/", "pic.png");
        // Delete asks first because confirmation is still on.
        Phone.choose("new/", "Delete");
        Phone.waitFor("Confirm Action");
        Phone.fire("Yes");
        listed("/card/", "docs/", "memo.txt", "pic.png");
        Phone.fire("Cancel");
        Phone.waitFor("PicoSMS 2.3");

        // Touchscreen on: the select action does nothing; Confirm deletions off: Delete at once.
        Phone.choose("Settings", "Select");
        Form settings = (Form) Phone.waitFor("Settings");
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
        ((ChoiceGroup) settings.get(2)).setSelectedIndex(0, false);
        Phone.fire("Ok");
        Phone.waitFor("PicoSMS 2.3");
        Phone.choose("My Files", "Select");
        Displayable roots = Phone.waitFor("My Files");
        Phone.choose("card/", null);
        // With touchscreen on, the select action is ignored, so after 300 ms the roots list is
        // still current.
        Thread.sleep(300);
        assertSame(roots, Phone.current());
        Phone.choose("card/", "Open");
        Phone.waitFor("/card/");
        Phone.choose("memo.txt", "Delete");
        listed("/card/", "docs/", "pic.png");
        // The deletion reaches the host disk.
        assertFalse(new File(card, "memo.txt").exists());
        Phone.choose("docs/", "Delete");
        // docs still holds inner.txt, and JSR 75 refuses to delete a folder that is not empty, so
        // an error alert appears.
        assertTrue(Phone.text(Phone.waitFor("Error")).startsWith("PicoSMS failed to access this file"));
    }

    @Test
    public void attachFileListsItOnTheSmsFormAndRemovesIt() throws Exception {
        card();
        Phone.choose("Send SMS", null);
        Phone.waitFor("Send SMS");
        Phone.fire("Attach file");
        Phone.waitFor("Attach file");
        // Cancel in the picker returns to the screen it was opened from.
        Phone.fire("Cancel");
        Phone.waitFor("Send SMS");

        Phone.fire("Attach file");
        Phone.waitFor("Attach file");
        Phone.choose("card/", null);
        Phone.waitFor("/card/");
        Phone.choose("note.txt", "Select");
        // Select puts the full file URL in the attachment list.
        assertEquals(Arrays.asList("file:///card/note.txt"), Phone.entries((List) Phone.waitFor("Attached files")));
        Phone.fire("Ok");
        assertTrue(Phone.text(Phone.waitFor("Send SMS")).contains("Attachments: file:///card/note.txt\n\n"));

        Phone.fire("Remove attachment");
        Phone.waitFor("Attached files");
        Phone.fire("Attach file");
        Phone.waitFor("Attach file");
        Phone.choose("card/", null);
        Phone.waitFor("/card/");
        // With touchscreen off, the select action attaches just like Select.
        Phone.choose("pic.png", null);
        Phone.waitFor("Attached files");
        // Removing one entry leaves the form's Attachments line with the remaining file.
        Phone.choose("file:///card/note.txt", "Remove");
        assertTrue(Phone.text(Phone.waitFor("Send SMS")).contains("Attachments: file:///card/pic.png\n\n"));
        assertNotNull(Phone.command(Phone.current(), "Remove attachment"));
        Phone.fire("Remove attachment");
        Phone.waitFor("Attached files");
        Phone.choose("file:///card/pic.png", "Remove");
        assertTrue(Phone.text(Phone.waitFor("Send SMS")).contains("Attachments: None\n"));
        // Once no attachment is left, the form shows "None" and loses Remove attachment.
        assertNull(Phone.command(Phone.current(), "Remove attachment"));

        Phone.fire("Attach file");
        Phone.waitFor("Attach file");
        Phone.choose("card/", null);
        Phone.waitFor("/card/");
        Phone.choose("note.txt", null);
        Phone.waitFor("Attached files");
        Phone.fire("Ok");
        Phone.waitFor("Send SMS");
        Phone.sendTo("", "", "5550001");
        Phone.field("Msg").setString("File");
        // The message goes out as MMS with the file as a text/plain part whose location is its
        // URL.
        String mms = Phone.send().get(0);
        assertTrue(mms, mms.contains("part: text/plain\ncontent-id: 1\ncontent-location: file:///card/note.txt\n"));
    }
}
