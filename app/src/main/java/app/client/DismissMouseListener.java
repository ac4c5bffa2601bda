/*
 * Closes the owning BusyIndicator when the mouse leaves the component or a pressed button is
 * released; the other mouse events do nothing.
 */
package app.client;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class DismissMouseListener implements MouseListener {

    final BusyIndicator owner;

    DismissMouseListener(BusyIndicator target) {
        this.owner = target;
    }

    public void mouseClicked(MouseEvent ev) {
        // Nothing to do
    }

    public void mouseEntered(MouseEvent ev) {
        // Nothing to do
    }

    public void mouseExited(MouseEvent ev) {
        owner.close();
    }

    public void mousePressed(MouseEvent ev) {
        // Nothing to do
    }

    public void mouseReleased(MouseEvent ev) {
        System.out.println("Mouse released!");
        owner.close();
    }
}
