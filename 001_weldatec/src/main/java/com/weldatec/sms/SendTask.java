package com.weldatec.sms;

import com.weldatec.picosms.PicoSMS;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SendTask
 */
final class SendTask implements Runnable {
    /**
     * SMS sender
     */
    private final SmsSenderImpl sender;

    /* Constructor */

    /**
     * Constructor for SendTask
     * 
     * @param sender
     *            SMS sender
     */
    SendTask(SmsSenderImpl sender) {
        this.sender = sender;
    }

    /* Implement interface Runnable */

    /**
     * @see java.lang.Runnable#run()
     * 
     *      Connect to the SMS API and send the message to each recipient.
     */
    public final void run() {
        // null means no recipient has failed so far.
        String errorMsg = null;

        // for each recipient
        int count = this.sender.recipients.size();
        // The loop stops at the first failure. Later recipients are not tried, and messages
        // already sent stay sent.
        for (int i = 0; errorMsg == null && i < count; ++i) {
            // get address
            String address = (String) this.sender.recipients.elementAt(i);

            MessageConnection conn = null;

            // Send our message
            String smsLine = "sms://" + address;
            try {
                // open a connection to the message
                conn = (MessageConnection) Connector.open(smsLine);
            } catch (SecurityException se) {
                errorMsg = "SecurityException: PicoSMS does not have access to SMS facilities on this phone";
            } catch (ConnectionNotFoundException cnfe) {
                errorMsg = "ConnectionNotFoundException: SMS facilities could not be found on this phone";
            } catch (IllegalArgumentException iare) {
                errorMsg = "IllegalArgumentException: Connection parameter is not considered valid on this phone";
            } catch (IOException ioe) {
                errorMsg = "IOException: Input/Output error";
            } catch (Exception e) {
                errorMsg = "Exception: " + e.getMessage();
            }

            // conn is non-null here, because errorMsg stays null only when open succeeded.
            if (errorMsg == null) {
                // construct our message
                TextMessage messageText = null;

                try {
                    // try to fit our data into a text message type
                    messageText = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                } catch (IllegalArgumentException iare) {
                    errorMsg = "Exception: " + iare.getMessage();
                }

                // messageText is non-null here, because a failed newMessage sets errorMsg.
                if (errorMsg == null) {
                    messageText.setPayloadText(this.sender.message);

                    try {
                        // send the message
                        conn.send(messageText);
                    } catch (InterruptedIOException ste) {
                        // we have exceeded the time limited allocated for
                        // sending
                        // a message
                        errorMsg = "Message has timed out";
                    } catch (IOException ioe) {
                        errorMsg = "IOException: Message could not be delivered due to a network failure";
                    } catch (IllegalArgumentException iare) {
                        errorMsg = "Message is either incomplete, contains invalid characters or is too big to send";
                    } catch (SecurityException se) {
                        errorMsg = "SecurityException: PicoSMSdoes not have access to SMS facilities on this phone";
                    } catch (Exception e) {
                        errorMsg = "Exception: " + e.getMessage();
                    }
                }
            }

            // close connection
            if (conn != null) {
                // Each recipient gets its own connection, closed after both success and failure.
                // Close errors are ignored.
                try {
                    conn.close();
                } catch (Exception ignore) {
                }
            }

            // everything was successful
            if (errorMsg == null) {
                // count all our succesful sms sending
                PicoSMS.smsSinceReset++;
                // Counters rise only for recipients that were actually sent. With three recipients
                // and the second failing, each rises by one.
                PicoSMS.smsThisMonth++;
            }
        }

        // This runs on the background thread and gets either the first error or null once every
        // recipient was sent.
        SmsSenderImpl.showResult(this.sender, errorMsg);
    }
}
