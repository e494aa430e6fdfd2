package com.weldatec.picosms;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import com.weldatec.media.VideoHandler;

/**
 * Form showing a camera or media player; a snapped photo is taken on a background thread and the
 * user is returned to parentForm.
 */
public final class MediaPlayerForm extends Form implements CommandListener, ItemStateListener, PlayerListener {

    /**
     * Class constructor
     * @param d  Display
     * @param url  Media to play or capture
     * @param parent  The parent form we were spawned from
     * @param abort  Not used
     * @param callback  video handler interface to post-process commands
     * @param cmd  Command added to the parent form once a photo is taken
     */
    public MediaPlayerForm(Display d, String url, Form parent, boolean abort, VideoHandler callback, Command cmd) {
        super("Examplesoft Media player");

        this.callback = callback;
        mediaUrl = url;
        player = null;
        display = d;
        resultCommand = cmd;
        parentForm = parent;
        started = false;

        // Unused playback controls
        gauge = null;
        timer = null;

        // Var init
        volumeCommand = new Command("Volume", Command.SCREEN, 3);

        backCommand = new Command("Back", Command.SCREEN, 2);
        stopCommand = new Command("Stop", Command.STOP,  2);
        muteCommand = new Command("Mute", Command.SCREEN, 4);
        unmuteCommand = new Command("Mute off", Command.SCREEN, 4);

        // Add commands to the screen
        addCommand(backCommand);
    }

    // Shutdown/remove the player/form from control
    private void shutdown(boolean purgeForm) {
        // Stop the player
        commandAction(stopCommand, this);

        // Make sure we found a player for the media type
        if (purgeForm == false && started) {
            parentForm.append("Unable to play this media URL\n");
        }

        // Report the shutdown
        if (started) {
            parentForm.append("Media player shutdown\n");
        }

        // Remove the player form from the UI
        display.setCurrent(parentForm);
    }

    /**
     * Method to start the player
     * @return s  Result of startup, error or OK
     */
    public final String startPlayer() {
        // Returns null on success or a message; on failure the form has already shut down and
        // shown parentForm, so callers only report the message.
        String errorMessage = null;

        try {
            // Create the player
            try {
                player = Manager.createPlayer(mediaUrl);
            }
            catch (Exception e) {
                // Try the alternate form
                String alt = null;

                if ("capture://video".equals(mediaUrl)) {
                    alt = "capture://image";
                }
                else if ("capture://image".equals(mediaUrl)) {
                    alt = "capture://video";
                }
                else {	// No alt to try
                    alt = mediaUrl;
                }

                player = Manager.createPlayer(alt);
            }

            // Realized before attachVideo, as MMAPI controls are only available from a realized
            // player.
            player.realize();

            // Get the video control and player control
            if (!callback.attachVideo(player, this)) {
                // Unable to obtain the video controller
                errorMessage = "Could not obtain video controller for the camera";
            }
            else {
                // Add capture button
                snapCommand = new Command("Snap photo", Command.SCREEN, 1);
                // The snap command and listener are added only once video is attached, and before
                // the player starts.
                addCommand(snapCommand);
                setCommandListener(this);

                // Start the media player - intercept the shutter snap
                player.start();
            }
        }
        catch (SecurityException se) {
            // Permission problem
            errorMessage = "PicoSMS does not have adequate permissions to access the camera";
        }
        catch (MediaException me) {
            // Player problem
            errorMessage = "Cannot create an internal player for the camera";
        }
        catch (IOException ioe) {
            // IO problem
            errorMessage = "Problem connecting to the camera interface";
        }
        catch (Exception e) {
            // Exception during setup
            errorMessage = "Exception: " + e.getMessage();
        }

        // Shut down on failure
        if (errorMessage != null) {
            // shutdown runs the stop command first, which closes any player created before the
            // failure.
            shutdown(false);
        }

        return errorMessage;
    }

    // Format the last snapshot was taken in
    public final String getImageFormat() { return imageFormat; }

    /**
     * Command action implementation
     * @param c  The command to process
     * @param d  The displayable that generated the command
     */
    public final void commandAction(Command c, Displayable d) {
        // React to the command
        if (c == stopCommand) {
            // Destroy the player instance
            if (player != null) {
                // Cleared after closing, so a second stop, such as the one shutdown sends, does
                // nothing more.
                player.close();
                player = null;
            }
            // Remove the stop command
            removeCommand(stopCommand);
        }
        else if (c == volumeCommand) {
            // Prompt with a volume control; no volume control is obtained from the player
            volumeForm = PicoSMS.createForm("Volume");
            volumeGauge = new Gauge(null, true, 10, (((VolumeControl) null).getLevel() / 10));
            volumeForm.append(volumeGauge);
            volumeForm.addCommand(backCommand);
            volumeForm.setCommandListener(this);
            volumeForm.setItemStateListener(this);
            // Show the form
            display.setCurrent(volumeForm);
        }
        else if (c == muteCommand) {
            // Mute the volume and swap the commands
            ((VolumeControl) null).setMute(true);		// Mute/unmute while the player is playing
            removeCommand(muteCommand);
            addCommand(unmuteCommand);
        }
        else if (c == unmuteCommand) {
            // Unmute the volume and swap the commands
            ((VolumeControl) null).setMute(false);		// Mute/unmute while the player is playing
            removeCommand(unmuteCommand);
            addCommand(muteCommand);
        }
        else if (c == backCommand) {
            // Leave the volume form or the player
            if (d == volumeForm) {
                // Back command
                display.setCurrent(this);
            }
            else {
                // Cleanup UI
                shutdown(true);
            }
        }
        else if (c == snapCommand) {
            // Capture the image to a byte stream
            PicoSMS.showProgress("Processing photo");
            // The capture runs on its own thread so the event thread is free while the camera
            // works and the photo is decoded.
            new Thread(new SnapshotTask(this)).start();
        }
        else {
            // See if we have a callback to call
            if (callback != null) {
                // Commands this form does not own are passed to the callback.
                callback.handleCommand(c);
            }
        }
    }

    // Implement the item state listener
    public final void itemStateChanged(Item i) {
        // Track gauge movement
        if (i == volumeGauge) {
            // Pop out the mute state if we are muted
            if (((VolumeControl) null).isMuted()) {
                // Unmute
                commandAction(unmuteCommand, this);
            }
            // Set the volume
            ((VolumeControl) null).setLevel(volumeGauge.getValue() * 10);
        }
    }

    // Player update listener
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Detect stop on media EOF
        if (event == PlayerListener.END_OF_MEDIA ||
                event == PlayerListener.STOPPED) {
            // Remove the stop command
            removeCommand(stopCommand);
        }
    }

    /**
     * PicoSMS.imageBytes stays null when nothing is captured. With videoEncodings set the phone
     * picks the format; otherwise jpg, jpeg and png are tried in turn, and a MediaException from
     * png reaches the caller.
     */
    static void captureSnapshot(MediaPlayerForm form) throws MediaException {
        // Take a snapshot from the video player
        PicoSMS.imageBytes = null;
        // With no callback nothing is captured and the player stays open.
        if (form.callback != null) {
            // Check for video parameters
            if (PicoSMS.videoEncodings != null) {
                // Use the default encoding
                PicoSMS.imageBytes = form.callback.getSnapshot(null);
            }
            else {
                // Try the various standard formats
                form.imageFormat = "jpg";
                try {
                    PicoSMS.imageBytes = form.callback.getSnapshot(form.imageFormat);
                }
                catch (MediaException me) {
                    form.imageFormat = "jpeg";
                    try {
                        PicoSMS.imageBytes = form.callback.getSnapshot(form.imageFormat);
                    }
                    catch (MediaException me2) {
                        form.imageFormat = "png";
                        PicoSMS.imageBytes = form.callback.getSnapshot(form.imageFormat);
                    }
                }
            }

            // Shutdown the player
            form.player.close();
            // The player is closed after every capture that returns, with or without bytes.
            form.player = null;

            // The result command is posted and hasImage set only when bytes came back and the
            // caller supplied a command.
            if ((PicoSMS.imageBytes != null) && (form.resultCommand != null)) {
                // Post the resultCommand back to the caller
                form.parentForm.addCommand(form.resultCommand);
                // Flag that an image is available
                PicoSMS.hasImage = true;
            }
        }
    }

    // Access to the form
    static Form getParentForm(MediaPlayerForm form) { return form.parentForm; }

    static Display getDisplay(MediaPlayerForm form) { return form.display; }

    // Private data elements
    private Display display;
    private Form parentForm;
    private Command volumeCommand;
    private Command stopCommand;
    private Command muteCommand;
    private Command unmuteCommand;
    private Command backCommand;
    private Command resultCommand;
    private Command snapCommand;
    private Gauge gauge;
    private Form volumeForm;
    private Gauge volumeGauge;
    private Timer timer;
    private Player player;
    private String mediaUrl;
    private boolean started;
    /**
     * Static, so getImageFormat reports the last format recorded by any form; the default-encoding
     * path does not update it.
     */
    private static String imageFormat = null;
    private VideoHandler callback;

}
