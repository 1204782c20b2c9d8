/*
 * Checks the Display setup, BackLight setup and Autoscrolling forms. Display tests read the
 * emulator's screen image: a rotated right-to-left line must rise as char spacing widens, and the
 * colour gauges must repaint the background and text. A patched copy of cfg.dat shows that a first
 * start takes its display values from the book's config. Backlight tests read DeviceControl's
 * static level field through the MIDlet's class loader. Autoscroll tests watch topPos advance, and
 * check that bad delay input is refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 10 to 12: display, backlight and autoscroll options. */
public class OptionsTest {

    /** Applies Rotate on and the given Char spacing choice (0 to 2 for -1 to +1). */
    static void rotateWithCharSpacing(Phone phone, int choice) {
        Form form = phone.open('2', "Display setup");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(3)).setSelectedIndex(choice, true);
        phone.command("Apply");
    }

    /** The topmost ink of the rotated right-to-left line, the fourth column from the right. */
    static int rtlLineTop(BufferedImage page) {
        int y = 0;
        // Scans down columns 129 to 140 of the 176-pixel-wide screen, one row at a time, until a
        // dark pixel appears. The loop has no bound, so a strip with no ink ends in an exception
        // from getRGB below the image.
        while (Phone.ink(page, 176 - 3 * 12 - 11, y, 176 - 3 * 12 + 1, y + 1) == 0) {
            y++;
        }
        return y;
    }

    @Test
    public void rotatedRightToLeftLineSpreadsWithCharSpacing() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        // Choice 1 is spacing 0, and choice 2 is +1.
        rotateWithCharSpacing(phone, 1);
        int plain = rtlLineTop(phone.shot());
        rotateWithCharSpacing(phone, 2);
        int spread = rtlLineTop(phone.shot());
        // Wider spacing lengthens the rotated line, so its top must sit more than 5 pixels higher.
        assertTrue(plain + " then " + spread, spread < plain - 5);
    }

    @Test
    public void firstStartKeepsBookConfigDisplayValues() throws Exception {
        File book = new File("target/book-config");
        book.mkdirs();
        ByteBuffer cfg = ByteBuffer.wrap(Files.readAllBytes(new File("target/classes/cfg.dat").toPath()));
        // Overwrites four big-endian ints at bytes 4, 8, 12 and 16 of the shipped config. The form
        // must then show rotate on, wrap off and index 2 in both spacing lists.
        cfg.putInt(4, 2).putInt(8, 1).putInt(12, 0).putInt(16, 1);
        Files.write(new File(book, "cfg.dat").toPath(), cfg.array());
        // The book-config directory comes before target/classes, so its cfg.dat is the one read.
        Phone phone = new Phone("MIDP-2.0", false, "--appclasspath", book.getPath()).reading();
        Form form = phone.open('2', "Display setup");
        assertEquals("true false 2 2", ((ChoiceGroup) form.get(0)).isSelected(0) + " "
                + ((ChoiceGroup) form.get(1)).isSelected(0) + " " + ((ChoiceGroup) form.get(2)).getSelectedIndex()
                + " " + ((ChoiceGroup) form.get(3)).getSelectedIndex());
    }

    @Test
    public void displayOptionsApplyRedrawsPageInNewColours() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        Form form = phone.open('2', "Display setup");
        // Gauges 4 to 9 take background red, green and blue, then text red, green and blue. That
        // makes the background 0xff000080 and the text 0xffffff00.
        int[] colours = {0, 0, 128, 255, 255, 0};
        for (int i = 0; i < 6; i++) {
            ((Gauge) form.get(4 + i)).setValue(colours[i]);
        }
        phone.command("Apply");
        BufferedImage page = phone.shot();
        int back = 0, text = 0;
        for (int x = 0; x < 170; x++) {
            for (int y = 0; y < 220; y++) {
                back += page.getRGB(x, y) == 0xff000080 ? 1 : 0;
                text += page.getRGB(x, y) == 0xffffff00 ? 1 : 0;
            }
        }
        // More than 170 * 150 of the 170 * 220 pixels scanned must show the new background.
        assertTrue(back + " background, " + text + " text", back > 170 * 150 && text > 500);
    }

    static Object backlight(Phone phone) throws Exception {
        // DeviceControl is loaded through the MIDlet's loader, so this reads the class the MIDlet
        // itself sets, not a separate copy in the test's loader.
        Field level = Class.forName("com.nokia.mid.ui.DeviceControl", true, phone.midlet.getClass().getClassLoader())
                .getDeclaredField("level");
        level.setAccessible(true);
        return level.get(null);
    }

    @Test
    public void backlightOptionsDriveNokiaLight() throws Exception {
        // Passing true adds target/stubs to the class path, which makes the reader pick a
        // different canvas class.
        Phone phone = new Phone("MIDP-2.0", true).reading();
        assertEquals("TBookNokiaCanvas", phone.current().getClass().getName());
        // Each row holds a mode index, a gauge value and the expected level: mode 1 with 40 sets
        // 40, and mode 0 sets 0.
        int[][] modeAndLevel = {{1, 40, 40}, {0, 40, 0}};
        for (int[] m : modeAndLevel) {
            Form form = phone.open('3', "BackLight setup");
            ((ChoiceGroup) form.get(0)).setSelectedIndex(m[0], true);
            ((Gauge) form.get(1)).setValue(m[1]);
            phone.command("Apply");
            Phone.pause(300);
            assertEquals(m[2], backlight(phone));
        }
    }

    @Test
    public void backlightOptionsOnPlainPhoneSayNokiaOnly() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        assertEquals("TBookCanvas", phone.current().getClass().getName());
        phone.key('3');
        assertEquals("Backlight control works on Nokia phones only",
                ((Form) phone.screen("BackLight setup")).get(0).getLabel());
    }

    /** Sets autoscrolling on or off with this delay text, and returns the delay shown after. */
    static String autoscroll(Phone phone, boolean on, String delay) {
        Form form = phone.open('1', "Autoscrolling");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, on);
        ((TextField) form.get(1)).setString(delay);
        phone.command("Apply");
        // Reopening the form reads back the delay as it was stored, not as it was typed.
        String shown = ((TextField) phone.open('1', "Autoscrolling").get(1)).getString();
        phone.command("Cancel");
        return shown;
    }

    @Test
    public void autoscrollTurnsPagesByItself() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        autoscroll(phone, true, "1");
        int top = (Integer) phone.get("topPos");
        // Two advances in a row show the pages keep turning; each wait gives up after ten seconds.
        Phone.waitFor(() -> (Integer) phone.get("topPos") > top);
        int next = (Integer) phone.get("topPos");
        Phone.waitFor(() -> (Integer) phone.get("topPos") > next);
        autoscroll(phone, false, "1");
    }

    @Test
    public void autoscrollDelayBelowOneOrNotANumberKeepsOld() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        // A delay of 2 is accepted, while 0 and empty text are refused and the form still shows 2.
        assertEquals("2", autoscroll(phone, false, "2"));
        assertEquals("2", autoscroll(phone, false, "0"));
        assertEquals("2", autoscroll(phone, false, ""));
    }
}
