package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import stubs.display.ShownScreens;

/**
 * Test helper: runs a MIDlet under MicroEmulator headless (memory RMS) the way
 * the host does, and drives its screens as a user would: reads the current
 * screen, its items, and fires its commands by label.
 */
public final class Phone {
    /**
     * Set on the first start and reused after that, so one emulator serves every test in the JVM.
     */
    private static Common emulator;

    /**
     * Upper limit in milliseconds for every wait here.
     */
    private static final long WAIT = 30000;

    private Phone() {
    }

    /** Starts the MIDlet (a new instance each call; RMS is kept) and waits for its first screen. */
    public static MIDlet start(String midletClass) throws Exception {
        // Remembered so the loop waits for a new instance rather than accepting the old one that
        // is still current.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (emulator == null) {
            // Properties are set before the emulator starts, once per JVM, because the stubs read
            // them from there.
            System.setProperty("stubs.outbox", Files.createTempDirectory("outbox").toString());
            // The phone's file system (JSR 75) lives under user.home: a folder of the tests' own.
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
            // Memory RMS with the message centre and file system implementations; the MIDlet class
            // is the last argument.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                    "--impl", "stubs.messaging.MessageCentre", "--impl", "org.microemu.cldc.file.FileSystem", midletClass });
            // Common keeps its instance in a private static field, the only way back to it after
            // main returns.
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            emulator = (Common) instance.get(null);
        } else {
            // Starts a fresh instance of the MIDlet already loaded; midletClass is not used on
            // this path.
            emulator.initMIDlet(true);
        }
        long end = System.currentTimeMillis() + WAIT;
        // A new MIDlet alone is not enough: it must also have put up a screen.
        while (MIDletBridge.getCurrentMIDlet() == previous || current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Empties every record store, as on a phone where the MIDlet was never run (ends the running one first, so it saves nothing after). */
    public static void wipe() throws Exception {
        if (emulator != null) {
            // End the running MIDlet first, as its Exit would: the host's destroyApp must not save into the wiped stores.
            if (MIDletBridge.getMIDletContext() != null && !MIDletBridge.getMIDletContext().isLauncher()) {
                // The launcher has no MIDlet of its own to end.
                MIDletBridge.notifyDestroyed();
            }
            // Before the first start there are no stores, so wipe does nothing.
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
    }

    public static Displayable current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the current screen has this title, and returns it. */
    public static Displayable waitFor(String title) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        Displayable d = current();
        // Polls every 20 ms. On timeout the message shows the actual title and screen text.
        while (d == null || !title.equals(d.getTitle())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen '" + title + "' but was '"
                        + (d == null ? null : d.getTitle()) + "': " + text(d));
            }
            Thread.sleep(20);
            d = current();
        }
        return d;
    }

    /** Fires the command with this label on the current screen. */
    public static void fire(String label) throws Exception {
        Displayable d = current();
        Command c = command(d, label);
        if (c == null) {
            throw new AssertionError("no command '" + label + "' on '" + d.getTitle() + "'");
        }
        act(c, d);
    }

    /**
     * Gives the command to the screen's listener on the display's event thread, as the window does, and waits until
     * the screens it asked for are shown: once for the command to run, once more for the screens it queued.
     */
    private static void act(final Command c, final Displayable d) throws Exception {
        final CommandListener listener = listener(d);
        // A one-element array carries the listener's exception out of the Runnable, to be rethrown
        // on the test thread after the waits.
        final RuntimeException[] thrown = new RuntimeException[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    listener.commandAction(c, d);
                } catch (RuntimeException e) {
                    thrown[0] = e;
                }
            }
        });
        // Two waits: one for the command to run, one for screens it queued. A command that shows
        // only one screen must still cause a second show, or this blocks.
        ShownScreens.awaitShown();
        ShownScreens.awaitShown();
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    public static Command command(Displayable d, String label) throws Exception {
        // getCommands is not public, so it is called by reflection.
        Vector commands = (Vector) call(Displayable.class, d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                return c;
            }
        }
        return null;
    }

    /** Selects the entry of the current list with this text, then fires the command (or the list's select action). */
    public static void choose(String entry, String label) throws Exception {
        List l = (List) current();
        // In a multiple-choice list this ticks the entry and leaves the others as they are.
        l.setSelectedIndex(indexOf(l, entry), true);
        // A null label stands for the list's own select action.
        if (label == null) {
            act(List.SELECT_COMMAND, l);
        } else {
            fire(label);
        }
    }

    public static int indexOf(Choice l, String entry) {
        for (int i = 0; i < l.size(); i++) {
            if (entry.equals(l.getString(i))) {
                return i;
            }
        }
        // Fails instead of returning -1, so callers never get a bad index.
        throw new AssertionError("no entry '" + entry + "' in " + entries(l));
    }

    public static java.util.List<String> entries(Choice l) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (int i = 0; i < l.size(); i++) {
            out.add(l.getString(i));
        }
        return out;
    }

    /** The field of the current form whose label starts with this text. */
    public static TextField field(String label) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            // Matches by prefix, and the first such field wins: "Phone" also matches "Phone
            // number" or "Phone #".
            if (item instanceof TextField && item.getLabel() != null && item.getLabel().startsWith(label)) {
                return (TextField) item;
            }
        }
        throw new AssertionError("no field '" + label + "' in " + text(f));
    }

    /** Types into a field as the user would: the form's item state listener hears of it. */
    public static void type(String label, String text) throws Exception {
        TextField tf = field(label);
        tf.setString(text);
        // setString alone does not notify the form's listener; this non-public method does.
        Method m = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
        m.setAccessible(true);
        m.invoke(current(), tf);
    }

    /** The labels and texts of a screen, one item a line. */
    public static String text(Displayable d) {
        StringBuilder sb = new StringBuilder();
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                // A missing label counts as empty. Every form item ends with a newline.
                sb.append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem) {
                    sb.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    sb.append(((TextField) item).getString());
                } else if (item instanceof Choice) {
                    sb.append(entries((Choice) item));
                }
                sb.append('\n');
            }
        } else if (d instanceof List) {
            sb.append(entries((List) d));
        } else if (d instanceof javax.microedition.lcdui.Alert) {
            // Alert text gets no trailing newline, unlike form items.
            sb.append(((javax.microedition.lcdui.Alert) d).getString());
        }
        return sb.toString();
    }

    private static CommandListener listener(Displayable d) throws Exception {
        return (CommandListener) call(Displayable.class, d, "getCommandListener");
    }

    private static Object call(Class type, Object target, String name) throws Exception {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** The messages sent since the last call, as the message centre stand-in wrote them, in order; empties the outbox. */
    public static java.util.List<String> sent() throws Exception {
        java.util.List<String> out = new java.util.ArrayList<String>();
        File dir = new File(System.getProperty("stubs.outbox"));
        // Reads 1.txt, 2.txt, and so on, stopping at the first missing number. Deleting the files
        // means the next call returns only newer messages.
        for (int n = 1; new File(dir, n + ".txt").exists(); n++) {
            File f = new File(dir, n + ".txt");
            out.add(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            f.delete();
        }
        return out;
    }

    /** Fires an item command of the field with this label through the field's item command listener. */
    public static void fireItem(String label, String command) throws Exception {
        TextField tf = field(label);
        // An item's commands are private, so they are read by reflection.
        Field commands = Item.class.getDeclaredField("commands");
        commands.setAccessible(true);
        Vector v = (Vector) commands.get(tf);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            // The listener runs on the test thread, with no wait for the screens it shows.
            if (command.equals(c.getLabel())) {
                ((ItemCommandListener) call(Item.class, tf, "getItemCommandListener")).commandAction(c, tf);
                return;
            }
        }
        throw new AssertionError("no item command '" + command + "' on '" + label + "'");
    }

    /** Stores a contact in "PicoSMSc" as PicoSMS.saveContact writes it: name, phone, e-mail, use count. */
    public static void contact(String name, String phone, String email, int uses) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Order and types must match what the host reads back: three UTF strings, then an int.
        out.writeUTF(name);
        out.writeUTF(phone);
        out.writeUTF(email);
        out.writeInt(uses);
        RecordStore store = RecordStore.openRecordStore("PicoSMSc", true);
        store.addRecord(b.toByteArray(), 0, b.size());
        store.closeRecordStore();
    }

    /** The selection of a choice, one flag an entry: "1" selected, "0" not. */
    public static String selected(Choice c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.size(); i++) {
            sb.append(c.isSelected(i) ? '1' : '0');
        }
        return sb.toString();
    }

    /** The folder of the phone's file system roots (JSR 75), once started. */
    public static File files() {
        // Valid only after start, which points user.home at the temporary folder.
        return new File(System.getProperty("user.home"), ".microemulator/filesystem");
    }

    /** On the Send SMS form: Send to, a New Contact for each (name, e-mail, phone) given, Ok. */
    public static void sendTo(String... contacts) throws Exception {
        waitFor("Send SMS");
        fire("Send to");
        // Contacts come in triples; a length that is not a multiple of 3 fails on the index.
        for (int i = 0; i < contacts.length; i += 3) {
            waitFor("To");
            fire("New Contact");
            waitFor("New Contact");
            field("Display name").setString(contacts[i]);
            field("Email address").setString(contacts[i + 1]);
            field("Phone number").setString(contacts[i + 2]);
            fire("Save");
        }
        waitFor("To");
        fire("Ok");
        waitFor("Send SMS");
    }

    /** Makes a contacts file with these lines the phone's address book (stubs.pim.AddressBook). */
    public static void addressBook(String lines) throws Exception {
        File f = File.createTempFile("addressbook", ".txt");
        // The stub reads the file named by the property; the file is removed when the JVM exits.
        f.deleteOnExit();
        Files.write(f.toPath(), lines.getBytes("UTF-8"));
        System.setProperty("stubs.addressbook", f.getPath());
    }

    /** Contacts → Import's result, "Added: N contacts", left with Ok. */
    public static void added(int n) throws Exception {
        assertEquals("Added: " + n + " contacts\n", text(waitFor("Info")));
        fire("Ok");
    }

    /** Fires Send, expects the success alert, and returns the messages that went out. */
    public static java.util.List<String> send() throws Exception {
        // Drains the outbox first, so only this send's messages are returned.
        sent();
        fire("Send");
        String text = text(waitFor("Info"));
        if (!"PicoSMS has successfully sent this message".equals(text)) {
            throw new AssertionError("not sent: " + text);
        }
        return sent();
    }
}
