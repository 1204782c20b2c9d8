import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 10 to 12: display, backlight and autoscroll options. */
public class OptionsTest {

    /** Applies Rotate on and the given Char spacing choice (0 to 2 for -1 to +1). */
    static void rotateWithCharSpacing(Phone phone, int choice) {
        phone.key('2');
        Form form = (Form) phone.screen("Display setup");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(choice, true);
        phone.command("Apply");
    }

    /** The topmost ink of the rotated right-to-left line, the fourth column from the right. */
    static int rtlLineTop(BufferedImage page) {
        int y = 0;
        while (Phone.ink(page, 176 - 3 * 12 - 11, y, 176 - 3 * 12 + 1, y + 1) == 0) {
            y++;
        }
        return y;
    }

    @Test
    public void rotatedRightToLeftLineSpreadsWithCharSpacing() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        rotateWithCharSpacing(phone, 1);
        int plain = rtlLineTop(phone.shot());
        rotateWithCharSpacing(phone, 2);
        int spread = rtlLineTop(phone.shot());
        assertTrue(plain + " then " + spread, spread < plain - 5);
    }
}
