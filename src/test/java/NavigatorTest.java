/*
 * Drives the Navigator form opened by key 4 and checks where each choice puts topPos. First page
 * goes to 0. Last page gives a full page that ends at the book's last character. Position moves to
 * a percent of the book; an empty field goes to the start, and 250 goes to the last page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 7: the navigator, and the inputs it turns into a place. */
public class NavigatorTest {

    /** Picks First page (0), Last page (1) or Position (2) with this percent, then GoTo. */
    static void goTo(Phone phone, int choice, String percent) {
        Form form = phone.open('4', "Navigator");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(choice, true);
        ((TextField) form.get(1)).setString(percent);
        phone.command("GoTo");
    }

    @Test
    public void firstLastAndPositionPages() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        int size = Phone.book().length();
        goTo(phone, 2, "50");
        // Position uses integer arithmetic: 50 in a 10001-character book gives 5000.
        assertEquals(50 * size / 100, phone.get("topPos"));
        goTo(phone, 1, "");
        int top = (Integer) phone.get("topPos");
        assertTrue("a full last page", size - top > 300);
        // pageAdvance reaches size - 1, one short of the character count, for the last page.
        assertEquals("ends at the book's end", size - 1, top + (Integer) phone.get("pageAdvance"));
        goTo(phone, 0, "");
        assertEquals(0, phone.get("topPos"));
    }

    @Test
    public void positionOf100OrMoreIsLastPageAndNotANumberIsFirst() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        goTo(phone, 1, "");
        int last = (Integer) phone.get("topPos");
        goTo(phone, 2, "");
        assertEquals(0, phone.get("topPos"));
        goTo(phone, 2, "250");
        assertEquals(last, phone.get("topPos"));
    }
}
