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
		Vector c = PicoSMS.contactImporter.loadContacts(true, true, true);
		if ((c != null) && (c.size() > 0)) {
			int size = c.size();
			for (int i = 0; i < size; i++) {
				String[] con = (String[]) c.elementAt(i);
				// Import each contact
				con[0] = PicoSMS.stripParentheses(core, con[0]);
				if (PicoSMS.addContactStatic(core, new ContactRecord(-1, con[0], con[1], con[2]))) {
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
