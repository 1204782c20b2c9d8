/*
 * Adapts a standard MIDP canvas to the shared canvas interface. Once a midlet is set, it receives
 * both painting and key presses, each key code together with its game action; before that, both
 * are ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TBookCanvas extends Canvas implements TBookCanvasInit {

    private TBookMIDlet midlet;

    public void setScreenMode(boolean nHideStatus) {
        setFullScreenMode(nHideStatus);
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
    }
}
