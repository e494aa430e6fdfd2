package com.weldatec.sms;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * JSR 120 implementation of SmsSender, loaded by name.
 */
class SmsSenderImpl extends SmsSender {
    private Displayable errorScreen;

    private Displayable successScreen;

    private Display display;

    /** The message */
    public String message;

    /** Recipients */
    public Vector recipients;

    /**
     * Send a message to all recipients.
     * 
     * @param d
     * @param recipients
     * @param messageText
     * @param successScreen
     * @param errorScreen
     */
    public final void send(Display d, Vector recipients, String messageText, Displayable successScreen,
            Displayable errorScreen) {
        this.display = d;
        // showResult reads display and both screens back from these fields. A later send replaces
        // them.
        this.recipients = recipients;
        this.message = messageText;
        this.successScreen = successScreen;
        this.errorScreen = errorScreen;

        // send all message from another thread, so that it won't block the ui
        // thread
        Thread t = new Thread(new SendTask(this));
        // send returns at once; the outcome is reported through showResult.
        t.start();
    }

    /**
     * Display result screen
     * 
     * @param errorMsg
     *            String
     */
    static void showResult(SmsSenderImpl sender, String errorMsg) {
        Alert alert;
        Displayable nextScreen;
        // A null errorMsg means success. Any other value, even an empty one, is shown as an error.
        if (errorMsg == null) {
            // all is well :)
            alert = new Alert("Info", "PicoSMS has successfully sent this message", null, AlertType.INFO);
            nextScreen = sender.successScreen;
        } else {
            // there is something wrong. Print out error
            alert = new Alert("Error", "PicoSMS failed to send this message: " + errorMsg, null, AlertType.ERROR);
            nextScreen = sender.errorScreen;
        }
        // The alert stays until dismissed, then nextScreen is shown.
        alert.setTimeout(Alert.FOREVER);
        sender.display.setCurrent(alert, nextScreen);
    }
}
