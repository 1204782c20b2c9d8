/*
 * The one type through which the midlet drives either canvas variant, standard or Nokia.
 */
import javax.microedition.lcdui.Canvas;

public interface TBookCanvasInit {
    public void setScreenMode(boolean nHideStatus);
    public void setMidlet(TBookMIDlet midlet);
    public Canvas getCanvas();

    public void setLight(int level);
}
