/*
 * Checks start-up and page turning. The splash shows in state 2, then the first page appears in
 * the bitmap font with a red position bar. Forward and back keys move topPos by pageAdvance, and
 * turning stops at either end of the book. Page starts follow a break character when word wrap is
 * on, and at least one falls inside a word when it is off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

/** Jobs 1 to 3: start and read, next page, previous page; and the line breaking they rest on. */
public class ReadingTest {

    @Test
    public void startShowsSplashThenFirstPageInBitmapFont() {
        Phone phone = new Phone("MIDP-2.0", false);
        // State 2 is the splash, checked by ink in the top 30 rows; reading() then waits for state
        // 3.
        Phone.waitFor(() -> (Integer) phone.get("state") == 2);
        assertTrue("splash text", Phone.ink(phone.shot(), 0, 0, 176, 30) > 50);
        phone.reading();
        assertEquals("TBookCanvas", phone.current().getClass().getName());
        assertFalse((Boolean) phone.get("useSystemFont"));
        BufferedImage page = phone.shot();
        assertTrue("page text", Phone.ink(page, 0, 0, 170, 220) > 500);
        // Pixel (175, 110) on the right edge belongs to the position bar.
        assertEquals("position bar", 0xffff0000, page.getRGB(175, 110));
    }

    @Test
    public void nextPageKeysTurnForward() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        // 100 is a raw key code, passed on as it is.
        int[] keys = {'#', '*', Phone.DOWN, Phone.RIGHT, 100};
        for (int key : keys) {
            int top = (Integer) phone.get("topPos");
            int advance = (Integer) phone.get("pageAdvance");
            phone.key(key);
            assertEquals("key " + key, top + advance, phone.get("topPos"));
        }
    }

    @Test
    public void pageStaysAtEndOfBook() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        // Starts from the last page; two more turns reach the end, where topPos equals the book's
        // length.
        NavigatorTest.goTo(phone, 1, "");
        phone.key('#');
        phone.key('#');
        int end = (Integer) phone.get("topPos");
        phone.key('#');
        assertEquals(end, phone.get("topPos"));
        assertEquals(Phone.book().length(), end);
    }

    @Test
    public void previousPageKeysTurnBackAndStayAtStart() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        for (int i = 0; i < 4; i++) {
            phone.key('#');
        }
        int[] keys = {'7', Phone.UP, Phone.LEFT};
        for (int key : keys) {
            int top = (Integer) phone.get("topPos");
            phone.key(key);
            // After a step back, the new topPos plus the new pageAdvance must land exactly on the
            // old top.
            assertEquals("key " + key, top, (Integer) phone.get("topPos") + (Integer) phone.get("pageAdvance"));
        }
        NavigatorTest.goTo(phone, 0, "");
        phone.key('7');
        assertEquals(0, phone.get("topPos"));
    }

    /**
     * A break is a period, a comma or any character at or below space, which takes in newlines and
     * tabs.
     */
    static boolean isBreak(char ch) {
        return ch == '.' || ch == ',' || ch <= ' ';
    }

    @Test
    public void wordWrapCutsAfterBreakCharsForwardAndBackward() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        String book = Phone.book();
        for (int i = 0; i < 8; i++) {
            // Five forward turns, then three back, are each checked; topPos stays above 0, so
            // charAt(top - 1) is in range.
            phone.key(i < 5 ? '#' : '7');
            int top = (Integer) phone.get("topPos");
            assertTrue("page at " + top, book.charAt(top) == '\n' || isBreak(book.charAt(top - 1)));
        }
    }

    @Test
    public void withoutWordWrapLinesAreCutInsideWords() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        ((ChoiceGroup) phone.open('2', "Display setup").get(1)).setSelectedIndex(0, false);
        phone.command("Apply");
        String book = Phone.book();
        boolean insideWord = false;
        for (int i = 0; i < 8; i++) {
            phone.key('#');
            int top = (Integer) phone.get("topPos");
            // One page start inside a word across eight turns is enough to pass.
            insideWord |= !isBreak(book.charAt(top - 1)) && !isBreak(book.charAt(top));
        }
        assertTrue(insideWord);
    }
}
