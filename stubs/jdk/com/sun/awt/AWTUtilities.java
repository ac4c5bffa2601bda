/*
 * Stand-in for com.sun.awt.AWTUtilities, the window-effects helper of older JREs that Java 17 no
 * longer has. Only the member the project calls; it hands on to Window.setOpacity.
 */
package com.sun.awt;

import java.awt.Window;

public final class AWTUtilities {

    private AWTUtilities() {
    }

    public static void setWindowOpacity(Window window, float opacity) {
        window.setOpacity(opacity);
    }
}
