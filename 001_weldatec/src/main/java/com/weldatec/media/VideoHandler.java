package com.weldatec.media;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Video display (JSR 135). The implementation is loaded by name when the API
 * is available.
 */
public abstract class VideoHandler {
    /**
     * Instance - singleton pattern
     */
    private static VideoHandler instance = null;

    /**
     * Get snapshot from video.
     * 
     * @param imageType
     *            Image type to get
     * @return byte[] of the snapshot
     */
    abstract public byte[] getSnapshot(String imageType) throws MediaException;
    
    /**
     * Attach video to screen.
     * 
     * @param player
     *            Player for Video
     * @param parent
     *            Form where Video shall be displayed
     */
    abstract public boolean attachVideo(Player player, Form parent);

    /**
     * Process command from Command Action listener.
     * 
     * @param c
     *            Command
     */
    abstract public void handleCommand(Command c);
    
    /**
     * Get the Video Handler Impl
     * 
     * @return the JSR 135 implementation
     * @throws ClassNotFoundException
     */
    public static VideoHandler getInstance() throws ClassNotFoundException {
        // Created lazily on the first successful call and reused afterwards.
        if (VideoHandler.instance == null) {
            try {
                // Loading a JSR 135 class first means a device without the API fails here, before
                // the implementation class that depends on it is loaded.
                Class.forName("javax.microedition.media.Manager");
                Class clazz = Class.forName("com.weldatec.media.VideoHandlerImpl");
                VideoHandler.instance = (VideoHandler) clazz.newInstance();
            } catch (Throwable t) {
                // Any Throwable, including linkage errors, becomes ClassNotFoundException. The
                // instance stays null, so the next call retries the lookup.
                VideoHandler.instance = null;
                throw new ClassNotFoundException("No JSR135");
            }
        }
        return VideoHandler.instance;
    }
}
