import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 4: the main menu, on each kind of phone. */
public class MenuTest {

    @Test
    public void softKeyFireAndDialOpenMenu() {
        Phone phone = new Phone("MIDP-2.0", false).reading();
        int[] keys = {Phone.SOFT_LEFT, Phone.FIRE, 21, 22};
        for (int key : keys) {
            phone.key(key);
            assertEquals("key " + key, 12, ((List) phone.screen("Menu")).size());
            Phone.pause(450);
            phone.command("Cancel");
            Phone.waitFor(() -> phone.current() == phone.get("canvasHost"));
        }
    }
}
