/*
 * Checks the twelve-entry main menu. On a MIDP-2.0 phone it opens from the left soft key, fire and
 * two raw key codes; a MIDP-1.0 phone needs the Menu command instead. Each entry from 0 to 10 must
 * reach its own screen and come back to a canvas. The text of Date and Time, Information, Help and
 * About is checked. A last test puts an empty font0.dat first on the class path and expects the
 * worker's ArithmeticException on a Fatal error form whose first command is Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 4, the main menu on each kind of phone; jobs 13 to 16, the screens it shows; job 18. */
public class MenuTest {

    @Test
    public void softKeyFireAndDialOpenMenu() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        // After each key, Cancel must bring back the reading canvas held in canvasHost before the
        // next key is tried.
        int[] keys = {Phone.SOFT_LEFT, Phone.FIRE, 21, 22};
        for (int key : keys) {
            phone.key(key);
            assertEquals("key " + key, 12, ((List) phone.screen("Menu")).size());
            // Waits out the span in which a newly opened menu ignores commands, so the Cancel is
            // acted on.
            Phone.pause(450);
            phone.command("Cancel");
            Phone.waitFor(() -> phone.current() == phone.get("canvasHost"));
        }
    }

    @Test
    public void eachEntryOpensItsScreenAndQuickSelectionIsIgnored() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        phone.key(Phone.SOFT_LEFT);
        ((List) phone.screen("Menu")).setSelectedIndex(9, true);
        phone.command("Select");
        assertEquals("Menu", phone.current().getTitle());
        Phone.pause(450);
        phone.command("Cancel");
        // Titles for entries 0 to 10 in menu order; entry 11 ends the MIDlet, as ResumeTest shows,
        // so the loop stops before it.
        String[] titles = {"BookMark", "BookMarks", "Navigator", "Search", "Display setup", "BackLight setup",
            "Autoscrolling", "Date and Time", "Information", "Help", "About"};
        for (int i = 0; i < titles.length; i++) {
            phone.menu(i);
            phone.screen(titles[i]);
            // The last command on each screen is taken as its way back, and the loop waits for a
            // canvas before picking the next entry.
            phone.command(phone.commands().get(phone.commands().size() - 1).getLabel());
            Phone.waitFor(() -> phone.current() instanceof Canvas);
        }
    }

    @Test
    public void plainMidp1PhoneOpensMenuWithCommand() {
        Phone phone = new Phone("MIDP-1.0", false).reading();
        // On MIDP-1.0, key 21 leaves the canvas showing instead of opening the menu.
        phone.key(21);
        assertTrue(phone.current() instanceof Canvas);
        phone.command("Menu");
        assertEquals(12, ((List) phone.screen("Menu")).size());
    }

    @Test
    public void dateAndTimeShowTodayAndOpenCount() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        phone.key('0');
        String text = Phone.text(phone.screen("Date and Time"));
        assertTrue(text, text.startsWith("Date: " + new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        // A new phone has just started reading, so the time is under a minute and the in-memory
        // store counts one opening.
        assertTrue(text, text.contains("Total reading time: 00:00:") && text.contains("Book was opened: 1 time(s)"));
    }

    /** Starts a new phone, picks this menu entry and returns the text of the screen it opens. */
    static String menuScreenText(int entry, String title) {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        phone.menu(entry);
        return Phone.text(phone.screen(title));
    }

    @Test
    public void bookInfoShowsDetailsFromCfgAndStatistics() {
        String info = menuScreenText(8, "Information");
        // Readed 0% holds because a new phone starts at the top of the book.
        assertTrue(info, info.contains("The Keeper of the Northern Light") && info.contains("DejaVu Sans")
                && info.contains("Size " + Phone.book().length() + " byte(s), readed 0%")
                && info.contains("book was opend 1 time(s)") && info.contains("max letters in screen "));
    }

    @Test
    public void helpShowsKeys() {
        String help = menuScreenText(9, "Help");
        assertTrue(help, help.contains("Key 8: Find text") && help.contains("Go to next page"));
    }

    @Test
    public void aboutShowsVersionAndAuthor() {
        String about = menuScreenText(10, "About");
        assertTrue(about, about.startsWith("Version: mjBookReader 4.0") && about.contains("Email: "));
    }

    @Test
    public void workerExceptionShowsFatalErrorWithExit() throws Exception {
        // target/no-font is listed before target/classes, so its empty font0.dat is the one the
        // MIDlet loads.
        File noFont = new File("target/no-font");
        noFont.mkdirs();
        new FileOutputStream(new File(noFont, "font0.dat")).close();
        // No reading() here: with the empty font the reader never reaches its reading state.
        Phone phone = new Phone("MIDP-2.0", false, "--appclasspath", noFont.getPath());
        Form form = (Form) phone.screen("Fatal error");
        // The form's two string items together give "run" followed by the exception's class.
        assertEquals("run class java.lang.ArithmeticException",
                ((StringItem) form.get(0)).getText() + ((StringItem) form.get(1)).getText());
        assertEquals("Exit", phone.commands().get(0).getLabel());
    }
}
