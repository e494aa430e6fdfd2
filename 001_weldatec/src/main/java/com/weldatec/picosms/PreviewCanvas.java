package com.weldatec.picosms;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas to hold data previews
 */
public final class PreviewCanvas extends Canvas {

	/**
	 * Class constructor
	 * @param par  The parent form
	 * @param name  The name of the image or preview
	 * @param data  The data bytes associated
	 */
	public PreviewCanvas(Displayable par, byte[] data, String name) {
		super();	// Create the canvas
		
		parent = par;	// Set the parent
		image = null;
		x = y = 0;
		loaded = true;

		// Attempt to load the image data
		try {
			// Null or undecodable data ends up in the catch, so the canvas is built anyway with
			// loaded false and nothing is painted.
			image = Image.createImage(data, 0, data.length);
		}
		catch (Exception e) {
			loaded = false;		// Tell the UI that we were unable to make an image
		}
	}

	// Accessor methods - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 

	// Are we loaded properly
	public final boolean isLoaded() { return loaded; }
	
	// Get the parent
	public final Displayable getPrevious() { return parent; }

	/**
	 * Paint override function
	 * @param g  Graphics object
	 */
	public final void paint(Graphics g) {
		// Nothing is drawn until an image exists; callers check isLoaded first.
		if (image != null) {
			// Wipe the screen
			g.setColor(0x0);
			g.fillRect(0, 0, getWidth(), getHeight());
			
			// Draw the image into the scroll area on the screen
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * x and y are the image's top-left offset and never go above 0; each key moves 3 pixels, right
	 * and down only while the image still extends past that edge.
	 */
	public final void keyPressed(int key) {
		// Map the key to a game action
		int gameAct = getGameAction(key);
		if ((gameAct == Canvas.UP) || (key == Canvas.KEY_NUM2)) {
			// Scroll up
			if (y < 0) {	y += 3; }
		}
		else if ((gameAct == Canvas.LEFT) || (key == Canvas.KEY_NUM4)) {
			// Move left
			if (x < 0) {	x += 3; }
		}
		else if ((gameAct == Canvas.RIGHT) || (key == Canvas.KEY_NUM6)) {
			// Move right
			if ((image.getWidth() + x) > getWidth()) {	x -= 3; }
		}
		else if ((gameAct == Canvas.DOWN) || (key == Canvas.KEY_NUM8)) {
			// Move down
			if ((image.getHeight() + y) > getHeight()) {	y -= 3; }
		}
		
		repaint();
		// Serviced at once so each key, repeated ones included, paints before the next is handled.
		serviceRepaints();
	}
	
	// Autorepeat the actions
	public final void keyRepeated(int key) { keyPressed(key); }

	// Instance variables
	private Image image;
	private int x;
	private int y;
	private boolean loaded;
	private Displayable parent;

}

// EOF
