import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void phoneStartShowsFirstPageInBitmapFont() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        assertEquals("TBookCanvas", phone.current().getClass().getName());
        assertFalse((Boolean) phone.get("useSystemFont"));
        assertTrue(Phone.ink(phone.shot(), 0, 0, 170, 220) > 500);
    }
}
