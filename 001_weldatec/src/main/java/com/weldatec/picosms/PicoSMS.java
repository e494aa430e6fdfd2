/*
 * A J2ME MIDlet that composes and sends SMS or MMS messages, keeps its own address book, places
 * phone calls, expands typing shortcuts, and shows settings, usage statistics and a built-in
 * guide. Every screen is held in a field, and the single commandAction routes each command by
 * comparing the source displayable against those fields. Fields such as smsReturnScreen,
 * listReturnScreen and alertReturnScreen record where to go back to. The constructor must run
 * first: it looks up the optional sending, contact-import, file and camera modules, then loads
 * contacts, settings and shortcuts from three RMS record stores, and startApp builds the main menu
 * from whichever modules were found. Recipients are picked on a shared list that the A-Z, 0-9 and
 * Most popular screens narrow and then copy their selection back into, and Send chooses between a
 * plain text send and a multimedia send from what the message contains.
 */
package com.weldatec.picosms;

import com.weldatec.contacts.ContactLoader;
import com.weldatec.file.FileAccess;
import com.weldatec.media.VideoHandler;
import com.weldatec.mms.SenderFactory;
import com.weldatec.sms.SmsSender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Serves as its own command listener for screens and for items, as the item state listener for
 * live shortcut expansion, and as the RecordComparator passed to enumerateRecords when contacts
 * and shortcuts are loaded, so its compare method decides their loaded order.
 */
public class PicoSMS extends MIDlet
    implements CommandListener, ItemCommandListener, ItemStateListener, RecordComparator
{
    /** SMS messages sent since the last reset. */
    public static long smsSinceReset = 0;

    /** SMS messages sent this month. */
    public static long smsThisMonth = 0;

    /** MMS messages sent since the last reset. */
    public static long mmsSinceReset = 0;

    /** MMS messages sent this month. */
    public static long mmsThisMonth = 0;

    /** List of recipients for the current message or phone call. */
    private List recipientList;

    /** Contacts to pre-select in the recipient list. */
    private Vector selectedContacts;

    /** When saving selection, store selected names. */
    private Vector selectedNames;

    /**
     * Main menu position as returned by append in startApp, like the other index fields below; an
     * entry that is left out gets -1, which no selected index can equal, so its branch in
     * commandAction cannot run.
     */
    private int myFilesIndex;

    private int contactsIndex;

    private int sendSmsIndex;

    private int phoneIndex;

    private int statisticsIndex;

    private int settingsIndex;

    private int usersGuideIndex;

    private int aboutIndex;

    private int tellFriendIndex;

    private int privacyIndex;

    /** The same for the entire application. */
    private static Display display;

    /** Displays list of attachments. */
    private List attachList;

    /** Camera screen used to snap a photo. */
    private MediaPlayerForm cameraCapture;

    /**
     * Locator handed to MediaPlayerForm, set by captureMedia to the image or the video capture
     * locator according to settings.captureImage.
     */
    private String captureUrl;

    /** Form to display statistics. */
    private Form statsForm;

    /** The contact list screen. */
    private List contactList = null;

    /** The main menu. */
    private List mainMenu = null;

    /** If the MIDlet was backgrounded, this is the displayable it was on. */
    private Displayable pausedScreen = null;

    /** The screen to return to when the contact form is cancelled. */
    private Displayable contactReturnScreen;

    /** The screen the contact form was opened from, if any. */
    private Displayable recipientReturnScreen;

    /** Form to display contact information. */
    private Form contactForm = null;

    /** Form to display settings. */
    private Form settingsForm = null;

    /** Shown when the application is locked with a password. */
    private Form lockForm = null;

    /** Form to display possible error messages. */
    private Form alertForm;

    /** The type of message displayed on the alertForm. */
    private byte pendingAction;

    /** The screen that was current when the alertForm was shown. */
    private Displayable alertReturnScreen;

    /** Form to ask confirmation from user. */
    private Form confirmForm;

    /** The type of confirmation displayed on confirmForm. */
    private byte confirmAction;

    /** Supported snapshot encodings of the phone, if any. */
    public static String videoEncodings = null;

    /** Displays information on the app's privacy. */
    private Form privacyForm;

    /** Form to display details on the application. */
    private Form aboutForm;

    /** Users guide help category display. */
    private List guideList;

    /** Help category display. */
    private Form guideTopicForm;

    /** Displays the most popular contacts. */
    private List popularList;

    /** Command to show the contacts ordered by popularity. */
    private static Command cmdMostPopular = new Command("Most popular", Command.SCREEN, 13);

    /** List of shortcuts. */
    private Vector shortcuts;

    /** Form letting the user edit a shortcut and its phrase. */
    private Form shortcutForm;

    /** Displays the text shortcuts. */
    private List shortcutList;

    /** Expand the shortcuts in a text field. */
    private static Command cmdExpandShortcuts = new Command("Expand shortcuts", Command.SCREEN, 100);

    /** Display the text shortcuts. */
    private static Command cmdShortcuts = new Command("Shortcuts", Command.SCREEN, 99);

    /** Creates a new shortcut. */
    private static Command cmdNewShortcut = new Command("New shortcut", Command.SCREEN, 99);

    /**
     * Opens the per-message delivery options form; showSmsForm adds it only when an MMS sender is
     * available.
     */
    private static Command cmdDeliveryOptions = new Command("Delivery options", Command.SCREEN, 12);

    /** Form to change the message priority. */
    private static Command cmdPriority = new Command("Priority", Command.SCREEN, 10);

    /** Import contacts from the phone contact list. */
    private static Command cmdImport = new Command("Import", Command.SCREEN, 99);

    /** Select the recipients of the message. */
    private static Command cmdSendTo = new Command("Send to", Command.SCREEN, 2);

    /** Send the message. */
    private static Command cmdSend = new Command("Send", Command.SCREEN, 11);

    /** A contacts sub-menu from which to pull phone numbers. */
    private static Command cmdContacts = new Command("Contacts", Command.SCREEN, 2);

    static {
        // Created but never added to any screen.
        new Command("Done", Command.SCREEN, 3);
    }

    /**
     * Yes and No on confirmForm; handleConfirmCommand decides what each does from confirmAction.
     */
    private static Command cmdYes = new Command("Yes", Command.SCREEN, 1);

    private static Command cmdNo = new Command("No", Command.SCREEN, 2);

    /** Reset the statistics counters. */
    private static Command cmdReset = new Command("Reset", Command.SCREEN, 2);

    /**
     * Save on both the contact form and the shortcut editor; commandAction tells them apart by the
     * displayable that raised it.
     */
    private static Command cmdSave = new Command("Save", Command.SCREEN, 2);

    /** Create a new contact. */
    private static Command cmdNewContactRef, cmdNewContact = new Command("New Contact", Command.SCREEN, 8);

    /** Select all recipients. */
    private static Command cmdSelectAll = new Command("Select all", Command.SCREEN, 11);

    /** Unselect all recipients. */
    private static Command cmdUnselectAll = new Command("Unselect all", Command.SCREEN, 12);

    /** Start the alphabetical search. */
    private static Command cmdAlpha = new Command("A-Z", Command.SCREEN, 13);

    /** Start the digit search. */
    private static Command cmdDigits = new Command("0-9", Command.SCREEN, 13);

    /** Initiate a phone call. */
    private static Command cmdPhone = new Command("Phone", Command.SCREEN, 10);

    /** Snap an image to include as part of the SMS message. */
    private static Command cmdSnapPhoto = new Command("Snap photo", Command.SCREEN, 1);

    /** Send an SMS to the selected contact. */
    private static Command cmdSendSms = new Command("Send SMS", Command.SCREEN, 9);

    /**
     * Deletes the highlighted contact or shortcut, going through a confirmation form first when
     * settings.confirmDelete is set.
     */
    private static Command cmdDelete = new Command("Delete", Command.SCREEN, 12);

    /**
     * Edit also stands in for a plain list selection on the contact and shortcut lists when
     * settings.requireSelect is off.
     */
    private static Command cmdEdit = new Command("Edit", Command.SCREEN, 11);

    /** Attach a file to the message. */
    private static Command cmdAttachFile = new Command("Attach file", Command.SCREEN, 1);

    /** Remove an attachment from list of files. */
    private static Command cmdRemove = new Command("Remove", Command.SCREEN, 2);

    /** Shows the list of attachments of the SMS message. */
    private static Command cmdRemoveAttachment = new Command("Remove attachment", Command.SCREEN, 2);

    /** Removes the image from the SMS message. */
    private static Command cmdRemoveImage = new Command("Remove image", Command.SCREEN, 2);

    /**
     * Ok and Cancel are shared by many screens, so their meaning depends on which displayable
     * commandAction receives with them.
     */
    private static Command cmdOk = new Command("Ok", Command.OK, 2);

    private static Command cmdCancel = new Command("Cancel", Command.CANCEL, 2);

    /** Generic list select command. */
    private static Command cmdSelect = new Command("Select", Command.SCREEN, 2);

    /**
     * Exit, on the main menu and the lock form, saves settings before notifyDestroyed.
     */
    private static Command cmdExit = new Command("Exit", "Quit", Command.EXIT, 99);

    private static Command cmdBack = new Command("Back", Command.BACK, 98);

    /** Opens a users guide topic. */
    private static Command cmdOpen = new Command("Open", Command.SCREEN, 12);

    /** The contact or shortcut being edited, null if a new one. */
    private Object selectedItem;

    /** Displays the alphabet for selection. */
    private List alphaList;

    /** Displays the subset of contacts beginning with the selected letter. */
    private List alphaSubList;

    /** Displays the digits for selection. */
    private List digitList;

    /** Displays the subset of contacts beginning with the selected digit. */
    private List digitSubList;

    /**
     * Fixed when a recipient list is created and reused by the A-Z, 0-9 and Most popular lists, so
     * those narrowed lists allow one pick (EXCLUSIVE) for the phone form and several (MULTIPLE)
     * for a message.
     */
    private boolean singleSelect;

    /**
     * When true, populateContacts leaves out contacts without a phone number; it is set for the
     * phone form and whenever no MMS sender exists.
     */
    private boolean phoneOnly;

    /** Form to display phone number to call. */
    private Form phoneForm;

    /** The screen to return to once the SMS or phone form is done. */
    private Displayable smsReturnScreen;

    /**
     * Static so the static showProgress can build it; each call replaces it with a new form
     * holding an indefinite, continuously running gauge.
     */
    private static Form progressForm;

    /** Form to display SMS header information and text. */
    private Form smsForm;

    /** The 'To' item of the SMS form. */
    private StringItem toItem = null;

    /**
     * Name of an attached image file; null for a camera snapshot, and that difference picks how
     * handleSmsFormCommand works out the image format.
     */
    private String imageName;

    /**
     * Priority choice, 0 High, 1 Normal, 2 Low; showSmsForm resets it to 1, and any other value
     * forces the multimedia send path.
     */
    private int priorityIndex;

    /**
     * Built on each Priority command; on Ok its choice is copied to priorityIndex and to the
     * Priority line of smsForm.
     */
    private Form priorityForm;

    /**
     * Null until the user opens Delivery options for the current message; once built, its two
     * choices override the saved readReport and anonymous defaults at send time.
     */
    private Form deliveryForm;

    /**
     * Set to false when the Attachments line shows None; decides whether cmdRemoveAttachment is
     * handed to the file browser.
     */
    public static boolean attachmentsPresent;

    /**
     * Tracks whether smsForm shows an image; captureMedia passes cmdRemoveImage to the camera
     * screen only while this is false.
     */
    public static boolean hasImage;

    /**
     * Bytes of the image attached to the current message; a non-null value forces the multimedia
     * send path, and clearImage and showSmsForm reset it to null.
     */
    public static byte[] imageBytes;

    /** User's contacts. */
    private Vector contacts = new Vector();

    /** The screen to return to once the recipient list is done. */
    private Displayable listReturnScreen;

    /** The list that the alphabetic, digit and popular lists narrow down. */
    private List currentList;

    /**
     * The command that opened the contact form; it decides whether fields are prefilled from
     * selectedItem and whether Save creates a new record.
     */
    private Command lastContactCommand;

    /**
     * Static so createTextField, createForm and saveSettings can read it; they dereference it, so
     * the constructor assigns it before any form is built.
     */
    private static MessageSettings settings;

    /**
     * Null when the contact import module cannot be found, in which case the Import command and
     * the first-visit import prompt are left out.
     */
    public static ContactLoader contactImporter = null;

    /**
     * Each loaded flag is set before its getInstance call, so a failed lookup is recorded as a
     * null module rather than retried by this check.
     */
    private boolean contactImporterLoaded = false;

    /**
     * Null when file access is unavailable; then My Files, the Attachments line and the Attach
     * file command are left out.
     */
    public static FileAccess fileBrowser = null;

    private boolean fileBrowserLoaded = false;

    /**
     * Needed for the Snap photo command and passed to MediaPlayerForm for the capture.
     */
    private static VideoHandler mediaSupport = null;

    private boolean mediaSupportLoaded = false;

    /**
     * With this and mmsSender both null, the send, contacts, statistics and tell-a-friend menu
     * entries are left out and isReachable reports no contact as reachable.
     */
    private static SmsSender smsSender = null;

    private boolean smsSenderLoaded = false;

    /**
     * This module enables priority, attachments, images, email recipients and delivery options;
     * without it, sending goes through smsSender alone.
     */
    private static SenderFactory mmsSender = null;

    private boolean mmsSenderLoaded = false;

    /** Set when contacts are imported from the 'Contacts' menu item. */
    private boolean fromContactsMenu;

    /**
     * Static copies of this, set in the constructor, so the static createForm and createTextField
     * can attach listeners.
     */
    private static ItemStateListener stateListener;

    private static ItemCommandListener commandListener;

    /**
     * Runs before startApp and prepares all shared state: static listeners, display, optional
     * modules, contacts, settings, shortcuts and the camera encodings.
     */
    public PicoSMS() {
        PicoSMS.stateListener = this;
        PicoSMS.commandListener = this;

        // Display is stored statically so the static showProgress can switch screens.
        display = Display.getDisplay(this);

        // Each optional module is looked up through its getInstance; a ClassNotFoundException
        // leaves it null, and the rest of the class checks for null to hide or skip what that
        // module would provide.
        if (!fileBrowserLoaded) {
            fileBrowserLoaded = true;

            try {
                fileBrowser = FileAccess.getInstance();
            } catch (ClassNotFoundException cnfe) {
                fileBrowser = null;
            }
        }

        if (!contactImporterLoaded) {
            contactImporterLoaded = true;

            try {
                contactImporter = ContactLoader.getInstance();
            } catch (ClassNotFoundException cnfe) {
                contactImporter = null;
            }
        }

        if (!mediaSupportLoaded) {
            mediaSupportLoaded = true;

            try {
                mediaSupport = VideoHandler.getInstance();
            } catch (ClassNotFoundException cnfe) {
                mediaSupport = null;
            }
        }

        if (!smsSenderLoaded) {
            smsSenderLoaded = true;

            try {
                smsSender = SmsSender.getInstance();
            } catch (ClassNotFoundException cnfe) {
                smsSender = null;
            }
        }

        if (!mmsSenderLoaded) {
            mmsSenderLoaded = true;

            try {
                mmsSender = SenderFactory.getInstance();
            } catch (ClassNotFoundException cnfe) {
                mmsSender = null;
            }
        }

        // Contacts come back ordered by compare, so by name, or by phone where the name is blank;
        // refreshContactList and deleteContact rely on the list rows following this vector's
        // order.
        loadContacts(this, contacts);

        settings = new MessageSettings();
        RecordStore store = null;

        // The settings are record 1 of their store and are read in the exact order saveSettings
        // writes them. Any exception, such as a missing store on first run, stops reading and
        // leaves the remaining fields as MessageSettings initialised them.
        try {
            store = RecordStore.openRecordStore("PicoSMSs", false);
            byte[] b = store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
            settings.password = dis.readUTF();
            settings.resetDate = dis.readLong();
            settings.maxCount = dis.readInt();
            settings.maxLength = dis.readInt();
            settings.encoding = dis.readUTF();
            settings.captureImage = dis.readBoolean();
            settings.requireSelect = dis.readBoolean();
            settings.confirmDelete = dis.readBoolean();
            settings.anonymous = dis.readBoolean();
            settings.readReport = dis.readBoolean();
            settings.shortcutsEnabled = dis.readBoolean();
        } catch (Exception ex) {
        } finally {
            closeRecords(null, store);
        }

        // Passing true lets a first run, where the shortcut store does not exist yet, seed the
        // default shortcuts.
        loadShortcuts(true);

        try {
            // The property lists snapshot encodings separated by spaces and is absent on devices
            // without the feature; handleSmsFormCommand uses its first entry to name a camera
            // image's format.
            videoEncodings = System.getProperty("video.snapshot.encodings");
        } catch (Exception ex) {
        }

        // A value that is empty after trimming is treated as absent, so the image format then
        // comes from cameraCapture.getImageFormat instead.
        if ((videoEncodings != null) && (((videoEncodings = videoEncodings.trim()) == null) || (videoEncodings.length() == 0))) {
            videoEncodings = null;
        }
    }

    /**
     * Builds the app's text fields. Text longer than maxSize is cut to fit, since TextField
     * rejects initial text over its capacity; for example 200 characters with maxSize 140 keep the
     * first 140. When shortcuts are enabled, the field also gets the Expand shortcuts command,
     * routed to commandAction(Command, Item).
     */
    public static TextField createTextField(String label, String text, int maxSize, int constraints) {
        if ((text != null) && (text.length() > maxSize)) {
            text = new String(text).substring(0, maxSize);
        }

        TextField tf = new TextField(label, text, maxSize, constraints);
        tf.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE);

        if (settings.shortcutsEnabled) {
            tf.addCommand(cmdExpandShortcuts);
            tf.setItemCommandListener(commandListener);
        }

        return tf;
    }

    /**
     * Shortcuts are expanded while typing only on forms built here while settings.shortcutsEnabled
     * is true; forms created before the setting changes keep their old behaviour.
     */
    public static Form createForm(String title) {
        Form form = new Form(title);

        if (settings.shortcutsEnabled) {
            form.setItemStateListener(stateListener);
        }

        return form;
    }

    /**
     * @param re Closed after use.
     * @param store Closed after use.
     */
    private static void closeRecords(RecordEnumeration re, RecordStore store) {
        // Both steps swallow every exception so the helper can sit in finally blocks; the
        // enumeration is destroyed before the store is closed, and either argument may be null.
        if (re != null) {
            try {
                re.destroy();
            } catch (Exception ex) {
            }
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Serialises the settings into one byte array in the same order the constructor reads them,
     * then stores it as record 1; a change to the field order or a new field has to be made in
     * both places together.
     */
    private static void saveSettings() {
        boolean success = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeUTF(settings.password);
            dos.writeLong(settings.resetDate);
            dos.writeInt(settings.maxCount);
            dos.writeInt(settings.maxLength);
            dos.writeUTF(settings.encoding);
            dos.writeBoolean(settings.captureImage);
            dos.writeBoolean(settings.requireSelect);
            dos.writeBoolean(settings.confirmDelete);
            dos.writeBoolean(settings.anonymous);
            dos.writeBoolean(settings.readReport);
            dos.writeBoolean(settings.shortcutsEnabled);
            dos.flush();
        } catch (IOException ex) {
            success = false;
        }

        // Nothing is written if serialising failed, so a partly built record cannot replace the
        // stored one.
        if (success) {
            RecordStore store = null;

            try {
                // Open the record store.
                store = RecordStore.openRecordStore("PicoSMSs", true);
                byte[] b = baos.toByteArray();

                // On a fresh store setRecord throws InvalidRecordIDException, and addRecord then
                // creates the first record, which RMS numbers 1, matching the getRecord(1) in the
                // constructor.
                try {
                    store.setRecord(1, b, 0, b.length);
                } catch (InvalidRecordIDException iri) {
                    store.addRecord(b, 0, b.length);
                }
            } catch (RecordStoreException ex) {
            } finally {
                closeRecords(null, store);
            }
        }
    }

    /**
     * A resume after pauseApp just returns to the remembered screen; a first start builds the main
     * menu and, if a password is set, shows the lock form in front of it.
     */
    public void startApp() {
        if (pausedScreen != null) {
            Display.getDisplay(this).setCurrent(pausedScreen);
            return;
        }

        // Entries are appended conditionally, so their positions vary by device; the index fields
        // record where each one landed for commandAction to compare against.
        mainMenu = new List("PicoSMS 2.3", List.IMPLICIT);

        // Without any message sender, the entries for sending, contacts, statistics and telling a
        // friend are left out and their indexes set to -1.
        if ((smsSender == null) && (mmsSender == null)) {
            sendSmsIndex = -1;
            contactsIndex = -1;
        } else {
            sendSmsIndex = mainMenu.append("Send SMS", null);
            contactsIndex = mainMenu.append("Contacts", null);
        }

        settingsIndex = mainMenu.append("Settings", null);
        phoneIndex = mainMenu.append("Phone", null);

        if (fileBrowser != null) {
            myFilesIndex = mainMenu.append("My Files", null);
        } else {
            myFilesIndex = -1;
        }

        if ((smsSender == null) && (mmsSender == null)) {
            statisticsIndex = -1;
        } else {
            statisticsIndex = mainMenu.append("Statistics", null);
        }

        usersGuideIndex = mainMenu.append("Users Guide", null);
        aboutIndex = mainMenu.append("About", null);

        if ((smsSender == null) && (mmsSender == null)) {
            tellFriendIndex = -1;
        } else {
            tellFriendIndex = mainMenu.append("Tell A Friend", null);
        }

        privacyIndex = mainMenu.append("Privacy", null);

        mainMenu.addCommand(cmdSelect);
        mainMenu.addCommand(cmdExit);
        mainMenu.setCommandListener(this);

        // A null or empty password means no lock; otherwise mainMenu is built but held back until
        // the lock form's Ok matches the password.
        if ((settings.password != null) && (settings.password.length() != 0)) {
            lockForm = createForm("PicoSMS Locked");
            lockForm.append(createTextField("PicoSMS password: ", null, 32, TextField.PASSWORD));

            lockForm.addCommand(cmdExit);
            lockForm.addCommand(cmdOk);
            lockForm.setCommandListener(this);

            display.setCurrent(lockForm);
            return;
        }

        display.setCurrent(mainMenu);
    }

    /**
     * The screen current at pause time is what startApp restores on resume.
     */
    public void pauseApp() {
        pausedScreen = Display.getDisplay(this).getCurrent();
    }

    /**
     * Saves settings on destruction; contacts and shortcuts are written to storage as they change,
     * so they need no step here.
     */
    public void destroyApp(boolean cond) {
        saveSettings();
    }

    /**
     * Runs when the alert form is acknowledged and uses the code showMessage stored in
     * pendingAction to pick the next screen; a code not listed here leaves the alert showing.
     */
    private void handlePendingAction() {
        switch (pendingAction) {
            // This is the code showMessageStatic posts. When the import was started from the
            // Contacts menu, an empty book opens the new-contact form, and otherwise the main
            // menu's current selection, the Contacts entry that started the import, is run again
            // to show the list.
            case -89:
                if (fromContactsMenu) {
                    if (contacts.size() == 0) {
                        commandAction(cmdNewContact, contactList);
                        return;
                    }

                    commandAction(cmdSelect, mainMenu);
                    return;
                }

                // An import started from the contact list's Import command refreshes that list and
                // then falls into the next case to show it.
                refreshContactList();

                // Fall through intentional.
            case -114:
            case -88:
                display.setCurrent(contactList);
                break;
            // These codes return to whatever screen was current when showMessage ran.
            case -113:
            case -111:
                display.setCurrent(alertReturnScreen);
                break;
            // -106 follows a camera start failure and -99 an empty message; both return to the
            // message form.
            case -106:
            case -99:
                display.setCurrent(smsForm);
                break;
            case -92:
                display.setCurrent(smsForm);
                break;
            case -91:
                display.setCurrent(alertReturnScreen);
                break;
            case -87:
                display.setCurrent(phoneForm);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the contact list from contacts in the same order, so a row index is also a contacts
     * index. Commands are re-added on each call, and adding a command a displayable already has
     * makes no change in MIDP.
     */
    private void refreshContactList() {
        if (contactList == null) {
            contactList = new List("Contacts", List.IMPLICIT);
        } else {
            contactList.deleteAll();
        }

        for (int i = 0; i < contacts.size(); i++) {
            ContactRecord cr = (ContactRecord) contacts.elementAt(i);
            contactList.append(cr.toRecordString(), null);
        }

        contactList.addCommand(cmdBack);
        contactList.addCommand(cmdEdit);
        // commandAction recognises the new-contact command on this list through cmdNewContactRef,
        // so the reference is set here before the command is added.
        cmdNewContactRef = cmdNewContact;
        contactList.addCommand(cmdPhone);

        // Send SMS appears only when some sender module exists.
        if ((smsSender != null) || (mmsSender != null)) {
            contactList.addCommand(cmdSendSms);
        }

        contactList.addCommand(cmdNewContactRef);
        contactList.addCommand(cmdDelete);

        if (contactImporter != null) {
            contactList.addCommand(cmdImport);
        }

        contactList.setCommandListener(this);
    }

    /**
     * Replaces the image line with None, clears the image state and the Remove image command, then
     * shows the message form again.
     */
    private void clearImage() {
        // The image line sits at index 3 when the Attachments line is present (file access
        // available) and at 2 otherwise, following the item order of showSmsForm.
        smsForm.set((fileBrowser == null) ? 2 : 3, new StringItem("Image: ", "None\n"));

        imageBytes = null;
        imageName = null;

        smsForm.removeCommand(cmdRemoveImage);

        hasImage = false;
        display.setCurrent(smsForm);
    }

    /**
     * @param prompt The string to display, formatted by the caller.
     */
    private void showConfirm(byte action, String prompt) {
        // Stores the action code that handleConfirmCommand later reads to give Yes and No their
        // meaning; a new form is built for each confirmation.
        confirmAction = action;

        display.getCurrent();
        confirmForm = createForm("Confirm Action");

        confirmForm.addCommand(cmdYes);
        confirmForm.addCommand(cmdNo);
        confirmForm.setCommandListener(this);

        confirmForm.append(prompt);
        display.setCurrent(confirmForm);
    }

    /**
     * @param returnScreen The screen to return to when the form is cancelled.
     * @param recipientReturnScreen The list the new contact is added to, if any.
     */
    private void showContactForm(Displayable returnScreen, Displayable recipientReturnScreen) {
        // The two screens decide where Cancel and Save lead in handleContactFormCommand.
        // lastContactCommand must already be set, and for an edit selectedItem must hold the
        // ContactRecord; for a new contact it is not read.
        this.contactReturnScreen = returnScreen;
        this.recipientReturnScreen = recipientReturnScreen;

        ContactRecord contact = (ContactRecord) selectedItem;
        contactForm = createForm((lastContactCommand == cmdEdit) ? "Edit Contact" : "New Contact");

        contactForm.append(createTextField("Display name: ",
                (lastContactCommand == cmdEdit) ? contact.name : null, 128, TextField.ANY));

        contactForm.append(createTextField("Email address: ",
                (lastContactCommand == cmdEdit) ? contact.email : null, 128, TextField.EMAILADDR));

        contactForm.append(createTextField("Phone number: ",
                (lastContactCommand == cmdEdit) ? contact.phone : null, 128, TextField.PHONENUMBER));

        contactForm.addCommand(cmdCancel);
        contactForm.addCommand(cmdSave);
        contactForm.setCommandListener(this);

        display.setCurrent(contactForm);
    }

    /**
     * Moves the selected elements to the top of the list.
     */
    private void moveSelectedToTop(List l) {
        // A null list or one with nothing selected is left as is; a getSelectedFlags failure keeps
        // count at -1, which also skips the move.
        if (l == null) {
            return;
        }

        int size = l.size();

        if (size > 0) {
            boolean[] selected = new boolean[size];
            int count = -1;

            try {
                count = l.getSelectedFlags(selected);
            } catch (Exception ex) {
            }

            if (count > 0) {
                int i = 0;

                // Move past selected items already at the top.
                while ((i < size) && selected[i]) {
                    i++;
                }

                // Move the next highlighted element to the top.
                while (i < size) {
                    // Moves the first selected row found below the already-selected top block to
                    // index 0, marks it selected, and recurses until no selected row sits below an
                    // unselected one. Example with flags no, yes, no, yes on rows a, b, c, d: b
                    // moves up giving b, a, c, d, then d moves up giving d, b, a, c, with both
                    // selected rows first.
                    if (selected[i]) {
                        String str = l.getString(i);
                        l.delete(i);
                        l.insert(0, str, null);
                        l.setSelectedIndex(0, true);

                        // Continue with the next one.
                        moveSelectedToTop(l);

                        break;
                    } else {
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Finds the entry in list that describes the same person; returns null when contact has no
     * name, phone or email, or when nothing matches.
     */
    private static ContactRecord findMatchingContact(ContactRecord contact, Vector list) {
        if ((contact != null) && (list != null)) {
            boolean email = (contact.email != null) && (contact.email.length() != 0);
            boolean phone = (contact.phone != null) && (contact.phone.length() != 0);
            boolean name = (contact.name != null) && (contact.name.length() != 0);

            if (email || phone || name) {
                int size = list.size();

                for (int i = 0; i < size; i++) {
                    ContactRecord mr = (ContactRecord) list.elementAt(i);
                    boolean matchName = false;
                    boolean matchPhone = false;
                    boolean matchEmail = false;

                    if (email && (contact.email.equals(mr.email))) {
                        matchEmail = true;
                    }

                    if (phone && (contact.phone.equals(mr.phone))) {
                        matchPhone = true;
                    }

                    if (name && (contact.name.equals(mr.name))) {
                        matchName = true;
                    }

                    // With both an email and a phone, both must match; with only one of them, that
                    // one must match; the name decides only when there is neither. For example a
                    // contact with phone 555 and no email matches any entry whose phone is 555,
                    // whatever its name or email.
                    if ((email && phone && matchEmail && matchPhone) ||
                            (email && matchEmail && !phone) ||
                            (phone && matchPhone && !email) ||
                            (name && matchName && !phone && !email)) {
                        return mr;
                    }
                }
            }
        }

        return null;
    }

    /**
     * @param contact Added to the in-memory and persistent contacts if it does not already exist.
     * @return If contact not already present, return true, otherwise return false.
     */
    private boolean addContact(ContactRecord contact) {
        // Adds the contact only when findMatchingContact finds no equivalent, so adding the same
        // person twice leaves one entry; a new entry is saved at once, which also assigns its
        // record ID.
        if (contact == null) {
            return false;
        }

        boolean found = (findMatchingContact(contact, contacts) != null);

        if (!found) {
            contacts.addElement(contact);
            saveContact(contact);
        }

        return !found;
    }

    /**
     * @param selected Vector of ContactRecords already selected. If one is found in 'contacts' list,
     * it must be pre-selected.
     */
    private void populateContacts(List list, Vector contacts, Vector selected, boolean phoneOnly) {
        // Appends a row for each contact with a phone number, or with an email when phoneOnly is
        // false, and preselects rows matching a contact in selected. A null selected vector makes
        // findMatchingContact return null, so nothing is preselected.
        for (int i = 0; i < contacts.size(); i++) {
            ContactRecord c = (ContactRecord) contacts.elementAt(i);

            // In phone-only mode contacts without a phone are skipped before the general check
            // below.
            if (phoneOnly && ((c.phone == null) || (c.phone.length() == 0))) {
                continue;
            }

            // The record must contain at least a phone number or email address.
            if (((c.phone != null) && (c.phone.length() != 0)) ||
                    (!phoneOnly && (c.email != null) && (c.email.length() != 0))) {
                int index = list.append(c.toRecordString(), null);

                // If this contact is in the current selection set, select it.
                if (findMatchingContact(c, selected) != null) {
                    list.setSelectedIndex(index, true);
                }
            }
        }
    }

    private void saveSelection(List list) {
        // Stores the text of each selected row so Cancel can restore the selection; the old
        // snapshot is cleared first, so a null or empty list leaves none.
        selectedNames = null;

        int size;

        if ((list == null) || ((size = list.size()) <= 0)) {
            return;
        }

        boolean[] selected = new boolean[size];
        int count;

        if ((count = list.getSelectedFlags(selected)) > 0) {
            selectedNames = new Vector();
            int found = 0;

            // Stops once as many rows as getSelectedFlags counted have been collected.
            for (int i = 0; (i < size) && (found < count); i++) {
                if (selected[i]) {
                    selectedNames.addElement(list.getString(i));
                    found++;
                }
            }
        }
    }

    private void restoreSelection(List list) {
        // With no snapshot nothing changes; otherwise each row is selected exactly when its text
        // is still in the snapshot, and every other row is unselected.
        if ((list == null) || (list.size() <= 0) || (selectedNames == null) || (selectedNames.size() <= 0)) {
            return;
        }

        int i = 0;
        int size = list.size();

        while ((i < size) && (selectedNames.size() > 0)) {
            String str = list.getString(i);
            int found = 0;
            int size2 = selectedNames.size();

            while ((found < size2) && !((str != null) && (str.equals(selectedNames.elementAt(found))))) {
                found++;
            }

            if (found < size2) {
                list.setSelectedIndex(i, true);
                // Removing a matched name means two identical rows need two saved names to both be
                // reselected; the snapshot is used up by this, so a later restore without a new
                // saveSelection returns early.
                selectedNames.removeElementAt(found);
            } else {
                list.setSelectedIndex(i, false);
            }

            i++;
        }

        while (i < size) {
            list.setSelectedIndex(i, false);
            i++;
        }
    }

    /**
     * Builds the list only when passed null, fixing singleSelect and phoneOnly at that time; later
     * calls with the same list only reorder and show it. A newly built list is returned without
     * being shown, which lets setupAttachments prepare it ahead of the Send to or Contacts
     * command.
     */
    private List showRecipientList(List list, Vector recipients, String title, boolean single, boolean phoneOnly) {
        boolean creating = false;

        if (list == null) {
            creating = true;
            this.singleSelect = single;
            this.phoneOnly = phoneOnly;

            list = new List(title, this.singleSelect ? Choice.EXCLUSIVE : Choice.MULTIPLE);
            list.addCommand(cmdNewContact);

            if (!singleSelect) {
                list.addCommand(cmdSelectAll);
                list.addCommand(cmdUnselectAll);
            }

            list.addCommand(cmdMostPopular);
            list.addCommand(cmdAlpha);
            list.addCommand(cmdDigits);
            list.addCommand(cmdCancel);
            list.addCommand(cmdOk);
            list.setCommandListener(this);

            populateContacts(list, contacts, recipients, phoneOnly);
        }

        // Both callers pass a title, so selected rows are gathered at the top each time the list
        // is prepared or reopened.
        if (title != null) {
            moveSelectedToTop(list);
        }

        // The snapshot taken here is what Cancel on the list restores, undoing selection changes
        // made since the list was opened.
        saveSelection(list);

        // A newly created list is only prepared here, not shown.
        if (!creating) {
            display.setCurrent(list);
        }

        return list;
    }

    /**
     * Reopens the prepared recipient list, or builds one if none exists, with selectedContacts
     * preselected.
     */
    private void showRecipients() {
        recipientList = showRecipientList(recipientList, selectedContacts, "To", false, false);
    }

    /**
     * Resets per-message state shared by the message and phone forms: a fresh attachment list and
     * a freshly built recipient list with the given contact preselected. Setting recipientList to
     * null first forces showRecipientList to rebuild rather than reuse the previous message's
     * list.
     */
    private void setupAttachments(Form returnScreen, boolean singleRecipient, ContactRecord contact) {
        attachList = new List("Attached files", List.IMPLICIT);

        attachList.addCommand(cmdAttachFile);
        attachList.addCommand(cmdRemove);
        attachList.addCommand(cmdOk);

        attachList.setCommandListener(this);

        recipientList = null;

        if (contact == null) {
            selectedContacts = null;
        } else {
            selectedContacts = new Vector();
            selectedContacts.addElement(contact);
        }

        // Phone-only filtering applies to the single-pick phone form and whenever MMS is
        // unavailable, since getRecipients addresses an email only when an MMS sender exists.
        recipientList = showRecipientList(recipientList, selectedContacts, "To", singleRecipient,
                singleRecipient || (mmsSender == null));

        // listReturnScreen is where the recipient list's Ok and Cancel lead.
        listReturnScreen = returnScreen;
    }

    /**
     * Remembers the calling screen for Cancel and prefills the number from contact when one is
     * given.
     */
    private void showPhoneForm(ContactRecord contact) {
        smsReturnScreen = display.getCurrent();
        phoneForm = createForm("Phone");

        phoneForm.append(createTextField("Phone #: ", (contact == null) ? null : contact.phone, 32, TextField.PHONENUMBER));

        setupAttachments(phoneForm, true, contact);

        phoneForm.addCommand(cmdContacts);
        phoneForm.addCommand(cmdPhone);
        phoneForm.addCommand(cmdCancel);

        phoneForm.setCommandListener(this);
        display.setCurrent(phoneForm);
    }

    /**
     * Builds a new message form on each call. Items are appended in a fixed order that other code
     * indexes into: Msg at 0, Priority at 1 when MMS exists, Attachments next when MMS and file
     * access exist, then Image when MMS exists, and To last.
     */
    private void showSmsForm(ContactRecord c, String toAddress, byte[] image, String text) {
        // State from any earlier message is cleared so its delivery options, priority and image do
        // not carry over.
        deliveryForm = null;
        // Normal priority.
        priorityIndex = 1;

        imageName = null;
        imageBytes = null;
        smsReturnScreen = display.getCurrent();
        smsForm = createForm("Send SMS");

        // Text to optionally autofill the Msg: field with.
        smsForm.append(createTextField("Msg: ", text, settings.maxLength, TextField.ANY));

        if (mmsSender != null) {
            StringItem item = new StringItem("Priority: ", null);

            // priorityIndex was just set to 1, so this line starts as Normal; the priority form's
            // Ok later rewrites it.
            item.setText(((priorityIndex == 0) ? "High" :
                    ((priorityIndex == 1) ? "Normal" : "Low")) + "\n");

            smsForm.append(item);
        }

        if ((mmsSender != null) && (fileBrowser != null)) {
            StringItem item = new StringItem("Attachments: ", null);
            attachmentsPresent = false;
            item.setText("None\n");
            smsForm.addCommand(cmdAttachFile);
            smsForm.append(item);
        }

        // Snap photo needs both MMS and the camera module.
        if (mmsSender != null) {
            if (mediaSupport != null) {
                smsForm.addCommand(cmdSnapPhoto);
            }

            // imageBytes was cleared above, so a new message starts with the None image line and
            // hasImage false.
            if (imageBytes == null) {
                smsForm.append(new StringItem("Image: ", "None\n"));
                hasImage = false;
            } else {
                try {
                    smsForm.append(new ImageItem("Image: ", Image.createImage(imageBytes, 0, imageBytes.length),
                            ImageItem.LAYOUT_DEFAULT, "[image]"));

                    smsForm.addCommand(cmdRemoveImage);
                    hasImage = true;
                } catch (Exception ex) {
                    imageBytes = null;
                }
            }
        }

        // To stays the last item because handleListCommand deletes the last item and appends a
        // rebuilt To line in its place.
        toItem = new StringItem("To: ", null);

        // If a contact supplied at call, add to recipient list.
        if (c != null) {
            toItem.setText(c.toRecordString() + "\n");
        } else {
            toItem.setText("None\n");
        }

        smsForm.append(toItem);

        // Also rebuilds recipientList with c preselected, so the To line and the list agree when
        // the form opens.
        setupAttachments(smsForm, false, c);

        if (mmsSender != null) {
            smsForm.addCommand(cmdPriority);
        }

        smsForm.addCommand(cmdSendTo);

        listReturnScreen = smsForm;

        // Without attachment support the list is dropped, and the send code treats a null list as
        // having no files.
        if ((mmsSender == null) || (fileBrowser == null)) {
            attachList = null;
        }

        smsForm.addCommand(cmdCancel);

        if (mmsSender != null) {
            smsForm.addCommand(cmdDeliveryOptions);
        }

        smsForm.addCommand(cmdSend);

        smsForm.setCommandListener(this);
        display.setCurrent(smsForm);
    }

    /**
     * Rebuilt from shortcuts on every call so it reflects the latest load or delete; Edit and
     * Delete are offered only when there is a row to act on.
     */
    private void showShortcuts() {
        shortcutList = new List("Typing Shortcuts", List.IMPLICIT);
        int size = shortcuts.size();

        for (int i = 0; i < size; i++) {
            RecipientInfo ri = (RecipientInfo) shortcuts.elementAt(i);
            shortcutList.append(ri.shortcut, null);
        }

        shortcutList.addCommand(cmdBack);
        shortcutList.addCommand(cmdNewShortcut);

        if (shortcutList.size() > 0) {
            shortcutList.addCommand(cmdEdit);
            shortcutList.addCommand(cmdDelete);
        }

        shortcutList.setCommandListener(this);
        display.setCurrent(shortcutList);
    }

    /**
     * Ok reads the settings form back by item index, in the same order the main menu's Settings
     * branch appends the items, so the two must change together; it then saves and returns to the
     * menu.
     */
    private void handleSettingsCommand(Command c) {
        if (c == cmdCancel) {
            display.setCurrent(mainMenu);
        } else if (c == cmdOk) {
            // Index 0 is the password, 1 to 3 the single check boxes, 4 the max length when any
            // sender exists, and 5 to 7 the encoding, capture mode and delivery options when MMS
            // exists.
            settings.password = ((TextField) settingsForm.get(0)).getString();

            ChoiceGroup cg = (ChoiceGroup) settingsForm.get(1);
            settings.requireSelect = cg.isSelected(0);

            cg = (ChoiceGroup) settingsForm.get(2);
            settings.confirmDelete = cg.isSelected(0);

            cg = (ChoiceGroup) settingsForm.get(3);
            settings.shortcutsEnabled = cg.isSelected(0);

            // The length and MMS items are read only under the same conditions that appended them.
            if ((mmsSender != null) || (smsSender != null)) {
                try {
                    settings.maxLength = Integer.parseInt(((TextField) settingsForm.get(4)).getString());
                } catch (NumberFormatException nfe) {
                    // A non-numeric or non-positive length falls back to 140; for example 0 parses
                    // fine but is then replaced by 140.
                    settings.maxLength = 140;
                }

                if (settings.maxLength <= 0) {
                    settings.maxLength = 140;
                }

                if (mmsSender != null) {
                    settings.encoding = ((TextField) settingsForm.get(5)).getString();
                    cg = (ChoiceGroup) settingsForm.get(6);
                    // Choice 0 is video and 1 is image, so captureImage is true only for the image
                    // choice.
                    settings.captureImage = cg.getSelectedIndex() == 1;

                    cg = (ChoiceGroup) settingsForm.get(7);
                    settings.readReport = cg.isSelected(0);
                    settings.anonymous = cg.isSelected(1);
                }
            }

            saveSettings();
            display.setCurrent(mainMenu);
        } else if (c == cmdShortcuts) {
            showShortcuts();
        }
    }

    /**
     * Bumps the use count of the stored contact that matches cr and saves it; an address with no
     * matching contact is not counted.
     */
    private void incrementUsage(ContactRecord cr) {
        ContactRecord match;

        if ((match = findMatchingContact(cr, contacts)) != null) {
            match.useCount++;
            saveContact(match);
        }
    }

    /**
     * Opens the camera screen, which is given smsForm to return to. If startPlayer reports an
     * error string, it is shown with code -106, which leads back to the message form.
     */
    private void captureMedia() {
        if (settings.captureImage) {
            captureUrl = "capture://image";
        } else {
            captureUrl = "capture://video";
        }

        cameraCapture = new MediaPlayerForm(display, captureUrl, smsForm, false, mediaSupport,
                hasImage ? null : cmdRemoveImage);
        cameraCapture.setCommandListener(this);
        display.setCurrent(cameraCapture);

        String msg = cameraCapture.startPlayer();

        if (msg != null) {
            showMessage((byte) -106, (byte) 3, msg);
        } else {
            display.setCurrent(cameraCapture);
        }
    }

    /**
     * Handles every command raised on the message form, from cancelling and sending to
     * attachments, camera, priority and delivery options.
     */
    private void handleSmsFormCommand(Command c) {
        if (c == cmdCancel) {
            String text = ((TextField) smsForm.get(0)).getString();

            // An empty message is abandoned at once; one with text goes through confirmation code
            // 10.
            if ((text == null) || (text.length() == 0)) {
                display.setCurrent(smsReturnScreen);
            } else {
                showConfirm((byte) 10, "Are you sure you want to cancel out of this SMS message?");
            }
        } else if (c == cmdSendTo) {
            showRecipients();
        } else if (c == cmdSend) {
            // getRecipients also bumps and saves the use count of each contact it turns into an
            // address.
            Vector recipients = getRecipients();

            if (recipients.size() == 0) {
                showMessage((byte) -111, (byte) 3, "Missing recipient(s). Select 'Send to' and select recipient(s)");
            } else {
                String text = ((TextField) smsForm.get(0)).getString();

                if ((text == null) || (text.length() == 0)) {
                    showMessage((byte) -99, (byte) 3, "'Msg' field is empty");
                } else {
                    boolean readReport = settings.readReport;
                    boolean anonymous = settings.anonymous;

                    // Options chosen on this message's delivery form win over the saved defaults;
                    // choice 0 is the read report and 1 anonymous sending.
                    if (deliveryForm != null) {
                        ChoiceGroup cg = (ChoiceGroup) deliveryForm.get(0);
                        readReport = cg.isSelected(0);
                        anonymous = cg.isSelected(1);
                    }

                    List files = attachList;
                    int priority = priorityIndex;

                    showProgress("Sending message...");
                    // An email-only recipient needs the multimedia path, since only it is given
                    // the email flag.
                    boolean hasEmail = hasEmailOnlyRecipient(recipients);

                    // The plain text path is taken when there is no MMS sender, or when nothing
                    // needs MMS: no files, no image, no email-only recipient, Normal priority, and
                    // neither read report nor anonymous sending. For example plain text to two
                    // phone numbers at Normal priority goes through mmsSender.sendText with the
                    // configured encoding.
                    if ((mmsSender == null) || ((files == null) || (files.size() <= 0)) && (imageBytes == null) && !hasEmail &&
                            (priority == 1) && !readReport && !anonymous) {
                        // Without MMS, smsSender sends the text; with neither sender nothing is
                        // sent by this call.
                        if (mmsSender == null) {
                            if (smsSender != null) {
                                smsSender.send(display, recipients, text, smsReturnScreen, smsForm);
                            }
                        } else {
                            mmsSender.sendText(display, recipients, text, settings.encoding, smsReturnScreen, smsForm);
                        }

                        return;
                    }

                    // The image format is worked out only when an image is attached; otherwise
                    // null is passed on.
                    String imageFormat = null;

                    if (imageBytes != null) {
                        if (imageName == null) {
                            if (videoEncodings == null) {
                                imageFormat = cameraCapture.getImageFormat();
                            } else {
                                // For a camera snapshot with an encodings property, the first
                                // space-separated entry is taken, only the part after '=' kept and
                                // an image/ prefix dropped. For example encoding=image/jpeg
                                // encoding=image/png gives encoding=image/jpeg, then image/jpeg,
                                // then jpeg; a bare image/ becomes jpg.
                                int indexOf = videoEncodings.indexOf(' ');

                                if (indexOf == -1) {
                                    imageFormat = new String(videoEncodings).trim();
                                } else {
                                    imageFormat = new String(videoEncodings.substring(0, indexOf)).trim();
                                }

                                indexOf = imageFormat.indexOf('=');

                                if (indexOf != -1) {
                                    imageFormat = imageFormat.substring(indexOf + 1).trim();
                                }

                                if (imageFormat.startsWith("image/") || imageFormat.startsWith("IMAGE/")) {
                                    if (imageFormat.length() > 6) {
                                        imageFormat = imageFormat.substring(6);
                                    } else {
                                        imageFormat = "jpg";
                                    }
                                }
                            }
                        } else {
                            // For a picked file the format is the lower-cased extension, cut at
                            // any '('. For example Photo.PNG (2) gives png (2) and then png, while
                            // a name with no dot, or ending in a dot, gives jpg.
                            if (((imageName != null) && (imageName.length() != 0))) {
                                String s = new String(imageName.toLowerCase());
                                int lastIndexOf = s.lastIndexOf('.');

                                if ((lastIndexOf == -1) || (lastIndexOf + 1 >= s.length())) {
                                    imageFormat = "jpg";
                                } else {
                                    imageFormat = s.substring(lastIndexOf + 1);

                                    int indexOf = imageFormat.indexOf('(');

                                    if (indexOf != -1) {
                                        imageFormat = imageFormat.substring(0, indexOf).trim();
                                    }
                                }
                            } else {
                                imageFormat = "jpg";
                            }
                        }
                    }

                    // Everything else goes through sendMultimedia with the file browser,
                    // attachment list, image bytes and derived format.
                    mmsSender.sendMultimedia(display, fileBrowser, recipients, hasEmail, text,
                            priority, readReport, anonymous, settings.encoding, files, imageBytes, imageFormat,
                            smsReturnScreen, smsForm);
                }
            }
        } else if (c == cmdAttachFile) {
            // Hands attachList and smsForm to the file browser; cmdRemoveAttachment is passed only
            // while attachmentsPresent is false, and null otherwise.
            fileBrowser.showList(this, display, attachList, false, smsForm,
                    attachmentsPresent ? null : cmdRemoveAttachment, settings.requireSelect, settings.confirmDelete);
        } else if (c == cmdSnapPhoto) {
            // An existing image is replaced only after confirmation code 11.
            if (imageBytes == null) {
                captureMedia();
            } else {
                showConfirm((byte) 11, "This will replace the current image, proceed?");
            }
        } else if (c == cmdRemoveAttachment) {
            if (attachList != null) {
                display.setCurrent(attachList);
            }
        } else if (c == cmdRemoveImage) {
            if (settings.confirmDelete) {
                showConfirm((byte) 24, "Are you sure you want to remove this image?");
            } else {
                clearImage();
            }
        } else if (c == cmdPriority) {
            // A new priority form is built each time, preselecting the current priorityIndex.
            priorityForm = createForm("Message Priority");
            ChoiceGroup cg = new ChoiceGroup("Message priority: ", Choice.EXCLUSIVE,
                    new String[]{"High", "Normal", "Low"}, null);
            cg.setSelectedIndex(priorityIndex, true);
            priorityForm.append(cg);

            priorityForm.addCommand(cmdOk);
            priorityForm.addCommand(cmdCancel);
            priorityForm.setCommandListener(this);
            display.setCurrent(priorityForm);
        } else if (c == cmdDeliveryOptions) {
            // Built once per message and kept, so reopening it shows the choices made earlier;
            // showSmsForm clears it for the next message.
            if (deliveryForm == null) {
                deliveryForm = createForm("Delivery options");
                ChoiceGroup cg = new ChoiceGroup("Delivery options", Choice.MULTIPLE,
                        new String[]{"Get notified when message is read", "Send anonymously"}, null);
                cg.setSelectedIndex(0, settings.readReport);
                cg.setSelectedIndex(1, settings.anonymous);
                deliveryForm.append(cg);

                deliveryForm.addCommand(cmdOk);
                deliveryForm.setCommandListener(this);
            }

            display.setCurrent(deliveryForm);
        }
    }

    /**
     * Ok returns to the form, Remove drops the highlighted file and rewrites the form's
     * Attachments line, and Attach file reopens the file browser on the same list.
     */
    private void handleAttachmentCommand(Command c) {
        if (c == cmdOk) {
            display.setCurrent(listReturnScreen);
        } else if (c == cmdRemove) {
            int index = attachList.getSelectedIndex();

            if (index != -1) {
                attachList.delete(index);
            }

            if (listReturnScreen == smsForm) {
                // Item 2 is the Attachments line, which exists whenever showSmsForm keeps
                // attachList, because both need MMS and file access.
                StringItem si = (StringItem) smsForm.get(2);
                StringBuffer sb = new StringBuffer();
                int size;

                // When the last file is removed the line returns to None and the Remove attachment
                // command is dropped; otherwise it lists one file name per line.
                if ((size = attachList.size()) == 0) {
                    sb.append("None\n");
                    attachmentsPresent = false;
                    smsForm.removeCommand(cmdRemoveAttachment);
                } else {
                    for (int i = 0; i < size; i++) {
                        sb.append(attachList.getString(i) + "\n");
                    }
                }

                si.setText(sb.toString());
                display.setCurrent(smsForm);
            }
        } else if (c == cmdAttachFile) {
            fileBrowser.showList(this, display, attachList, false, null, null, settings.requireSelect, settings.confirmDelete);
        } else if (c == cmdCancel) {
            display.setCurrent(smsForm);
        }
    }

    /**
     * The import runs on its own thread behind a progress screen; fromContactsMenu is kept for
     * handlePendingAction to decide where to go once the import message is acknowledged.
     */
    private void importContacts(boolean fromContactsMenu) {
        showProgress("Importing contacts...");
        this.fromContactsMenu = fromContactsMenu;
        ContactImportTask task = new ContactImportTask(this);
        new Thread(task).start();
    }

    /**
     * Deletes the highlighted contact from storage and memory, then shows the list again, or the
     * main menu when the book is now empty.
     */
    private void deleteContact() {
        RecordStore store = null;

        try {
            // Open the persistent record store.
            store = RecordStore.openRecordStore("PicoSMSc", false);

            // The row index doubles as the contacts index because refreshContactList builds the
            // list in contacts order.
            ContactRecord cr = (ContactRecord) contacts.elementAt(contactList.getSelectedIndex());
            store.deleteRecord(cr.recordId);
        } catch (RecordStoreException rse) {
        } finally {
            closeRecords(null, store);
            // The in-memory entry is removed in finally, so it leaves the vector even when the
            // store could not be opened.
            contacts.removeElementAt(contactList.getSelectedIndex());
        }

        refreshContactList();

        if (contacts.size() > 0) {
            display.setCurrent(contactList);
        } else {
            display.setCurrent(mainMenu);
        }
    }

    /**
     * Exact match ignoring case: equal lengths plus regionMatches with case ignored, so OMW finds
     * omw but om does not. Returns the first match, or null.
     */
    private RecipientInfo findShortcut(String shortcut) {
        RecipientInfo ri = null;

        if (shortcuts != null) {
            for (Enumeration en = shortcuts.elements(); en.hasMoreElements();) {
                ri = (RecipientInfo) en.nextElement();

                if ((ri == null) || (shortcut.length() != ri.shortcut.length())
                        || !shortcut.regionMatches(true, 0, ri.shortcut, 0, shortcut.length())) {
                    continue;
                }

                return ri;
            }
        }

        return null;
    }

    /**
     * Looks up the highlighted shortcut by its text, removes it from storage and memory, then
     * rebuilds the shortcut list.
     */
    private void deleteShortcut() {
        String text = shortcutList.getString(shortcutList.getSelectedIndex());
        RecipientInfo ri = findShortcut(text);

        if (ri != null) {
            // Open the persistent record store, remove from the storage and the reference list.
            RecordStore rs = null;

            try {
                rs = RecordStore.openRecordStore("PicoSMSy", false);
                rs.deleteRecord(ri.recordId);
            } catch (RecordStoreException rse) {
            } finally {
                closeRecords(null, rs);
                shortcuts.removeElement(ri);
            }
        }

        showShortcuts();
    }

    /**
     * Routes Yes and No by the code given to showConfirm: 2 deletes a contact, 10 abandons a
     * message, 11 replaces the image, 13 imports contacts, 24 removes the image and 27 deletes a
     * shortcut.
     */
    private void handleConfirmCommand(Command c) {
        switch (confirmAction) {
            case 2:
                if (c == cmdNo) {
                    display.setCurrent(contactList);
                } else if (c == cmdYes) {
                    deleteContact();
                }

                break;
            case 10:
                if (c == cmdNo) {
                    display.setCurrent(smsForm);
                } else if (c == cmdYes) {
                    display.setCurrent(smsReturnScreen);
                }

                break;
            // For code 11 any command other than No starts the camera.
            case 11:
                if (c == cmdNo) {
                    display.setCurrent(smsForm);
                } else {
                    captureMedia();
                }

                break;
            // Declining the import on an empty book goes straight to the new-contact form.
            case 13:
                if (c == cmdYes) {
                    importContacts(true);
                } else if (c == cmdNo) {
                    commandAction(cmdNewContact, contactList);
                }

                break;
            case 24:
                if (c == cmdYes) {
                    clearImage();
                } else if (c == cmdNo) {
                    display.setCurrent(smsForm);
                }

                break;
            case 27:
                if (c == cmdYes) {
                    deleteShortcut();
                } else if (c == cmdNo) {
                    display.setCurrent(shortcutList);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Replaces shortcuts with the stored ones, ordered by compare on the shortcut text.
     */
    private void loadShortcuts(boolean create) {
        shortcuts = new Vector();
        RecordStore store = null;
        RecordEnumeration re = null;

        try {
            store = RecordStore.openRecordStore("PicoSMSy", false);
            re = store.enumerateRecords(null, this, false);

            while (re.hasNextElement()) {
                RecipientInfo ri = new RecipientInfo();
                ri.recordId = re.nextRecordId();
                byte[] b = store.getRecord(ri.recordId);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
                ri.shortcut = dis.readUTF();
                ri.phrase = dis.readUTF();
                shortcuts.addElement(ri);
            }
        } catch (RecordStoreNotFoundException ex) {
            // On first run the store is missing: three defaults are written, which creates it, and
            // loading runs once more with create false so a further missing store does not recurse
            // again.
            if (create) {
                saveShortcut(-1, "omw", "On my way");
                saveShortcut(-1, "lu", "Love you");
                saveShortcut(-1, "bts", "Be there soon");
                loadShortcuts(false);
            }
        } catch (Exception ex) {
        } finally {
            // Any other failure keeps the shortcuts read so far; the enumeration and store are
            // closed either way.
            closeRecords(re, store);
        }
    }

    /**
     * @param contacts Vector to populate.
     */
    private static void loadContacts(RecordComparator sorter, Vector contacts) {
        // Reads every record of the contact store into the given vector in the order sorter gives;
        // any failure keeps the contacts read so far. It fills whatever vector it is given, which
        // lets showMostPopular load a separate copy.
        RecordStore store = null;
        RecordEnumeration re = null;

        try {
            // Open the record store.
            store = RecordStore.openRecordStore("PicoSMSc", false);
            re = store.enumerateRecords(null, sorter, false);

            // Begin the enumeration.
            while (re.hasNextElement()) {
                int index = re.nextRecordId();
                byte[] b = store.getRecord(index);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));

                ContactRecord cr = new ContactRecord();
                cr.recordId = index;
                cr.name = dis.readUTF();
                cr.phone = dis.readUTF();

                // Older records may lack the email address and usage count.
                try {
                    cr.email = dis.readUTF();
                    cr.useCount = dis.readInt();
                } catch (Exception ex) {
                }

                contacts.addElement(cr);
            }
        } catch (Exception rse) {
        } finally {
            closeRecords(re, store);
        }
    }

    /**
     * Writes name, phone, email and use count in the order loadContacts reads them, with nulls
     * stored as empty strings. A recordId of -1 adds a new record and stores its new ID on the
     * contact, so later saves update it in place.
     */
    private static void saveContact(ContactRecord cr) {
        boolean success = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            if (cr.name == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(cr.name);
            }

            if (cr.phone == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(cr.phone);
            }

            if (cr.email == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(cr.email);
            }

            dos.writeInt(cr.useCount);
        } catch (IOException ioe) {
            success = false;
        }

        if (success) {
            RecordStore store = null;

            try {
                // Open the record store.
                store = RecordStore.openRecordStore("PicoSMSc", true);
                byte[] b = baos.toByteArray();

                if (cr.recordId != -1) {
                    store.setRecord(cr.recordId, b, 0, b.length);
                } else {
                    cr.recordId = store.addRecord(b, 0, b.length);
                }
            } catch (Exception ex) {
            } finally {
                closeRecords(null, store);
            }
        }
    }

    /**
     * Cancel returns to where the form was opened from; Save validates and stores the contact,
     * refreshes the list, then goes to the contact list or, when opened from the recipient list,
     * back to that list with the new contact selected.
     */
    private void handleContactFormCommand(Command c) {
        if (c == cmdCancel) {
            // Opened from the contact list there is no return screen, and an empty book goes back
            // to the main menu; from the recipient list, its saved selection is restored first.
            if (contactReturnScreen == null) {
                if (contactList.size() == 0) {
                    display.setCurrent(mainMenu);
                } else {
                    display.setCurrent(contactList);
                }
            } else {
                restoreSelection(recipientList);
                display.setCurrent(contactReturnScreen);
            }
        } else if (c == cmdSave) {
            ContactRecord contact;

            if (lastContactCommand == cmdNewContact) {
                contact = new ContactRecord();
            } else {
                contact = (ContactRecord) selectedItem;
            }

            // Parentheses in the name become spaces and the ends are trimmed; for example Sam
            // (work) becomes Sam  work.
            contact.name = stripParentheses(this, ((TextField) contactForm.get(0)).getString());
            contact.email = ((TextField) contactForm.get(1)).getString();
            contact.phone = ((TextField) contactForm.get(2)).getString();

            // A contact needs an email or a phone; with neither, message -91 returns to this form
            // so the entry can be corrected.
            if ((contact.email == null) || (contact.email.length() == 0)) {
                if ((contact.phone == null) || (contact.phone.length() == 0)) {
                    showMessage((byte) -91, (byte) 3, "You must specify at least an email address or phone number for each contact");
                    return;
                }
            }

            saveContact(contact);

            // Only a new contact is appended; an edited one is the same object already held in
            // contacts.
            if (lastContactCommand == cmdNewContact) {
                contacts.addElement(contact);
            }

            refreshContactList();

            if (recipientReturnScreen == null) {
                display.setCurrent(contactList);
            } else {
                String newRecord = contact.toRecordString();
                int index = -1;

                // The new contact is also appended to the open recipient list and, when the form
                // came from that list, selected and shown again.
                if (recipientList != null) {
                    index = recipientList.append(newRecord, null);
                }

                if (recipientReturnScreen == recipientList) {
                    recipientList.setSelectedIndex(index, true);
                    showRecipients();
                }
            }
        }
    }

    /**
     * Public and static so code outside this class can show it; each call replaces the screen with
     * a new indefinite gauge labelled with text.
     */
    public static void showProgress(String text) {
        progressForm = new Form("Progress");
        progressForm.append(new Gauge(text, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));

        display.setCurrent(progressForm);
    }

    /**
     * Builds a ContactRecord from each address string and returns true at the first one that has
     * an email but no phone; null or empty input gives false.
     */
    private static boolean hasEmailOnlyRecipient(Vector recipients) {
        if ((recipients != null) && (recipients.size() > 0)) {
            for (int i = 0, size = recipients.size(); i < size; i++) {
                ContactRecord cr = new ContactRecord((String) recipients.elementAt(i));

                if ((cr.email != null) && (cr.email.length() != 0) && ((cr.phone == null) || (cr.phone.length() == 0))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Titles the topic form after the highlighted guide entry; its Back returns to the guide list.
     */
    private void showHelpText(String text) {
        guideTopicForm = createForm(guideList.getString(guideList.getSelectedIndex()));
        guideTopicForm.append(text);

        guideTopicForm.addCommand(cmdBack);
        guideTopicForm.setCommandListener(this);
        display.setCurrent(guideTopicForm);
    }

    /**
     * Upper-cases and trims compare before testing the prefix, so filter must already be upper
     * case, as the letters and digits passed in are. For example  sam becomes SAM and matches S; a
     * null compare gives false.
     */
    private static boolean startsWithIgnoreCase(String filter, String compare) {
        if ((compare != null) && (compare = compare.toUpperCase().trim()).startsWith(filter)) {
            return true;
        }

        return false;
    }

    /**
     * A letter matches on the name or, failing that, on the email.
     */
    private boolean matchesDisplayName(String alpha, ContactRecord cr) {
        return startsWithIgnoreCase(alpha, cr.name) || startsWithIgnoreCase(alpha, cr.email);
    }

    /**
     * Tells whether any row of currentList would fill the sublist for this letter, so letters with
     * no match are left out of the A-Z list.
     */
    private boolean anyNameMatches(String alpha) {
        for (int i = 0, size = currentList.size(); i < size; i++) {
            ContactRecord cr = new ContactRecord(currentList.getString(i));

            if (matchesDisplayName(alpha, cr)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The same prefix test on the phone number, used by the 0-9 index.
     */
    private boolean matchesPhone(String phone, ContactRecord cr) {
        return startsWithIgnoreCase(phone, cr.phone);
    }

    private boolean anyPhoneMatches(String phone) {
        for (int i = 0, size = currentList.size(); i < size; i++) {
            ContactRecord cr = new ContactRecord(currentList.getString(i));

            if (matchesPhone(phone, cr)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the selection of a narrowed list back to the current list.
     */
    private void applyListSelection(List list) {
        // Copies each row's selected state from the narrowed list to every row of currentList with
        // identical text, then regroups selected rows at the top; rows of currentList absent from
        // the narrowed list keep their state.
        int size = list.size();
        int size2 = currentList.size();

        for (int i = 0; i < size; i++) {
            boolean selected = list.isSelected(i);
            String str = list.getString(i);

            for (int j = 0; j < size2; j++) {
                if (currentList.getString(j).equals(str)) {
                    currentList.setSelectedIndex(j, selected);
                }
            }
        }

        moveSelectedToTop(currentList);
    }

    /**
     * Shows the list of most popular contacts.
     */
    private void showMostPopular() {
        // Must run while a recipient list is the current screen, because it is cast to List and
        // kept as currentList for Ok and Cancel.
        currentList = (List) display.getCurrent();

        Vector newSelection = new Vector();
        int size;

        // Rows selected in currentList are turned back into contacts so the popular list opens
        // with the same people selected.
        if ((size = currentList.size()) > 0) {
            boolean[] selected = new boolean[size];

            if (currentList.getSelectedFlags(selected) > 0) {
                for (int i = 0; i < size; i++) {
                    if (selected[i]) {
                        newSelection.addElement(new ContactRecord(currentList.getString(i)));
                    }
                }
            }
        }

        popularList = new List("Most Popular", singleSelect ? Choice.EXCLUSIVE : Choice.MULTIPLE);
        Vector c = new Vector();
        // Contacts are reloaded from storage into a separate vector with a ContactRecord as the
        // sorter, so their order comes from ContactRecord's compare rather than from compare in
        // this class.
        loadContacts(new ContactRecord(), c);
        populateContacts(popularList, c, newSelection, phoneOnly);

        popularList.setCommandListener(this);
        popularList.addCommand(cmdCancel);
        popularList.addCommand(cmdOk);

        display.setCurrent(popularList);
    }

    /**
     * Lists the digits 0 to 9 that start at least one phone number in the current recipient list;
     * Select is offered only when at least one digit is listed.
     */
    private void showDigitIndex() {
        String base = "0123456789";

        currentList = (List) display.getCurrent();
        digitList = new List("0-9", List.IMPLICIT);
        digitList.setCommandListener(this);

        digitList.addCommand(cmdBack);

        StringBuffer sb = new StringBuffer();
        int size = base.length();

        for (int i = 0; i < size; i++) {
            sb.setLength(0);
            sb.append(base.charAt(i));

            if (anyPhoneMatches(sb.toString())) {
                digitList.append(sb.toString(), null);
            }
        }

        if (digitList.size() > 0) {
            digitList.addCommand(cmdSelect);
        }

        display.setCurrent(digitList);
    }

    /**
     * A contact with a phone number is reachable when any sender exists, and one with only an
     * email only when MMS exists; with no sender nothing is reachable.
     */
    private static boolean isReachable(ContactRecord cr) {
        boolean valid;

        if ((mmsSender == null) && (smsSender == null)) {
            valid = false;
        } else if ((cr.phone == null) || (cr.phone.length() == 0)) {
            if ((mmsSender != null) && ((cr.email != null) && (cr.email.length() != 0))) {
                valid = true;
            } else {
                valid = false;
            }
        } else {
            valid = true;
        }

        if ((smsSender != null) && ((cr.phone != null) && (cr.phone.length() != 0))) {
            valid = true;
        }

        return valid;
    }

    /**
     * @param list List of contacts, some selected.
     * @param sb The selected reachable contacts are appended to this.
     * @return True if all selected contacts are reachable. Unreachable ones are unselected.
     */
    private boolean collectSelectedRecipients(String text, List list, StringBuffer sb) {
        // Appends one line per reachable selected row, a space, the row's record string and a
        // newline, and unselects rows that cannot be reached so the list agrees with the To line;
        // returns false if any row was dropped.
        boolean allSelected = true;
        boolean[] selected = new boolean[list.size()];
        list.getSelectedFlags(selected);

        for (int i = 0, size = selected.length; i < size; i++) {
            if (selected[i]) {
                ContactRecord cr = new ContactRecord(list.getString(i));

                if (isReachable(cr)) {
                    sb.append(" " + cr.toRecordString() + "\n");
                } else {
                    allSelected = false;
                    list.setSelectedIndex(i, false);
                }
            }
        }

        return allSelected;
    }

    /**
     * Handles commands on the recipient list: opening the A-Z, 0-9 and popular views, Cancel, Ok,
     * New Contact, and select or unselect all.
     */
    private void handleListCommand(Command c, Displayable d) {
        if (c == cmdAlpha) {
            String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

            // The current screen is the recipient list; it becomes currentList for the letter
            // sublists to read from and write back to.
            currentList = (List) display.getCurrent();
            alphaList = new List("A-Z", List.IMPLICIT);
            alphaList.setCommandListener(this);

            alphaList.addCommand(cmdBack);

            StringBuffer sb = new StringBuffer();
            int size = base.length();

            for (int i = 0; i < size; i++) {
                sb.setLength(0);
                sb.append(base.charAt(i));

                if (anyNameMatches(sb.toString())) {
                    alphaList.append(sb.toString(), null);
                }
            }

            if (alphaList.size() > 0) {
                alphaList.addCommand(cmdSelect);
            }

            display.setCurrent(alphaList);
        } else if (c == cmdDigits) {
            showDigitIndex();
        } else if (c == cmdMostPopular) {
            showMostPopular();
        } else if (c == cmdCancel) {
            // Cancel undoes selection changes by restoring the snapshot taken when the list was
            // opened.
            restoreSelection((List) d);
            display.setCurrent(listReturnScreen);
        } else if (c == cmdOk) {
            // For a message, the To line is rebuilt from the reachable selected rows, or None when
            // there are none.
            if (listReturnScreen == smsForm) {
                StringBuffer sb = new StringBuffer();
                boolean allSelected = collectSelectedRecipients(null, recipientList, sb);

                if (sb.length() == 0) {
                    sb.append("None\n");
                }

                toItem = new StringItem("To: ", sb.toString());
                // Relies on To being the last item of smsForm.
                smsForm.delete(smsForm.size() - 1);
                smsForm.append(toItem);

                if (allSelected) {
                    display.setCurrent(smsForm);
                } else {
                    // Code -92 returns to the message form once the warning is acknowledged.
                    showMessage((byte) -92, (byte) 2,
                            "Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) or email address (MMS only)");
                }
            } else if (listReturnScreen != phoneForm) {
                display.setCurrent(listReturnScreen);
            } else {
                // For the phone form, the selected row's phone number is copied into the Phone #
                // field; a row without one shows error -87, which goes back to the phone form.
                int selected = recipientList.getSelectedIndex();
                boolean found = false;

                if (selected != -1) {
                    String value = recipientList.getString(selected);

                    if ((value != null) && (value.length() != 0)) {
                        ContactRecord cr = new ContactRecord(value);

                        if ((cr.phone != null) && (cr.phone.length() != 0)) {
                            ((TextField) phoneForm.get(0)).setString(cr.phone);
                            found = true;
                        }
                    }
                }

                if (!found) {
                    showMessage((byte) -87, (byte) 3, "This contact has no phone number");
                    return;
                }

                display.setCurrent(phoneForm);
            }
        } else if (c == cmdNewContact) {
            selectedItem = null;
            lastContactCommand = cmdNewContact;
            showContactForm(listReturnScreen, d);
        } else if ((c == cmdSelectAll) || (c == cmdUnselectAll)) {
            boolean select = (c == cmdSelectAll);

            // Applies to every row of the list in d; these commands are only added to MULTIPLE
            // lists.
            for (int i = ((List) d).size() - 1; i >= 0; i--) {
                ((List) d).setSelectedIndex(i, select);
            }
        }
    }

    /**
     * Cancel goes back to the digit index; Ok copies the sublist selection into currentList and
     * shows it.
     */
    private void handleDigitSubList(Command c) {
        if (c == cmdCancel) {
            display.setCurrent(digitList);
        } else if (c == cmdOk) {
            applyListSelection(digitSubList);
            display.setCurrent(currentList);
        }
    }

    /**
     * Builds a sublist of currentList rows whose phone starts with the chosen digit, keeping their
     * selected state; a plain select works here only when settings.requireSelect is off.
     */
    private void handleDigitSelect(Command c) {
        if (c == cmdBack) {
            display.setCurrent(currentList);
        } else if ((c == cmdSelect) || ((c == List.SELECT_COMMAND) && !settings.requireSelect)) {
            String matchText = digitList.getString(digitList.getSelectedIndex());
            digitSubList = new List(matchText, singleSelect ? Choice.EXCLUSIVE : Choice.MULTIPLE);
            int size = currentList.size();

            for (int i = 0; i < size; i++) {
                ContactRecord cr = new ContactRecord(currentList.getString(i));

                if (matchesPhone(matchText, cr)) {
                    int index = digitSubList.append(cr.toRecordString(), null);

                    if (currentList.isSelected(i)) {
                        digitSubList.setSelectedIndex(index, true);
                    }
                }
            }

            digitSubList.setCommandListener(this);
            digitSubList.addCommand(cmdCancel);
            digitSubList.addCommand(cmdOk);

            display.setCurrent(digitSubList);
        }
    }

    /**
     * Built as a plain Form, so no item state listener is set and shortcuts are not expanded while
     * typing here, though the Expand shortcuts command may be on the fields. The shortcut is
     * limited to 16 characters and the phrase to 512.
     */
    private void showShortcutEditor(String title, String shortcut, String phrase) {
        shortcutForm = new Form(title);
        shortcutForm.append(createTextField("Shortcut", shortcut, 16, TextField.ANY));
        shortcutForm.append(createTextField("Phrase", phrase, 512, TextField.ANY));
        shortcutForm.setCommandListener(this);
        shortcutForm.addCommand(cmdSave);
        shortcutForm.addCommand(cmdCancel);

        display.setCurrent(shortcutForm);
    }

    /**
     * Stores shortcut and phrase as two UTF strings, empty when null; -1 adds a new record and any
     * other ID overwrites that record.
     */
    private static void saveShortcut(int recordId, String shortcut, String phrase) {
        boolean success = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            if ((shortcut != null) && (shortcut.length() != 0)) {
                dos.writeUTF(shortcut);
            } else {
                dos.writeUTF("");
            }

            if ((phrase != null) && (phrase.length() != 0)) {
                dos.writeUTF(phrase);
            } else {
                dos.writeUTF("");
            }
        } catch (IOException ioe) {
            success = false;
        }

        if (success) {
            RecordStore store = null;

            try {
                // Open the record store.
                store = RecordStore.openRecordStore("PicoSMSy", true);
                byte[] b = baos.toByteArray();

                if (recordId != -1) {
                    store.setRecord(recordId, b, 0, b.length);
                } else {
                    store.addRecord(b, 0, b.length);
                }
            } catch (Exception ex) {
            } finally {
                closeRecords(null, store);
            }
        }
    }

    /**
     * Compares d with each screen field in turn and handles the command for the first match.
     * Screens are recreated often, so only the instance currently held in a field matches.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == shortcutForm) {
            if (c == cmdCancel) {
                display.setCurrent(shortcutList);
            } else if (c == cmdSave) {
                String shortcut = ((TextField) shortcutForm.get(0)).getString();
                String phrase = ((TextField) shortcutForm.get(1)).getString();

                // selectedItem is null for a new shortcut and holds the edited RecipientInfo
                // otherwise.
                if (selectedItem == null) {
                    saveShortcut(-1, shortcut, phrase);
                } else {
                    saveShortcut(((RecipientInfo) selectedItem).recordId, shortcut, phrase);
                }

                // Reloading picks up the saved record in sorted order before the list is rebuilt.
                loadShortcuts(true);
                showShortcuts();
            }
        } else if (d == shortcutList) {
            if (c == cmdBack) {
                display.setCurrent(settingsForm);
            } else if (c == cmdNewShortcut) {
                selectedItem = null;
                showShortcutEditor(c.getLabel(), null, null);
            } else if ((c == cmdEdit) || ((c == List.SELECT_COMMAND) && !settings.requireSelect)) {
                selectedItem = findShortcut(shortcutList.getString(shortcutList.getSelectedIndex()));

                if (selectedItem != null) {
                    RecipientInfo ri = (RecipientInfo) selectedItem;
                    showShortcutEditor(c.getLabel(), ri.shortcut, ri.phrase);
                }
            } else if (c == cmdDelete) {
                if (settings.confirmDelete) {
                    showConfirm((byte) 27, fillPlaceholder("Are you sure you want to delete the shortcut: '%1'?",
                            shortcutList.getString(shortcutList.getSelectedIndex())));
                } else {
                    deleteShortcut();
                }
            }
        } else if (d == popularList) {
            // Ok copies the popular list's selection into the recipient list; Cancel returns
            // without changing it.
            if (c == cmdCancel) {
                display.setCurrent(currentList);
            } else if (c == cmdOk) {
                applyListSelection(popularList);
                display.setCurrent(currentList);
            }
        } else if (d == deliveryForm) {
            display.setCurrent(smsForm);
        } else if (d == priorityForm) {
            if (c == cmdOk) {
                // Copies the chosen priority into priorityIndex and into the Priority line, item 1
                // of smsForm.
                priorityIndex = ((ChoiceGroup) priorityForm.get(0)).getSelectedIndex();
                StringItem si = (StringItem) smsForm.get(1);
                si.setText(priorityIndex == 0 ? "High" : ((priorityIndex == 1) ? "Normal" : "Low"));
            }

            display.setCurrent(smsForm);
        } else if (d == alphaSubList) {
            // Cancel returns to the letter index without changing currentList.
            if (c == cmdCancel) {
                display.setCurrent(alphaList);
            } else if (c == cmdOk) {
                applyListSelection(alphaSubList);
                display.setCurrent(currentList);
            }
        } else if (d == alphaList) {
            if (c == cmdBack) {
                display.setCurrent(currentList);
            } else if ((c == cmdSelect) || ((c == List.SELECT_COMMAND) && !settings.requireSelect)) {
                String matchText = alphaList.getString(alphaList.getSelectedIndex());
                alphaSubList = new List(matchText, singleSelect ? Choice.EXCLUSIVE : Choice.MULTIPLE);
                int size = currentList.size();

                for (int i = 0; i < size; i++) {
                    ContactRecord cr = new ContactRecord(currentList.getString(i));

                    if (matchesDisplayName(matchText, cr)) {
                        int index = alphaSubList.append(cr.toRecordString(), null);

                        if (currentList.isSelected(i)) {
                            alphaSubList.setSelectedIndex(index, true);
                        }
                    }
                }

                alphaSubList.setCommandListener(this);
                alphaSubList.addCommand(cmdCancel);
                alphaSubList.addCommand(cmdOk);

                display.setCurrent(alphaSubList);
            }
        } else if (d == digitList) {
            handleDigitSelect(c);
        } else if (d == digitSubList) {
            handleDigitSubList(c);
        } else if (d == recipientList) {
            handleListCommand(c, d);
        } else if (d == guideTopicForm) {
            if (c == cmdBack) {
                display.setCurrent(guideList);
            }
        } else if (d == guideList) {
            // Any command other than Back opens the topic at the highlighted index; topics follow
            // the order of entries appended in the Users Guide branch.
            if (c != cmdBack) {
                int index = guideList.getSelectedIndex();

                if (index != -1) {
                    switch (index) {
                        case 0:
                            showHelpText("Select 'Contacts' from the main PicoSMS menu.\n\n" +
                                    "When accessing an empty contact list, PicoSMS checks to see if it can access the contact list for the phone " +
                                    "and, if so, will display a prompt asking to import these contacts into PicoSMS. Importing contacts into PicoSMS " +
                                    "may result in prompts from the phone requiring authorization to read some or all of the contacts.\n\n" +
                                    "Each contact contains three fields:\n\n" +
                                    "- Display name: Text to identify this contact. For example, 'Mom' or 'Sam Example'\n\n" +
                                    "- Email address: The email address for this contact.\n\n" +
                                    "- Phone number: The phone number for this contact.\n\n" +
                                    "When displaying the list of contacts in PicoSMS, the following commands are available:\n\n" +
                                    "- New Contact: Create a new contact.\n\n" +
                                    "- Send SMS: Send the highlighted contact an SMS message. " +
                                    "If this command does not appear, your phone does not support the operations needed for PicoSMS to send SMS messages.\n\n" +
                                    "- Phone: Initiate a phone call to the highlighted contact.\n\n" +
                                    "- Edit: Update the information associated with the highlighted contact.\n\n" +
                                    "- Delete: Delete the highlighted contact.\n\n" +
                                    "- Import: Import any contacts found in the contact list for the phone and not found in PicoSMS.");
                            return;
                        case 1:
                            showHelpText("Select 'Send SMS' from the main PicoSMS menu.\n\n" +
                                    "The following fields are displayed:\n\n" +
                                    "- Msg: The text for the SMS message.\n\n" +
                                    "- Priority: The priority of the message.\n\n" +
                                    "- Attachments: The file attachments to be sent with this message.\n\n" +
                                    "- Image: An image from the camera to be sent with this message.\n\n" +
                                    "- To: The recipients of this message.\n\n" +
                                    "If a field is not present, your phone does not support that particular functionality or the 'Limited' version of the application is active.\n\n" +
                                    "The following commands may be available:\n\n" +
                                    "- Attach file: Attach a file to this message.\n\n" +
                                    "- Remove attachment: Remove an attachment from this message.\n\n" +
                                    "- Snap photo: Take a picture with the camera (if present and available) and send it as part of this SMS message.\n\n" +
                                    "- Remove image: Remove the image from this SMS message.\n\n" +
                                    "- Send to: Select recipients for this message. If a recipient has a phone number as part of their contact information, the message will be delivered to them as an SMS (or MMS, if needed) message. If a recipient has an email address and no phone number as part of their contact information, the message will be delivered as an email message (assuming the operator supports this delivery mechanism).\n\n" +
                                    "- Priority: Set the priority level for this message.\n\n" +
                                    "- Delivery options: Set a delivery option for this message.\n\n" +
                                    "- Send: Send the SMS message.\n\n" +
                                    "If a command is not present, your phone does not support that particular functionality.\n\n" +
                                    "Selecting 'Send to' from the command menu displays a list of recipients for this SMS message as well as the following commands:\n\n" +
                                    "- New Contact: Create a new contact and make it a recipient for this message.\n\n" +
                                    "- Select all: Select all contacts as recipients for this message.\n\n" +
                                    "- Unselect all: Unselect all contacts as recipients for this message.\n\n" +
                                    "- A-Z: View a list of alphabetic letters where each letter in this list corresponds to a sublist containing only contacts beginning with that letter. Selection of recipients can be done from the narrowed list.\n\n" +
                                    "- 0-9: View a list of single digits where each digit in this list corresponds to a sublist containing only contacts whose phone numbers begin with that particular number. Selection of recipients can be done from the narrowed list.\n\n" +
                                    "- Most popular: View the list of contacts in order of popularity.");
                            return;
                        case 2:
                            showHelpText("Select 'Phone' from the main PicoSMS menu.\n\n" +
                                    "A phone number can either be manually entered into the 'Phone #' field or a recipient can be selected from the " +
                                    "'Contacts' list.\n\n" +
                                    "Once a phone number is present in the 'Phone #' field, select the 'Phone' command to initiate the call.");
                            return;
                        case 3:
                            showHelpText("A typing shortcut is simply a faster way to enter long and often used phrases into PicoSMS.\n\n" +
                                    "To enable typing shortcuts, navigate to 'PicoSMS -> Settings' and check the option 'Enable typing shortcuts'.\n\n" +
                                    "To view the current list of typing shortcuts, navigate to 'PicoSMS -> Settings' and select 'Shortcuts' from the " +
                                    "command menu. PicoSMS installs with three default shortcuts:\n\n" +
                                    "- bts: Be there soon\n" +
                                    "- lu: Love you\n" +
                                    "- omw: On my way\n\n" +
                                    "When entering text into PicoSMS with these configured shortcuts, if you enter 'omw' (without the quotes), PicoSMS " +
                                    "then automatically expands 'omw' into 'On my way'.\n\n" +
                                    "To add new shortcuts, select 'New shortcut' and enter the shortcut for PicoSMS to search new text for and the " +
                                    "phrase to replace the shortcut with.\n\n" +
                                    "Some phones do not allow PicoSMS to replace a detected shortcut while the user is editing the text. To determine " +
                                    "if you own such a phone, simply enter a shortcut ('lu', without the quotes, for example) into any text field (the " +
                                    "'Msg' field of the 'Send SMS' menu item) and, if it does not automatically expand into 'Love you', you own one such " +
                                    "phone. In this case, PicoSMS provides an 'Expand shortcuts' menu item that is available when a text field has the " +
                                    "current focus and, when selected, expands all shortcuts within that field.");
                            return;
                        case 4:
                            showHelpText("PicoSMS supports navigating, creating, deleting, renaming and viewing files found on the phone.\n\n" +
                                    "Navigate to 'PicoSMS -> My Files'.\n\n" +
                                    "If the phone does not support the traversal of the file system, an error message will appear and this feature will not be " +
                                    "available. Otherwise, the top level folders will be displayed and the following commands will be available:\n\n" +
                                    "- Open: If the highlighted item is a directory, its files and subdirectories will be displayed. If the highlighted item is an image, it will be shown in fullsize mode. Finally, if the highlighted item is a non-image file, a read-only preview of the first 1024 bytes of the file is displayed.\n\n" +
                                    "- Launch: PicoSMS attempts to find and start an application on the phone that is capable of viewing the highlighted file.\n\n" +
                                    "- Details: Show attributes of the highlighted file or directory, including the permissions associated with the file (read, write, none), " +
                                    "the size of the file and when the file was last modified.\n\n" +
                                    "- Rename: Rename the highlighted file or folder.\n\n" +
                                    "- Delete: Delete the highlighted file or folder.\n\n" +
                                    "- New folder: Create a new folder within the folder being displayed.\n\n" +
                                    "- Cancel: Return to the main PicoSMS menu.");
                            return;
                        case 5:
                            showHelpText("Many large images will often not fit within the screen, and users may scroll around the image using either an available " +
                                    "navigation control found on many cellphones or, if not present on your cellphone, the '2', '4', '6' and '8' numeric keys.");
                            return;
                        case 6:
                            showHelpText("Select 'Settings' from the main PicoSMS menu.\n\n" +
                                    "From the 'Settings' display, the following items are configurable:\n\n" +
                                    "- PicoSMS password: PicoSMS can be configured with a password to guard against unwanted access. A prompt for this password will be required when " +
                                    "PicoSMS is started and all access to PicoSMS is denied until this password is successfully authenticated. Do not lose this password, we cannot " +
                                    "recover it on your behalf.\n\n" +
                                    "- Enable touchscreen interface: If PicoSMS is running on a cellphone with a touchscreen user interface, ensure this option is enabled. " +
                                    "If PicoSMS is running on a cellphone with physical keys, ensure this option is disabled.\n\n" +
                                    "- Confirm deletions: If enabled, PicoSMS will display a prompt to confirm any delete operation. If disabled, PicoSMS will perform the deletion " +
                                    "without confirmation.\n\n" +
                                    "- Enable typing shortcuts: If enabled, PicoSMS will monitor text that is being entered for a configured shortcut and, " +
                                    "if detected, will replace that shortcut text with the associated phrase.\n\n" +
                                    "- Max text msg length: The maximum number of characters that can be sent in an SMS message.\n\n" +
                                    "- SMS character encoding: This option is available if the phone supports MMS. This option specifies the encoding " +
                                    "used by PicoSMS to encode a text message. If left empty, PicoSMS will attempt to correctly guess the encoding.\n\n" +
                                    "- Capture photo as: This option is available if the phone supports MMS and a camera is found. When authoring an " +
                                    "SMS message with PicoSMS, a 'Snap Photo' button is visible and, when pressed, includes the image captured from the " +
                                    "cellphone camera (if one is attached and available) to be sent as part of the outgoing SMS message. When PicoSMS " +
                                    "interfaces to the cellphone camera, it attempts to guess whether or not it should attach to the image or video " +
                                    "interface as most cellphones support only one of these interfaces and there is no definitive way of determining " +
                                    "which one is supported. If 'Snap Photo' is selected and no picture is visible, try switching this setting to " +
                                    "the other option and trying 'Snap Photo' again.\n\n" +
                                    "- Get notified when message is read: Enable this option if you would like to receive a report of the handling of the message by the recipient. Caveats of this option include:\n" +
                                    "   1. Option requires support from operator.\n" +
                                    "   2. Recipients can override and refuse to send a report.\n" +
                                    "   3. Your operator may charge you extra for a report.\n\n" +
                                    "- Send anonymously: Enable this option if you do not want message recipients to know your address. Caveats of this option include:\n" +
                                    "   1. Option requires support from operator.\n\n" +
                                    "The 'Shortcuts' item from the 'Settings' command menu is where typing shortcuts are configured. Selecting " +
                                    "'Shortcuts' will display the list of currently configured shortcuts. See the section 'Typing shortcuts' " +
                                    "for more information.");
                            return;
                        case 7:
                            showHelpText("Select 'Statistics' from the main PicoSMS menu.\n\n" +
                                    "PicoSMS tracks the number of SMS and MMS messages it sends. This data is made available as:\n\n" +
                                    "- Since reset: The number of SMS and MMS messages sent since the last time the 'Reset' command was issued.\n\n" +
                                    "- Reset date: The date the last time the 'Reset' command was issued.\n\n" +
                                    "- SMS this month: The number of SMS messages sent since the beginning of the current month.\n\n" +
                                    "- MMS this month: The number of MMS messages sent since the beginning of the current month.\n\n" +
                                    "Select 'Reset' to return the 'Since reset' counter to zero and update the 'Reset date' to the current date.");
                            return;
                        case 8:
                            showHelpText("PicoSMS 2.3 adds the following new features:\n" +
                                    "- Typing shortcuts to speed up text entry\n" +
                                    "- Select contacts based on their popularity\n" +
                                    "- Numerous bug fixes\n\n" +
                                    "PicoSMS 2.2 adds the following new features:\n" +
                                    "- Option to send SMS/MMS messages anonymously (requires support from operator)\n" +
                                    "- Option to be notified when SMS/MMS message is read (requires support from operator)\n\n" +
                                    "PicoSMS 2.1 adds the following new features:\n" +
                                    "- Set the priority (High, Normal, Low) of an SMS/MMS message\n" +
                                    "- SMS/MMS to an email address in addition to a phone number\n" +
                                    "- New \"Confirm deletions\" setting (default: on) that toggles whether or not a confirmation message is displayed " +
                                    "when a delete operation is performed. This option affects all delete operations within PicoSMS\n" +
                                    "- Numerous bug fixes");
                            return;
                        case 9:
                            showHelpText("Please first review the support section of the Examplesoft website -- http://www.examplesoft.example.\n\n" +
                                    "Still cannot figure out the problem? Feel free to email support@examplesoft.example and we'll try to help!");
                            break;
                        default:
                            break;
                    }
                }
            } else {
                display.setCurrent(mainMenu);
            }
        } else if (d == confirmForm) {
            handleConfirmCommand(c);
        } else if (d == aboutForm) {
            if (c == cmdOk) {
                display.setCurrent(mainMenu);
            }
        } else if (d == privacyForm) {
            if (c == cmdOk) {
                display.setCurrent(mainMenu);
            }
        } else if (d == alertForm) {
            // Any command on the alert form runs the action code stored by showMessage.
            handlePendingAction();
        } else if (d == statsForm) {
            if (c == cmdOk) {
                display.setCurrent(mainMenu);
            } else if (c == cmdReset) {
                // Reset zeroes only the since-reset counters, stamps the reset date with the
                // current time, saves it, and re-runs the main menu selection, still on
                // Statistics, to redraw the form.
                smsSinceReset = 0;
                mmsSinceReset = 0;
                Date now = new Date();
                settings.resetDate = now.getTime();
                saveSettings();
                commandAction(cmdSelect, mainMenu);
            }
        } else if (d == contactForm) {
            handleContactFormCommand(c);
        } else if (d == contactList) {
            // With requireSelect off, a plain select on a contact opens it for editing.
            if ((c == List.SELECT_COMMAND) && !settings.requireSelect) {
                c = cmdEdit;
            }

            // The command stored here is what showContactForm and handleContactFormCommand read to
            // tell a new contact from an edit.
            lastContactCommand = c;
            selectedItem = null;
            contactForm = null;
            System.gc();

            if (c == cmdNewContactRef) {
                selectedItem = null;
                showContactForm(null, null);
            } else if (c == cmdEdit) {
                selectedItem = contacts.elementAt(contactList.getSelectedIndex());
                showContactForm(null, null);
            } else if (c == cmdDelete) {
                if (settings.confirmDelete) {
                    showConfirm((byte) 2, fillPlaceholder("Are you sure you want to delete '%1'?",
                            ((ContactRecord) contacts.elementAt(contactList.getSelectedIndex())).toRecordString()));
                } else {
                    deleteContact();
                }
            } else if (c == cmdBack) {
                display.setCurrent(mainMenu);
            } else if (c == cmdPhone) {
                ContactRecord cr = (ContactRecord) contacts.elementAt(contactList.getSelectedIndex());

                if ((cr.phone == null) || (cr.phone.length() == 0)) {
                    showMessage((byte) -114, (byte) 3, fillPlaceholder("Missing phone number for contact: '%1'", cr.toRecordString()));
                } else {
                    showPhoneForm(cr);
                }
            } else if (c == cmdSendSms) {
                ContactRecord cr = (ContactRecord) contacts.elementAt(contactList.getSelectedIndex());

                // An unreachable contact gets a message matching the available senders: a missing
                // phone number when only SMS exists, or a missing phone or email when MMS exists;
                // both lead back to the contact list.
                if (isReachable(cr)) {
                    showSmsForm(cr, null, null, null);
                } else {
                    if (mmsSender == null) {
                        if (smsSender != null) {
                            showMessage((byte) -114, (byte) 3, fillPlaceholder("Missing phone number for contact: '%1'", cr.toRecordString()));
                        }
                    } else {
                        showMessage((byte) -88, (byte) 3, fillPlaceholder("To send message, a phone number or email address is required for contact: '%1'", cr.toRecordString()));
                    }
                }
            } else if (c == cmdImport) {
                // Started from the list, the import ends by refreshing and showing this list.
                importContacts(false);
            }
        } else if (d == attachList) {
            handleAttachmentCommand(c);
        } else if (d == phoneForm) {
            if (c == cmdCancel) {
                display.setCurrent(smsReturnScreen);
            } else if (c == cmdContacts) {
                showRecipients();
            } else if (c == cmdPhone) {
                // The number is handed to the platform as a tel: URI; an exception from that
                // request is shown as error -113, which returns to the phone form.
                String address = ((TextField) phoneForm.get(0)).getString();

                if ((address == null) || (address.length() == 0)) {
                    showMessage((byte) -111, (byte) 3, "Missing phone number");
                } else {
                    try {
                        platformRequest("tel:" + address);
                    } catch (Exception ex) {
                        showMessage((byte) -113, (byte) 3, "Unable to place this phone call");
                    }
                }
            }
        } else if (d == smsForm) {
            handleSmsFormCommand(c);
        } else if (d == lockForm) {
            if (c == cmdExit) {
                saveSettings();
                notifyDestroyed();
            } else if (c == cmdOk) {
                // Compares the entry with the saved password exactly; a wrong entry clears the
                // field and keeps the lock form up.
                if (settings.password.equals(((TextField) lockForm.get(0)).getString())) {
                    display.setCurrent(mainMenu);
                } else {
                    // Invalid password.
                    TextField tf = ((TextField) lockForm.get(0));
                    tf.delete(0, tf.size());
                    display.setCurrent(lockForm);
                }
            }
        } else if (d == mainMenu) {
            // A plain select acts like the Select command only when requireSelect is off.
            if ((c == cmdSelect) || ((c == List.SELECT_COMMAND) && !settings.requireSelect)) {
                int index = mainMenu.getSelectedIndex();

                if (index == settingsIndex) {
                    // Items are appended in the order handleSettingsCommand reads them back by
                    // index.
                    settingsForm = createForm("Settings");
                    settingsForm.append(createTextField("PicoSMS password: ", settings.password, 32,
                            TextField.PASSWORD));

                    // The touchscreen check box stores into requireSelect; when set, list rows
                    // need the explicit Select or Edit command rather than a plain select.
                    ChoiceGroup cg = new ChoiceGroup(null, Choice.MULTIPLE,
                            new String[]{"Enable touchscreen interface"}, null);
                    cg.setSelectedIndex(0, settings.requireSelect);
                    settingsForm.append(cg);

                    cg = new ChoiceGroup(null, Choice.MULTIPLE,
                            new String[]{"Confirm deletions"}, null);
                    cg.setSelectedIndex(0, settings.confirmDelete);
                    settingsForm.append(cg);

                    cg = new ChoiceGroup(null, Choice.MULTIPLE,
                            new String[]{"Enable typing shortcuts"}, null);
                    cg.setSelectedIndex(0, settings.shortcutsEnabled);
                    settingsForm.append(cg);

                    if ((mmsSender != null) || (smsSender != null)) {
                        settingsForm.append(createTextField("Max text msg length: ", "" + settings.maxLength,
                                4, TextField.NUMERIC));

                        if (mmsSender != null) {
                            settingsForm.append(createTextField("SMS character encoding: ", settings.encoding,
                                    32, TextField.ANY));

                            cg = new ChoiceGroup("Capture photos as: ", Choice.EXCLUSIVE,
                                    new String[]{"video", "image"}, null);
                            cg.setSelectedIndex(settings.captureImage ? 1 : 0, true);
                            settingsForm.append(cg);

                            cg = new ChoiceGroup("Delivery options", Choice.MULTIPLE,
                                    new String[]{"Get notified when message is read", "Send anonymously"}, null);
                            cg.setSelectedIndex(0, settings.readReport);
                            cg.setSelectedIndex(1, settings.anonymous);

                            settingsForm.append(cg);
                        }
                    }

                    settingsForm.addCommand(cmdCancel);
                    settingsForm.addCommand(cmdOk);
                    settingsForm.addCommand(cmdShortcuts);

                    settingsForm.setCommandListener(this);
                    display.setCurrent(settingsForm);
                } else if (index == statisticsIndex) {
                    // Shows since-reset counts, the reset date, then this month's SMS and MMS
                    // counts, each count only when the matching sender exists.
                    statsForm = createForm("Statistics");
                    statsForm.addCommand(cmdOk);
                    statsForm.addCommand(cmdReset);
                    String prefix = null;

                    if ((smsSender != null) || (mmsSender != null)) {
                        prefix = "Since reset: " + smsSinceReset + " SMS";
                    }

                    if (mmsSender != null) {
                        prefix = prefix + ", " + mmsSinceReset + " MMS";
                    }

                    prefix = prefix + " messages\n";
                    statsForm.append(prefix);
                    String rd;

                    // A reset date of 0 is shown as Never; otherwise it is printed as
                    // day/month/year, adding 1 because Calendar months count from 0.
                    if (settings.resetDate == 0) {
                        rd = "Never";
                    } else {
                        Date last = new Date(settings.resetDate);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(last);
                        rd = cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
                    }

                    statsForm.append("Reset date: " + rd + "\n");

                    if ((smsSender != null) || (mmsSender != null)) {
                        statsForm.append("SMS this month: " + smsThisMonth + "\n");
                    }

                    if (mmsSender != null) {
                        statsForm.append("MMS this month: " + mmsThisMonth + "\n");
                    }

                    statsForm.setCommandListener(this);
                    display.setCurrent(statsForm);
                } else if (index == contactsIndex) {
                    // The list is rebuilt before use because the commands below act on it; an
                    // empty book prompts to import from the phone (code 13) when the importer
                    // exists, and otherwise opens the new-contact form.
                    refreshContactList();

                    if (contacts.size() == 0) {
                        if (contactImporter == null) {
                            commandAction(cmdNewContact, contactList);
                        } else {
                            showConfirm((byte) 13, "Import contacts from phone contact list into PicoSMS?");
                        }
                    } else {
                        display.setCurrent(contactList);
                    }
                } else if (index == myFilesIndex) {
                    fileBrowser.showList(this, display, mainMenu, true, null, null, settings.requireSelect, settings.confirmDelete);
                } else if (index == usersGuideIndex) {
                    guideList = new List("PicoSMS Users Guide", List.IMPLICIT);
                    guideList.append("Managing contacts", null);
                    guideList.append("Sending an SMS", null);
                    guideList.append("Phoning a contact", null);
                    guideList.append("Typing shortcuts", null);
                    guideList.append("Local files", null);
                    guideList.append("Viewing images fullsize", null);
                    guideList.append("Settings", null);
                    guideList.append("Statistics", null);
                    guideList.append("What's new?", null);
                    guideList.append("Problem?", null);

                    guideList.addCommand(cmdOpen);
                    guideList.addCommand(cmdBack);
                    guideList.setCommandListener(this);
                    display.setCurrent(guideList);
                } else if (index == aboutIndex) {
                    aboutForm = createForm("About PicoSMS");
                    aboutForm.append(
                            "PicoSMS is a fast, feature- rich and free SMS application for Java and Symbian powered cellphones.\n\n" +
                            "PicoSMS supports the sending of text messages, photos, graphics and attachments and is available for free to users.\n\n" +
                            "PicoSMS is developed by Examplesoft -- http://www.examplesoft.example -- a Canadian mobile applications company developing productivity applications for Java and Symbian powered cellphones. Visit our website to check out other high quality and free mobile applications.\n\n" +
                            "Free free to email support@examplesoft.example with any questions, comments or feature requests.");

                    aboutForm.addCommand(cmdOk);
                    aboutForm.setCommandListener(this);
                    display.setCurrent(aboutForm);
                } else if (index == sendSmsIndex) {
                    showSmsForm(null, null, null, null);
                } else if (index == phoneIndex) {
                    showPhoneForm(null);
                } else if (index == tellFriendIndex) {
                    // Tell A Friend opens a message form prefilled with recommendation text.
                    showSmsForm(null, null, null, "Check out PicoSMS, a free SMS app from Examplesoft. Download by entering http://examplesoft.example/wap into the browser on your phone.");
                } else if (index == privacyIndex) {
                    privacyForm = createForm("Privacy Policy");
                    privacyForm.append(
                            "Examplesoft takes the privacy of your personal data seriously.\n\n" +
                                    "- We will never supply your email address or phone number to any third party except as may be required to comply with the laws of the jurisdictions in which we operate.\n\n" +
                                    "- We will never supply your mobile device identifier, IP address, or other similar information which could identify you personally to any third party for any reason, except: i) to our advertising partners (e.g. Admob) in the standard course of retrieving and displaying targeted advertisements to you, and ii) as may be required to comply with the laws of the jurisdictions in which we operate.\n\n" +
                                    "- We will never send you unsolicited emails or text messages."
                    );

                    privacyForm.addCommand(cmdOk);
                    privacyForm.setCommandListener(this);
                    display.setCurrent(privacyForm);
                }
            } else if (c == cmdExit) {
                // Exit saves settings before ending the MIDlet.
                saveSettings();
                notifyDestroyed();
            }
        } else if (d == settingsForm) {
            handleSettingsCommand(c);
        }
    }

    /**
     * @param type What to do when the message is acknowledged.
     * @param severity 1 for info, 2 for warning, 3 for error.
     */
    private void showMessage(byte type, byte severity, String msg) {
        // Captures the current screen before switching, so codes that return to alertReturnScreen
        // land where the message arose. Severity 1 gives Info, 2 Warning, 3 Error and any other
        // value Alert.
        alertReturnScreen = display.getCurrent();
        pendingAction = type;
        String title;

        if (severity == 1) {
            title = "Info";
        } else if (severity == 2) {
            title = "Warning";
        } else if (severity == 3) {
            title = "Error";
        } else {
            title = "Alert";
        }

        alertForm = createForm(title);
        alertForm.append(msg);
        alertForm.addCommand(cmdOk);
        alertForm.setCommandListener(this);
        display.setCurrent(alertForm);
    }

    /**
     * Orders records by their first UTF string in lower case, or by the second string when the
     * first is blank; for contacts that is the name, or the phone when the name is empty, and for
     * shortcuts the shortcut text. For example bob against Alice compares bob with alice and
     * returns FOLLOWS.
     */
    public int compare(byte[] rec1, byte[] rec2) {
        // Records are ordered by their first string, or by the second one when the first is blank.
        DataInputStream dis1 = new DataInputStream(new ByteArrayInputStream(rec1));
        DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(rec2));
        String s1, s2;

        try {
            s1 = dis1.readUTF();
            s2 = dis2.readUTF();

            if ((s1 == null) || (s1.trim().length() == 0)) {
                s1 = dis1.readUTF();
            }

            if ((s2 == null) || (s2.trim().length() == 0)) {
                s2 = dis2.readUTF();
            }
        } catch (IOException ioe) {
            // A record that cannot be read sorts after the other.
            return RecordComparator.FOLLOWS;
        }

        int result = s1.toLowerCase().compareTo(s2.toLowerCase());

        if (result > 0) {
            return RecordComparator.FOLLOWS;
        } else if (result < 0) {
            return RecordComparator.PRECEDES;
        } else {
            return RecordComparator.EQUIVALENT;
        }
    }

    /**
     * Replaces the placeholder '%1' in base with replace.
     */
    private static String fillPlaceholder(String base, String replace) {
        // Only the first %1 is replaced, and a null or empty replace just removes it; for example
        // Delete '%1'? with Sam gives Delete 'Sam'?.
        if ((base != null) && (base.length() != 0)) {
            int index = base.indexOf("%1");

            if (index == -1) {
                return base;
            }

            StringBuffer sb = new StringBuffer(base.substring(0, index));

            if ((replace != null) && (replace.length() != 0)) {
                sb = sb.append(replace);
            }

            // Placeholder was 2 chars, '%1'.
            sb = sb.append(base.substring(index + 2));
            return sb.toString();
        }

        return base;
    }

    /**
     * Characters that end a word for shortcut matching: space, common punctuation, closing
     * brackets and the hyphen; opening brackets are not among them.
     */
    private static boolean isWordBreak(char c) {
        if ((c == ' ') || (c == '.') || (c == ';') || (c == ':') || (c == '!') ||
                (c == '\'') || (c == '"') || (c == ',') || (c == '?') ||
                (c == ')') || (c == '}') || (c == '>') || (c == ']') || (c == '-')) {
            return true;
        }

        return false;
    }

    /**
     * Finds a shortcut that starts at offset in base as a whole word.
     */
    private RecipientInfo findShortcutAt(String base, int offset) {
        // Returns the first shortcut that matches at offset, ignoring case, and stands as a whole
        // word: at the start of base or after a word break, and at the end of base or before one.
        // For example in go omw. offset 3 finds omw, while in tomw offset 1 does not.
        for (Enumeration en = shortcuts.elements(); en.hasMoreElements();) {
            RecipientInfo ri = (RecipientInfo) en.nextElement();

            if ((ri.shortcut.length() != 0) && base.regionMatches(true, offset, ri.shortcut, 0, ri.shortcut.length()) &&
                    ((offset == 0) || isWordBreak(base.charAt(offset - 1))) &&
                    ((offset + ri.shortcut.length() == base.length()) ||
                            ((offset + ri.shortcut.length() < base.length()) && isWordBreak(base.charAt(offset + ri.shortcut.length()))))) {
                return ri;
            }
        }

        return null;
    }

    /**
     * Expand shortcuts rewrites the whole field: at each position the first whole-word shortcut
     * found is replaced by its phrase and scanning resumes after it, otherwise the character is
     * copied. For example omw now becomes On my way now.
     */
    public void commandAction(Command c, Item item) {
        if ((c == cmdExpandShortcuts) && (item instanceof TextField)) {
            TextField tf = (TextField) item;
            String text = tf.getString();
            StringBuffer sb = new StringBuffer();

            if ((text != null) && (text.length() != 0)) {
                int i = 0;
                int size = text.length();

                while (i < size) {
                    RecipientInfo ri = findShortcutAt(text, i);

                    if (ri == null) {
                        // No replacement, just append the current char.
                        sb = sb.append(text.charAt(i));
                        i++;
                    } else {
                        // Found a replacement, append the new string.
                        sb = sb.append(ri.phrase);
                        i += ri.shortcut.length();
                    }
                }
            }

            // If the expanded text would exceed the field's capacity, the field is left unchanged.
            if (sb.length() <= tf.getMaxSize()) {
                tf.setString(sb.toString());
            }
        }
    }

    /**
     * Runs on forms built by createForm: when the field's last character is a word break, the word
     * just before it is looked up as a shortcut and replaced if the result still fits the field.
     */
    public void itemStateChanged(Item item) {
        if (item instanceof TextField) {
            TextField tf = (TextField) item;
            String text = tf.getString();

            if ((text == null) || (text.length() == 0)) {
                return;
            }

            int size = text.length();

            if (size <= 0) {
                return;
            }

            // Expansion starts only when the final character ends a word, so text ending inside a
            // word is left alone.
            char c = text.charAt(size - 1);

            if (!isWordBreak(c)) {
                return;
            }

            StringBuffer sb = new StringBuffer();
            int i;

            // Walks back from the character before the break to the previous break, collecting the
            // word in reverse; i ends on that earlier break, or at -1 when the word starts the
            // text.
            for (i = size - 2; (i >= 0) && !isWordBreak(text.charAt(i)); i--) {
                sb = sb.append(text.charAt(i));
            }

            if (sb.length() > 0) {
                String shortcut = sb.reverse().toString();
                RecipientInfo ri = findShortcut(shortcut);

                // Example: see u lu! ends with '!', the word is lu, and the field becomes see u
                // plus Love you plus !, 15 characters, as the check 9 - 2 + 8 computes.
                if ((ri != null) && (ri.phrase != null) && (ri.phrase.length() != 0)
                        && (size - shortcut.length() + ri.phrase.length() <= tf.getMaxSize())) {
                    // Replace the word just typed with its phrase, keeping the break character, when it fits the field.
                    tf.setString(text.substring(0, i + 1) + ri.phrase + c);
                }
            }
        }
    }

    /**
     * Turns each parenthesis into a space and trims the ends; null and empty text come back
     * unchanged.
     */
    static String stripParentheses(PicoSMS midlet, String text) {
        String result = text;

        if ((text != null) && (result.length() != 0)) {
            result = result.replace('(', ' ');
            result = result.replace(')', ' ');
            result = result.trim();
        }

        return result;
    }

    /**
     * Static entry point for adding a contact through addContact, with its duplicate check and
     * immediate save.
     */
    static boolean addContactStatic(PicoSMS midlet, ContactRecord cr) {
        return midlet.addContact(cr);
    }

    /**
     * Discards the in-memory contacts and reloads them from storage in compare order.
     */
    static void clearContacts(PicoSMS midlet) {
        midlet.contacts.removeAllElements();
        loadContacts(midlet, midlet.contacts);
    }

    /**
     * Posts msg with action code -89 and Info severity, whatever type and severity are given, so
     * acknowledging it runs the import branch of handlePendingAction.
     */
    static void showMessageStatic(PicoSMS midlet, byte type, byte severity, String msg) {
        midlet.showMessage((byte) -89, (byte) 1, msg);
    }

    /**
     * Turns each selected row of recipientList into one address: the phone number, or the email
     * when there is no phone and MMS exists; rows with neither are skipped. recipientList must
     * exist, which setupAttachments ensures for each message form.
     */
    private Vector getRecipients() {
        Vector recipients = new Vector();
        int size;

        if ((size = recipientList.size()) > 0) {
            boolean[] selected = new boolean[size];

            if (recipientList.getSelectedFlags(selected) > 0) {
                for (int i = 0; i < size; i++) {
                    if (selected[i]) {
                        boolean added = false;
                        ContactRecord cr = new ContactRecord(recipientList.getString(i));

                        if ((cr.phone != null) && (cr.phone.length() != 0)) {
                            recipients.addElement(new String(cr.phone));
                            added = true;
                        } else if ((cr.email != null) && (cr.email.length() != 0) && (mmsSender != null)) {
                            recipients.addElement(new String(cr.email));
                            added = true;
                        }

                        // Only contacts that produced an address have their use count bumped and
                        // saved.
                        if (added) {
                            incrementUsage(cr);
                        }
                    }
                }
            }
        }

        return recipients;
    }
}
