package com.weldatec.mms;

import com.weldatec.picosms.PicoSMS;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

/**
 * Worker run on its own thread that sends what the sender holds, as one MMS or as one SMS per
 * recipient, and reports a single result through showResult.
 */
final class SendTask implements Runnable {
	
	// Create a new thread worker
	SendTask(MmsSenderImpl mmsSender) {	this.sender = mmsSender; }
	
	// Handle the sender thread
	public final void run() {
		
	    // MMS is used only when a feature plain SMS cannot carry is set: a file list or raw
	    // attachment, a group message, a priority other than 1, a read report or anonymity.
	    if ((sender.attachmentList != null) || (sender.attachmentData != null) || 
	            (sender.groupMessage) || (sender.priority != 1) || 
	            (sender.readReport) || (sender.anonymous)) {
	        // Use the MMS API
	        String errorMessage = null;
	        MessageConnection mmsConn = null;
	        // The first recipient names the connection target and is the primary address;
	        // recipients must hold at least one String, as elementAt(0) here is outside any try.
	        String mmsTarget = "mms://" + sender.recipients.elementAt(0);
	        // Open a connection to the message center
	        try {
	            // Open the connection
	            mmsConn = (MessageConnection) Connector.open(mmsTarget);
	        }
	        catch (SecurityException se) {
	            // Every failure only records a message; each later step runs only while
	            // errorMessage is still null, so the first error reached is the one showResult
	            // gets.
	            errorMessage = "SecurityException: PicoSMS does not have access to MMS facilities on this phone";
	        }
	        catch (ConnectionNotFoundException cnfe) {
	            errorMessage = "ConnectionNotFoundException: MMS facilities could not be found on this phone";
	        }
	        catch (IllegalArgumentException iae) {
	            errorMessage = "IllegalArgumentException: Connection parameter is not considered valid on this phone";
	        }
	        catch (IOException ioe) {
	            errorMessage = "IOException: Input/Output error";
	        }
	        catch (Exception e2) {
	            errorMessage = "Exception: " + e2.getMessage();
	        }
	        if (errorMessage == null) {
	            // Check to make sure we have an MMS message object
	            MultipartMessage message = null;
	            try {
	                message = (MultipartMessage) mmsConn.newMessage(MessageConnection.MULTIPART_MESSAGE);
	            }
	            catch (IllegalArgumentException iae) {
	                // Bail out if we can't create an MMS message
	            	errorMessage = "Exception: " + iae.getMessage();
	            }
	            // A null message with no exception also ends the MMS path.
	            if (message == null) {
	                errorMessage = "Failed to allocate MMS Message";
	            }
	            if (errorMessage == null) {
	                // Initialize the message 
	            	boolean isSet = MmsSenderImpl.isAddressed(sender, message, (String)sender.recipients.elementAt(0));
	                if (isSet == false) {
	                    try {
	                        // Try setting to with URL prefix scheme
	                        message.setAddress(mmsTarget);
	                    }
	                    catch (IllegalArgumentException iae) {
	                        try {
	                            // Try setting recipient without prefix
	                            message.setAddress((String) sender.recipients.elementAt(0));
	                        }
	                        catch (IllegalArgumentException iae2) {
	                            errorMessage = "Recipient address is not valid";
	                        }
	                    }
	                }
	                if (errorMessage == null) {
	                    // Add any other recipients
	                    int recipCount = sender.recipients.size();		
	                    if (recipCount > 1) {
	                        // Extra recipients are added as further "to" addresses with the same
	                        // two forms; a bad one records an error, but the loop still tries the
	                        // rest.
	                        for (int target = 1; target < recipCount; target++) {
	                            try {
	                                // Try the scheme prefix first
	                                message.addAddress("to", "mms://" + sender.recipients.elementAt(target));
	                            }
	                            catch (IllegalArgumentException iae) {
	                                try {
	                                    // Try without scheme prefix
	                                    message.addAddress("to", (String) sender.recipients.elementAt(target));
	                                }
	                                catch (IllegalArgumentException iae2) {
	                                    errorMessage = "Recipient address is not valid";
	                                }
	                            }
	                        }
	                    }
	                    if (errorMessage == null) {
	                        // Try adding MMS headers
	                        if (sender.priority != 1) {
	                            // Optional headers: a phone that refuses one sends the message
	                            // without it. Priority 0 maps to "high"; any other value but 1
	                            // maps to "low".
	                            try {
	                                message.setHeader("X-Mms-Priority", (sender.priority == 0? "high" : "low"));
	                            }
	                            catch (Exception e2) {}		// Ignore the exception if unable to set the header, just don't set the extension
	                        }
	                        if (sender.readReport) {
	                            try {
	                                message.setHeader("X-Mms-Read-Reply", "Yes");
	                            }
	                            catch (Exception e2) {}		// Ignore the exception if unable to set the header, just don't set the extension
	                        }
	                        if (sender.anonymous) {
	                            try {
	                                message.setHeader("X-Mms-Sender-Visibility", "No");
	                            }
	                            catch (Exception e2) {}		// Ignore the exception if unable to set the header, just don't set the extension
	                        }
	                    }
	                    if (errorMessage == null) {
	                        // Parts get content ids "0", "1", "2"... in the order added, so the
	                        // text, when present, is part "0".
	                        int partCount = 0;
	                            
	                        // Attach the text and the MMS features
	                        if ((sender.encoding != null) && (sender.encoding.length() == 0)) {	sender.encoding = null; }
	                        if ((sender.text != null) && (sender.text.length() != 0)) {
	                            // Add the text as the first part, in the encoding when one is set
	                            byte text[];
	                            try {
	                                text = (sender.encoding == null) ? sender.text.getBytes() : sender.text.getBytes(sender.encoding);
	                            }
	                            catch (Exception e2) { text = sender.text.getBytes(); }		// An encoding the phone lacks is reported by the part
	                        	errorMessage = MmsSenderImpl.addPart(sender, text, null, "text/plain", "" + partCount++, null, sender.encoding, message);
	                        }
	                        // The raw attachment is always typed "image/" + contentType, e.g.
	                        // "png" gives "image/png"; it is skipped when the type is null or
	                        // empty.
	                        if ((errorMessage == null) && (sender.attachmentData != null) && (sender.contentType != null) && (sender.contentType.length() != 0)) {
	                            // Add the binary data as an image part
	                            final String mime = "image/" + sender.contentType;
	                            errorMessage = MmsSenderImpl.addPart(sender, sender.attachmentData, null, mime, "" + partCount++, null, null, message);
	                        }
	                        if ((errorMessage == null) && (sender.attachmentList != null))  {
	                            // The attachmentList is not null, check each for validity, and add as parts
	                            int count = sender.attachmentList.size();
	                            // Stops at the first part that fails; empty URLs and streams that
	                            // cannot be opened are skipped without using up a content id.
	                            for (int i = 0; (errorMessage == null) && (i < count); i++) {
	                                // Get the attachment URL
	                                String url = sender.attachmentList.getString(i);
	                                if ((url != null) && (url.length() != 0)) {
	                                    // Open the stream for this attachment
	                                    InputStream stream = sender.fileAccess.openStream(url);
	                                    if (stream != null) {
	                                        errorMessage = MmsSenderImpl.addPart(sender, null, stream, MmsSenderImpl.getMimeType(sender, url), "" + partCount++, url, null, message);   
	                                    }
	                                }
	                            }
	                        }
	                        // Add a default WML part
	                        if (errorMessage == null) {
	                            // The WML part is added to every MMS, so at least one part always
	                            // exists; partCount is not advanced because no part follows it.
	                            byte data[] = "<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\"><wml><card id=\"wap\" title=\"Examplesoft\"><p><br/>Powered by PicoSMS -- <a href=\"http://www.examplesoft.example/wap\">www.examplesoft.example</a> -- free mobile apps for your cellphone</p></card></wml>".getBytes();
	                            errorMessage = MmsSenderImpl.addPart(sender, data, null, "text/wml", "" + partCount, null, "UTF-8", message);
	                        }
	                        if (errorMessage == null) {
	                            // The subject is the first 19 characters plus "...": a
	                            // 25-character text gives 19 + 3 = 22 characters. Text of 20 or
	                            // fewer characters is used whole; null or empty text sets no
	                            // subject.
	                            String finalSubject = (sender.text == null) ? "" : sender.text;
	                            if (finalSubject.length() > 20) {
	                                finalSubject = finalSubject.substring(0, (20 - 1));	// Trim the length
	                                finalSubject += "...";
	                            }
	                            // Set the subject on the message
	                            if (finalSubject.length() != 0) {	message.setSubject(finalSubject); }
	                            try {
	                                // Part "0" is always present here, being the text or, failing
	                                // that, the first attachment or the WML part; a refusal still
	                                // counts as a failure.
	                                message.setStartContentId("0");
	                            }
	                            catch (Exception e2) {
	                                errorMessage = "Internal error, missing premiere content chunk";
	                            }
	                            if (errorMessage == null) {
	                                // Message stored up, send it
	                                try {
	                                    // InterruptedIOException must be caught before
	                                    // IOException, its superclass, or the timeout message
	                                    // would never be shown.
	                                    mmsConn.send(message);
	                                }
	                                // InterruptedIOException 
	                                catch (InterruptedIOException ioe) { // Thrown if the connection timed out
	                                    errorMessage = "Message has timed out";
	                                }
	                                // IOException 
	                                catch (IOException ioe) { // Thrown if a network failure prevented delivery of the message
	                                    errorMessage = "IOException: Message could not be delivered due to a network failure";
	                                }
	                                // IllegalArgumentException
	                                catch (IllegalArgumentException iae) { // Thrown if the message contains invalid characters or too large
	                                    errorMessage = "Message is either incomplete, contains invalid characters or is too big to send";
	                                }
	                                // SecurityException
	                                catch (SecurityException se) { // If the send failed due to MIDlet the permissions
	                                    errorMessage = "SecurityException: PicoSMS does not have access to MMS facilities on this phone";
	                                }
	                                // Other exceptions
	                                catch (Exception e) { // Unable to send the message
	                                    errorMessage = "Exception: " + e.getMessage();
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        // Close the connection with the MMS service, if a connection exists
	        if (mmsConn != null) {
	            try {
	                // The connection is closed on every path once opened; a close failure is
	                // ignored so it cannot replace the send result.
	                mmsConn.close();
	            }
	            catch (Exception e) {}
	        }
	        // Counted once per MMS, however many recipients it had.
	        if (errorMessage == null) {
	            // Count the sent MMS
	            PicoSMS.mmsSinceReset++;
	            PicoSMS.mmsThisMonth++;
	        }
	        // Show the send result
	        MmsSenderImpl.showResult(sender, errorMessage);
	    } 
	    else {
	        // No MMS features needed, send as SMS
	        String errorMessage = null;
	        // One connection and one message per recipient; the first failure stops the loop, and
	        // earlier recipients have already been sent and counted. With no recipients nothing is
	        // sent and a null result is shown.
	        for (int target = 0, recipCount = sender.recipients.size(); ((errorMessage == null) && (target < recipCount)); target++) {
	            String recipient = (String) sender.recipients.elementAt(target);
	            MessageConnection smsConn = null;
	            // Create the target
	            String smsTarget = "sms://" + recipient;
	            try {
	                // Open a connection to the message center
	                smsConn = (MessageConnection) Connector.open(smsTarget);
	            }
	            catch (SecurityException se) {
	                errorMessage = "SecurityException: PicoSMS does not have access to SMS facilities on this phone";
	            }
	            catch (ConnectionNotFoundException cnfe) {
	                errorMessage = "ConnectionNotFoundException: SMS facilities could not be found on this phone";
	            }
	            catch (IllegalArgumentException iae) {
	                errorMessage = "IllegalArgumentException: Connection parameter is not considered valid on this phone";
	            }
	            catch (IOException ioe) {
	                errorMessage = "IOException: Input/Output error";
	            }
	            catch (Exception e2) {
	                errorMessage = "Exception: " + e2.getMessage();
	            }
	            if (errorMessage == null) {
	                // Connected, ready to set message
	                TextMessage message = null;
	                try {
	                    message = (TextMessage) smsConn.newMessage(MessageConnection.TEXT_MESSAGE);
	                }
	                catch (IllegalArgumentException iae) {
	                    errorMessage = "Exception: " + iae.getMessage();
	                }
	                if (errorMessage == null) {
	                    // Set the message body and send
	                    message.setPayloadText(sender.text);
	                    // Message stored up, send it
	                    try {
	                        smsConn.send(message);
	                    }
	                    // InterruptedIOException 
	                    catch (InterruptedIOException ioe) { // Thrown if the connection timed out
	                        errorMessage = "Message has timed out";
	                    }
	                    // IOException 
	                    catch (IOException ioe) { // Thrown if a network failure prevented delivery of the message
	                        errorMessage = "Message could not be delivered due to a network failure";
	                    }
	                    // IllegalArgumentException
	                    catch (IllegalArgumentException iae) { // Thrown if the message contains invalid characters or too large
	                        errorMessage = "Message is either incomplete, contains invalid characters or is too big to send";
	                    }
	                    // SecurityException
	                    catch (SecurityException se) { // If the send failed due to MIDlet the permissions
	                        errorMessage = "SecurityException: PicoSMS does not have access to SMS facilities on this phone";
	                    }
	                    // Other exceptions
	                    catch (Exception e) { // Unable to send the message
	                        errorMessage = "Exception: " + e.getMessage();
	                    }
	                }
	            }
	            // Close the connection to the SMS service, if a connection exists
	            if (smsConn != null) {
	                try {
	                    smsConn.close();
	                }
	                catch (Exception e) {}
	            }
	            // Counted per recipient, unlike the MMS path.
	            if (errorMessage == null) {
	                // Count the sent SMS
	                PicoSMS.smsSinceReset++;
	                PicoSMS.smsThisMonth++;
	            }
	        }
	        // Show the send result
	        MmsSenderImpl.showResult(sender, errorMessage);
	    }
	}

	// Instance variables - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private final MmsSenderImpl sender;

}
