package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone the tests hold: boots the MIDlet once per test JVM in MicroEmulator, headless and on
 * the system class loader, so GameMain.instance is the running game; presses its keys and reads
 * its state.
 */
final class Phone {
    /**
     * These are the key codes handed to the emulated display for the soft keys, fire and the
     * arrows.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static boolean booted;

    /** Boots the MIDlet unless it runs already in this JVM (each test class gets a JVM of its own). */
    static synchronized void boot() {
        if (!booted) {
            booted = true;
            // The system class loader loads the game beside the tests, so GameMain.instance here
            // is the running game's. The screen is 240 by 320.
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad",
                    "src/main/resources/META-INF/MANIFEST.MF", "J2ME.MyMIDlet"});
            // The boot counts as done once the record store exists, since the tests read and write
            // it straight away.
            waitFor("the MIDlet starts", () -> GameMain.instance != null && GameMain.instance.recordStore != null);
        }
    }

    /** A fresh main menu, whatever showed before; walks the start first (sound off) if it still shows. */
    static MainMenu mainMenu() {
        boot();
        waitFor("the intro hands on", () -> !(screen() instanceof MenuScreen));
        if (screen() instanceof SoundScreen) {
            waitFor("the sound panel opens", () -> ((SoundScreen) screen()).isOpen);
            press(RIGHT_SOFT);
            waitFor("the splash shows", () -> screen() instanceof SplashScreen);
        }
        set(GameMain.instance, "mainMenu", null);
        // With the cached menu dropped, switchScreen(3) builds a new one, so no cursor or panel
        // carries over.
        GameMain.instance.switchScreen(3);
        // Waiting past three frames lets the menu finish loading before any key goes in.
        waitFor("the main menu has loaded", () -> screen() instanceof MainMenu && num(screen(), "frameCount") > 3);
        return (MainMenu) screen();
    }

    /** Starts 新游戏 from a fresh main menu and waits for the first story text. */
    static CityGame newCity() {
        mainMenu();
        press(FIRE);
        waitFor("the city's story text", () -> screen() instanceof CityGame && num(screen(), "stage") == 12);
        return (CityGame) screen();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and lets go of a key, as a player does. */
    static void press(int key) {
        hold(key);
        letGo(key);
    }

    static void hold(int key) {
        display().keyPressed(key);
        // Two frames between press and release let the game loop see the key down.
        frames(2);
    }

    static void letGo(int key) {
        display().keyReleased(key);
        frames(2);
    }

    static void frames(int count) {
        try {
            // One frame is taken as 40 ms.
            Thread.sleep(40L * count);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // A condition gets 60 seconds, checked once a frame, before the test fails.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            frames(1);
        }
    }

    static Object screen() {
        return get(GameMain.instance.canvas, "screen");
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class type, String name) {
        // This walks up the superclasses, so inherited private fields are found too.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name + " in " + type);
    }
}
