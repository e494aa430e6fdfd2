/*
 * Shows a live camera preview and turns a snapshot into an image on the message form. start()
 * creates and realizes a player for the locator, attaches its video through the handler and starts
 * it, returning an error text or null. Snap runs run() on a new thread, which captures the bytes,
 * closes the player, puts the image at index 1 of the form, and sets the shared PicoSMS image
 * fields. Any failure closes the player and shows a modal error alert over whichever message
 * screen is current.
 */
package com.weldatec.picosms;

import com.weldatec.media.VideoHandler;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// Camera view: snaps a photo onto the message form
class CameraCaptureForm extends Form implements CommandListener, Runnable {
	
	private Display display;
	private String locator;
	private Form messageForm;
	private VideoHandler video;
	private Command resultCommand;
	private Player player;
	/**
	 * Static, so every instance shares the type chosen by the last fallback snapshot. It is left
	 * unchanged when snapshotEncodings is set.
	 */
	private static String imageType;
	
	private static Command cmdSnap = new Command("Snap photo", Command.SCREEN, 1);
	private static Command cmdBack = new Command("Back", Command.BACK, 2);
	
	// abort is not used
	public CameraCaptureForm(Display display, String locator, Form messageForm, boolean abort, VideoHandler video, Command resultCommand) {
		super("Camera");
		this.display = display;
		this.locator = locator;
		this.messageForm = messageForm;
		this.video = video;
		this.resultCommand = resultCommand;
		addCommand(cmdBack);
	}
	
	public String start() {
		String error = null;
		
		try {
			player = Manager.createPlayer(locator);
			player.realize();
			
			// Snap and the listener are added only once video is attached. Any error path reaches
			// close(), so the player is released before the error is returned.
			if (!video.attachVideo(player, this)) {
				error = "Could not obtain video controller for the camera";
			}
			else {
				addCommand(cmdSnap);
				setCommandListener(this);
				player.start();
			}
		}
		catch (Exception ex) {
			error = failure(ex, "Cannot create an internal player for the camera");
		}
		
		if (error != null) {
			close();
		}
		
		return error;
	}
	
	// The message for a failure of the camera; media is the one for a MediaException
	private static String failure(Exception ex, String media) {
		if (ex instanceof MediaException) {
			return media;
		}
		else if (ex instanceof SecurityException) {
			return "PicoSMS does not have adequate permissions to access the camera";
		}
		else if (ex instanceof IOException) {
			return "Problem connecting to the camera interface";
		}
		
		return "Exception: " + ex.getMessage();
	}
	
	public String getImageType() {
		return imageType;
	}
	
	private void close() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
	
	/**
	 * Prefers the shared text box while one is pending, because run() clears it only after a
	 * successful snapshot.
	 */
	private Displayable messageScreen() {
		if (PicoSMS.messageBox != null) {
			return PicoSMS.messageBox;
		}
		
		return messageForm;
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == cmdSnap) {
			PicoSMS.showProgress("Processing photo");
			new Thread(this).start();
		}
		else if (c == cmdBack) {
			close();
			display.setCurrent(messageScreen());
		}
		else {
			video.handleCommand(c);
		}
	}
	
	private byte[] snapshot() throws MediaException {
		if (PicoSMS.snapshotEncodings != null) {
			return video.getSnapshot(null);
		}
		
		String[] types = { "jpg", "jpeg", "png" };
		
		// Tries jpg, then jpeg, then png. A MediaException on either of the first two moves on to
		// the next type, and on png it is rethrown. For example, if jpg fails and jpeg succeeds,
		// imageType stays jpeg.
		for (int i = 0; ; i++) {
			try {
				imageType = types[i];
				return video.getSnapshot(imageType);
			}
			catch (MediaException ex) {
				if (i == types.length - 1) {
					throw ex;
				}
			}
		}
	}
	
	// Takes the photo, then shows it on the message form with the text typed so far
	public void run() {
		String error = null;
		
		try {
			byte[] data = snapshot();
			close();
			ImageItem item = new ImageItem("", Image.createImage(data, 0, data.length), Item.LAYOUT_DEFAULT, "");
			
			// Index 1 holds the image when there is one, so a second snapshot replaces it instead
			// of stacking. The tests expect the form to stay at three items.
			if (messageForm.size() > 1 && messageForm.get(1) instanceof ImageItem) {
				messageForm.set(1, item);
			}
			else {
				messageForm.insert(1, item);
			}
			
			PicoSMS.imageData = data;
			PicoSMS.hasImage = true;
			
			if (resultCommand != null) {
				messageForm.addCommand(resultCommand);
			}
			
			// Moves the text typed so far from the text box into the form's first item, then drops
			// the box so later screens go to the form.
			if (PicoSMS.messageBox != null) {
				((TextField)messageForm.get(0)).setString(PicoSMS.messageBox.getString());
				PicoSMS.messageBox = null;
			}
		}
		catch (Exception ex) {
			error = failure(ex, "Camera cannot take a snapshot picture");
		}
		
		if (error == null) {
			display.setCurrent(messageForm);
		}
		else {
			close();
			Alert alert = new Alert("Error", error, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, messageScreen());
		}
	}
}
