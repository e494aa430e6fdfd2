package com.weldatec.picosms;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

// Orders the contact records by their last use, the most recent first
class RecentContactComparator implements RecordComparator {
	
	public int compare(byte[] row0, byte[] row1) {
		long used0 = lastUsed(row0);
		long used1 = lastUsed(row1);
		
		if (used0 > used1) {
			return RecordComparator.PRECEDES;
		}
		else if (used0 < used1) {
			return RecordComparator.FOLLOWS;
		}
		
		return RecordComparator.EQUIVALENT;
	}
	
	// A contact record holds name, phone, email, use count and last use
	private static long lastUsed(byte[] row) {
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(row));
		
		try {
			ds.readUTF();
			ds.readUTF();
			ds.readUTF();
			ds.readInt();
			return ds.readLong();
		}
		catch (IOException ex) {
			return 0;
		}
	}
}
