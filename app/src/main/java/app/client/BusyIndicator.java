package app.client;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The file drop zone: a small panel that takes the files dropped on it (FileDropHandler) while it
 * is shown. The panel is made when the zone is first shown, and again after it was closed;
 * subclasses place it (AgentApplet in the applet, TranslucentFrameView in a window of its own).
 */
public class BusyIndicator {

    private Component panel = null;
    private boolean busy = false;
    private List items = null;

    /**
     * @return true while the zone is shown
     */
    public synchronized boolean isBusy() {
        return this.busy;
    }

    /**
     * Shows the zone; x and y are the screen coordinates of its centre.
     */
    public void showAt(int x, int y) {
        if (this.panel == null) {
            this.panel = createPanel();
        }
        setBusy(true);
    }

    /**
     * Hides the zone and forgets what was dropped on it.
     */
    public void hide() {
        setItems(null);
        setBusy(false);
    }

    /**
     * The user dismissed the zone (Escape, or the pointer left it).
     */
    public void close() {
        hide();
        onStop();
    }

    /**
     * @return the files dropped since files were last dragged over the zone, or null
     */
    public synchronized List getItems() {
        return this.items;
    }

    public synchronized void setItems(List items) {
        this.items = items;
    }

    /**
     * Files are dragged over the zone: a new drop begins.
     */
    public void onStart() {
        setItems(null);
    }

    /**
     * The zone is closed: its panel is made anew when it is shown again.
     */
    protected void onStop() {
        this.panel = null;
    }

    public void setBusy(boolean busy) {
        synchronized (this) {
            this.busy = busy;
        }
        if (this.panel != null) {
            this.panel.setVisible(busy);
        }
    }

    protected Component createPanel() {
        JPanel p = new JPanel();
        p.setBackground(Color.WHITE);
        p.setBorder(BorderFactory.createLineBorder(Color.BLUE));
        p.setTransferHandler(new FileDropHandler(this));
        p.setFocusable(true);
        p.addKeyListener(new EscapeKeyListener(this));
        p.addMouseListener(new DismissMouseListener(this));
        return p;
    }
}
