package com.weldatec.file;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * File access (JSR 75). The implementation is loaded by name when the API is
 * available.
 */
public abstract class FileAccess {
    /**
     * Instance - singleton pattern
     */
    private static FileAccess instance = null;

    /**
     * Show File List.
     *
     * @param midlet
     *            MIDlet
     * @param display
     *            Display
     * @param parent
     *            List
     * @param showFolders
     *            boolean
     * @param nextForm
     *            Form
     * @param nextCmd
     *            Command
     * @param touchscreen
     *            boolean
     * @param confirmDeletions
     *            boolean
     */
    abstract public void showList(MIDlet midlet, Display display,
            List parent, boolean showFolders, Form nextForm, Command nextCmd,
            boolean touchscreen, boolean confirmDeletions);

    /**
     * Open InputStream for specific locationURL
     *
     * @param locationURL
     *            Location URL
     * @return InputStream
     */
    abstract public InputStream openStream(String locationURL);

    /**
     * Get the File Access Impl
     *
     * @return the JSR 75 implementation
     * @throws ClassNotFoundException
     */
    public static FileAccess getInstance() throws ClassNotFoundException {
        // Created lazily on the first successful call; after that every call returns the same
        // object.
        if (FileAccess.instance == null) {
            try {
                // Loading a JSR 75 file class first means a device without the API fails here,
                // before the implementation class that references it is loaded.
                Class.forName("javax.microedition.io.file.FileSystemRegistry");
                Class clazz = Class.forName("com.weldatec.file.FileAccessImpl");
                FileAccess.instance = (FileAccess) clazz.newInstance();
            } catch (Throwable t) {
                // Throwable is caught because a missing API can show up as an Error, not an
                // Exception. The instance stays null so a later call retries, and callers only
                // ever see ClassNotFoundException.
                FileAccess.instance = null;
                throw new ClassNotFoundException("No JSR75");
            }
        }
        return FileAccess.instance;
    }
}
