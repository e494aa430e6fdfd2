package com.weldatec.mms;

import com.weldatec.file.FileAccess;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

/**
 * MMS sending.
 */
class MmsSenderImpl extends SenderFactory {
    public FileAccess fileAccess;

    public String text;

    public int priority;

    public Vector recipients;

    public boolean readReport;

    public boolean anonymous;

    public String encoding;

    public byte[] attachmentData;

    private Display display;

    private Displayable successScreen;

    private Displayable errorScreen;

    public String contentType;

    public boolean groupMessage;

    /** Attachment list, may be null */
    public List attachmentList;

    /* Interface Public Method : Implement Public Method of parent class */

    /**
     * Store the message settings and send the message from a background
     * thread.
     * 
     * @param display
     *            Display
     * @param fileAccess
     *            FileAccess
     * @param recipients
     *            Vector
     * @param groupMessage
     *            boolean
     * @param text
     *            String
     * @param priority
     *            int
     * @param readReport
     *            boolean
     * @param anonymous
     *            boolean
     * @param encoding
     *            String
     * @param attachmentList
     *            List
     * @param attachmentData
     *            byte[]
     * @param contentType
     *            String
     * @param successScreen
     *            Screen shown after a successful send
     * @param errorScreen
     *            Screen shown after a failed send
     */
    public final void sendMultimedia(Display display, FileAccess fileAccess,
            Vector recipients, boolean groupMessage, String text,
            int priority, boolean readReport, boolean anonymous,
            String encoding, List attachmentList, byte[] attachmentData,
            String contentType, Displayable successScreen,
            Displayable errorScreen) {
        // Every setting is stored on this object because the background task reads it from here,
        // not from the arguments.
        this.display = display;
        this.fileAccess = fileAccess;
        this.recipients = recipients;
        this.groupMessage = groupMessage;
        this.text = text;
        this.priority = priority;
        this.readReport = readReport;
        this.anonymous = anonymous;
        this.attachmentList = attachmentList;
        this.successScreen = successScreen;
        this.errorScreen = errorScreen;
        this.encoding = encoding;
        this.attachmentData = attachmentData;
        this.contentType = contentType;

        // send all message from another thread, so that it won't block the ui
        // thread
        Thread t = new Thread(new SendTask(this));
        // This starts only after all fields are assigned; Thread.start makes those writes visible
        // to the new thread.
        t.start();
    }

    public final void sendText(Display display, Vector recipients,
            String text, String encoding, Displayable successScreen,
            Displayable errorScreen) {
        // A text-only send: no file access, list, attachment or content type, priority 1, no read
        // report, not anonymous and not a group message.
        this.sendMultimedia(display, null, recipients, false, text,
                1, false, false, encoding, null, null, null,
                successScreen, errorScreen);
    }

    /* Static helpers */

    /**
     * Display result screen
     * 
     * @param er
     *            String, or null.
     */
    static void showResult(MmsSenderImpl sender, String er) {
        Displayable nextScreen;
        Alert alert;
        // A null error string is the only sign of success.
        if (er == null) {
            // all is well :)
            alert = new Alert("Info",
                    "PicoSMS has successfully sent this message", null,
                    AlertType.INFO);
            nextScreen = sender.successScreen;
        } else {
            // there is something wrong. Print out error
            alert = new Alert("Error",
                    "PicoSMS failed to send this message: " + er, null,
                    AlertType.ERROR);
            nextScreen = sender.errorScreen;
        }

        // With FOREVER the alert stays up until the user dismisses it. Only then does the display
        // move on to the next screen.
        alert.setTimeout(Alert.FOREVER);
        sender.display.setCurrent(alert, nextScreen);
    }

    /**
     * Check if <code>Multipart</code> is addressed to phone number address.
     * 
     * @param message
     *            <code>Message</code> to test
     * @param address
     *            Address of Phone
     * @return <code>true</code> if message is addressed to phone, else
     *         <code>false</code>.
     */
    static boolean isAddressed(MmsSenderImpl sender, MultipartMessage message,
            String address) {
        // address is NULL or empty
        if (address == null || address.length() == 0) {
            // A null or empty address never matches any recipient.
            return false;
        }

        // get addresses of recipients.
        final String[] addresses = message.getAddresses("to");

        // address is NULL or array is empty
        if (addresses == null || addresses.length <= 0) {
            // A message with no "to" addresses never matches.
            return false;
        }

        final String addrFull = "mms://" + address;
        for (int i = 0, n = addresses.length; i < n; i++) {
            // addresses[i] == address
            if (address.equals(addresses[i])) {
                return true;
            }

            // addresses[i] == "mms://" + address
            if (addrFull.equals(addresses[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add one part to <code>MultipartMessage</code> <code>multipart</code>.
     * If <code>buf</code> is not null it is used as the content instead of
     * <code>stream</code>.
     * 
     * @param buf
     *            The byte data that is the content for the message part.
     * @param stream
     *            The InputStream that is the content for the message part.
     * @param mimeType
     *            The type of the supplied content.
     * @param contentId
     *            The content id of this part.
     * @param contentLocation
     *            The content location of this part.
     * @param encoding
     *            The encoding of the content.
     * @param multipart
     *            The MultipartMessage to add the part to.
     * @return String: NULL or an error message.
     */
    static String addPart(MmsSenderImpl sender, byte[] buf, InputStream stream,
            String mimeType, String contentId, String contentLocation, String encoding,
            MultipartMessage multipart) {
        MessagePart mp = null;
        String errMsg = null;

        // use buf as the content if given
        if (buf != null) {
            // When buf is given, the caller's stream is replaced and left open. Only this buffer
            // stream is closed below.
            stream = new ByteArrayInputStream(buf);
        }

        // Create MessagePart
        try {
            // Each failure is turned into a user-facing message instead of being thrown, so the
            // caller only checks for null.
            mp = new MessagePart(stream, mimeType, contentId, contentLocation, encoding);
        } catch (java.lang.IllegalArgumentException ex) {
            errMsg = "SMS encoding parameter is not valid. Please update your SMS encoding setting";
        } catch (SizeExceededException ex) {
            errMsg = "This message is too big to send";
        } catch (Exception ex) {
            errMsg = "Exception: " + ex.getMessage();
        }

        // Add MessagePart
        if (errMsg == null) {
            try {
                multipart.addMessagePart(mp);
            } catch (SizeExceededException ex) {
                errMsg = "This message is too big to send";
            } catch (Exception ex) {
                errMsg = "Exception: " + ex.getMessage();
            }
        }

        // close stream
        if (stream != null) {
            // The stream is closed whether or not adding the part worked. A failed close is
            // ignored because the result is already decided.
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }

        return errMsg;
    }

    /**
     * Given a filename without directory name, try to determine what is the
     * mime tyoe.
     * 
     * @param name
     *            String
     * @return String
     */
    static String getMimeType(MmsSenderImpl sender, String name) {
        // A null or empty name gets the same generic type as an unknown extension.
        if (name == null || name.length() == 0) {
            return "application/octet-stream";
        }

        // Lower-casing first lets ".JPG" or ".Pdf" match the checks below.
        name = name.toLowerCase();

        if (name.endsWith(".gif")) {
            return "image/gif";
        }

        if (name.endsWith(".xls")) {
            return "application/msexcel";
        }

        // ".xls" does not match "x.xlsx", so the order of these two checks does not matter.
        if (name.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }

        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }

        if (name.endsWith(".txt")) {
            return "text/plain";
        }

        if (name.endsWith(".htm") || name.endsWith(".html")) {
            return "text/html";
        }

        if (name.endsWith(".png")) {
            return "image/png";
        }

        if (name.endsWith(".tif") || name.endsWith(".tiff")) {
            return "image/tiff";
        }

        if (name.endsWith(".bmp")) {
            return "image/bmp";
        }

        if (name.endsWith(".wpd")) {
            return "application/wordperfect";
        }

        if (name.endsWith(".doc")) {
            return "application/msword";
        }

        if (name.endsWith(".docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }

        if (name.endsWith(".pdf")) {
            return "application/pdf";
        }

        if (name.endsWith(".zip")) {
            return "application/zip";
        }

        if (name.endsWith(".csv")) {
            return "text/csv";
        }

        if (name.endsWith(".wml")) {
            return "text/vnd.wap.wml";
        }

        if (name.endsWith(".xhtml")) {
            return "application/xhtml";
        }

        if (name.endsWith(".xml")) {
            return "application/xml";
        }

        // Any extension not listed falls back to the generic binary type.
        return "application/octet-stream";
    }
}
