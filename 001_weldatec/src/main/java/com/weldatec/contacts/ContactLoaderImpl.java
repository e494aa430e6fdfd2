package com.weldatec.contacts;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

/**
 * PIM (JSR 75) implementation of ContactLoader, loaded by name.
 */
class ContactLoaderImpl extends ContactLoader {
	/**
	 * Initialized
	 */
	private static boolean initialized = false;

	/**
	 * Constructor; marks the class as initialized.
	 */
	ContactLoaderImpl() {
		// check already initialized
		if (!initialized) {
			initialized = true;
		}
	}

	/* Implement public abstract method of parent class */

	public final Vector loadContacts(boolean restrictToMobile, boolean restrictToBusiness, boolean allowOtherField) {
		// Stays null, not an empty Vector, when opening fails, when the list supports none of
		// name, e-mail or telephone, or when it has no entries.
		Vector contacts = null;
		PIMList contactList = null;

		try {
			PIM pimDb = PIM.getInstance();
			// The list is opened read-only. Any exception in this block ends the scan, and the
			// contacts gathered so far are still returned.
			contactList = (ContactList) pimDb.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			final boolean hasNameField = contactList.isSupportedField(Contact.NAME);
			final boolean hasEmail = contactList.isSupportedField(Contact.EMAIL);
			final boolean hasTel = contactList.isSupportedField(Contact.TEL);

			if (hasNameField || hasEmail || hasTel) {

				// get contact iterator
				Enumeration iter = contactList.items();

				// This is a list of attributes to search for.
				// For each tel field, check if has one of these attributes.
				final int[] searchAttributes = new int[] { Contact.ATTR_MOBILE, Contact.ATTR_HOME };

				while (iter.hasMoreElements()) {
					Contact pdbContact = (Contact) iter.nextElement();
					String givenName = null;
					String familyName = null;
					String email = null;
					String tel = null;

					// Each contact is added even if all three entries stay empty strings.
					final String fields[] = { "", "", "" }; // set fields:
					// index = 0:
					// <GivenName>
					// <FamilyName>
					// index = 1: e-mail
					// index = 2: 1st mobile or home telephone
					// number

					int elemCount = 0;
					String[] structuredName;

					// Get Name Fields
					if (hasNameField) {
						elemCount = pdbContact.countValues(Contact.NAME);
						if (elemCount > 0) {
							for (int i = 0; i < elemCount; i++) {

								// Build <GivenName FamilyName> from the <NAME> field
								if ((structuredName = pdbContact.getStringArray(Contact.NAME, i)) != null
										&& structuredName.length > 0) {

									// The first NAME value that yields a non-empty given or family
									// name wins. Later values are not read.
									givenName = structuredName[Contact.NAME_GIVEN];
									familyName = structuredName[Contact.NAME_FAMILY];

									if (givenName != null && givenName.length() != 0) {
										fields[0] = new String(givenName);
									}
									if (familyName != null && familyName.length() != 0) {
										// Example: given "Ann" and family "Lee" gives "Ann Lee"; a
										// family name alone gives "Lee".
										if (fields[0] != null && fields[0].length() != 0) {
											fields[0] += " " + familyName;
										} else {
											fields[0] = new String(familyName);
										}
									}

									if (fields[0] != null && fields[0].length() != 0) {
										break;
									}
								}
							}
						}
					} // hasNameField

					// Get e-mail
					if (hasEmail) {
						elemCount = pdbContact.countValues(Contact.EMAIL);
						if (elemCount > 0) {
							for (int i = 0; i < elemCount; i++) {
								if ((email = pdbContact.getString(Contact.EMAIL, i)) != null
										&& email.length() != 0) {
									fields[1] = new String(email);
									break;
								}
							}
						}
					} // hasEmail

					// Get Mobile/Home Telephone Number
					if (hasTel) {
						elemCount = pdbContact.countValues(Contact.TEL);
						// Mobile is tried before home. For each attribute only the first TEL value
						// carrying it is read. If that value is null or empty, the search moves to
						// the next attribute instead of the next value of the same kind.
						for (int j = 0; j < searchAttributes.length; ++j) {
							tel = null;
							for (int i = 0; i < elemCount; i++) {
								int attrs = pdbContact.getAttributes(Contact.TEL, i);
								// attrs is a bit mask, so a number marked both mobile and home is
								// taken on the mobile pass.
								if ((attrs & searchAttributes[j]) != 0) {
									tel = pdbContact.getString(Contact.TEL, i);
									break;
								}
							}

							if (tel != null && tel.length() != 0) {
								fields[2] = new String(tel);
								break;
							}
						}
					}

					if (contacts == null) {
						contacts = new Vector();
					}
					contacts.addElement(fields);
				}
			}
		} catch (Exception e) { // ignore
		} finally {
			// close list
			if (contactList != null) {
				// A failed close is ignored, so the gathered contacts are still returned.
				try {
					contactList.close();
				} catch (Exception ignore) {
				}
			}
		}

		return contacts;
	}
}
