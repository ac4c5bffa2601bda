package app.client;

import java.awt.Component;

import javax.swing.JApplet;

/**
 * The light drop zone: its panel fills the applet, which the page moves under the pointer.
 */
public class AgentApplet extends BusyIndicator {

    private JApplet applet;

    public AgentApplet(JApplet applet) {
        this.applet = applet;
    }

    @Override
    protected Component createPanel() {
        Component panel = super.createPanel();
        this.applet.getContentPane().removeAll();
        this.applet.getContentPane().add(panel);
        this.applet.validate();
        return panel;
    }
}
