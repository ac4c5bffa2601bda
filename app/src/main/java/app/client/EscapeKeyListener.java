/*
 * Closes the owning BusyIndicator when the Escape key is pressed.
 */
package app.client;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class EscapeKeyListener implements KeyListener {

	/**
	 * Set once at construction; every close goes to this indicator.
	 */
	final BusyIndicator owner;

	EscapeKeyListener(BusyIndicator target) {
		this.owner = target;
	}

	public void keyPressed(KeyEvent ev) {
	    if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
	        this.owner.close();
	    }
	}

	public void keyReleased(KeyEvent ev) {
		// Nothing to do
	}

	public void keyTyped(KeyEvent ev) {
	    if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
	        this.owner.close();
	    }
	}
}
