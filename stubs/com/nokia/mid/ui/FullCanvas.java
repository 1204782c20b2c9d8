/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: only what TBookNokiaCanvas
 * uses. A Canvas that is always full screen. Never packed into the MIDlet suite jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
