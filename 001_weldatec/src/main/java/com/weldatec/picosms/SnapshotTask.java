package com.weldatec.picosms;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.MediaException;

/**
 * Worker that runs captureSnapshot off the event thread, puts the photo on the parent form and
 * returns there, or shows an error alert.
 */
final class SnapshotTask implements Runnable {
	
	// Create a new thread worker
	SnapshotTask(MediaPlayerForm form) {	this.mediaForm = form; }
	
	// Take the snapshot
	public final void run() {
		
		// Error message, if any
		String errorMessage = null;
		
		// Take a snapshot
		try	{
			// Capture the snapshot from the video camera
			MediaPlayerForm.captureSnapshot(mediaForm);
			// Show the photo on the parent form
			if (PicoSMS.imageBytes != null) {
				// The photo replaces item 2 of the parent form, or item 3 when the file browser
				// adds an item ahead of it; this must match the order of items on that form.
				int loc = 2;
				if (PicoSMS.fileBrowser != null) {
					loc++;	// Adds one more file item to the form
				}
				// Update the preview
				try {
					Image image = Image.createImage(PicoSMS.imageBytes, 0, PicoSMS.imageBytes.length);
					MediaPlayerForm.getParentForm(mediaForm).set(loc, new ImageItem("Photo: ", image, ImageItem.LAYOUT_DEFAULT, "[photo]"));
				}
				catch (Exception e) {
					// Bytes that cannot be decoded are dropped, so no photo is kept, yet the
					// parent form is shown without an error.
					PicoSMS.imageBytes = null;
				}
			}
		}
		catch (MediaException mee) {
			errorMessage = "Camera cannot take a snapshot picture";
		}
		catch (SecurityException se) {
			errorMessage = "PicoSMS does not have adequate permissions to access the camera";
		}
		catch (Exception e) {
			errorMessage = "Exception: " + e.getMessage();
		}
	
		if (errorMessage == null) {
			// Return to the parent form
			MediaPlayerForm.getDisplay(mediaForm).setCurrent(MediaPlayerForm.getParentForm(mediaForm));
		}
		else {
			// Process any error
			Alert alert = new Alert("Error", errorMessage, null, AlertType.ERROR);
			// FOREVER keeps the error up until dismissed, after which the parent form is shown.
			alert.setTimeout(Alert.FOREVER);
			MediaPlayerForm.getDisplay(mediaForm).setCurrent(alert, MediaPlayerForm.getParentForm(mediaForm));
		}
	}

	// Instance variables - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	private final MediaPlayerForm mediaForm;

}
