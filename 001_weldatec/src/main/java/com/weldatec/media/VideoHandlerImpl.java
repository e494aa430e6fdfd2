/*
 * Embeds a player's video output in a form and switches it between full-screen and in-form
 * display. attachVideo must run first: it stores the form and video control that getSnapshot and
 * handleCommand later use, and puts the first toggle command on the form. After each successful
 * mode change, handleCommand swaps which of the two commands the form shows.
 */
package com.weldatec.media;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * JSR 135 implementation of VideoHandler, loaded by name.
 */
class VideoHandlerImpl extends VideoHandler {
    private Command fullScreenCommand;

    private Command normalScreenCommand;

    private Form form;

    private VideoControl videoControl;

    private boolean fullScreen;

    /* Implement public abstract method of parent class */

    public final byte[] getSnapshot(String imageType) throws MediaException {
        byte[] imgBytes = null;
        // Returns null when no video control exists, either before attachVideo or when the player
        // offered none.
        if (videoControl != null) {
            imgBytes = videoControl.getSnapshot(imageType);
        }
        return imgBytes;
    }

    /* Public Method */

    /**
     * Attach video to screen.
     * 
     * @param player
     *            Player for Video
     * @param parent
     *            Form where Video shall be displayed
     */
    public final boolean attachVideo(Player player, Form parent) {
        boolean ok = false;
        this.form = parent;
        this.videoControl = (VideoControl) player.getControl("VideoControl");
        if (this.videoControl != null) {
            // With USE_GUI_PRIMITIVE and a null argument, LCDUI returns an Item, so the cast holds
            // and the video sits inside the form.
            Item item = (Item) this.videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
            this.form.append(item);
            this.fullScreenCommand = new Command("Full screen", Command.SCREEN, 10);
            // The normal-screen command is made now but only added once full screen succeeds.
            this.normalScreenCommand = new Command("Normal screen", Command.SCREEN, 10);
            this.form.addCommand(this.fullScreenCommand);
            // The flag records the current mode, so handleCommand knows which way to switch.
            this.fullScreen = false;
            ok = true;
        }
        return ok;
    }

    /**
     * Process command from Command Action listener.
     * 
     * @param c
     *            Command
     */
    public final void handleCommand(Command c) {
        if (c == this.fullScreenCommand || c == this.normalScreenCommand) {
            boolean successful = true;
            if (this.videoControl != null) {
                try {
                    videoControl.setDisplayFullScreen(!this.fullScreen);
                } catch (MediaException e) {
                    // On failure the flag and commands stay as they were, so they still match the
                    // real display mode.
                    successful = false;
                }
                if (successful) {
                    this.fullScreen = !this.fullScreen;
                    // Example: starting in-form, a success sets fullScreen true, so the form shows
                    // "Normal screen" and drops "Full screen".
                    if (this.fullScreen) {
                        form.addCommand(this.normalScreenCommand);
                        form.removeCommand(this.fullScreenCommand);
                    } else {
                        form.addCommand(this.fullScreenCommand);
                        form.removeCommand(this.normalScreenCommand);
                    }
                }
            }
        }
    }
}
