import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
        assertSame("nothing to search again", canvas, phone.current());
        phone.key('8');
        TextField text = (TextField) ((Form) phone.screen("Search")).get(0);
        assertEquals("", text.getString());
        text.setString("fox");
        phone.command("Apply");
        Phone.waitFor(() -> phone.current() == canvas);
        int first = Phone.book().toLowerCase().indexOf("fox");
        assertEquals(first, phone.get("topPos"));
        phone.key('9');
        Phone.waitFor(() -> phone.current() == canvas);
        assertEquals(Phone.book().toLowerCase().indexOf("fox", first + 1), phone.get("topPos"));
    }
}
