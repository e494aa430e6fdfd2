/*
 * Browses the device file system through JSR 75 FileConnection in one of two modes chosen by
 * showList: a managing browser (open, launch, details, rename, delete, new folder) or a picker
 * whose Select appends a file URL to the caller's list. showList saves the caller's screen and
 * lists the roots. showFolder then builds a new List for each folder and records it in browser and
 * folder, which commandAction reads to rebuild URLs. Every screen it makes routes to
 * commandAction, which dispatches list commands by identity and passes commands from forms,
 * previews and details to handleFormCommand. File failures end in showError.
 */
package com.weldatec.file;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import com.weldatec.picosms.PicoSMS;
import com.weldatec.picosms.PreviewCanvas;

/**
 * JSR 75 (FileConnection) implementation of FileAccess, loaded by name: the
 * file browser of 'My Files' and 'Attach file'.
 */
class FileAccessImpl extends FileAccess implements CommandListener {
    /**
     * Commands are compared by identity in commandAction, so every screen must add these same
     * instances. Cancel and Back mean different things on the list than on a form or preview,
     * because the displayable decides the route.
     */
    private Command openCommand = new Command("Open", Command.ITEM, 1);

    private Command selectCommand = new Command("Select", Command.ITEM, 1);

    private Command launchCommand = new Command("Launch", Command.ITEM, 2);

    private Command detailsCommand = new Command("Details", Command.ITEM, 3);

    private Command renameCommand = new Command("Rename", Command.ITEM, 4);

    private Command deleteCommand = new Command("Delete", Command.ITEM, 5);

    private Command newFolderCommand = new Command("New folder", Command.SCREEN, 6);

    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 7);

    private Command backCommand = new Command("Back", Command.BACK, 8);

    /**
     * Ok applies a Rename or New folder form. Yes and No appear only on the delete confirmation,
     * and Yes applies it.
     */
    private Command okCommand = new Command("Ok", Command.OK, 1);

    private Command yesCommand = new Command("Yes", Command.OK, 1);

    private Command noCommand = new Command("No", Command.CANCEL, 2);

    private MIDlet midlet;

    private Display display;

    /** The attachment list (attach mode), or the screen My Files was opened from. */
    private List parent;

    /** My Files (true) or Attach file (false). */
    private boolean showFolders;

    /**
     * Form that, after an attach, gets nextCmd and has its "Attachments: " item rewritten. It may
     * be null, and then only the list gets the URL.
     */
    private Form nextForm;

    private Command nextCmd;

    /** Touchscreen interface: a list's select action needs the Open/Select command. */
    private boolean touchscreen;

    /**
     * When false, Delete skips the confirmation form and deletes at once.
     */
    private boolean confirmDeletions;

    /** The screen shown when the list was asked for; Cancel returns to it. */
    private Displayable previous;

    /** URL of the folder listed, null for the roots. */
    private String folder;

    /**
     * The List on screen for folder; commandAction treats only this displayable as the browser, so
     * any other screen's commands go to handleFormCommand.
     */
    private List browser;

    /** Rename, New folder or delete confirmation form. */
    private Form form;

    /** The command that opened the form. */
    private Command action;

    /** URL of the entry the form acts on. */
    private String target;

    /* Implement public abstract method of parent class */

    public final void showList(MIDlet midlet, Display display, List parent, boolean showFolders, Form nextForm,
            Command nextCmd, boolean touchscreen, boolean confirmDeletions) {
        this.midlet = midlet;
        this.display = display;
        this.parent = parent;
        this.showFolders = showFolders;
        this.nextForm = nextForm;
        this.nextCmd = nextCmd;
        this.touchscreen = touchscreen;
        this.confirmDeletions = confirmDeletions;
        // Captured before showFolder replaces the screen, so Cancel and an error before any list
        // exists both return to the caller.
        this.previous = display.getCurrent();
        // Cleared so that a failure listing the roots sends showError back to previous rather than
        // to a list from an earlier call.
        this.browser = null;
        showFolder(null);
    }

    public final InputStream openStream(String locationURL) {
        try {
            return Connector.openInputStream(locationURL);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * List a folder: its folders and files, or the roots when url is null.
     */
    private void showFolder(String url) {
        List list = new List((url == null) ? (showFolders ? "My Files" : "Attach file") : url.substring(7),
                List.IMPLICIT);

        try {
            Enumeration names;
            FileConnection fc = null;

            try {
                // Root names such as "card/" and folder entries from fc.list end in "/", which
                // later code uses to tell folders from files.
                if (url == null) {
                    names = FileSystemRegistry.listRoots();
                } else {
                    fc = (FileConnection) Connector.open(url);
                    names = fc.list();
                }

                while (names.hasMoreElements()) {
                    list.append((String) names.nextElement(), null);
                }
            } finally {
                if (fc != null) {
                    fc.close();
                }
            }
        } catch (Exception e) {
            showError(e);
            return;
        }

        if (showFolders) {
            list.addCommand(openCommand);
            list.addCommand(launchCommand);
            list.addCommand(detailsCommand);
            list.addCommand(renameCommand);
            list.addCommand(deleteCommand);

            // New folder needs a real folder URL, so the roots list lacks it; Back likewise
            // appears only below the roots.
            if (url != null) {
                list.addCommand(newFolderCommand);
            }
        } else {
            list.addCommand(selectCommand);
        }

        if (url != null) {
            list.addCommand(backCommand);
        }

        list.addCommand(cancelCommand);
        list.setCommandListener(this);
        // folder and browser are set only after a successful listing, so they describe the list on
        // screen.
        folder = url;
        browser = list;
        display.setCurrent(list);
    }

    public final void commandAction(Command c, Displayable d) {
        if (d != browser) {
            handleFormCommand(c, d);
            return;
        }

        // On keypad phones the select action acts as Open or Select. On touchscreen phones
        // SELECT_COMMAND matches no branch below and does nothing.
        if ((c == List.SELECT_COMMAND) && !touchscreen) {
            c = showFolders ? openCommand : selectCommand;
        }

        int index = browser.getSelectedIndex();
        String name = (index == -1) ? null : browser.getString(index);
        String url = (folder == null) ? "file:///" + name : folder + name;

        if (c == cancelCommand) {
            display.setCurrent(previous);
        } else if (c == backCommand) {
            int slash = folder.lastIndexOf('/', folder.length() - 2);
            showFolder((slash < 8) ? null : folder.substring(0, slash + 1));
        } else if (c == newFolderCommand) {
            showForm(c, folder, "New folder", new TextField("Folder name: ", null, 128, TextField.ANY));
        } else if (name == null) {
            return;
        } else if (((c == openCommand) || (c == selectCommand)) && url.endsWith("/")) {
            showFolder(url);
        } else if (c == selectCommand) {
            attach(url);
        } else if (c == openCommand) {
            open(url, name);
        } else if (c == launchCommand) {
            try {
                // Hands the file URL to the platform; any failure shows as an alert.
                midlet.platformRequest(url);
            } catch (Exception e) {
                showError(e);
            }
        } else if (c == detailsCommand) {
            showDetails(url, name);
        } else if (c == renameCommand) {
            // A folder's trailing slash is dropped from the suggested name, so the user edits only
            // the name.
            showForm(c, url, "Rename", new TextField("New name: ",
                    name.endsWith("/") ? name.substring(0, name.length() - 1) : name, 128, TextField.ANY));
        } else if (c == deleteCommand) {
            if (confirmDeletions) {
                showForm(c, url, "Confirm Action", new StringItem(null,
                        "Are you sure you want to delete '" + name + "'?"));
            } else {
                change(c, url, null);
            }
        }
    }

    private void handleFormCommand(Command c, Displayable d) {
        // Ok and Yes apply the pending action with the action and target saved by showForm. Delete
        // needs no text; the other actions read the form's single TextField.
        if ((c == okCommand) || (c == yesCommand)) {
            change(action, target, (action == deleteCommand) ? null : ((TextField) form.get(0)).getString());
        } else if (d instanceof PreviewCanvas) {
            display.setCurrent(((PreviewCanvas) d).getPrevious());
        } else {
            display.setCurrent(browser);
        }
    }

    /**
     * Picking a file in attach mode: its URL goes to the attachment list, and
     * the message form lists the attachments.
     */
    private void attach(String url) {
        parent.append(url, null);

        if (nextForm != null) {
            if (nextCmd != null) {
                nextForm.addCommand(nextCmd);
            }

            // Rebuilds the text from every entry of parent, one URL a line, so earlier attachments
            // stay listed.
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < parent.size(); i++) {
                sb.append(parent.getString(i) + "\n");
            }

            for (int i = 0; i < nextForm.size(); i++) {
                Item item = nextForm.get(i);

                // Only a StringItem with exactly this label is updated; a form without one keeps
                // its text.
                if ((item instanceof StringItem) && "Attachments: ".equals(item.getLabel())) {
                    ((StringItem) item).setText(sb.toString());
                }
            }

            PicoSMS.attachmentsPresent = true;
        }

        display.setCurrent(parent);
    }

    /**
     * An image full size, any other file as a read-only preview of its first
     * 1024 bytes.
     */
    private void open(String url, String name) {
        byte[] data;

        try {
            // Reads the whole file into memory in 1024-byte chunks, closing the stream even if a
            // read fails.
            InputStream in = Connector.openInputStream(url);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;

            try {
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            data = out.toByteArray();
        } catch (Exception e) {
            showError(e);
            return;
        }

        // The canvas gets the browser as its previous screen, which handleFormCommand uses for
        // Back.
        Displayable preview = new PreviewCanvas(browser, data, name);

        // When the canvas reports it did not load, a read-only TextBox shows at most the first
        // 1024 bytes in the platform's default encoding. A 2000-byte text therefore shows 1024
        // characters.
        if (!((PreviewCanvas) preview).isLoaded()) {
            preview = new TextBox(name, new String(data, 0, Math.min(data.length, 1024)), 1024,
                    TextField.ANY | TextField.UNEDITABLE);
        }

        preview.setTitle(name);
        preview.addCommand(backCommand);
        preview.setCommandListener(this);
        display.setCurrent(preview);
    }

    private void showDetails(String url, String name) {
        Form details = new Form(name);

        try {
            FileConnection fc = (FileConnection) Connector.open(url);

            try {
                // Gives "read write", "read " or "write" from the two flags; an empty result
                // becomes "none".
                String permissions = (fc.canRead() ? "read " : "") + (fc.canWrite() ? "write" : "");

                details.append(new StringItem("Permissions: ", ((permissions.length() == 0) ? "none" : permissions) + "\n"));
                // For a folder the size counts its contents including subfolders; for a file it is
                // the file's byte count.
                details.append(new StringItem("Size: ",
                        (fc.isDirectory() ? fc.directorySize(true) : fc.fileSize()) + " bytes\n"));
                details.append(new StringItem("Last modified: ", new Date(fc.lastModified()).toString() + "\n"));
            } finally {
                fc.close();
            }
        } catch (Exception e) {
            showError(e);
            return;
        }

        details.addCommand(backCommand);
        details.setCommandListener(this);
        display.setCurrent(details);
    }

    /**
     * action and target are kept in fields because the Ok or Yes press arrives later through
     * handleFormCommand.
     */
    private void showForm(Command action, String target, String title, Item item) {
        this.action = action;
        this.target = target;
        form = new Form(title);
        form.append(item);

        if (action == deleteCommand) {
            form.addCommand(yesCommand);
            form.addCommand(noCommand);
        } else {
            form.addCommand(okCommand);
            form.addCommand(cancelCommand);
        }

        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Delete, rename (to text) or create the folder named text, then list the
     * folder again.
     */
    private void change(Command action, String url, String text) {
        try {
            FileConnection fc = (FileConnection) Connector.open((action == newFolderCommand) ? url + text + "/" : url);

            try {
                if (action == deleteCommand) {
                    fc.delete();
                } else if (action == renameCommand) {
                    fc.rename(text);
                } else {
                    fc.mkdir();
                }
            } finally {
                fc.close();
            }
        } catch (Exception e) {
            showError(e);
            return;
        }

        // Relisting the same folder shows the change and replaces the form with a fresh browser.
        showFolder(folder);
    }

    private void showError(Exception e) {
        Alert alert = new Alert("Error", "PicoSMS failed to access this file: " + e.getMessage(), null,
                AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // FOREVER keeps the alert until dismissed. Afterwards the browser appears or, if no list
        // was built yet, the caller's screen.
        display.setCurrent(alert, (browser == null) ? previous : browser);
    }
}
