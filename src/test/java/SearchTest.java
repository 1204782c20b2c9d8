/*
 * Checks Search on key 8 and search again on key 9. By default a search ignores case and starts
 * from the current place. From start and Match case change both, and search again finds the next
 * match after the current one. Cancel, no match and an empty text each end on a screen with Ok,
 * leaving the page where it was. After a failed search, key 9 does nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 8 and 9: find text and search again. */
public class SearchTest {

    @Test
    public void firstFindOnNewPhoneFindsWordAndKey9SearchesAgain() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        Object canvas = phone.current();
        phone.key('9');
        // Before any search, key 9 leaves the same canvas showing.
        assertSame("nothing to search again", canvas, phone.current());
        TextField text = (TextField) phone.open('8', "Search").get(0);
        assertEquals("", text.getString());
        text.setString("fox");
        phone.command("Apply");
        Phone.waitFor(() -> phone.current() == canvas);
        // The expected place comes from the lower-cased book, since the default search ignores
        // case.
        int first = Phone.book().toLowerCase().indexOf("fox");
        assertEquals(first, phone.get("topPos"));
        phone.key('9');
        Phone.waitFor(() -> phone.current() == canvas);
        // Searching again starts after the found place, so it lands on the next match.
        assertEquals(Phone.book().toLowerCase().indexOf("fox", first + 1), phone.get("topPos"));
    }

    /** Fills the Search form and applies it, leaving the "Searching for" form to the caller. */
    static void search(Phone phone, String text, boolean fromStart, boolean matchCase) {
        Form form = phone.open('8', "Search");
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, fromStart);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, matchCase);
        // Uses send, not command, so the caller can act while the Searching for form is up.
        phone.send("Apply");
    }

    @Test
    public void matchCaseAndFromStartOfBook() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        String book = Phone.book();
        search(phone, "fox", true, true);
        phone.settle();
        assertEquals(book.indexOf("fox"), phone.get("topPos"));
        search(phone, "Fox", false, true);
        phone.settle();
        // Without from start, the search runs from the lowercase match now on top, giving the
        // first "Fox" after it.
        assertEquals(book.indexOf("Fox", book.indexOf("fox")), phone.get("topPos"));
    }

    @Test
    public void cancelNotFoundAndEmptyTextEndWithOk() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        phone.key('#');
        Object top = phone.get("topPos");
        search(phone, "zebra", true, false);
        phone.screen("Searching for");
        phone.send("Cancel");
        phone.screen("Cancelled");
        phone.command("Ok");
        search(phone, "zebra", true, false);
        phone.screen("Not Found");
        // Not Found offers a single command, Ok.
        assertEquals("[Ok]", labels(phone));
        phone.command("Ok");
        search(phone, "", true, false);
        phone.screen("Not Found");
        phone.command("Ok");
        Phone.waitFor(() -> phone.current() instanceof Canvas);
        // Neither the cancelled search, the missing word nor the empty text moves the page.
        assertEquals(top, phone.get("topPos"));
        // After failed searches, key 9 has nothing to repeat and the canvas stays.
        phone.key('9');
        assertTrue(phone.current() instanceof Canvas);
    }

    static String labels(Phone phone) {
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (Command c : phone.commands()) {
            labels.add(c.getLabel());
        }
        return labels.toString();
    }
}
