package com.weldatec.picosms;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

/**
 * Data type used to store a record representing an entry in the contact database
 */
final class ContactRecord implements RecordComparator {
	
	/** Default constructor */
	public ContactRecord() {
		// Set up the empty container
		useCount = 0;
		// Fields start as empty strings, not null, so a parse that finds nothing leaves them
		// empty.
		name = "";
		phone = "";
		email = "";
	}

	/**
	 * Explicit record constructor
	 * @param recordId
	 * @param name
	 * @param email
	 * @param phone
	 */
	public ContactRecord(int recordId, String name, String email, String phone) {
		super();
		this.recordId = recordId;
		this.name = name;
		this.email = email;
		this.phone = phone;
		useCount = 0;		
	}
	
	/**
	 * Constructor from a record string
	 * @param rs The record string to deserialize into a contact entry
	 */
	public ContactRecord(String rs) {
		this();					// Initialize the empty structure
		// Parses "(name)email,phone", each part optional: "(Home)555" gives name "Home", then
		// "555" has no comma and no "@", so it becomes the phone and email stays empty.
		if ((rs != null) && (rs.length() != 0)) {
			String candid = rs.trim();
			if ((candid != null) && (candid.length() != 0)) {
				// Drill through the possible cases
				if (candid.charAt(0) == '(') {
					// Check for the name
					if ((candid.length() > 1) && ((candid.indexOf(')', 1)) != (-1))) {
						// A "(" with no closing ")" leaves every field empty.
						name = candid.substring(1, candid.indexOf(')', 1));
						email = candid.substring(candid.indexOf(')', 1) + 1);
					}
				}
				else {
					// No name, just an address
					email = rs;
				}
				
				if ((email != null) && (email.length() != 0)) {
					// Check for phone present
					int comma = email.indexOf(",");
					if (comma != -1) {
						// Set the phone
						phone = email.substring(comma + 1);
						email = email.substring(0, comma);
					}
					else {
						// Make sure it's not an email address
						int at = email.indexOf("@");
						if (at == -1) {
							// No @, a phone but no email address
							phone = email;
							email = "";
						}
					}
				}
			}
		}
	}

	// Do the address string logic 
	public final String toRecordString() {
		// The inverse of the string constructor: "," is written only when both email and phone
		// exist, so "(Home)555" is produced again from the record above.
		StringBuffer buf = new StringBuffer();

		if ((name != null) && (name.length() != 0)) {
			buf.append("(" + name + ")");
		}
		if ((email != null) && (email.length() != 0)) {
			buf.append(email);
		}
		if ((phone != null) && (phone.length() != 0)) {
			// Are we separating email from the phone?
			if ((email != null) && (email.length() != 0)) {
				buf.append(",");
			}
			buf.append(phone);
		}
		
		String retVal = buf.toString();
		if ((retVal != null) && (retVal.length() != 0)) {
			return retVal;
		}
		else {
			return "";
		}
	}

	/**
	 * Comparison routine that would allow us to do a compare by use count
	 */
	public final int compare(byte [] recordOne, byte [] recordTwo) {
	    // Records are read as three UTF strings followed by an int use count; one too short to
	    // read counts as 0. A higher count PRECEDES, so the most used come first.
	    int useCountOne = 0;
	    int useCountTwo = 0;
	    DataInputStream unpackRecordOne = new DataInputStream(new ByteArrayInputStream(recordOne));
	    DataInputStream unpackRecordTwo = new DataInputStream(new ByteArrayInputStream(recordTwo));

        try {
            unpackRecordOne.readUTF();
            unpackRecordOne.readUTF();
            unpackRecordOne.readUTF();
            useCountOne = unpackRecordOne.readInt();
        }
        catch (Exception e) {}
        try {
            unpackRecordTwo.readUTF();
            unpackRecordTwo.readUTF();
            unpackRecordTwo.readUTF();
            useCountTwo = unpackRecordTwo.readInt();
        }
        catch (Exception e) {}

        if (useCountOne > useCountTwo) {
            return RecordComparator.PRECEDES;
        }
        else if (useCountOne < useCountTwo) {
            return RecordComparator.FOLLOWS;
        }
        else {
            return RecordComparator.EQUIVALENT;
        }
	}

	/**
	 * Instance variables
	 */
	protected int recordId = (-1);
	protected String name;
	protected String phone;
	protected String email;
	protected int useCount;
	protected long lastUsed;
	
}
