/*
 * Drives the bookmark jobs through Phone: saving the current place with key 5 or menu entry 0,
 * listing saved places with key 6, and jumping back with GoTo. Saved places are listed newest
 * first, and at most five are kept. Each entry is named by its percent through the book and the
 * text found there. Every test builds a new Phone on its in-memory record store, so the list
 * starts empty.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 5 and 6: save and load bookmarks; the five slots they rest on. */
public class BookmarkTest {

    @Test
    public void saveBookmarkWithKey5AndFromMenu() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        phone.key('#');
        // Item 1 of the BookMark form carries the confirmation as its label.
        assertEquals("BookMark saved", phone.open('5', "BookMark").get(1).getLabel());
        phone.command("Ok");
        phone.menu(0);
        Phone.pause(300);
        assertEquals("BookMark saved", ((Form) phone.screen("BookMark")).get(1).getLabel());
    }

    /**
     * Key 6 opens the BookMarks form; its first item is the choice list of saved places.
     */
    static ChoiceGroup bookmarks(Phone phone) {
        return (ChoiceGroup) phone.open('6', "BookMarks").get(0);
    }

    @Test
    public void loadBookmarkGoesToSavedPlaceNamedFromText() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        assertEquals(0, bookmarks(phone).size());
        // The empty list offers a single command, which is Cancel, so GoTo only appears once
        // something is saved.
        assertEquals(1, phone.commands().size());
        phone.command("Cancel");
        // Finding "screens" puts that word at the top of the page, so the saved entry's name
        // starts with it.
        phone.find("screens");
        int saved = (Integer) phone.get("topPos");
        phone.key('5');
        phone.screen("BookMark");
        phone.command("Ok");
        // Turning a page away from the saved place makes GoTo actually move back to it.
        phone.key('#');
        ChoiceGroup list = bookmarks(phone);
        assertEquals("0%, screens \u05e9\u05de\u05d5\u05e8 \u05e2\u05dc \u05d4\u05d0\u05d5\u05e8 (Words carved over ",
                list.getString(0));
        phone.command("GoTo");
        assertEquals(saved, phone.get("topPos"));
    }

    @Test
    public void fiveSlotsNewestFirstOldestDroppedNamedFromText() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        String book = Phone.book();
        // Six saves go into five slots, so the first save, tops[0], must be dropped.
        int[] tops = new int[6];
        for (int i = 0; i < 6; i++) {
            phone.key('#');
            tops[i] = (Integer) phone.get("topPos");
            phone.key('5');
            phone.screen("BookMark");
            phone.command("Ok");
        }
        ChoiceGroup list = bookmarks(phone);
        assertEquals(5, list.size());
        for (int i = 0; i < 5; i++) {
            // Slot i holds save 5 - i, so slot 0 is the newest save.
            int top = tops[5 - i];
            // The expected name is 100 characters from the saved place, trimmed, with whitespace
            // runs squeezed to one space and cut to 40 characters. The percent uses integer
            // division: top 5000 in a 20000-character book gives 25%.
            String name = book.substring(top, top + 100).trim().replaceAll("\\s+", " ").substring(0, 40);
            assertEquals(top * 100 / book.length() + "%, " + name, list.getString(i));
        }
    }
}
