package com.weldatec.picosms;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs a MIDlet under MicroEmulator headless (memory RMS) the way
 * the host does, and drives its screens as a user would: reads the current
 * screen, its items, and fires its commands by label.
 */
public final class Phone {
    private static Common emulator;

    private static final long WAIT = 10000;

    private Phone() {
    }

    /** Starts the MIDlet (a new instance each call; RMS is kept) and waits for its first screen. */
    public static MIDlet start(String midletClass) throws Exception {
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (emulator == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", midletClass });
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            emulator = (Common) instance.get(null);
        } else {
            emulator.initMIDlet(true);
        }
        long end = System.currentTimeMillis() + WAIT;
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
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
            MIDletBridge.notifyDestroyed();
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
        listener(d).commandAction(c, d);
    }

    public static Command command(Displayable d, String label) throws Exception {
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
        l.setSelectedIndex(indexOf(l, entry), true);
        if (label == null) {
            listener(l).commandAction(List.SELECT_COMMAND, l);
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
}
