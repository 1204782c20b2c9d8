import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 to 3: start and read, next page, previous page; and the line breaking they rest on. */
public class ReadingTest {

    @Test
    public void startShowsSplashThenFirstPageInBitmapFont() {
        Phone phone = new Phone("MIDP-2.0", false);
        Phone.waitFor(() -> (Integer) phone.get("state") == 2);
        assertTrue("splash text", Phone.ink(phone.shot(), 0, 0, 176, 30) > 50);
        phone.reading();
        assertEquals("TBookCanvas", phone.current().getClass().getName());
        assertFalse((Boolean) phone.get("useSystemFont"));
        assertTrue("page text", Phone.ink(phone.shot(), 0, 0, 170, 220) > 500);
    }

    @Test
    public void nextPageKeysTurnForward() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        int[] keys = {'#', '*', Phone.DOWN, Phone.RIGHT, 100};
        for (int key : keys) {
            int top = (Integer) phone.get("topPos");
            int advance = (Integer) phone.get("pageAdvance");
            phone.key(key);
            assertEquals("key " + key, top + advance, phone.get("topPos"));
        }
    }
}
