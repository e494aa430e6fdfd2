package com.weldatec.mms;

import com.weldatec.file.FileAccess;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * SMS Sender / MMS Sender Factory Class
 */
public abstract class SenderFactory {

	/**
	 * Singleton instance of the MMS capable implementation
	 */
	private static SenderFactory instance = null;

	
	/**
	 * Get the phone specific factory for the SenderFactory is supporting
	 */
	public static SenderFactory getInstance() throws ClassNotFoundException {
		// The implementation is created on first use and cached; later calls return the same
		// instance.
		if (instance == null) {
		
			// Determine if have access to MMS classes
			try {
				// Loading MessagePart only probes for JSR 205; the implementation is then loaded
				// by name, so classes that use the MMS API are loaded only once the probe
				// succeeds.
				Class.forName("javax.wireless.messaging.MessagePart");

				// Have JSR 205, try instantiating it
				Class mmsClass = Class.forName("com.weldatec.mms.MmsSenderImpl");
				instance = (SenderFactory) mmsClass.newInstance();
			}
			catch (Throwable t) {
				// No access to MMS features
				instance = null;
				// Any failure, linkage errors included, leaves instance null and is reported as
				// ClassNotFoundException, so the next call probes again.
				throw new ClassNotFoundException("No JSR 205");
			}
		}
		
		return instance;		
	}

	/**
	 * Go straight to the Sender
	 * @param display  The display
	 * @param fa FileAccess implementation if any
	 * @param defaultRecipients  The default recipients if any
	 * @param allowMulti  Allow multiple recipients
	 * @param text  The message text
	 * @param priority  The priority of the message
	 * @param readReport  Ask for a read report
	 * @param anonymous  Hide the sender's address
	 * @param encoding  The character encoding of the text, if any
	 * @param attachFiles  The file attachments 
	 * @param attachData  The native data attachment
	 * @param attachCT  The content-type of the native data
	 */
	public abstract void sendMultimedia(Display display, FileAccess fa, Vector defaultRecipients, boolean allowMulti, String text, int priority, boolean readReport, boolean anonymous, String encoding, List attachFiles, byte[] attachData, String attachCT, Displayable success, Displayable error);
	

	/**
	 * Go straight to the Sender
	 * @param display  The display
	 * @param defaultRecipients  The default recipients if any
	 * @param text  The message text
	 */
	public abstract void sendText(Display display, Vector defaultRecipients, String text, String encoding, Displayable success, Displayable error);
	

}

// EOF
