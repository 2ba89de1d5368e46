package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Vector;

/** What the city tests share: a city past its tutorial, and the moves a player makes in it. */
final class City {
    /**
     * One level per building 0..11. Plots 0, 4 and 9 are at level 0, the rest at 1. Tests build on
     * the level-0 plots, and a finished building reads 2.
     */
    static final int[] NEW_CITY = {0, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1};

    /**
     * 新游戏 with the story skipped and the tutorial marked done. With levels, the city is a new
     * one (no walkers, no residents) with these building levels; without, it is the intro city.
     */
    static CityGame city(int money, int[] levels) {
        CityGame c = newCity();
        press(RIGHT_SOFT);
        waitFor("the map", () -> num(c, "stage") == 0);
        set(c, "progress", 27);
        // A save written from this city starts with this progress, 27.
        frames(2);
        set(c, "freezeInput", false);
        c.money = money;
        if (levels != null) {
            // Cloned, so a test changing buildingLevels cannot alter NEW_CITY for the next test.
            c.buildingLevels = levels.clone();
            c.population = 0;
            sprites(c).removeAllElements();
        }
        return c;
    }

    static Vector sprites(CityGame c) {
        return (Vector) get(c, "sprites");
    }

    static Camera camera(CityGame c) {
        return (Camera) get(c, "camera");
    }

    /** Presses a key and returns the message it shows (dismissed again), or -1. */
    static int says(CityGame c, int key) {
        press(key);
        // Checked straight after the press, so a message that appears later counts as none.
        if (!c.messageVisible) {
            return -1;
        }
        int index = num(c, "messageIndex");
        press(FIRE);
        waitFor("the message to go", () -> !c.messageVisible);
        return index;
    }

    /** Waits for a dialog, checks its number and pages through it. */
    static void dialog(CityGame c, int id) {
        waitFor("dialog " + id, () -> (Boolean) get(c, "dialogActive"));
        assertEquals(id, num(get(c, "dialog"), "dialogId"));
        closeDialog(c);
    }

    static void closeDialog(CityGame c) {
        // No time limit: a dialog that never closes hangs here.
        while ((Boolean) get(c, "dialogActive")) {
            press(FIRE);
        }
    }

    /** Holds the arrows until the pointer is within 8 px of (x, y). */
    static void pointAt(Camera cam, int x, int y) {
        // The pointer moves 4 px per step. Releasing 4 px short of the target and accepting 8 px
        // both allow for the step taken while the key is let go. Example: heading right to 215,
        // the key is released at 211 or more.
        while (Math.abs(cam.cursorX - x) > 8) {
            int key = cam.cursorX < x ? RIGHT : LEFT;
            hold(key);
            waitFor("the pointer to reach x " + x, () -> key == RIGHT ? cam.cursorX >= x - 4 : cam.cursorX <= x + 4);
            letGo(key);
        }
        while (Math.abs(cam.cursorY - y) > 8) {
            int key = cam.cursorY < y ? DOWN : UP;
            hold(key);
            waitFor("the pointer to reach y " + y, () -> key == DOWN ? cam.cursorY >= y - 4 : cam.cursorY <= y + 4);
            letGo(key);
        }
    }

    /** Scrolls the build bar to a slot. */
    static void slot(CityGame c, int slot) {
        while (num(c, "selectedSlot") != slot) {
            press(RIGHT);
            waitFor("the bar to scroll", () -> num(c, "scrollDirection") < 0);
        }
    }

    /** Money short: 金钱不足！ and, while option 0 is unpaid, the SMS screen, whose cancel returns. */
    static void moneyShort(CityGame c, int key) {
        // Read before the press. Option 0 counts as unpaid while scores[0] is below scores[7].
        boolean offered = GameMain.instance.scores[0] < GameMain.instance.scores[7];
        press(key);
        assertTrue(c.messageVisible);
        // Message 3 is 金钱不足！.
        assertEquals(3, num(c, "messageIndex"));
        assertEquals(0, GameMain.instance.cursor);
        assertEquals(offered, screen() instanceof SmsScreen);
        if (offered) {
            press(RIGHT_SOFT);
            waitFor("the city again", () -> screen() == c);
        }
        press(FIRE);
        waitFor("the message to go", () -> !c.messageVisible);
    }

    /** Pays one message on the purchase screen showing, through the stand-in, and goes back to the city. */
    static void paidOnce(CityGame c) {
        SmsScreen sms = (SmsScreen) screen();
        // 0 makes the purchase succeed. The finally block puts back 2, so a failed wait does not
        // leave later tests paying.
        Crypto.answer = 0;
        try {
            press(LEFT_SOFT);
            // State 30 is the paid result.
            waitFor("the paid result", () -> ((Byte) get(sms, "state")).intValue() == 30);
            press(RIGHT_SOFT);
        } finally {
            Crypto.answer = 2;
        }
        waitFor("the city again", () -> screen() == c);
    }

    /** Opens a building's screen (6 goods, 7 staff, 8 campaigns, 9 to 11 the institutes) straight away. */
    static void open(CityGame c, int building, int stage) {
        set(c, "menuState", -1);
        set(c, "hoveredBuilding", building);
        set(c, "stage", stage);
        // The three fields are set directly, without the pointer. The panel opens on a later
        // frame.
        waitFor("the panel", () -> c.isOpen);
    }

    static void wipeRecord1() {
        // Overwrites a save written during a test. Record 1 must already exist.
        GameMain.instance.recordStore.write(1, "111".getBytes(), 0, 3);
    }
}
