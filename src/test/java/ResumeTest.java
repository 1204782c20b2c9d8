/*
 * Runs the reader on a file record store and exits it with menu entry 11. It then starts again and
 * checks what returns: the page, the open count and the reading time. It also checks every setting
 * from the three option forms and the last Search text. The emulator's config path is deleted
 * before each test, so both start with no records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Config;

/** Job 17: exit and resume on one record store kept on disk, with the settings saved in it. */
public class ResumeTest {

    @Before
    public void newRecordStore() {
        delete(Config.getConfigPath());
    }

    /**
     * Deletes depth first; listFiles returns null for a plain file or a missing path, which ends
     * the recursion.
     */
    static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    static Phone start(boolean nokia) {
        // The file record store keeps data after exit, unlike Phone's default in-memory store.
        return new Phone("MIDP-2.0", nokia, "--rms", "file").reading();
    }

    @Test
    public void exitSavesPageAndNextStartResumesThere() {
        Phone phone = start(false);
        phone.key('#');
        phone.key('#');
        Object top = phone.get("topPos");
        // Waits over a second so the saved reading time is past 00:00:00.
        Phone.pause(1100);
        phone.menu(11);
        // The new Phone reads the records the first run left on disk.
        phone = start(false);
        assertEquals(top, phone.get("topPos"));
        phone.key('0');
        String text = Phone.text(phone.screen("Date and Time"));
        assertTrue(text, text.contains("Book was opened: 2 time(s)") && !text.contains("reading time: 00:00:00"));
    }

    @Test
    public void settingsReadBackInTheirRecordOrder() {
        // A phone started with true has a working BackLight form; on a plain phone it only shows a
        // notice.
        Phone phone = start(true);
        Form display = phone.open('2', "Display setup");
        ((ChoiceGroup) display.get(1)).setSelectedIndex(0, false);
        ((ChoiceGroup) display.get(2)).setSelectedIndex(2, true);
        ((ChoiceGroup) display.get(3)).setSelectedIndex(0, true);
        for (int i = 0; i < 6; i++) {
            ((Gauge) display.get(4 + i)).setValue(10 * i + 5);
        }
        phone.command("Apply");
        Form light = phone.open('3', "BackLight setup");
        ((ChoiceGroup) light.get(0)).setSelectedIndex(4, true);
        ((Gauge) light.get(1)).setValue(30);
        phone.command("Apply");
        Form auto = phone.open('1', "Autoscrolling");
        ((TextField) auto.get(1)).setString("7");
        phone.command("Apply");
        // The search text is saved with the settings and checked on the next start.
        phone.find("keeper");
        phone.menu(11);

        phone = start(true);
        display = phone.open('2', "Display setup");
        assertEquals("wrap", false, ((ChoiceGroup) display.get(1)).isSelected(0));
        assertEquals("line spacing", 2, ((ChoiceGroup) display.get(2)).getSelectedIndex());
        assertEquals("char spacing", 0, ((ChoiceGroup) display.get(3)).getSelectedIndex());
        for (int i = 0; i < 6; i++) {
            assertEquals("colour " + i, 10 * i + 5, ((Gauge) display.get(4 + i)).getValue());
        }
        phone.command("Cancel");
        light = phone.open('3', "BackLight setup");
        assertEquals(4, ((ChoiceGroup) light.get(0)).getSelectedIndex());
        assertEquals(30, ((Gauge) light.get(1)).getValue());
        phone.command("Cancel");
        assertEquals("7", ((TextField) phone.open('1', "Autoscrolling").get(1)).getString());
        phone.command("Cancel");
        assertEquals("keeper", ((TextField) phone.open('8', "Search").get(0)).getString());
    }
}
