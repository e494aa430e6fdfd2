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
		priority = 0;
		name = "";
		label = "";
		address = "";
	}

	/**
	 * Explicit record constructor
	 * @param recordId
	 * @param name
	 * @param address
	 * @param label
	 */
	public ContactRecord(int recordId, String name, String address, String label) {
		super();
		this.recordId = recordId;
		this.name = name;
		this.address = address;
		this.label = label;
		priority = 0;		
	}
	
	/**
	 * Constructor from a record string
	 * @param rs The record string to deserialize into a contact entry
	 */
	public ContactRecord(String rs) {
		this();					// Initialize the empty structure
		if ((rs != null) && (rs.length() != 0)) {
			String candid = rs.trim();
			if ((candid != null) && (candid.length() != 0)) {
				// Drill through the possible cases
				if (candid.charAt(0) == '(') {
					// Check for the name
					if ((candid.length() > 1) && ((candid.indexOf(')', 1)) != (-1))) {
						name = candid.substring(1, candid.indexOf(')', 1));
						address = candid.substring(candid.indexOf(')', 1) + 1);
					}
				}
				else {
					// No name, just an address
					address = rs;
				}
				
				if ((address != null) && (address.length() != 0)) {
					// Check for label present
					int comma = address.indexOf(",");
					if (comma != -1) {
						// Set the label
						label = address.substring(comma + 1);
						address = address.substring(0, comma);
					}
					else {
						// Make sure it's not an address
						int at = address.indexOf("@");
						if (at == -1) {
							// No @, a label but no address
							label = address;
							address = "";
						}
					}
				}
			}
		}
	}

	// Do the address string logic 
	public final String toRecordString() {
		StringBuffer buf = new StringBuffer();

		if ((name != null) && (name.length() != 0)) {
			buf.append("(" + name + ")");
		}
		if ((address != null) && (address.length() != 0)) {
			buf.append(address);
		}
		if ((label != null) && (label.length() != 0)) {
			// Are we separating address from the label?
			if ((address != null) && (address.length() != 0)) {
				buf.append(",");
			}
			buf.append(label);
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
	 * Comparison routine that would allow us to do a compare by priority
	 */
	public final int compare(byte [] recordOne, byte [] recordTwo) {
	    int priorityOne = 0;
	    int priorityTwo = 0;
	    DataInputStream unpackRecordOne = new DataInputStream(new ByteArrayInputStream(recordOne));
	    DataInputStream unpackRecordTwo = new DataInputStream(new ByteArrayInputStream(recordTwo));

        try {
            unpackRecordOne.readUTF();
            unpackRecordOne.readUTF();
            unpackRecordOne.readUTF();
            priorityOne = unpackRecordOne.readInt();
        }
        catch (Exception e) {}
        try {
            unpackRecordTwo.readUTF();
            unpackRecordTwo.readUTF();
            unpackRecordTwo.readUTF();
            priorityTwo = unpackRecordTwo.readInt();
        }
        catch (Exception e) {}

        if (priorityOne > priorityTwo) {
            return RecordComparator.PRECEDES;
        }
        else if (priorityOne < priorityTwo) {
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
	protected String label;
	protected String address;
	protected int priority;
	protected long lastUsed;
	
}
