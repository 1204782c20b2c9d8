import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts TBookMIDlet in MicroEmulator's Headless launcher as a phone does and works it as a person
 * would: keys through the display, commands through the shown screen's listener. The MIDlet class
 * comes from the emulator's own class loader, so its fields are read by reflection.
 */
public class Phone {

    static final int SOFT_LEFT = -6, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    MIDlet midlet;

    /** profile is what the phone reports as microedition.profiles; nokia adds the stand-in. */
    Phone(String profile, boolean nokia, String... extraArgs) {
        System.setProperty("microedition.profiles", profile);
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        java.util.List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory"));
        args.addAll(Arrays.asList(extraArgs));
        args.addAll(Arrays.asList("--appclasspath", "target/classes"));
        if (nokia) {
            args.addAll(Arrays.asList("--appclasspath", "target/stubs"));
        }
        args.add("TBookMIDlet");
        Headless.main(args.toArray(new String[0]));
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == before || !midlet.getClass().getName().equals("TBookMIDlet")) {
            throw new IllegalStateException("TBookMIDlet did not start");
        }
    }

    /** Waits for the first page, as the reader sees it after the splash. */
    Phone reading() {
        waitFor(() -> (Integer) get("state") == 3 && (Boolean) get("canHandleInput"));
        return this;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    Object get(String field) {
        try {
            Field f = midlet.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(midlet);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, then waits until the MIDlet has done what it posted. */
    void key(int code) {
        long before = (Long) get("lastKeyTime");
        pause(2);
        display().keyPressed(code);
        display().keyReleased(code);
        waitFor(() -> (Long) get("lastKeyTime") != before);
        synchronized (midlet) {
            // keyPressed holds this lock until it has posted its action.
        }
        settle();
    }

    /** Waits until the worker has no action pending or running. */
    void settle() {
        waitFor(() -> (Integer) get("pendingAction") == 0 && (Integer) get("action") == 0);
    }

    /** Waits for a screen with this title and returns it. */
    Displayable screen(String title) {
        waitFor(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** The commands of the shown screen. */
    java.util.List<Command> commands() {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return new ArrayList<Command>((Vector) m.invoke(current()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a key and returns the form with this title that it opens. */
    Form open(int key, String title) {
        key(key);
        return (Form) screen(title);
    }

    /** Gives the command with this label to the shown screen's listener and returns at once. */
    void send(String label) {
        Displayable shown = current();
        for (Command c : commands()) {
            if (c.getLabel().equals(label)) {
                display().commandAction(c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown.getTitle());
    }

    /** Gives the command, then waits until the MIDlet has done what it posted. */
    void command(String label) {
        send(label);
        settle();
    }

    /** Opens the main menu with the left soft key and picks an entry, as a person does. */
    void menu(int entry) {
        key(SOFT_LEFT);
        List list = (List) screen("Menu");
        pause(450);
        list.setSelectedIndex(entry, true);
        command("Select");
    }

    /** Finds text with the options the Search form shows, and waits for the page found. */
    void find(String text) {
        ((TextField) open('8', "Search").get(0)).setString(text);
        command("Apply");
        waitFor(() -> current() instanceof Canvas);
    }

    /** The sample book as the MIDlet reads it, from its resources. */
    static String book() {
        StringBuilder all = new StringBuilder();
        try {
            for (int n = 0; new File("target/classes/book" + n + ".dat").exists(); n++) {
                all.append(new String(Files.readAllBytes(Paths.get("target/classes/book" + n + ".dat")),
                        StandardCharsets.UTF_16BE));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return all.toString();
    }

    /** Text of a form's string items, label and text, one after another. */
    static String text(Displayable shown) {
        StringBuilder all = new StringBuilder();
        Form form = (Form) shown;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem) {
                all.append(item.getLabel()).append(((StringItem) item).getText());
            }
        }
        return all.toString();
    }

    /** A copy of what the phone's screen shows now. */
    BufferedImage shot() {
        pause(200);
        Image shown = ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent()
                .getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(shown.getWidth(null), shown.getHeight(null),
                BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(shown, 0, 0, null);
        return copy;
    }

    /** Counts the pixels darker than mid grey in a part of the screen. */
    static int ink(BufferedImage image, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                int rgb = image.getRGB(x, y);
                if ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff) < 384) {
                    n++;
                }
            }
        }
        return n;
    }
}
