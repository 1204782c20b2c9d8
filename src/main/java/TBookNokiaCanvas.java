/*
 * Nokia full-screen variant of the same canvas adapter, with painting and key presses forwarded to
 * the midlet once it is set. Screen mode is left unchanged, and lights go through the Nokia device
 * API.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TBookNokiaCanvas extends FullCanvas implements TBookCanvasInit {

    private TBookMIDlet midlet;

    public void setScreenMode(boolean nHideStatus) {
    }

    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    public Canvas getCanvas() {
        return this;
    }

    protected void paint(Graphics g) {
        if (null != midlet) {
            midlet.paint(g);
        }
    }

    public void keyPressed(int nKey) {
        if (null != midlet) {
            midlet.keyPressed(nKey, getGameAction(nKey));
        }
    }

    public void setLight(int level) {
        // Light 0 is the display backlight, and level is its brightness as a percentage from 0 to
        // 100.
        DeviceControl.setLights(0, level);
    }

}
