package com.weldatec.picosms;

import java.util.Vector;

/**
 * Contact import worker thread
 */
final class ContactImportTask implements Runnable {

	// Create a new thread worker
	ContactImportTask(PicoSMS core) {	this.core = core; }
	
	// Import the contacts
	public final void run() {

		// Import any contacts - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
		int imported = 0;
		// Each entry is a String[] read as name, email, phone at 0, 1, 2, the constructor's order.
		// A null or empty list imports nothing and reports "Added: 0 contacts".
		Vector contacts = PicoSMS.contactImporter.loadContacts(true, true, true);
		if ((contacts != null) && (contacts.size() > 0)) {
			int size = contacts.size();
			for (int i = 0; i < size; i++) {
				String[] fields = (String[]) contacts.elementAt(i);
				// Import each contact
				fields[0] = PicoSMS.stripParentheses(core, fields[0]);
				// Record id -1 marks a new record; only entries that addContactStatic accepts are
				// counted.
				if (PicoSMS.addContactStatic(core, new ContactRecord(-1, fields[0], fields[1], fields[2]))) {
					imported++;
				}
			}
			// Clear
			PicoSMS.clearContacts(core);
		}
		
		// Show result to the user
		PicoSMS.showMessageStatic(core, (byte) -89, (byte) 1, "Added: " + imported + " contacts");		
	}

	// Instance variables - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private final PicoSMS core;
	
}
