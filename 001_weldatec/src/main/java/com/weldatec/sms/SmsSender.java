package com.weldatec.sms;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * SMS sending (JSR 120). The implementation is loaded by name when the API is
 * available.
 */
public abstract class SmsSender {
    /**
     * Instance - singleton pattern
     */
    private static SmsSender instance = null;

    /**
     * Send a message to all recipients.
     * 
     * @param display
     * @param recipients
     * @param msg
     * @param successScreen
     * @param errorScreen
     */
    abstract public void send(Display display, Vector recipients, String msg, Displayable successScreen,
            Displayable errorScreen);

    /**
     * Get the SMS Sender Impl
     * 
     * @return the JSR 120 implementation
     * @throws ClassNotFoundException
     */
    public static SmsSender getInstance() throws ClassNotFoundException {
        // Created lazily on the first successful call and reused afterwards.
        if (SmsSender.instance == null) {
            try {
                // Loading a JSR 120 class first means a device without the API fails here, before
                // the implementation class that depends on it is loaded.
                Class.forName("javax.wireless.messaging.MessageConnection");
                Class clazz = Class.forName("com.weldatec.sms.SmsSenderImpl");
                SmsSender.instance = (SmsSender) clazz.newInstance();
            } catch (Throwable t) {
                // The instance stays null so a later call retries. Callers only see
                // ClassNotFoundException, whatever the cause.
                SmsSender.instance = null;
                throw new ClassNotFoundException("No JSR 120");
            }
        }
        return SmsSender.instance;
    }
}
