/*
 * Runs a phone messaging app: a main menu leads to composing SMS/MMS messages, picking recipients,
 * managing a contact book, typing shortcuts, settings, help and statistics. Every screen reports
 * back to the same commandAction, which branches on which Displayable raised the command and hands
 * off to a per-screen handler. Contacts, shortcuts and settings each live in their own RMS record
 * store, are loaded into memory in the constructor, and are written back field by field in the
 * same order they are read. Optional services (files, contact import, camera, SMS, MMS) are looked
 * up once and left null when missing, and a null service hides the menu entries and commands that
 * need it. Screens find their way back through fields such as returnScreen, alertReturnScreen and
 * recipientReturnScreen, so a flow must set those before it shows its screen.
 */
package com.weldatec.picosms;

import com.weldatec.media.VideoHandler;
import com.weldatec.contacts.ContactLoader;
import com.weldatec.file.FileAccess;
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Acts as the listener for screen commands, item commands and item edits, and as the
 * RecordComparator that orders contact and shortcut records by their first text field.
 */
public class PicoSMS extends MIDlet implements CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {

	/**
	 * Message counters shown by the Statistics screen; only the two since-reset values are zeroed,
	 * by its Reset command, and saveSettings does not write any of them.
	 */
	public static long smsSinceReset = 0;
	public static long smsThisMonth = 0;
	public static long mmsSinceReset = 0;
	public static long mmsThisMonth = 0;
	
	private List recipientList;
	private Vector selectedContacts;
	private Vector selectedNames;
	
	/**
	 * Positions of the main-menu entries; an entry that is not offered holds -1, which never
	 * matches a selected index because Settings and Help are always appended.
	 */
	private int smsMenuIndex;
	private int filesMenuIndex;
	private int contactsMenuIndex;
	private int settingsMenuIndex;
	private int tellFriendMenuIndex;
	private int helpMenuIndex;
	
	/**
	 * Positions of the help-menu entries, recorded each time the Help list is rebuilt.
	 */
	private int statisticsMenuIndex;
	private int guideMenuIndex;
	private int aboutMenuIndex;
	private int privacyMenuIndex;
	
	private static Display display;
	
	private List attachedFiles;
	/**
	 * Copy of the attachment labels taken before the file browser or the remove screen opens, so
	 * Cancel on the attachment list can put the earlier set back.
	 */
	private List attachedFilesBackup;
	
	private CameraCaptureForm cameraCapture;
	private String captureLocator;
	
	private Form statisticsForm;
	
	private List contactList = null;
	
	private List mainMenu = null;
	private List helpMenu;
	
	/**
	 * Screen that was current when the app was paused; startApp shows it again instead of
	 * rebuilding the main menu.
	 */
	private Displayable pausedScreen = null;
	
	/**
	 * Where the contact form goes on Cancel, and the screen it was opened from; both are null when
	 * the form is opened from the contact list itself.
	 */
	private Displayable contactReturnScreen;
	private Displayable contactPrevScreen;
	
	private Form contactForm = null;
	private Form settingsForm = null;
	private Form lockForm = null;
	
	private Form alertForm;
	/**
	 * Alert code set by showAlert and read by dispatchPendingAction to choose the screen after Ok;
	 * alertReturnScreen is the screen that was current when the alert opened.
	 */
	private byte pendingAction;
	private Displayable alertReturnScreen;
	
	private Form confirmForm;
	/**
	 * Confirmation code read by handleConfirmCommand to decide what Yes and No do.
	 */
	private byte confirmAction;
	
	/**
	 * Trimmed value of the video.snapshot.encodings system property, or null when it is absent or
	 * blank; its first token gives the image type of a captured photo when sending.
	 */
	public static String snapshotEncodings = null;
	
	private Form privacyForm;
	private Form aboutForm;
	
	private List guideList;
	private Form guideTopicForm;
	
	private List mostPopularList;
	private static Command cmdMostPopular = new Command("Most popular", Command.SCREEN, 13);
	
	private List mostRecentList;
	private static Command cmdMostRecent = new Command("Most recent", Command.SCREEN, 12);
	
	private static Command cmdClear = new Command("Clear", Command.ITEM, 100);
	
	private static Command cmdShortcuts = new Command("Shortcuts", Command.SCREEN, 99);
	private static Command cmdNewShortcut = new Command("New shortcut", Command.SCREEN, 99);
	
	private static Command cmdOptions = new Command("Options", Command.SCREEN, 12);
	private static Command cmdImport = new Command("Import", Command.SCREEN, 99);
	private static Command cmdSend = new Command("Send", Command.SCREEN, 11);
	private static Command cmdContacts = new Command("Contacts", Command.SCREEN, 2);
	private static Command cmdYes = new Command("Yes", Command.SCREEN, 1);
	private static Command cmdNo = new Command("No", Command.SCREEN, 2);
	private static Command cmdReset = new Command("Reset", Command.SCREEN, 2);
	private static Command cmdSave = new Command("Save", Command.SCREEN, 2);
	/**
	 * Set to cmdNewContact by buildContactList so the contact-list branch of commandAction can
	 * compare against it.
	 */
	private static Command cmdAddContact;
	private static Command cmdNewContact = new Command("New Contact", Command.SCREEN, 8);
	private static Command cmdAZ = new Command("A-Z", Command.SCREEN, 13);
	private static Command cmdPhone = new Command("Phone", Command.SCREEN, 10);
	private static Command cmdSnapPhoto = new Command("Snap photo", Command.SCREEN, 1);
	private static Command cmdSms = new Command("SMS", Command.SCREEN, 9);
	private static Command cmdDelete = new Command("Delete", Command.SCREEN, 12);
	private static Command cmdEdit = new Command("Edit", Command.SCREEN, 11);
	private static Command cmdAttachFile = new Command("Attach file", Command.SCREEN, 1);
	private static Command cmdRemove = new Command("Remove", Command.SCREEN, 2);
	private static Command cmdRemoveAttachment = new Command("Remove attachment", Command.SCREEN, 2);
	private static Command cmdRemoveImage = new Command("Remove image", Command.SCREEN, 2);
	private static Command cmdOk = new Command("Ok", Command.OK, 2);
	private static Command cmdCancel = new Command("Cancel", Command.CANCEL, 2);
	private static Command cmdSelect = new Command("Select", Command.SCREEN, 2);
	private static Command cmdExit = new Command("Exit", "Quit", Command.EXIT, 99);
	private static Command cmdBack = new Command("Back", Command.BACK, 98);
	private static Command cmdOpen = new Command("Open", Command.SCREEN, 12);
	
	static {
		new Command("Done", Command.SCREEN, 3);
	}
	
	/**
	 * Entry being edited: a RecipientInfo on the shortcut screens and a ContactRecord on the
	 * contact screens; null means a new entry is being created.
	 */
	private Object selectedItem;
	
	private List letterList;
	private List letterContactList;
	/**
	 * Mode of the recipient list, captured when it is built and reused for the A-Z, most popular
	 * and most recent sub-lists.
	 */
	private boolean singleSelect;
	private boolean phoneOnly;
	
	private Form phoneForm;
	/**
	 * Screen that was current when the message composer or the phone form opened; Cancel, a
	 * confirmed abort and the message-too-large alert return here.
	 */
	private Displayable returnScreen;
	private static Form progressForm;
	
	private Form messageForm;
	private String attachmentName;
	private Form deliveryForm;
	/**
	 * Text-only editor used while the message has no attachments; once attachments are added its
	 * text moves into messageForm and it is set to null, after which messageForm is the message
	 * screen.
	 */
	public static TextBox messageBox = null;
	public static boolean attachmentsPresent;
	public static boolean hasImage;
	public static byte[] imageData;
	
	private Vector contacts = new Vector();
	
	/**
	 * Screen the recipient list serves (messageForm or phoneForm); handleListCommand chooses what
	 * Ok does by comparing against it.
	 */
	private Displayable recipientReturnScreen;
	/**
	 * List that the A-Z, most popular and most recent views were opened from, and into which their
	 * selections are copied back.
	 */
	private List currentList;
	/**
	 * Command that opened the contact form; cmdEdit fills it from selectedItem, anything else
	 * starts it empty.
	 */
	private Command contactAction;
	
	/**
	 * Settings shared by static helpers such as createForm and saveSettings; the constructor sets
	 * it before any screen is built.
	 */
	private static MessageSettings settings;
	public static ContactLoader contactImporter = null;
	private boolean initedContactSource = false;
	private static FileAccess fileBrowser = null;
	private boolean initedFileBrowser = false;
	
	private static VideoHandler cameraApi = null;
	private boolean initedCamera = false;
	
	private static SmsSender smsService = null;
	private boolean initedSmsService = false;
	
	/**
	 * The MMS sender gates several features: attachments, photos, the options form and email
	 * recipients all require it.
	 */
	private static SenderFactory mmsService = null;
	private boolean initedMmsService = false;
	
	/**
	 * True when the contact import was started from the empty-contacts prompt, so the finishing
	 * alert continues into the contact list or a new-contact form.
	 */
	private boolean importPending;
	
	/**
	 * Static copies of this instance so the static createForm and createTextField can attach
	 * listeners.
	 */
	private static ItemStateListener stateListener;
	private static ItemCommandListener commandListener;
	
	/**
	 * In-memory copy of the shortcut store, searched by findShortcut while the user types.
	 */
	private Vector shortcuts;
	private Form shortcutForm;
	private List shortcutList;
	
	/**
	 * Fills shortcuts from the shortcut store, ordered by compare (the shortcut text,
	 * case-insensitively). If the store does not exist and createDefaults is true, three default
	 * shortcuts are written, which creates the store, and the load runs again with createDefaults
	 * false so a store that still cannot be opened ends the recursion. Any other error keeps
	 * whatever records were read before it.
	 */
	private void loadShortcuts(boolean createDefaults) {
		shortcuts = new Vector();
		
		RecordStore store = null;
		RecordEnumeration e = null;
		
		try {
			store = RecordStore.openRecordStore("PicoSMSy", false);
			e = store.enumerateRecords(null, this, false);
			
			while (e.hasNextElement()) {
				RecipientInfo item = new RecipientInfo();
				item.recordId = e.nextRecordId();
				
				byte[] data = store.getRecord(item.recordId);
				DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
				
				// Record layout is two UTF strings, shortcut then phrase, as written by
				// saveShortcut.
				item.shortcut = ds.readUTF();
				item.phrase = ds.readUTF();
				shortcuts.addElement(item);
			}
		}
		catch (RecordStoreNotFoundException ex) {
			if (createDefaults) {
				saveShortcut(-1, "omw", "On my way");
				saveShortcut(-1, "lu", "Love you");
				saveShortcut(-1, "bts", "Be there soon");
				
				loadShortcuts(false);
				return;
			}
		}
		catch (Exception ex) {
			
		}
		finally {
			closeStore(e, store);
		}
	}
	
	/**
	 * Returns the first loaded shortcut whose text equals the given word exactly, case included,
	 * or null for a null word or no match. Example: with "omw" loaded, "omw" matches but "OMW"
	 * does not.
	 */
	private RecipientInfo findShortcut(String shortcut) {
		RecipientInfo found = null;
		
		if (shortcut != null) {
			if (shortcuts != null) {
				Enumeration e = shortcuts.elements();
				
				while (e.hasMoreElements()) {
					RecipientInfo item = (RecipientInfo)e.nextElement();
					
					if (item != null && item.shortcut != null) {
						if (item.shortcut.equals(shortcut)) {
							found = item;
							break;
						}
					}
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Rebuilds the list from the in-memory vector on every call, so entry positions follow vector
	 * order; Edit and Delete are offered only when at least one shortcut exists.
	 */
	private void showShortcuts() {
		shortcutList = new List("Typing Shortcuts", List.IMPLICIT);
		
		int n = shortcuts.size();
		
		for (int i = 0; i < n; i++) {
			RecipientInfo item = (RecipientInfo)shortcuts.elementAt(i);
			shortcutList.append(item.shortcut, null);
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
	 * Item 0 is the shortcut (up to 16 characters) and item 1 the phrase (up to 512);
	 * handleShortcutFormCommand reads them back by these positions. The form is a plain Form
	 * rather than one from createForm, so shortcuts are not expanded while one is being defined.
	 */
	private void showShortcutForm(String title, String shortcut, String phrase) {
		shortcutForm = new Form(title);
		shortcutForm.append(createTextField("Shortcut", shortcut, 16, TextField.ANY));
		shortcutForm.append(createTextField("Phrase", phrase, 512, TextField.ANY));
		
		shortcutForm.setCommandListener(this);
		shortcutForm.addCommand(cmdSave);
		shortcutForm.addCommand(cmdCancel);
		
		display.setCurrent(shortcutForm);
	}
	
	/**
	 * Back drops the list and returns to the settings form; New shortcut opens an empty form with
	 * selectedItem cleared so Save adds a record.
	 */
	private void handleShortcutCommand(Command c) {
		if (c == cmdBack) {
			shortcutList = null;
			display.setCurrent(settingsForm);
			return;
		}
		
		if (c == cmdNewShortcut) {
			selectedItem = null;
			showShortcutForm(c.getLabel(), null, null);
			return;
		}
		
		// Picking an entry edits it unless settings require the explicit Select command; the entry
		// is found by its displayed text, so with duplicate texts the first one in load order is
		// edited.
		if ((c == cmdEdit) || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
			String s = shortcutList.getString(shortcutList.getSelectedIndex());
			selectedItem = findShortcut(s);
			
			if (selectedItem != null) {
				RecipientInfo item = (RecipientInfo)selectedItem;
				showShortcutForm(c.getLabel(), item.shortcut, item.phrase);
			}
			
			return;
		}
		
		// Code 27 makes the confirm screen's Yes call deleteShortcut; without confirmation the
		// deletion happens at once.
		if (c == cmdDelete) {
			if (settings.confirmDelete) {
				String s = shortcutList.getString(shortcutList.getSelectedIndex());
				showConfirm((byte) 27, fillPlaceholder("Are you sure you want to delete the shortcut: '%1'?", s));
				return;
			}
			
			deleteShortcut();
		}
	}
	
	/**
	 * Serializes shortcut then phrase as UTF strings, writing "" for null or empty values, and
	 * stores them in the shortcut store, creating it if needed. An id of -1 adds a new record; any
	 * other id overwrites that record. Store errors are swallowed, so callers reload from the
	 * store afterwards to see what was kept.
	 */
	private static void saveShortcut(int id, String shortcut, String phrase) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);
		
		boolean added = true;
		
		try {
			if (shortcut == null || shortcut.length() == 0) {
				ds.writeUTF("");
			}
			else {
				ds.writeUTF(shortcut);
			}
			
			if (phrase == null || phrase.length() == 0) {
				ds.writeUTF("");
			}
			else {
				ds.writeUTF(phrase);
			}
		}
		catch (IOException ex) {
			added = false;
		}
		
		if (added) {
			RecordStore store = null;
			
			try {
				store = RecordStore.openRecordStore("PicoSMSy", true);
				byte[] data = bs.toByteArray();
				
				if (id != -1) {
					store.setRecord(id, data, 0, data.length);
				}
				else {
					store.addRecord(data, 0, data.length);
				}
			}
			catch (Exception ex) {
				
			}
			finally {
				closeStore(null, store);
			}
		}
	}
	
	/**
	 * Save writes the form back (a new record when selectedItem is null, otherwise the edited
	 * record's id) and then reloads the whole vector from the store, so the list shows stored
	 * order rather than insertion order. Cancel returns to the list unchanged.
	 */
	private void handleShortcutFormCommand(Command c) {
		if (c == cmdCancel) {
			display.setCurrent(shortcutList);
			return;
		}
		
		if (c == cmdSave) {
			String shortcut = ((TextField)shortcutForm.get(0)).getString();
			String phrase = ((TextField)shortcutForm.get(1)).getString();
			
			if (selectedItem == null) {
				saveShortcut(-1, shortcut, phrase);
			}
			else {
				RecipientInfo item = (RecipientInfo)selectedItem;
				saveShortcut(item.recordId, shortcut, phrase);
			}
			
			loadShortcuts(true);
			showShortcuts();
			return;
		}
	}
	
	/**
	 * Characters that end a word for shortcut expansion: space and common punctuation. Example: in
	 * "omw," the comma ends the word "omw".
	 */
	private static boolean isWordBreak(char c) {
		boolean yes = (c == ' ') || (c == '.') ||
					  (c == ';') || (c == ':') ||
					  (c == '!') || (c == '\'') ||
					  (c == '"') || (c == ',') ||
					  (c == '?') || (c == ')') ||
					  (c == '}') || (c == '>') ||
					  (c == ']') || (c == '-');
		return yes;
	}
	
	/**
	 * Registers this instance as the static listeners first, because every form and text field
	 * built later attaches them. Each optional service is then fetched once; a
	 * ClassNotFoundException leaves it null. Contacts, settings and shortcuts are loaded from
	 * their record stores, and the camera snapshot encodings are read from a system property.
	 */
	public PicoSMS() {
		stateListener = this;
		commandListener = this;
		display = Display.getDisplay(this);
		
		if (!initedFileBrowser) {
			initedFileBrowser = true;
			
			try {
				fileBrowser = FileAccess.getInstance();
			}
			catch (ClassNotFoundException ex) {
				fileBrowser = null;	
			}
		}
		
		if (!initedContactSource) {
			initedContactSource = true;
			
			try {
				contactImporter = ContactLoader.getInstance();
			}
			catch (ClassNotFoundException ex) {
				contactImporter = null;	
			}
		}
		
		if (!initedCamera) {
			initedCamera = true;
			
			try {
				cameraApi = VideoHandler.getInstance();
			}
			catch (ClassNotFoundException ex) {
				cameraApi = null;	
			}
		}
		
		if (!initedSmsService) {
			initedSmsService = true;
			
			try {
				smsService = SmsSender.getInstance();
			}
			catch (ClassNotFoundException ex) {
				smsService = null;	
			}
		}
		
		if (!initedMmsService) {
			initedMmsService = true;
			
			try {
				mmsService = SenderFactory.getInstance();
			}
			catch (ClassNotFoundException ex) {
				mmsService = null;	
			}
		}
		
		// Contacts are loaded with this instance as comparator, so they arrive sorted by name, or
		// by phone when the name is blank.
		loadContacts(this, contacts);
		
		// Defaults come from MessageSettings; the stored record, when present, overwrites them
		// field by field in the order saveSettings writes. A read error partway keeps the fields
		// read so far and the defaults for the rest.
		settings = new MessageSettings();
		RecordStore store = null;
		
		try {
			// Settings live in record 1 of the settings store, opened without creating it so a
			// first run keeps the defaults.
			store = RecordStore.openRecordStore("PicoSMSs", false);
			byte[] data = store.getRecord(1);
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
			
			settings.password = ds.readUTF();
			settings.resetDate = ds.readLong();
			settings.maxCount = ds.readInt();
			settings.maxLength = ds.readInt();
			settings.encoding = ds.readUTF();
			settings.captureImage = ds.readBoolean();
			settings.requireSelect = ds.readBoolean();
			settings.confirmDelete = ds.readBoolean();
			settings.anonymous = ds.readBoolean();
			settings.readReport = ds.readBoolean();
			settings.shortcutsEnabled = ds.readBoolean();
		}
		catch (Exception ex) {
			
		}
		finally {
			closeStore(null, store);
		}
		
		// Passing true writes the three default shortcuts on the first run.
		loadShortcuts(true);
		
		try {
			// The property may be missing; blank values are turned into null below so later code
			// needs only a null check.
			snapshotEncodings = System.getProperty("video.snapshot.encodings");
		}
		catch (Exception ex) {
			
		}
		
		if (snapshotEncodings != null) {
			snapshotEncodings = snapshotEncodings.trim();
			
			if (snapshotEncodings == null || snapshotEncodings.length() == 0) {
				snapshotEncodings = null;
			}
		}
	}
	
	/**
	 * Builds a text field that does not fail on long text: text longer than limit is cut to its
	 * first limit characters, since the TextField constructor rejects text longer than its maximum
	 * size. Example: limit 4 and text "12345" give "1234". Each field gets the Clear item command,
	 * handled by commandAction(Command, Item).
	 */
	public static TextField createTextField(String label, String text, int limit, int constraints) {
		if (text != null && text.length() > limit) {
			text = new String(text).substring(0, limit);
		}
		
		TextField tf = new TextField(label, text, limit, constraints);
		
		tf.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE);
		tf.addCommand(cmdClear);
		tf.setItemCommandListener(PicoSMS.commandListener);
		
		return tf;
	}
	
	/**
	 * Forms built here watch their items for typing shortcuts only if shortcuts were enabled when
	 * the form was created; changing the setting affects later forms only. Requires settings to be
	 * loaded.
	 */
	public static Form createForm(String title) {
		Form form = new Form(title);
		
		if (settings.shortcutsEnabled) {
			form.setItemStateListener(stateListener);
		}
		
		return form;
	}
	
	/**
	 * Destroys the enumeration before closing its store, accepts null for either, and ignores
	 * failures so it can run inside finally blocks.
	 */
	private static void closeStore(RecordEnumeration e, RecordStore store) {
		if (e != null) {
			try {
				e.destroy();
			}
			catch (Exception ex) {
				
			}
		}
		
		if (store != null) {
			try {
				store.closeRecordStore();
			}
			catch (Exception ex) {
				
			}
		}
	}
	
	/**
	 * Writes every setting into one record in exactly the order the constructor reads them back,
	 * so a new field must be appended at the same position in both places. In a new store
	 * setRecord on record 1 throws InvalidRecordIDException, and the fallback addRecord creates
	 * the first record, which RMS numbers 1.
	 */
	private static void saveSettings() {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);
		
		boolean added = true;
		
		try {
			ds.writeUTF(settings.password);
			ds.writeLong(settings.resetDate);
			ds.writeInt(settings.maxCount);
			ds.writeInt(settings.maxLength);
			ds.writeUTF(settings.encoding);
			ds.writeBoolean(settings.captureImage);
			ds.writeBoolean(settings.requireSelect);
			ds.writeBoolean(settings.confirmDelete);
			ds.writeBoolean(settings.anonymous);
			ds.writeBoolean(settings.readReport);
			ds.writeBoolean(settings.shortcutsEnabled);
			ds.flush();
		}
		catch (IOException ex) {
			added = false;
		}
		
		if (added) {
			RecordStore store = null;
			
			try {
				// Opened with create set to true, unlike the read in the constructor.
				store = RecordStore.openRecordStore("PicoSMSs", true);
				
				byte[] data = bs.toByteArray();
				
				try {
					store.setRecord(1, data, 0, data.length);
				}
				catch (InvalidRecordIDException ex) {
					store.addRecord(data, 0, data.length);
				}
			}
			catch (RecordStoreException ex) {
				
			}
			finally {
				closeStore(null, store);
			}
		}
	}
	
	/**
	 * On resume after pauseApp the saved screen is shown as it was. Otherwise the main menu is
	 * built with only the entries whose services exist, recording each entry's index for
	 * commandAction; a stored non-empty password puts a lock form in front of it.
	 */
	public void startApp() {
		if (pausedScreen != null) {
			Display.getDisplay(this).setCurrent(pausedScreen);
			return;
		}
		
		mainMenu = new List("PicoSMS 3.2", List.IMPLICIT);
		
		if (smsService != null || mmsService != null) {
			smsMenuIndex = mainMenu.append("SMS", null);
			contactsMenuIndex = mainMenu.append("Contacts", null);
		}
		else {
			smsMenuIndex = -1;
			contactsMenuIndex = -1;
		}
		
		if (fileBrowser != null) {
			filesMenuIndex = mainMenu.append("Files", null);
		}
		else {
			filesMenuIndex = -1;
		}
		
		settingsMenuIndex = mainMenu.append("Settings", null);
		
		if (smsService != null || mmsService != null) {
			tellFriendMenuIndex = mainMenu.append("Tell A Friend", null);
		}
		else {
			tellFriendMenuIndex = -1;
		}
		
		helpMenuIndex = mainMenu.append("Help", null);
		
		mainMenu.addCommand(cmdSelect);
		mainMenu.addCommand(cmdExit);
		mainMenu.setCommandListener(this);
		
		// The lock form's Ok compares the typed text with the stored password in commandAction.
		if (settings.password != null && settings.password.length() != 0) {
			lockForm = createForm("PicoSMS Locked");
			lockForm.append(createTextField("Password to lock application: ", null, 32, TextField.PASSWORD));
			lockForm.addCommand(cmdExit);
			lockForm.addCommand(cmdOk);
			lockForm.setCommandListener(this);
			display.setCurrent(lockForm);
		}
		else {
			display.setCurrent(mainMenu);
		}
	}
	
	/**
	 * Remembers the current screen so startApp can return to it.
	 */
	public void pauseApp() {
		pausedScreen = Display.getDisplay(this).getCurrent();
	}
	
	/**
	 * Only settings are written here; contacts and shortcuts are saved when they change.
	 */
	public void destroyApp(boolean unconditional) {
		saveSettings();
	}
	
	/**
	 * Shows the text-only editor while it exists, otherwise the full message form.
	 */
	private void showMessageScreen() {
		if (messageBox != null) {
			display.setCurrent(messageBox);
		}
		else {
			display.setCurrent(messageForm);
		}
	}
	
	// Leaves an alert for the screen that belongs to the alert's action code
	private void dispatchPendingAction() {
		switch (pendingAction) {
			// Code -89 closes the import alert. If the import began from the empty-contacts prompt
			// and found nothing, the new-contact form opens; otherwise commandAction(cmdSelect,
			// mainMenu) re-runs the main-menu entry still highlighted, which in this flow is
			// Contacts, so the refreshed list appears. An import started by the list's Import
			// command just rebuilds and shows the list.
			case -89: {
				if (importPending) {
					if (contacts.size() == 0) {
						commandAction(cmdNewContact, contactList);
						break;
					}
					
					commandAction(cmdSelect, mainMenu);
					break;
				}
				
				buildContactList();
				display.setCurrent(contactList);
				break;
			}
			
			case -114:
			case -88: {
				display.setCurrent(contactList);
				break;
			}
			
			// These codes return to the screen that was current when the alert opened.
			case -113:
			case -111: {
				display.setCurrent(alertReturnScreen);
				break;
			}
			
			case -106:
			case -99: {
				showMessageScreen();
				break;
			}
			
			case -92: {
				showMessageScreen();
				break;
			}
			
			case -91: {
				display.setCurrent(alertReturnScreen);
				break;
			}
			
			case -87: {
				display.setCurrent(phoneForm);
				break;
			}
			
			case -79: {
				display.setCurrent(returnScreen);
				break;
			}
		}
	}
	
	/**
	 * Reuses one List and refills it from contacts in vector order, so a list index is also an
	 * index into contacts, which Edit, Delete, Phone and SMS rely on. Adding a command already on
	 * the screen has no effect in MIDP, so repeated calls do not duplicate commands; SMS is
	 * offered only with a messaging service and Import only with a contact importer.
	 */
	private void buildContactList() {
		if (contactList == null) {
			contactList = new List("Contacts", List.IMPLICIT);
		}
		else {
			contactList.deleteAll();
		}
		
		for (int i = 0; i < contacts.size(); i++) {
			ContactRecord item = (ContactRecord)contacts.elementAt(i);
			contactList.append(item.toRecordString(), null);
		}
		
		contactList.addCommand(cmdBack);
		contactList.addCommand(cmdEdit);
		
		cmdAddContact = cmdNewContact;
		contactList.addCommand(cmdPhone);
		
		if (smsService != null || mmsService != null) {
			contactList.addCommand(cmdSms);
		}
		
		contactList.addCommand(cmdAddContact);
		contactList.addCommand(cmdDelete);
		
		if (contactImporter != null) {
			contactList.addCommand(cmdImport);
		}
		
		contactList.setCommandListener(this);
	}
	
	/**
	 * The composer places a photo at form position 1, straight after the text field, so only an
	 * ImageItem there is removed, together with the image bytes, attachment name and Remove image
	 * command. The message form is shown whether or not anything was removed.
	 */
	private void removeImage() {
		Item item;
		
		if (messageForm != null) {
			int n = messageForm.size();
			
			if (n >= 2) {
				item = messageForm.get(1);
				
				if (item != null && item instanceof ImageItem) {
					messageForm.delete(1);
					PicoSMS.imageData = null;
					attachmentName = null;
					messageForm.removeCommand(cmdRemoveImage);
					hasImage = false;
				}
			}
		}
		
		display.setCurrent(messageForm);
	}
	
	/**
	 * Stores the code that handleConfirmCommand will act on and shows msg on a Yes/No form.
	 */
	private void showConfirm(byte action, String msg) {
		confirmAction = action;
		display.getCurrent();
		confirmForm = createForm("Confirm Action");
		confirmForm.addCommand(cmdYes);
		confirmForm.addCommand(cmdNo);
		confirmForm.setCommandListener(this);
		confirmForm.append(msg);
		display.setCurrent(confirmForm);
	}
	
	/**
	 * Builds the three-field contact form, prefilled from selectedItem only when contactAction is
	 * cmdEdit. returnScreen is where Cancel goes and prevScreen the screen that opened the form;
	 * handleContactFormCommand uses both.
	 */
	private void showContactForm(Displayable returnScreen, Displayable prevScreen) {
		contactReturnScreen = returnScreen;
		contactPrevScreen = prevScreen;
		String label;
		ContactRecord item = (ContactRecord)selectedItem;
		
		if (contactAction == cmdEdit) {
			label = "Edit Contact";
		}
		else {
			label = "New Contact";
		}
		
		contactForm = createForm(label);
		
		if (contactAction == cmdEdit) {
			label = item.name;
		}
		else {
			label = null;
		}
		
		// Fields are appended as name, email, phone; the save handler reads them back by index 0,
		// 1 and 2.
		contactForm.append(createTextField("Display name: ", label, 128, TextField.ANY));
		
		if (contactAction == cmdEdit) {
			label = item.email;
		}
		else {
			label = null;
		}
		
		contactForm.append(createTextField("Email address: ", label, 128, TextField.EMAILADDR));
		
		if (contactAction == cmdEdit) {
			label = item.phone;
		}
		else {
			label = null;
		}
		
		contactForm.append(createTextField("Phone number: ", label, 128, TextField.PHONENUMBER));
		
		contactForm.addCommand(cmdCancel);
		contactForm.addCommand(cmdSave);
		contactForm.setCommandListener(this);
		display.setCurrent(contactForm);
	}
	
	/**
	 * Reorders a list so selected entries come first. Leading selected entries are skipped; the
	 * first selected entry after them is moved to position 0, selected again, and the method
	 * recurses until no selected entry follows an unselected one. Example: [a, b, c] with a and c
	 * selected becomes [c, a, b]. An error from getSelectedFlags leaves count at -1 and the list
	 * untouched.
	 */
	private void moveSelectedToTop(List box) {
		if (box != null) {
			int n = box.size();
			
			if (n > 0) {
				boolean[] flags = new boolean[n];
				int count = -1;
				
				try {
					count = box.getSelectedFlags(flags);
				}
				catch (Exception ex) {
					
				}
				
				if (count > 0) {
					int i = 0;
					
					while (i < n && flags[i]) {
						i++;
					}
					
					while (i < n) {
						if (flags[i]) {
							String s = box.getString(i);
							box.delete(i);
							box.insert(0, s, null);
							box.setSelectedIndex(0, true);
							
							moveSelectedToTop(box);
							return;
						}
						
						i++;
					}
				}
			}
		}
	}
	
	/**
	 * Finds the first contact in list that matches src. When src has both email and phone, both
	 * must match; with only one of them, that one must match; with neither, the name must match.
	 * Example: src with email "a@b" and no phone matches any entry with that email whatever its
	 * phone. Null src or list, or src with all three fields empty, gives null.
	 */
	private static ContactRecord findDuplicate(ContactRecord src, Vector list) {
		ContactRecord found = null;
		
		if (src != null) {
			if (list != null) {
				boolean email = src.email != null && src.email.length() != 0;
				boolean phone = src.phone != null && src.phone.length() != 0;
				boolean name = src.name != null && src.name.length() != 0;
				
				if (email || phone || name) {
					int n = list.size();
					
					for (int i = 0; i < n; i++) {
						boolean matchEmail = false;
						boolean matchPhone = false;
						boolean matchName = false;
						ContactRecord item = (ContactRecord)list.elementAt(i);
						
						if (email && src.email.equals(item.email)) {
							matchEmail = true;
						}
						
						if (phone && src.phone.equals(item.phone)) {
							matchPhone = true;
						}
						
						if (name && src.name.equals(item.name)) {
							matchName = true;
						}
						
						if ((email && phone && matchEmail && matchPhone) ||
							(email && matchEmail && !phone) ||
							(phone && matchPhone && !email) ||
							(name && matchName && !phone && !email)) {
							found = item;
							break;
						}
					}
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Adds and persists the contact unless findDuplicate finds a match; returns true only when it
	 * was added, and false for null input.
	 */
	private boolean addContact(ContactRecord item) {
		if (item == null) {
			return false;
		}
		
		boolean duplicate = findDuplicate(item, contacts) != null;
		
		if (!duplicate) {
			contacts.addElement(item);
			saveContact(item);
		}
		
		return !duplicate;
	}
	
	/**
	 * Appends each contact that can be reached, skipping those without a phone when phoneOnly is
	 * set and those with neither phone nor email otherwise, and selects entries that match a
	 * contact in selectedContacts. A null selectedContacts selects nothing, since findDuplicate
	 * then returns null.
	 */
	private void fillContactList(List box, Vector contacts, Vector selectedContacts, boolean phoneOnly) {
		for (int i = 0; i < contacts.size(); i++) {
			ContactRecord item = (ContactRecord)contacts.elementAt(i);
			
			if (phoneOnly && (item.phone == null || item.phone.length() == 0)) {
				continue;
			}
			else if (item.phone == null || item.phone.length() == 0) {
				if (item.email == null || item.email.length() == 0) {
					continue;
				}
			}
			
			int index = box.append(item.toRecordString(), null);
			
			if (findDuplicate(item, selectedContacts) != null) {
				box.setSelectedIndex(index, true);
			}
		}
	}
	
	/**
	 * Stores the texts of the selected entries in selectedNames, stopping once count of them are
	 * found; selectedNames stays null when nothing is selected or the list is null or empty.
	 */
	private void collectSelected(List box) {
		selectedNames = null;
		
		if (box != null) {
			int n = box.size();
			
			if (n > 0) {
				boolean[] flags = new boolean[n];
				int count = box.getSelectedFlags(flags);
				
				if (count > 0) {
					int index = 0;
					int found = 0;
					selectedNames = new Vector();
					
					while (index < n && found < count) {
						if (flags[index]) {
							String s = box.getString(index);
							selectedNames.addElement(s);
							found++;
						}
						
						index++;
					}
				}
			}
		}
	}
	
	// A newly built list is not shown here; it is shown on the next call with it
	private List showRecipientList(List box, Vector selectedContacts, String title, boolean singleSelect, boolean phoneOnly) {
		boolean created = false;
		
		if (box == null) {
			created = true;
			// The mode flags are kept in fields for the sub-lists; a single pick uses an IMPLICIT
			// list, several picks a MULTIPLE one.
			this.singleSelect = singleSelect;
			this.phoneOnly = phoneOnly;
			box = new List(title, singleSelect ? List.IMPLICIT : List.MULTIPLE);
			box.addCommand(cmdNewContact);
			box.addCommand(cmdMostRecent);
			box.addCommand(cmdMostPopular);
			box.addCommand(cmdAZ);
			box.addCommand(cmdCancel);
			box.addCommand(cmdOk);
			box.setCommandListener(this);
			fillContactList(box, contacts, selectedContacts, phoneOnly);
		}
		
		// A non-null title moves the selected entries to the top on every call.
		if (title != null) {
			moveSelectedToTop(box);
		}
		
		collectSelected(box);
		
		if (!created) {
			display.setCurrent(box);
		}
		
		return box;
	}
	
	/**
	 * Reuses the existing recipient list, so once built it is shown here with its current
	 * selections.
	 */
	private void showRecipients() {
		recipientList = showRecipientList(recipientList, selectedContacts, "To", false, false);
	}
	
	/**
	 * Starts a recipient-picking flow: a fresh attachment list, a new recipient list with fixed
	 * (if given) already selected, and recipientReturnScreen recorded so Ok knows whether it feeds
	 * a message or the phone form. A single-recipient flow, or the lack of an MMS service,
	 * restricts the list to contacts with a phone number.
	 */
	private void prepareRecipients(Form returnScreen, boolean singleRecipient, ContactRecord fixed) {
		attachedFiles = new List("Attached files", List.IMPLICIT);
		attachedFiles.addCommand(cmdAttachFile);
		attachedFiles.addCommand(cmdRemove);
		attachedFiles.addCommand(cmdOk);
		attachedFiles.addCommand(cmdCancel);
		attachedFiles.setCommandListener(this);
		
		recipientList = null;
		
		if (fixed == null) {
			selectedContacts = null;
		}
		else {
			selectedContacts = new Vector();
			selectedContacts.addElement(fixed);
		}
		
		// The list is built but not shown here; the caller displays it.
		recipientList = showRecipientList(recipientList, selectedContacts, "To", singleRecipient, mmsService == null || singleRecipient);
		recipientReturnScreen = returnScreen;
	}
	
	/**
	 * Opens the composer, starting at the recipient list: showRecipients at the end displays the
	 * list prepared by prepareRecipients, and its Ok leads on to the message screen. Delivery
	 * options, attachment name and image are cleared, and the current screen becomes returnScreen.
	 * Both editors are sized by settings.maxLength; if the starting text is longer, their
	 * constructors throw IllegalArgumentException and an alert with code -79 returns to
	 * returnScreen instead.
	 */
	private void showMessageComposer(ContactRecord fixed, String header, byte[] imageBytes, String text) {
		deliveryForm = null;
		this.attachmentName = null;
		PicoSMS.imageData = null;
		returnScreen = display.getCurrent();
		TextField tf = null;
		boolean sized = true;
		
		try {
			if (PicoSMS.imageData == null) {
				messageBox = new TextBox("SMS Message", text, settings.maxLength, TextField.ANY);
			}
			else {
				messageBox = null;
			}
			
			messageForm = createForm("SMS/MMS Message");
			tf = createTextField("Text: ", text, settings.maxLength, TextField.ANY);
		}
		catch (IllegalArgumentException ex) {
			sized = false;
		}
		
		if (!sized) {
			showAlert((byte) -79, (byte) 3, fillPlaceholder("Message too large. Change maximum message size at: %1 -> Settings -> SMS", "PicoSMS"));
			return;
		}
		
		// The text field is always item 0 of the message form; send, removeImage and the
		// attachment handler rely on that position.
		messageForm.append(tf);
		
		// Attaching files needs both the MMS service and the file browser; photos need the MMS
		// service and a camera.
		if (mmsService != null && fileBrowser != null) {
			attachmentsPresent = false;
			messageForm.addCommand(cmdAttachFile);
			
			if (messageBox != null) {
				messageBox.addCommand(cmdAttachFile);
			}
		}
		
		if (mmsService != null) {
			if (cameraApi != null) {
				messageForm.addCommand(cmdSnapPhoto);
				
				if (messageBox != null) {
					messageBox.addCommand(cmdSnapPhoto);
				}
			}
			
			// An image, when present, becomes item 1, where removeImage and the recipient Ok
			// handler look for it; bytes that cannot be decoded are dropped.
			if (PicoSMS.imageData == null) {
				hasImage = false;
			}
			else {
				try {
					Image image = Image.createImage(PicoSMS.imageData, 0, PicoSMS.imageData.length);
					ImageItem item = new ImageItem("", image, Item.LAYOUT_DEFAULT, "");
					messageForm.append(item);
					messageForm.addCommand(cmdRemoveImage);
					hasImage = true;
				}
				catch (Exception ex) {
					PicoSMS.imageData = null;
				}
			}
		}
		
		prepareRecipients(messageForm, false, fixed);
		
		// Without attach support the attachment list from prepareRecipients is discarded, and send
		// then passes null files.
		if (mmsService == null || fileBrowser == null) {
			attachedFiles = null;
		}
		
		if (mmsService != null) {
			messageForm.addCommand(cmdOptions);
			
			if (messageBox != null) {
				messageBox.addCommand(cmdOptions);
			}
		}
		
		messageForm.addCommand(cmdBack);
		messageForm.addCommand(cmdSend);
		messageForm.setCommandListener(this);
		
		if (messageBox != null) {
			messageBox.addCommand(cmdBack);
			messageBox.addCommand(cmdSend);
			messageBox.setCommandListener(this);
		}
		
		showRecipients();
	}
	
	/**
	 * Ok copies the settings form back by item position, which must follow the order the main-menu
	 * branch of commandAction builds it: password, require-select, confirm-delete and shortcuts at
	 * 0 to 3, max length at 4 when any messaging service exists, then encoding, capture mode and
	 * delivery options at 5 to 7 only with MMS. Everything is saved before returning to the main
	 * menu; Shortcuts opens the shortcut list, whose Back returns to this form.
	 */
	private void handleSettingsCommand(Command c) {
		if (c == cmdCancel) {
			display.setCurrent(mainMenu);
			return;
		}
		
		if (c == cmdOk) {
			settings.password = ((TextField)settingsForm.get(0)).getString();
			ChoiceGroup g = (ChoiceGroup)settingsForm.get(1);
			settings.requireSelect = g.isSelected(0);
			g = (ChoiceGroup)settingsForm.get(2);
			settings.confirmDelete = g.isSelected(0);
			
			g = (ChoiceGroup)settingsForm.get(3);
			settings.shortcutsEnabled = g.isSelected(0);
			
			if (mmsService != null || smsService != null) {
				try {
					// A non-numeric or non-positive length falls back to 140; for example "0" or
					// "" gives 140.
					settings.maxLength = Integer.parseInt(((TextField)settingsForm.get(4)).getString());
				}
				catch (NumberFormatException ex) {
					settings.maxLength = 140;
				}
				
				if (settings.maxLength <= 0) {
					settings.maxLength = 140;
				}
				
				if (mmsService != null) {
					settings.encoding = ((TextField)settingsForm.get(5)).getString();
					g = (ChoiceGroup)settingsForm.get(6);
					// Choice 1 is "image", so captureImage is true only when that option is
					// picked.
					settings.captureImage = g.getSelectedIndex() == 1;
					g = (ChoiceGroup)settingsForm.get(7);
					settings.readReport = g.isSelected(0);
					settings.anonymous = g.isSelected(1);
				}
			}
			
			saveSettings();
			display.setCurrent(mainMenu);
			return;
		}
		
		if (c == cmdShortcuts) {
			showShortcuts();
		}
	}
	
	/**
	 * Looks up the stored contact matching a sent recipient, bumps its use count, stamps the
	 * current time as last use and writes it back; a recipient with no stored match is left alone.
	 */
	private void incrementUsage(ContactRecord item) {
		ContactRecord rec = findDuplicate(item, contacts);
		
		if (rec != null) {
			rec.useCount++;
			rec.lastUsed = new Date().getTime();
			saveContact(rec);
		}
	}
	
	/**
	 * Opens the camera screen on the image or video capture locator chosen in settings, passing
	 * cmdRemoveImage only while no image is on the message. If start returns an error message, an
	 * alert with code -106 leads back to the message screen.
	 */
	private void captureMedia() {
		if (settings.captureImage) {
			captureLocator = "capture://image";
		}
		else {
			captureLocator = "capture://video";
		}
		
		cameraCapture = new CameraCaptureForm(display, captureLocator, messageForm, false, cameraApi, hasImage ? null : cmdRemoveImage);
		cameraCapture.setCommandListener(this);
		display.setCurrent(cameraCapture);
		String error = cameraCapture.start();
		
		if (error != null) {
			showAlert((byte) -106, (byte) 3, error);
			return;
		}
		
		display.setCurrent(cameraCapture);
	}
	
	private void handleMessageCommand(Command c) {
		if (c == cmdBack) {
			// Back from the message screen returns to the recipient list, which keeps its
			// selections.
			display.setCurrent(recipientList);
			return;
		}
		
		// Send: recipients are rebuilt from the selected entries of the recipient list, parsed
		// back into ContactRecord. A phone number is preferred; an email is used only when the MMS
		// service exists, and entries with neither are dropped. Each used entry updates its
		// contact's usage.
		if (c == cmdSend) {
			Vector recipients = new Vector();
			int n = recipientList.size();
			
			if (n > 0) {
				boolean[] flags = new boolean[n];
				int count = recipientList.getSelectedFlags(flags);
				
				if (count > 0) {
					for (int i = 0; i < n; i++) {
						if (flags[i]) {
							ContactRecord item = new ContactRecord(recipientList.getString(i));
							boolean added = false;
							
							if (item.phone != null && item.phone.length() != 0) {
								recipients.addElement(new String(item.phone));
								added = true;
							}
							else if (item.email != null && item.email.length() != 0 && mmsService != null) {
								recipients.addElement(new String(item.email));
								added = true;
							}
							
							if (added) {
								incrementUsage(item);
							}
						}
					}
				}
			}
			
			if (recipients.size() == 0) {
				showAlert((byte) -111, (byte) 3, "Missing recipient(s). Select 'Send to' and select recipient(s)");
				return;
			}
			
			String body;
			
			if (messageBox != null) {
				body = messageBox.getString();
			}
			else {
				body = ((TextField)messageForm.get(0)).getString();
			}
			
			// An empty body stops the send only on the text-only editor; the form may carry an
			// image or attachments with no text.
			if (body == null || body.length() == 0) {
				if (messageBox != null) {
					showAlert((byte) -99, (byte) 3, "This text message is empty");
					return;
				}
			}
			
			// Delivery settings start from the stored defaults and are overridden by the options
			// form when it was opened for this message; priority is the option index, 0 High, 1
			// Normal (the default), 2 Low.
			boolean read = settings.readReport;
			boolean anon = settings.anonymous;
			int priority = 1;
			
			if (deliveryForm != null) {
				ChoiceGroup cg = (ChoiceGroup)deliveryForm.get(0);
				read = cg.isSelected(0);
				anon = cg.isSelected(1);
				
				if (mmsService != null) {
					cg = (ChoiceGroup)deliveryForm.get(1);
					priority = cg.getSelectedIndex();
					
					if (priority == -1) {
						priority = 1;
					}
				}
			}
			
			List files = attachedFiles;
			
			// The progress screen replaces the message screen, which is handed to the sender along
			// with a screen to return to.
			showProgress("Sending message...");
			// True as soon as one recipient parses to an email with no phone.
			boolean allEmails = hasEmailOnly(recipients);
			boolean needsMms = false;
			
			// MMS is chosen when the MMS service exists and the message has files, an image, an
			// email-only recipient, a non-normal priority, a read report or anonymous sending;
			// otherwise plain text is sent.
			if (mmsService != null) {
				if ((files != null && files.size() > 0) || imageData != null || allEmails || priority != 1 || read || anon) {
					needsMms = true;
				}
			}
			
			if (needsMms) {
				String ext = null;
				
				// For a captured photo the file type comes from the camera screen when no snapshot
				// encodings are known; otherwise from the first space-separated token of
				// snapshotEncodings, taken after any '=' and stripped of an "image/" prefix.
				// Example: "encoding=image/png encoding=jpeg" gives "png"; a bare "image/" gives
				// "jpg".
				if (imageData != null) {
					if (attachmentName == null) {
						if (snapshotEncodings == null) {
							ext = cameraCapture.getImageType();
						}
						else {
							String type;
							int space = snapshotEncodings.indexOf(' ');
							
							if (space == -1) {
								type = new String(snapshotEncodings).trim();
							}
							else {
								type = new String(snapshotEncodings.substring(0, space)).trim();
							}
							
							int equals = type.indexOf('=');
							
							if (equals != -1) {
								type = type.substring(equals + 1).trim();
							}
							
							if (type.startsWith("image/") || type.startsWith("IMAGE/")) {
								if (type.length() > 6) {
									type = type.substring(6);
								}
								else {
									type = "jpg";
								}
							}
							
							ext = type;
						}
					}
					else {
						// For an image from a file, the type is the lowercased text after the last
						// dot, cut before any '(' and trimmed; example: "Photo.JPG (12KB)" becomes
						// "jpg". A missing or trailing dot gives "jpg".
						String name = attachmentName;
						
						if (name == null || name.length() == 0) {
							ext = "jpg";
						}
						else {
							name = new String(name.toLowerCase());
							int dot = name.lastIndexOf('.');
							
							if (dot != -1 && dot + 1 < name.length()) {
								String type = name.substring(dot + 1);
								int paren = type.indexOf('(');
								
								if (paren != -1) {
									type = type.substring(0, paren).trim();
								}
								
								ext = type;
							}
							else {
								ext = "jpg";
							}
						}
					}
				}
				
				Displayable currentScreen;
				
				if (messageBox != null) {
					currentScreen = messageBox;
				}
				else {
					currentScreen = messageForm;
				}
				
				mmsService.sendMultimedia(display, fileBrowser, recipients, allEmails, body, priority, read, anon, settings.encoding, files, imageData, ext, mainMenu, currentScreen);
				return;
			}
			
			// Without MMS, text goes through the SMS service when present; with MMS but no need
			// for it, the MMS service's text sender is used.
			if (mmsService == null) {
				if (smsService != null) {
					Displayable currentScreen;
					
					if (messageBox != null) {
						currentScreen = messageBox;
					}
					else {
						currentScreen = messageForm;
					}
					
					smsService.send(display, recipients, body, returnScreen, currentScreen);
				}
				
				return;
			}
			
			Displayable currentScreen;
			
			if (messageBox != null) {
				currentScreen = messageBox;
			}
			else {
				currentScreen = messageForm;
			}
			
			mmsService.sendText(display, recipients, body, settings.encoding, returnScreen, currentScreen);
			return;
		}
		
		// The current attachments are backed up first so Cancel on the attachment list can restore
		// them; cmdRemoveAttachment is handed to the browser only while no attachments are on the
		// message.
		if (c == cmdAttachFile) {
			copyAttachments();
			fileBrowser.showList(this, display, attachedFiles, false, messageForm, attachmentsPresent ? null : cmdRemoveAttachment, settings.requireSelect, settings.confirmDelete);
			return;
		}
		
		// With an image already on the message, confirm code 11 asks before capturing a
		// replacement.
		if (c == cmdSnapPhoto) {
			if (PicoSMS.imageData == null) {
				captureMedia();
				return;
			}
			else {
				showConfirm((byte) 11, "This will replace the current image, proceed?");
				return;
			}
		}
		
		if (c == cmdRemoveAttachment) {
			if (attachedFiles != null) {
				copyAttachments();
				display.setCurrent(attachedFiles);
			}
			
			return;
		}
		
		// Remove image asks first with code 24 when deletions must be confirmed.
		if (c == cmdRemoveImage) {
			if (settings.confirmDelete) {
				showConfirm((byte) 24, "Are you sure you want to remove this image?");
			}
			else {
				removeImage();
			}
			
			return;
		}
		
		// The options form is built once per message (showMessageComposer resets it), so choices
		// survive repeated visits; its defaults come from settings, and any command on it returns
		// to the message screen.
		if (c == cmdOptions) {
			if (deliveryForm == null) {
				deliveryForm = createForm("Delivery Options");
				ChoiceGroup g = new ChoiceGroup("Delivery Options", Choice.MULTIPLE, new String[] {
					"Get notified when message is read", "Send anonymously"
				}, null);
				g.setSelectedIndex(0, settings.readReport);
				g.setSelectedIndex(1, settings.anonymous);
				deliveryForm.append(g);
				
				if (mmsService != null) {
					g = new ChoiceGroup("Message priority", Choice.EXCLUSIVE, new String[] {
						"High", "Normal", "Low"
					}, null);
					g.setSelectedIndex(1, true);
					deliveryForm.append(g);
				}
				
				deliveryForm.addCommand(cmdOk);
				deliveryForm.setCommandListener(this);
			}
			
			display.setCurrent(deliveryForm);
			return;
		}
	}
	
	/**
	 * Takes a label-only copy of the attachment list; a null list gives a null backup.
	 */
	private void copyAttachments() {
		if (attachedFiles == null) {
			attachedFilesBackup = null;
		}
		else {
			attachedFilesBackup = new List(attachedFiles.getTitle(), List.IMPLICIT);
			int n = attachedFiles.size();
			
			for (int i = 0; i < n; i++) {
				String label = attachedFiles.getString(i);
				attachedFilesBackup.append(label, null);
			}
		}
	}
	
	/**
	 * Refills the attachment list from the backup labels; a null backup leaves no attachment list.
	 */
	private void restoreAttachments() {
		attachedFiles.deleteAll();
		
		if (attachedFilesBackup == null) {
			attachedFiles = null;
		}
		else {
			int n = attachedFilesBackup.size();
			
			for (int i = 0; i < n; i++) {
				String label = attachedFilesBackup.getString(i);
				attachedFiles.append(label, null);
			}
		}
	}
	
	/**
	 * Shows a progress screen and runs the import on a separate thread; pending records whether
	 * the empty-contacts prompt started it, for dispatchPendingAction.
	 */
	private void importContacts(boolean pending) {
		showProgress("Importing contacts...");
		importPending = pending;
		new Thread(new ContactImportTask(this)).start();
	}
	
	/**
	 * Deletes the highlighted contact, using the list index as the index into contacts
	 * (buildContactList keeps them aligned). The in-memory entry is removed in the finally block
	 * whatever the store reports. After rebuilding, an empty list sends the user to the main menu.
	 */
	private void deleteContact() {
		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore("PicoSMSc", false);
			store.deleteRecord(((ContactRecord)contacts.elementAt(contactList.getSelectedIndex())).recordId);
		}
		catch (RecordStoreException ex) {
			
		}
		finally {
			closeStore(null, store);
			contacts.removeElementAt(contactList.getSelectedIndex());
		}
		
		buildContactList();
		
		if (contacts.size() > 0) {
			display.setCurrent(contactList);
		}
		else {
			display.setCurrent(mainMenu);
		}
	}
	
	/**
	 * Deletes the highlighted shortcut, found by its text, from the store and from memory, then
	 * rebuilds the list.
	 */
	private void deleteShortcut() {
		String s = shortcutList.getString(shortcutList.getSelectedIndex());
		RecipientInfo item = findShortcut(s);
		
		if (item != null) {
			RecordStore store = null;
			
			try {
				store = RecordStore.openRecordStore("PicoSMSy", false);
				store.deleteRecord(item.recordId);
			}
			catch (RecordStoreException ex) {
				
			}
			finally {
				closeStore(null, store);
				shortcuts.removeElement(item);
			}
		}
		
		showShortcuts();
	}
	
	/**
	 * Interprets Yes/No by the code given to showConfirm: 11 replace photo, 27 delete shortcut, 24
	 * remove image, 13 import contacts (No opens a new-contact form), 2 delete contact, 10 abandon
	 * the message (Yes returns to returnScreen, No goes back to the recipient list).
	 */
	private void handleConfirmCommand(Command c) {
		switch (confirmAction) {
			case 11: {
				if (c == cmdNo) {
					display.setCurrent(messageForm);
					return;
				}
				
				// For code 11 any command other than No starts the capture.
				captureMedia();
				break;
			}
			
			case 27: {
				if (c == cmdYes) {
					deleteShortcut();
					return;
				}
				
				if (c == cmdNo) {
					display.setCurrent(shortcutList);
					return;
				}
				
				break;
			}
			
			case 24: {
				if (c == cmdYes) {
					removeImage();
					return;
				}
				
				if (c == cmdNo) {
					display.setCurrent(messageForm);
					return;
				}
				
				break;
			}
			
			case 13: {
				if (c == cmdYes) {
					importContacts(true);
					return;
				}
				
				if (c == cmdNo) {
					commandAction(cmdNewContact, contactList);
					return;
				}
				
				break;
			}
			
			case 2: {
				if (c == cmdNo) {
					display.setCurrent(contactList);
					return;
				}
				
				if (c == cmdYes) {
					deleteContact();
					return;
				}
				
				break;
			}
			
			case 10: {
				if (c == cmdNo) {
					showRecipients();
					return;
				}
				
				if (c == cmdYes) {
					display.setCurrent(returnScreen);
				}
			}
		}
	}
	
	/**
	 * Appends every contact record to target in comparator order. The layout is name, phone,
	 * email, use count, last-use time; the last three are read in their own try so a record
	 * holding only name and phone still loads, keeping defaults for the rest. A missing store
	 * leaves target unchanged.
	 */
	private static void loadContacts(RecordComparator comparator, Vector target) {
		RecordStore store = null;
		RecordEnumeration e = null;
		
		try {
			store = RecordStore.openRecordStore("PicoSMSc", false);
			e = store.enumerateRecords(null, comparator, false);
			
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				
				byte[] data = store.getRecord(id);
				DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
				
				ContactRecord item = new ContactRecord();
				item.recordId = id;
				item.name = ds.readUTF();
				item.phone = ds.readUTF();
				
				try {
					item.email = ds.readUTF();
					item.useCount = ds.readInt();
					item.lastUsed = ds.readLong();
				}
				catch (Exception ex) {
					
				}
				
				target.addElement(item);
			}
		}
		catch (Exception ex) {
			
		}
		finally {
			closeStore(e, store);
		}
	}
	
	/**
	 * Writes a contact in the layout loadContacts reads, storing null strings as "" so they load
	 * back empty rather than null. A recordId of -1 adds a new record and stores its id in the
	 * item; any other id overwrites that record. Store failures are ignored.
	 */
	private static void saveContact(ContactRecord item) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);
		boolean added = true;
		
		try {
			if (item.name == null) {
				ds.writeUTF("");
			}
			else {
				ds.writeUTF(item.name);
			}
			
			if (item.phone == null) {
				ds.writeUTF("");
			}
			else {
				ds.writeUTF(item.phone);
			}
			
			if (item.email == null) {
				ds.writeUTF("");
			}
			else {
				ds.writeUTF(item.email);
			}
			
			ds.writeInt(item.useCount);
			ds.writeLong(item.lastUsed);
		}
		catch (IOException ex) {
			added = false;
		}
		
		if (added) {
			RecordStore store = null;
			
			try {
				store = RecordStore.openRecordStore("PicoSMSc", true);
				byte[] data = bs.toByteArray();
				
				if (item.recordId != -1) {
					store.setRecord(item.recordId, data, 0, data.length);
				}
				else {
					item.recordId = store.addRecord(data, 0, data.length);
				}
			}
			catch (Exception ex) {
				
			}
			finally {
				closeStore(null, store);
			}
		}
	}
	
	/**
	 * Cancel returns to contactReturnScreen, or, when the form was opened from the contact list,
	 * to that list or to the main menu if it is empty.
	 */
	private void handleContactFormCommand(Command c) {
		if (c == cmdCancel) {
			if (contactReturnScreen == null) {
				if (contactList.size() == 0) {
					display.setCurrent(mainMenu);
				}
				else {
					display.setCurrent(contactList);
				}
			}
			else {
				display.setCurrent(contactReturnScreen);
			}
			
			return;
		}
		
		// Save requires an email or a phone; without both, alert code -91 returns to this form.
		// New contacts are appended to contacts after saving, which gives them a record id. When
		// the form came from the recipient list, the new entry is also appended there, selected
		// and shown again.
		if (c == cmdSave) {
			ContactRecord item;
			
			if (contactAction == cmdNewContact) {
				item = new ContactRecord();
			}
			else {
				item = (ContactRecord)selectedItem;
			}
			
			// Parentheses in the name become spaces before saving.
			item.name = stripParentheses(this, ((TextField)contactForm.get(0)).getString());
			item.email = ((TextField)contactForm.get(1)).getString();
			item.phone = ((TextField)contactForm.get(2)).getString();
			
			if ((item.email == null || item.email.length() == 0) && (item.phone == null || item.phone.length() == 0)) {
				showAlert((byte) -91, (byte) 3, "You must specify at least an email address or phone number for each contact");
				return;
			}
			
			saveContact(item);
			
			if (contactAction == cmdNewContact) {
				contacts.addElement(item);
			}
			
			buildContactList();
			
			if (contactPrevScreen == null) {
				display.setCurrent(contactList);
			}
			else {
				String text = item.toRecordString();
				int index = -1;
				
				if (recipientList != null) {
					index = recipientList.append(text, null);
				}
				
				if (contactPrevScreen == recipientList) {
					recipientList.setSelectedIndex(index, true);
					showRecipients();
				}
			}
			
			return;
		}
	}
	
	/**
	 * Replaces the current screen with an indefinite running gauge; the next setCurrent removes
	 * it.
	 */
	public static void showProgress(String text) {
		progressForm = new Form("Progress");
		progressForm.append(new Gauge(text, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		display.setCurrent(progressForm);
	}
	
	/**
	 * Returns true when any entry, parsed as a ContactRecord, has an email and no phone; null or
	 * empty input gives false.
	 */
	private static boolean hasEmailOnly(Vector list) {
		boolean yes = false;
		
		if (list != null && list.size() > 0) {
			int n = list.size();
			
			for (int i = 0; i < n; i++) {
				String s = (String)list.elementAt(i);
				
				ContactRecord rec = new ContactRecord(s);
				
				if (rec.email != null && rec.email.length() != 0) {
					if (rec.phone == null || rec.phone.length() == 0) {
						yes = true;
						break;
					}
				}
			}
		}
		
		return yes;
	}
	
	/**
	 * The topic's title is the highlighted guide entry.
	 */
	private void showGuideTopic(String text) {
		guideTopicForm = createForm(guideList.getString(guideList.getSelectedIndex()));
		guideTopicForm.append(text);
		guideTopicForm.addCommand(cmdBack);
		guideTopicForm.setCommandListener(this);
		display.setCurrent(guideTopicForm);
	}
	
	/**
	 * Only str is upper-cased and trimmed, so prefix must already be upper case. Example: prefix
	 * "J" and " jane" give true.
	 */
	private static boolean startsWithIgnoreCase(String prefix, String str) {
		boolean yes = false;
		
		if (str != null) {
			str = str.toUpperCase().trim();
			
			if (str.startsWith(prefix)) {
				yes = true;
			}
		}
		
		return yes;
	}
	
	/**
	 * A contact matches a letter when its name or email starts with it.
	 */
	private boolean matchesContact(String prefix, ContactRecord item) {
		boolean yes = false;
		
		if (startsWithIgnoreCase(prefix, item.name) || startsWithIgnoreCase(prefix, item.email)) {
			yes = true;
		}
		
		return yes;
	}
	
	/**
	 * Checks the entries of currentList, parsed back into contacts, for any that starts with
	 * prefix.
	 */
	private boolean anyContactMatches(String prefix) {
		boolean yes = false;
		int n = currentList.size();
		
		for (int i = 0; i < n; i++) {
			String name = currentList.getString(i);
			ContactRecord item = new ContactRecord(name);
			
			if (matchesContact(prefix, item)) {
				yes = true;
				break;
			}
		}
		
		return yes;
	}
	
	/**
	 * Copies each entry's selection state from a sub-list back to the entries of currentList with
	 * the same text, then moves selected entries to the top. Example: unticking "Bob" in the B
	 * list clears "Bob" in the main list; entries not in the sub-list keep their state.
	 */
	private void syncSelection(List listBox) {
		int n = listBox.size();
		int m = currentList.size();
		
		for (int i = 0; i < n; i++) {
			boolean picked = listBox.isSelected(i);
			String name = listBox.getString(i);
			
			for (int j = 0; j < m; j++) {
				String s = currentList.getString(j);
				
				if (s.equals(name)) {
					currentList.setSelectedIndex(j, picked);
				}
			}
		}
		
		moveSelectedToTop(currentList);
	}
	
	/**
	 * Opens a "Most Popular" view: entries selected in the current list become the pre-selection,
	 * and all stored contacts are reloaded with a ContactRecord as comparator, then filtered as
	 * the main list is.
	 */
	private void showMostPopular() {
		currentList = (List)display.getCurrent();
		Vector list = new Vector();
		int n = currentList.size();
		
		if (n > 0) {
			boolean[] flags = new boolean[n];
			int selected = currentList.getSelectedFlags(flags);
			
			if (selected > 0) {
				for (int i = 0; i < n; i++) {
					if (flags[i]) {
						ContactRecord item = new ContactRecord(currentList.getString(i));
						list.addElement(item);
					}
				}
			}
		}
		
		mostPopularList = new List("Most Popular", singleSelect ? List.IMPLICIT : List.MULTIPLE);
		Vector v = new Vector();
		loadContacts(new ContactRecord(), v);
		fillContactList(mostPopularList, v, list, phoneOnly);
		mostPopularList.setCommandListener(this);
		mostPopularList.addCommand(cmdCancel);
		mostPopularList.addCommand(cmdOk);
		display.setCurrent(mostPopularList);
	}
	
	/**
	 * Works as showMostPopular, but loads with RecentContactComparator and shows a "Most Recent"
	 * list.
	 */
	private void showMostRecent() {
		currentList = (List)display.getCurrent();
		Vector list = new Vector();
		int n = currentList.size();
		
		if (n > 0) {
			boolean[] flags = new boolean[n];
			int selected = currentList.getSelectedFlags(flags);
			
			if (selected > 0) {
				for (int i = 0; i < n; i++) {
					if (flags[i]) {
						ContactRecord item = new ContactRecord(currentList.getString(i));
						list.addElement(item);
					}
				}
			}
		}
		
		mostRecentList = new List("Most Recent", singleSelect ? List.EXCLUSIVE : List.MULTIPLE);
		Vector v = new Vector();
		loadContacts(new RecentContactComparator(), v);
		fillContactList(mostRecentList, v, list, phoneOnly);
		mostRecentList.setCommandListener(this);
		mostRecentList.addCommand(cmdCancel);
		mostRecentList.addCommand(cmdOk);
		display.setCurrent(mostRecentList);
	}
	
	/**
	 * A contact is reachable with a phone number when any messaging service exists, or with only
	 * an email when the MMS service exists.
	 */
	private static boolean isReachable(ContactRecord c) {
		boolean r = false;
		
		if (mmsService != null) {
			if (((c.phone != null && c.phone.length() != 0) ||
				(c.email != null && c.email.length() != 0))) {
				r = true;
			}
		}
		
		if (smsService != null) {
			if ((c.phone != null && c.phone.length() != 0)) {
				r = true;
			}
		}
		
		return r;
	}
	
	/**
	 * Walks the selected entries: unreachable ones are deselected and make the result false;
	 * reachable ones are appended to names as " text\n" lines for the To: item.
	 */
	private boolean collectRecipients(String error, List box, StringBuffer names) {
		boolean ok = true;
		int n = box.size();
		boolean[] flags = new boolean[n];
		box.getSelectedFlags(flags);
		
		for (int i = 0; i < n; i++) {
			if (flags[i]) {
				ContactRecord item;
				
				if (!isReachable(item = new ContactRecord(box.getString(i)))) {
					ok = false;
					box.setSelectedIndex(i, false);
				}
				else {
					names.append(" " + item.toRecordString() + "\n");
				}
			}
		}
		
		return ok;
	}
	
	/**
	 * Handles the recipient list. A-Z lists only letters that start some entry's name or email.
	 */
	private void handleListCommand(Command c, Displayable forDisplay) {
		if (c == cmdAZ) {
			String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			currentList = (List)display.getCurrent();
			letterList = new List("A-Z", List.IMPLICIT);
			letterList.setCommandListener(this);
			letterList.addCommand(cmdBack);
			
			StringBuffer s = new StringBuffer();
			int n = alphabet.length();
			
			for (int i = 0; i < n; i++) {
				s.setLength(0);
				char letter = alphabet.charAt(i);
				s.append(letter);
				
				if (anyContactMatches(s.toString())) {
					letterList.append(s.toString(), null);
				}
			}
			
			if (letterList.size() > 0) {
				letterList.addCommand(cmdSelect);
			}
			
			display.setCurrent(letterList);
			return;
		}
		
		if (c == cmdMostPopular) {
			showMostPopular();
			return;
		}
		
		if (c == cmdMostRecent) {
			showMostRecent();
			return;
		}
		
		// Cancel asks for confirmation with code 10; Yes abandons the message and returns to
		// returnScreen.
		if (c == cmdCancel) {
			showConfirm((byte) 10, "Are you sure you want to cancel out of this SMS message?");
			return;
		}
		
		// Ok for a message fills or updates the "To: " item on the message form; if any entry was
		// dropped, a warning with code -92 comes before the message screen. For the phone form the
		// picked contact's number fills the field. Any other return screen is simply shown.
		if (c == cmdOk) {
			if (recipientReturnScreen == messageForm) {
				StringBuffer names = new StringBuffer();
				boolean ok = collectRecipients(null, recipientList, names);
				
				if (names.length() == 0) {
					showAlert((byte) -111, (byte) 3, "Select at least one contact to send to. If you currently have no contacts, select 'New Contact' to create a contact.");
				}
				else {
					int n = messageForm.size();
					
					// A form holding only the text field gets the To: item appended; otherwise an
					// existing item labelled "To" is updated in place.
					if (n == 1) {
						messageForm.append(new StringItem("To: ", names.toString()));
					}
					else if (n >= 2) {
						boolean updated = false;
						
						for (int i = 1; i < n; i++) {
							Item item = messageForm.get(i);
							
							if (item != null && item instanceof StringItem) {
								StringItem si = (StringItem)item;
								String label = si.getLabel();
								
								if (label != null && label.startsWith("To")) {
									si.setText(names.toString());
									updated = true;
									break;
								}
							}
						}
						
						if (!updated) {
							int index = 1;
							Item item = messageForm.get(index);
							
							// The new To: item goes at position 1, or 2 when a photo occupies
							// position 1, so the photo stays directly under the text field where
							// removeImage looks.
							if (item instanceof ImageItem) {
								index++;
							}
							
							messageForm.insert(index, new StringItem("To: ", names.toString()));
						}
					}
					
					if (ok) {
						showMessageScreen();
					}
					else {
						showAlert((byte) -92, (byte) 2, "Some contacts were not added as recipients as they did not have a phone number (SMS or MMS) or email address (MMS only)");
					}
				}
			}
			else if (recipientReturnScreen == phoneForm) {
				TextField tf;
				int index = recipientList.getSelectedIndex();
				boolean found = false;
				
				if (index != -1) {
					String s = recipientList.getString(index);
					
					if (s != null && s.length() != 0) {
						ContactRecord item = new ContactRecord(s);
						
						if (item.phone != null && item.phone.length() != 0) {
							tf = (TextField)phoneForm.get(0);
							tf.setString(item.phone);
							found = true;
						}
					}
				}
				
				if (!found) {
					showAlert((byte) -87, (byte) 3, "This contact has no phone number");
				}
				else {
					display.setCurrent(phoneForm);
				}
			}
			else {
				display.setCurrent(recipientReturnScreen);
			}
			
			return;
		}
		
		// New Contact from the recipient list opens the contact form with this list as the
		// previous screen, so saving adds and selects the new entry here.
		if (c == cmdNewContact) {
			selectedItem = null;
			contactAction = cmdNewContact;
			showContactForm(recipientReturnScreen, forDisplay);
		}
	}
	
	/**
	 * Ok copies the letter view's selections back to the list it came from; Cancel returns to the
	 * letters.
	 */
	private void handleLetterContacts(Command c) {
		if (c == cmdCancel) {
			display.setCurrent(letterList);
			return;
		}
		
		if (c == cmdOk) {
			syncSelection(letterContactList);
			display.setCurrent(currentList);
		}
	}
	
	/**
	 * Builds a sub-list of the current list's entries matching the chosen letter, keeping their
	 * selection; single-select lists give an EXCLUSIVE sub-list.
	 */
	private void handleAlphabetCommand(Command c) {
		if (c == cmdBack) {
			display.setCurrent(currentList);
			return;
		}
		
		if (c == cmdSelect || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
			String prefix = letterList.getString(letterList.getSelectedIndex());
			letterContactList = new List(prefix, singleSelect ? List.EXCLUSIVE : List.MULTIPLE);
			int n = currentList.size();
			int index;
			
			for (int i = 0; i < n; i++) {
				String name = currentList.getString(i);
				ContactRecord item = new ContactRecord(name);
				
				if (matchesContact(prefix, item)) {
					index = letterContactList.append(item.toRecordString(), null);
					
					if (currentList.isSelected(i)) {
						letterContactList.setSelectedIndex(index, true);
					}
				}
			}
			
			letterContactList.setCommandListener(this);
			letterContactList.addCommand(cmdCancel);
			letterContactList.addCommand(cmdOk);
			display.setCurrent(letterContactList);
		}
	}
	
	/**
	 * Ok copies selections back to the originating list; Cancel discards them.
	 */
	private void handleMostPopularCommand(Command c) {
		if (c == cmdCancel) {
			display.setCurrent(currentList);
			return;
		}
		
		if (c == cmdOk) {
			syncSelection(mostPopularList);
			display.setCurrent(currentList);
			return;
		}
	}
	
	private void handleMostRecentCommand(Command c) {
		if (c == cmdCancel) {
			display.setCurrent(currentList);
			return;
		}
		
		if (c == cmdOk) {
			syncSelection(mostRecentList);
			display.setCurrent(currentList);
			return;
		}
	}
	
	/**
	 * Ok writes the attachment names, one per line, into an "Attachments: " item kept as the last
	 * item of the message form, removing it when the list is empty, and adds or removes Remove
	 * attachment to match. When attachments exist and the text-only editor is in use, its text is
	 * copied into the form's text field and the editor is dropped, so the form becomes the message
	 * screen. Cancel restores the backup.
	 */
	private void handleAttachmentsCommand(Command c) {
		if (c == cmdOk) {
			StringBuffer names = new StringBuffer();
			int n = attachedFiles.size();
			
			for (int i = 0; i < n; i++) {
				String name = attachedFiles.getString(i);
				names.append(name + "\n");
			}
			
			boolean nothing = names.toString() == null || names.toString().length() == 0;
			String s;
			StringItem attachmentText = null;
			n = messageForm.size();
			boolean found = false;
			
			// Only the last item is checked, so the Attachments item must stay at the end of the
			// form.
			if (n > 0) {
				Item item = messageForm.get(n - 1);
				
				if (item != null && item instanceof StringItem) {
					attachmentText = (StringItem)item;
					
					if ((s = attachmentText.getLabel()) != null && s.startsWith("Attachments")) {
						found = true;
					}
				}
			}
			
			if (found) {
				if (nothing) {
					messageForm.delete(n - 1);
				}
				else {
					attachmentText.setText(names.toString());
				}
			}
			else if (!nothing) {
				messageForm.append(new StringItem("Attachments: ", names.toString()));
			}
			
			if (nothing) {
				if (attachmentsPresent) {
					messageForm.removeCommand(cmdRemoveAttachment);
					attachmentsPresent = false;
				}
				
				showMessageScreen();
			}
			else {
				if (!attachmentsPresent) {
					messageForm.addCommand(cmdRemoveAttachment);
					attachmentsPresent = true;
				}
				
				if (messageBox != null) {
					TextField tf = (TextField)messageForm.get(0);
					tf.setString(messageBox.getString());
					messageBox = null;
				}
				
				display.setCurrent(messageForm);
			}
			
			return;
		}
		
		// Remove deletes the highlighted attachment; on an empty list nothing is removed.
		if (c == cmdRemove) {
			int index = attachedFiles.getSelectedIndex();
			
			if (index != -1) {
				attachedFiles.delete(index);
			}
			
			display.setCurrent(attachedFiles);
			return;
		}
		
		if (c == cmdCancel) {
			restoreAttachments();
			showMessageScreen();
			return;
		}
		
		if (c == cmdAttachFile) {
			fileBrowser.showList(this, display, attachedFiles, false, null, null, settings.requireSelect, settings.confirmDelete);
			return;
		}
		
		if (c == cmdCancel) {
			display.setCurrent(messageForm);
		}
	}
	
	/**
	 * Central dispatcher: the screen that raised the command chooses the branch, compared by
	 * reference with the fields that hold each screen. A field whose screen was never built is
	 * null and never matches a displayed screen.
	 */
	public void commandAction(Command c, Displayable forDisplay) {
		if (forDisplay == helpMenu) {
			if (c == cmdBack) {
				display.setCurrent(mainMenu);
			}
			else if (c == cmdSelect || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
				int index = helpMenu.getSelectedIndex();
				
				// Help entries are matched by the indices recorded when the help menu was built.
				if (index == guideMenuIndex) {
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
				}
				else if (index == aboutMenuIndex) {
					aboutForm = createForm("About PicoSMS");
					aboutForm.append("PicoSMS is a fast, feature- rich and free SMS application for Java (J2ME) and Symbian powered cellphones.\n\nPicoSMS supports the sending of text messages, photos, graphics and attachments and is available for free to users.\n\nPicoSMS uses the wireless plan of the subscriber to send messages and charges by your operator to send messages may apply.\n\nPicoSMS is developed by Acme Mobile -- http://www.acme-mobile.example -- a Canadian mobile applications company developing productivity applications for Java and Symbian powered cellphones. Visit our website to check out other high quality and free mobile applications.\n\nFree free to email support@acme-mobile.example with any questions, comments or feature requests.");
					aboutForm.addCommand(cmdOk);
					aboutForm.setCommandListener(this);
					display.setCurrent(aboutForm);
				}
				else if (index == privacyMenuIndex) {
					privacyForm = createForm("Privacy Policy");
					privacyForm.append("Acme Mobile takes the privacy of your personal data seriously.\n\n- We will never supply your email address or phone number to any third party except as may be required to comply with the laws of the jurisdictions in which we operate.\n\n- We will never supply your mobile device identifier, IP address, or other similar information which could identify you personally to any third party for any reason, except: i) to our advertising partners (e.g. Admob) in the standard course of retrieving and displaying targeted advertisements to you, and ii) as may be required to comply with the laws of the jurisdictions in which we operate.\n\n- We will never send you unsolicited emails or text messages.");
					privacyForm.addCommand(cmdOk);
					privacyForm.setCommandListener(this);
					display.setCurrent(privacyForm);
				}
				else if (index == statisticsMenuIndex) {
					statisticsForm = createForm("Statistics");
					statisticsForm.addCommand(cmdBack);
					statisticsForm.addCommand(cmdOk);
					statisticsForm.addCommand(cmdReset);
					// The since-reset line lists SMS counts when any messaging service exists and
					// adds MMS counts when the MMS service exists.
					String text = null;
					
					if (smsService != null || mmsService != null) {
						text = "Since reset: " + smsSinceReset + " SMS";
					}
					
					if (mmsService != null) {
						text = text + ", " + mmsSinceReset + " MMS";
					}
					
					if (text != null) {
						text = text + " messages\n";
						statisticsForm.append(text);
					}
					text = null;
					
					// A reset date of 0 means no reset was recorded; otherwise it prints as
					// day/month/year, adding 1 because Calendar months start at 0, so day 5 of
					// month index 2 prints as 5/3/ followed by the year.
					if (settings.resetDate == 0) {
						text = "Never";
					}
					else {
						Date d = new Date(settings.resetDate);
						Calendar cal = Calendar.getInstance();
						cal.setTime(d);
						text = "" + cal.get(Calendar.DAY_OF_MONTH) + "/" +
							(cal.get(Calendar.MONTH) + 1) + "/" +
							cal.get(Calendar.YEAR);
					}
					
					text = "Reset date: " + text + "\n";
					statisticsForm.append(text);
					
					if (smsService != null || mmsService != null) {
						text = "SMS this month: " + smsThisMonth + "\n";
						statisticsForm.append(text);
					}
					
					if (mmsService != null) {
						text = "MMS this month: " + mmsThisMonth + "\n";
						statisticsForm.append(text);
					}
					
					statisticsForm.setCommandListener(this);
					display.setCurrent(statisticsForm);
				}
			}
		}
		else if (forDisplay == shortcutForm) {
			handleShortcutFormCommand(c);
		}
		else if (forDisplay == shortcutList) {
			handleShortcutCommand(c);
		}
		else if (forDisplay == mostPopularList) {
			handleMostPopularCommand(c);
		}
		else if (forDisplay == mostRecentList) {
			handleMostRecentCommand(c);
		}
		else if (forDisplay == deliveryForm) {
			// Ok is the only command on the delivery options form, and it returns to the message
			// screen.
			showMessageScreen();
		}
		else if (forDisplay == letterContactList) {
			handleLetterContacts(c);
		}
		else if (forDisplay == letterList) {
			handleAlphabetCommand(c);
		}
		else if (forDisplay == recipientList) {
			handleListCommand(c, forDisplay);
		}
		else if (forDisplay == guideTopicForm) {
			if (c == cmdBack) {
				display.setCurrent(guideList);
			}
		}
		else if (forDisplay == guideList) {
			if (c == cmdBack) {
				display.setCurrent(helpMenu);
				return;
			}
			
			// Guide entries are handled by position; the case numbers follow the order the entries
			// were appended.
			int index = guideList.getSelectedIndex();
			
			if (index != -1) {
				switch (index) {
					case 0: {
						showGuideTopic("Select 'Contacts' from the main PicoSMS menu.\n\nWhen accessing an empty contact list, PicoSMS checks to see if it can access the contact list for the phone and, if so, will display a prompt asking to import these contacts into PicoSMS. Importing contacts into PicoSMS may result in prompts from the phone requiring authorization to read some or all of the contacts.\n\nEach contact contains three fields:\n\n- Display name: Text to identify this contact. For example, 'Mom' or 'Jane Cook'\n\n- Email address: The email address for this contact.\n\n- Phone number: The phone number for this contact.\n\nWhen displaying the list of contacts in PicoSMS, the following commands are available:\n\n- New Contact: Create a new contact.\n\n- SMS: Send the highlighted contact an SMS message. If this command does not appear, your phone does not support the operations needed for PicoSMS to send SMS messages.\n\n- Phone: Initiate a phone call to the highlighted contact.\n\n- Edit: Update the information associated with the highlighted contact.\n\n- Delete: Delete the highlighted contact.\n\n- Import: Import any contacts found in the contact list for the phone and not found in PicoSMS.");
						break;
					}
					
					case 1: {
						showGuideTopic("Select 'SMS' from the main PicoSMS menu.\n\nSelect the recipient(s) of the message from the list of available contacts.\n\nTo add a recipient to this list of available contacts, select 'New Contact' from the command menu.\n\nTo view and select from the list of available contacts according to their most recent use, select 'Most recent' from the command menu. Similarly, select 'Most popular' to view and select contacts based on their popularity and, finally, select 'A-Z' to view and select contacts based on the first letter of their display name or email address.\n\nOnce all recipients are selected, select 'Ok' from the command menu.\n\nOn the screen entitled 'SMS Message', enter the body of the text message. This screen has the following commands available from the command menu:\n- Attach file: Attach a file to this message.\n- Remove attachment: Remove an attachment from this message.\n- Snap photo: Take a picture with the camera (if present and available) and send it as part of this SMS message.\n- Remove image: Remove the image from this SMS message.\n- Send: Send the SMS message.\n- Options: Change the delivery options and message priority setting for this text message.\nIf a command is not present, your phone does not support that particular functionality.\n\nIf the text message has an image or file attachments added, the 'SMS Message' display is updated to a display entitled 'SMS/MMS Message' to both display the text and the image/files that have been added, and indicate that this message may require MMS services to be delivered (which may incur an additional charge to your wireless account).");
						break;
					}
					
					case 2: {
						showGuideTopic("Select 'Contacts' from the main PicoSMS menu.\n\nFrom the list of contacts, Select the contact to phone.\n\nSelect 'Phone' from the command menu to display the phone number to dial\n\nSelect 'Phone' from the command menu to initiate the call.");
						break;
					}
					
					case 3: {
						showGuideTopic("A typing shortcut is simply a faster way to enter long and often used phrases into PicoSMS.\n\nTo enable typing shortcuts, navigate to 'PicoSMS -> Settings' and check the option 'Enable typing shortcuts'.\n\nTo view the current list of typing shortcuts, navigate to 'PicoSMS -> Settings' and select 'Shortcuts' from the command menu. PicoSMS installs with three default shortcuts:\n\n- bts: Be there soon\n- lu: Love you\n- omw: On my way\n\nWhen entering text into PicoSMS with these configured shortcuts, if you enter 'omw' (without the quotes), PicoSMS then automatically expands 'omw' into 'On my way'.\n\nTo add new shortcuts, select 'New shortcut' and enter the shortcut for PicoSMS to search new text for and the phrase to replace the shortcut.");
						break;
					}
					
					case 4: {
						showGuideTopic("PicoSMS supports navigating, creating, deleting, renaming and viewing files found on the phone.\n\nNavigate to 'PicoSMS -> Files'.\n\nIf the phone does not support the traversal of the file system, an error message will appear and this feature will not be available. Otherwise, the top level folders will be displayed and the following commands will be available:\n\n- Open: If the highlighted item is a directory, its files and subdirectories will be displayed. If the highlighted item is an image, it will be shown in fullsize mode. Finally, if the highlighted item is a non-image file, a read-only preview of the first 1024 bytes of the file is displayed.\n\n- Launch: PicoSMS attempts to find and start an application on the phone that is capable of viewing the highlighted file.\n\n- Details: Show attributes of the highlighted file or directory, including the permissions associated with the file (read, write, none), the size of the file and when the file was last modified.\n\n- Rename: Rename the highlighted file or folder.\n\n- Delete: Delete the highlighted file or folder.\n\n- New folder: Create a new folder within the folder being displayed.\n\n- Cancel: Return to the main PicoSMS menu.");
						break;
					}
					
					case 5: {
						showGuideTopic("Many large images will often not fit within the screen, and users may scroll around the image using either an available navigation control found on many cellphones or, if not present on your cellphone, the '2', '4', '6' and '8' numeric keys.");
						break;
					}
					
					case 6: {
						showGuideTopic("Select 'Settings' from the main PicoSMS menu.\n\nFrom the 'Settings' display, the following items are configurable:\n\n- Password to lock application: PicoSMS can be configured with a password to guard against unwanted access. A prompt for this password will be required when PicoSMS is started and all access to PicoSMS is denied until this password is successfully authenticated. Do not lose this password, we cannot recover it on your behalf.\n\n- Require selection with 'Select' command: Require the selection of an item from a list of items to require the highlighting of the item of interest, then selecting 'Select' from the command menu. This option is especially useful for touchscreen phones where scrolling within a list of items can often lead to mistakingly selecting an item.\n\n- Confirm any deletion: If enabled, PicoSMS will display a prompt to confirm any delete operation. If disabled, PicoSMS will perform the deletion without confirmation.\n\n- Enable typing shortcuts: If enabled, PicoSMS will monitor text that is being entered for a configured shortcut and, if detected, will replace that shortcut text with the associated phrase.\n\n- Max text msg length: The maximum number of characters that can be sent in an SMS message.\n\n- SMS character encoding: This option is available if the phone supports MMS. This option specifies the encoding used by PicoSMS to encode a text message. If left empty, PicoSMS will attempt to correctly guess the encoding.\n\n- Capture photo as: This option is available if the phone supports MMS and a camera is found. When authoring an SMS message with PicoSMS, a 'Snap Photo' button is visible and, when pressed, includes the image captured from the cellphone camera (if one is attached and available) to be sent as part of the outgoing SMS message. When PicoSMS interfaces to the cellphone camera, it attempts to guess whether or not it should attach to the image or video interface as most cellphones support only one of these interfaces and there is no definitive way of determining which one is supported. If 'Snap Photo' is selected and no picture is visible, try switching this setting to the other option and trying 'Snap Photo' again.\n\n- Get notified when message is read: Enable this option if you would like to receive a report of the handling of the message by the recipient. Caveats of this option include:\n   1. Option requires support from operator.\n   2. Recipients can override and refuse to send a report.\n   3. Your operator may charge you extra for a report.\n\n- Send anonymously: Enable this option if you do not want message recipients to know your address. Caveats of this option include:\n   1. Option requires support from operator.\n\nThe 'Shortcuts' item from the 'Settings' command menu is where typing shortcuts are configured. Selecting 'Shortcuts' will display the list of currently configured shortcuts. See the section 'Typing shortcuts' for more information.");
						break;
					}
					
					case 7: {
						showGuideTopic("Navigate to 'PicoSMS -> Help -> Statistics'.\n\nPicoSMS tracks the number of SMS and MMS messages it sends. This data is made available as:\n\n- Since reset: The number of SMS and MMS messages sent since the last time the 'Reset' command was issued.\n\n- Reset date: The date the last time the 'Reset' command was issued.\n\n- SMS this month: The number of SMS messages sent since the beginning of the current month.\n\n- MMS this month: The number of MMS messages sent since the beginning of the current month.\n\nSelect 'Reset' to return the 'Since reset' counter to zero and update the 'Reset date' to the current date.");
						break;
					}
					
					case 8: {
						showGuideTopic("PicoSMS 3.2 adds the following new features:\n- Numerous bug fixes\n\nPicoSMS 3.1 adds the following new features:\n- New Settings interface\n- Numerous bug fixes\n\nPicoSMS 3.0 adds the following new features:\n- Improved user interface\n- Numerous bug fixes\n\nPicoSMS 2.3 adds the following new features:\n- Typing shortcuts to speed up text entry\n- Select contacts based on their popularity\n- Numerous bug fixes\n\nPicoSMS 2.2 adds the following new features:\n- Option to send SMS/MMS messages anonymously (requires support from operator)\n- Option to be notified when SMS/MMS message is read (requires support from operator)\n\nPicoSMS 2.1 adds the following new features:\n- Set the priority (High, Normal, Low) of an SMS/MMS message\n- SMS/MMS to an email address in addition to a phone number\n- New \"Confirm deletions\" setting (default: on) that toggles whether or not a confirmation message is displayed when a delete operation is performed. This option affects all delete operations within PicoSMS\n- Numerous bug fixes");
						break;
					}
					
					case 9: {
						showGuideTopic("Please first review the support section of the Acme Mobile website -- http://www.acme-mobile.example.\n\nStill cannot figure out the problem? Feel free to email support@acme-mobile.example and we'll try to help!");
						break;
					}
				}
			}
		}
		else if (forDisplay == confirmForm) {
			handleConfirmCommand(c);
		}
		else if (forDisplay == aboutForm) {
			if (c == cmdOk) {
				display.setCurrent(helpMenu);
			}
		}
		else if (forDisplay == privacyForm) {
			if (c == cmdOk) {
				display.setCurrent(helpMenu);
			}
		}
		else if (forDisplay == alertForm) {
			// The alert form has only Ok, so any command continues to the screen chosen by its
			// code.
			dispatchPendingAction();
		}
		else if (forDisplay == statisticsForm) {
			if (c == cmdOk || c == cmdBack) {
				display.setCurrent(helpMenu);
			}
			else if (c == cmdReset) {
				smsSinceReset = 0;
				mmsSinceReset = 0;
				Date d = new Date();
				settings.resetDate = d.getTime();
				saveSettings();
				commandAction(cmdSelect, helpMenu);
			}
		}
		else if (forDisplay == contactForm) {
			handleContactFormCommand(c);
		}
		else if (forDisplay == contactList) {
			// With Select not required, picking an entry means Edit.
			if (c == List.SELECT_COMMAND && !settings.requireSelect) {
				c = cmdEdit;
			}
			
			// Earlier edit state is cleared before acting; the contact being edited, deleted or
			// dialled is found by list index in contacts.
			contactAction = c;
			selectedItem = null;
			contactForm = null;
			System.gc();
			
			if (c == cmdAddContact) {
				selectedItem = null;
				showContactForm(null, null);
			}
			else if (c == cmdEdit) {
				selectedItem = contacts.elementAt(contactList.getSelectedIndex());
				showContactForm(null, null);
			}
			else if (c == cmdDelete) {
				if (settings.confirmDelete) {
					String name = ((ContactRecord)contacts.elementAt(contactList.getSelectedIndex())).toRecordString();
					showConfirm((byte) 2, fillPlaceholder("Are you sure you want to delete '%1'?", name));
					return;
				}
				else {
					deleteContact();
					return;
				}
			}
			else if (c == cmdBack) {
				display.setCurrent(mainMenu);
			}
			else if (c == cmdPhone) {
				ContactRecord item = (ContactRecord)contacts.elementAt(contactList.getSelectedIndex());
				
				if (item.phone == null || item.phone.length() == 0) {
					showAlert((byte) -114, (byte) 3, fillPlaceholder("Missing phone number for contact: '%1'", item.toRecordString()));
					return;
				}
				
				returnScreen = display.getCurrent();
				phoneForm = createForm("Phone");
				String text = null;
				
				if (item != null) {
					text = item.phone;
				}
				
				Item phoneTextBox = createTextField("Phone #: ", text, 32, TextField.PHONENUMBER);
				phoneForm.append(phoneTextBox);
				prepareRecipients(phoneForm, true, item);
				phoneForm.addCommand(cmdContacts);
				phoneForm.addCommand(cmdPhone);
				phoneForm.addCommand(cmdCancel);
				phoneForm.setCommandListener(this);
				display.setCurrent(phoneForm);
			}
			else if (c == cmdSms) {
				ContactRecord item = (ContactRecord)contacts.elementAt(contactList.getSelectedIndex());
				
				if (isReachable(item)) {
					showMessageComposer(item, null, null, null);
				}
				else {
					if (mmsService == null) {
						if (smsService != null) {
							showAlert((byte) -114, (byte) 3, fillPlaceholder("Missing phone number for contact: '%1'", item.toRecordString()));
						}
						
						return;
					}
					
					showAlert((byte) -88, (byte) 3, fillPlaceholder("To send message, a phone number or email address is required for contact: '%1'", item.toRecordString()));
				}
			}
			else if (c == cmdImport) {
				importContacts(false);
			}
		}
		else if (forDisplay == attachedFiles) {
			handleAttachmentsCommand(c);
		}
		else if (forDisplay == phoneForm) {
			if (c == cmdCancel) {
				display.setCurrent(returnScreen);
			}
			else if (c == cmdContacts) {
				showRecipients();
			}
			else if (c == cmdPhone) {
				String number = ((TextField)phoneForm.get(0)).getString();
				
				if (number == null || number.length() == 0) {
					showAlert((byte) -111, (byte) 3, "Missing phone number");
					return;
				}
				
				try {
					platformRequest("tel:" + number);
				}
				catch (Exception ex) {
					showAlert((byte) -113, (byte) 3, "Unable to place this phone call");
				}
			}
		}
		else if (forDisplay == messageForm || forDisplay == messageBox) {
			handleMessageCommand(c);
		}
		else if (forDisplay == lockForm) {
			if (c == cmdExit) {
				saveSettings();
				notifyDestroyed();
			}
			else if (c == cmdOk) {
				// The lock form exists only when the stored password is non-empty, so the
				// comparison has a non-null value to work on.
				if (settings.password.equals(((TextField)lockForm.get(0)).getString())) {
					display.setCurrent(mainMenu);
					return;
				}
				
				TextField tf = (TextField)lockForm.get(0);
				tf.delete(0, tf.size());
				display.setCurrent(lockForm);
			}
		}
		else if (forDisplay == mainMenu) {
			if (c == cmdSelect || (c == List.SELECT_COMMAND && !settings.requireSelect)) {
				int index = mainMenu.getSelectedIndex();
				
				// The settings form layout is fixed by position, and handleSettingsCommand reads
				// it back by the same indices.
				if (index == settingsMenuIndex) {
					settingsForm = createForm("Settings");
					settingsForm.append(createTextField("Password to lock application: ", settings.password, 32, TextField.PASSWORD));
					ChoiceGroup g = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {
						"Require selection with 'Select' command"
					}, null);
					g.setSelectedIndex(0, settings.requireSelect);
					settingsForm.append(g);
					g = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {
						"Confirm any deletion"
					}, null);
					g.setSelectedIndex(0, settings.confirmDelete);
					settingsForm.append(g);
					g = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {
						"Enable typing shortcuts"
					}, null);
					g.setSelectedIndex(0, settings.shortcutsEnabled);
					settingsForm.append(g);
					
					if (mmsService != null || smsService != null) {
						// The length field is numeric and holds at most 4 digits, so a stored
						// length stays below 10000.
						settingsForm.append(createTextField("Max text msg length: ", "" + settings.maxLength, 4, TextField.NUMERIC));
						
						if (mmsService != null) {
							settingsForm.append(createTextField("SMS character encoding: ", settings.encoding, 32, TextField.ANY));
							g = new ChoiceGroup("Capture photos as: ", Choice.EXCLUSIVE, new String[] {
								"video", "image"
							}, null);
							g.setSelectedIndex(settings.captureImage ? 1 : 0, true);
							settingsForm.append(g);
							g = new ChoiceGroup("Delivery Options", Choice.MULTIPLE, new String[] {
								"Get notified when message is read", "Send anonymously"
							}, null);
							g.setSelectedIndex(0, settings.readReport);
							g.setSelectedIndex(1, settings.anonymous);
							settingsForm.append(g);
						}
					}
					
					settingsForm.addCommand(cmdCancel);
					settingsForm.addCommand(cmdOk);
					settingsForm.addCommand(cmdShortcuts);
					settingsForm.setCommandListener(this);
					display.setCurrent(settingsForm);
				}
				else if (index == helpMenuIndex) {
					helpMenu = new List("Help", List.IMPLICIT);
					guideMenuIndex = helpMenu.append("Users Guide", null);
					aboutMenuIndex = helpMenu.append("About", null);
					privacyMenuIndex = helpMenu.append("Privacy", null);
					statisticsMenuIndex = helpMenu.append("Statistics", null);
					helpMenu.addCommand(cmdSelect);
					helpMenu.addCommand(cmdBack);
					helpMenu.setCommandListener(this);
					display.setCurrent(helpMenu);
				}
				else if (index == filesMenuIndex) {
					fileBrowser.showList(this, display, mainMenu, true, null, null, settings.requireSelect, settings.confirmDelete);
				}
				else if (index == smsMenuIndex) {
					showMessageComposer(null, null, null, null);
				}
				else if (index == tellFriendMenuIndex) {
					showMessageComposer(null, null, null, "Check out PicoSMS, a free SMS app from Acme Mobile. Download by entering http://acme-mobile.example/wap into the browser on your phone.");
				}
				else if (index == contactsMenuIndex) {
					buildContactList();
					
					if (contacts.size() != 0) {
						display.setCurrent(contactList);
						return;
					}
					
					if (contactImporter == null) {
						commandAction(cmdNewContact, contactList);
					}
					else {
						showConfirm((byte) 13, "Import contacts from phone contact list into PicoSMS?");
					}
				}
			}
			else if (c == cmdExit) {
				saveSettings();
				notifyDestroyed();
			}
		}
		else if (forDisplay == settingsForm) {
			handleSettingsCommand(c);
		}
	}
	
	/**
	 * Shows msg on a form titled by severity (1 Info, 2 Warning, 3 Error, anything else Alert)
	 * that stays until Ok. The current screen and workflowId are saved first, and
	 * dispatchPendingAction uses them to choose the next screen.
	 */
	private void showAlert(byte workflowId, byte severity, String msg) {
		alertReturnScreen = display.getCurrent();
		pendingAction = workflowId;
		String title;
		
		if (severity == 1) {
			title = "Info";
		}
		else if (severity == 2) {
			title = "Warning";
		}
		else if (severity == 3) {
			title = "Error";
		}
		else {
			title = "Alert";
		}
		
		alertForm = createForm(title);
		alertForm.append(msg);
		alertForm.addCommand(cmdOk);
		alertForm.setCommandListener(this);
		display.setCurrent(alertForm);
	}
	
	/**
	 * Orders records by their first UTF string, case-insensitively, falling back to the second
	 * string when the first is blank: for contacts that is name then phone, for shortcuts shortcut
	 * then phrase. Example: "Bob" and "alice" compare as "bob" against "alice", so the result is
	 * FOLLOWS and alice comes first. A read error returns FOLLOWS.
	 */
	public int compare(byte[] row0, byte[] row1) {
		DataInputStream ds0 = new DataInputStream(new ByteArrayInputStream(row0));
		DataInputStream ds1 = new DataInputStream(new ByteArrayInputStream(row1));
		String name0 = null;
		String name1 = null;
		
		try {
			name0 = ds0.readUTF();
			name1 = ds1.readUTF();
			
			if (name0 == null || name0.trim().length() == 0) {
				name0 = ds0.readUTF();
			}
			
			if (name1 == null || name1.trim().length() == 0) {
				name1 = ds1.readUTF();
			}
		}
		catch (IOException ex) {
			return RecordComparator.FOLLOWS;
		}
		
		name0 = name0.toLowerCase();
		name1 = name1.toLowerCase();
		int r = name0.compareTo(name1);
		
		if (r > 0) {
			return RecordComparator.FOLLOWS;
		}
		else if (r < 0) {
			return RecordComparator.PRECEDES;
		}
		
		return RecordComparator.EQUIVALENT;
	}
	
	/**
	 * Replaces the first "%1" in format with arg1; a null or empty arg1 just removes the marker,
	 * and a format without "%1" comes back unchanged. Example: "Delete '%1'?" with "Ann" gives
	 * "Delete 'Ann'?".
	 */
	private static String fillPlaceholder(String format, String arg1) {
		String s = format;
		
		if (format != null && format.length() != 0) {
			int index = format.indexOf("%1");
			
			if (index != -1) {
				StringBuffer buffer = new StringBuffer(format.substring(0, index));
				
				if (arg1 != null && arg1.length() != 0) {
					buffer = buffer.append(arg1);
				}
				
				buffer = buffer.append(format.substring(index + 2));
				s = buffer.toString();
			}
		}
		
		return s;
	}
	
	/**
	 * Clear empties the text field it was invoked on; a rejection from setString is ignored.
	 */
	public void commandAction(Command c, Item item) {
		if (c == cmdClear) {
			if (item instanceof TextField) {
				TextField tf = (TextField)item;
				
				try {
					tf.setString("");
				}
				catch (IllegalArgumentException ex) {
					
				}
			}
		}
	}
	
	/**
	 * Expands a typing shortcut when the text ends with a word-break character: the word before it
	 * is gathered backwards up to the previous break, reversed and looked up. If a phrase exists
	 * and the result fits the field's maximum size, the word is replaced by the phrase and the
	 * break character is kept. Example: "see you omw " becomes "see you On my way ". Only text
	 * fields on forms created while shortcuts were enabled reach this.
	 */
	public void itemStateChanged(Item item) {
		if (item instanceof TextField) {
			TextField tf = (TextField)item;
			String value = tf.getString();
			
			if (value != null && value.length() != 0) {
				int n = value.length();
				
				if (n > 0) {
					char last = value.charAt(n - 1);
					
					if (isWordBreak(last)) {
						int index = n - 2;
						StringBuffer buffer = new StringBuffer();
						
						while (index >= 0) {
							char ch = value.charAt(index);
							
							if (isWordBreak(ch)) {
								break;
							}
							
							buffer = buffer.append(value.charAt(index));
							index--;
						}
						
						if (buffer.length() > 0) {
							RecipientInfo shortcut = findShortcut(buffer.reverse().toString());
							
							// The new length is the old length minus the word plus the phrase; in
							// the example above 12 - 3 + 9 = 18 must not exceed getMaxSize.
							if (shortcut != null && shortcut.phrase != null && shortcut.phrase.length() != 0 && n - buffer.length() + shortcut.phrase.length() <= tf.getMaxSize()) {
								// index is the position of the break before the word, or -1 when
								// the word starts the text, so the prefix keeps everything up to
								// and including that break.
								value = value.substring(0, index + 1);
								value = value + shortcut.phrase + last;
								tf.setString(value);
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replaces each parenthesis with a space and trims the ends; "(Ann)" gives "Ann" and "Ann
	 * (work)" gives "Ann  work". Null or empty names are returned as given.
	 */
	static String stripParentheses(PicoSMS ui, String name) {
		String s = name;
		
		if (name != null && name.length() != 0) {
			s = s.replace('(', ' ');
			s = s.replace(')', ' ');
			s = s.trim();
		}
		
		return s;
	}
	
	/**
	 * Static access to addContact for callers outside the instance; returns false for duplicates
	 * and null.
	 */
	static boolean addContactStatic(PicoSMS ui, ContactRecord item) {
		return ui.addContact(item);
	}
	
	/**
	 * Reloads the in-memory contacts from the store, sorted by compare, replacing whatever the
	 * vector held.
	 */
	static void clearContacts(PicoSMS ui) {
		ui.contacts.removeAllElements();
		loadContacts(ui, ui.contacts);
	}
	
	/**
	 * Shows msg as an Info alert with code -89, which dispatchPendingAction turns into the contact
	 * list or a new-contact form depending on importPending.
	 */
	static void showMessageStatic(PicoSMS ui, byte action, byte severity, String msg) {
		ui.showAlert((byte) -89, (byte) 1, msg);
	}
}
