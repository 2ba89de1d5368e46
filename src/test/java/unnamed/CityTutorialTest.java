/*
 * Plays a new game from the main menu through the loading tip, the story texts and the full-city
 * intro, then each tutorial step up to its end. Each step waits for the game's progress counter,
 * then checks what refused keys answer and what the right keys change: a building, stock, staff, a
 * campaign. Dialogs between steps are closed through City's helpers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.City.*;
import static unnamed.Phone.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class CityTutorialTest {
    static void step(CityGame c, int progress) {
        // Waits with >= so a step the game has already passed never blocks.
        waitFor("tutorial step " + progress, () -> num(c, "progress") >= progress);
    }

    @Test
    public void newGameLoadsTellsTheStoryShowsTheCityAndTeachesItToTheEnd() {
        mainMenu();
        press(FIRE);
        Vector[] tip = new Vector[1];
        // The tip is kept only once tipLines exists; its lines joined must equal one whole entry
        // of tipTexts.
        waitFor("a loading tip", () -> screen() instanceof CityGame
                && (tip[0] = (Vector) get(screen(), "tipLines")) != null);
        CityGame c = (CityGame) screen();
        StringBuffer text = new StringBuffer();
        for (Object line : tip[0]) {
            text.append(line);
        }
        assertTrue(Arrays.asList((String[]) get(c, "tipTexts")).contains(text.toString()));
        waitFor("story text 0", () -> num(c, "stage") == 12);
        assertEquals(0, num(c, "storyIndex"));
        press(RIGHT_SOFT);
        waitFor("the intro city", () -> num(c, "stage") == 0);
        // The intro city shows 888888 money and every building at level 2, then the camera pans
        // over the whole city.
        assertEquals(888888, c.money);
        assertArrayEquals(new int[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, c.buildingLevels);
        waitFor("the view over the whole city", () -> camera(c).x == 160);
        dialog(c, 1);
        waitFor("story text 1", () -> num(c, "stage") == 12 && num(c, "storyIndex") == 1);
        press(RIGHT_SOFT);
        dialog(c, 2);
        // After the second dialog the real game starts with 10000 and the NEW_CITY levels.
        assertEquals(10000, c.money);
        assertArrayEquals(NEW_CITY, c.buildingLevels);

        step(c, 9);
        press(LEFT);
        // Before step 9 is done, keys other than the one taught are refused with messages 23, 24
        // and so on.
        assertEquals(23, says(c, FIRE));
        press(RIGHT);
        press(FIRE);
        waitFor("the build bar", () -> num(c, "menuState") == 1);
        slot(c, 1);
        assertEquals(24, says(c, FIRE));
        press(LEFT);
        press(FIRE);
        step(c, 10);
        assertEquals(2, c.buildingLevels[0]);
        dialog(c, 3);

        step(c, 12);
        press(FIRE);
        waitFor("the build bar", () -> num(c, "menuState") == 1);
        assertEquals(25, says(c, FIRE));
        slot(c, 4);
        press(FIRE);
        step(c, 13);
        dialog(c, 4);

        step(c, 15);
        assertEquals(26, says(c, RIGHT_SOFT));
        assertEquals(27, says(c, FIRE));
        waitFor("the pointer", () -> num(c, "menuState") == 0);
        // The pointer has to be moved over the spot at 215,270 for fire to be taken.
        pointAt(camera(c), 215, 270);
        press(FIRE);
        dialog(c, 5);

        step(c, 18);
        assertEquals(28, says(c, RIGHT_SOFT));
        press(FIRE);
        waitFor("采购商品", () -> num(c, "stage") == 6 && c.isOpen);
        assertEquals(29, says(c, RIGHT_SOFT));
        press(FIRE);
        press(FIRE);
        press(FIRE);
        step(c, 19);
        // The taught purchase fills the first shelf with 100.
        assertEquals(100, c.shelfStock[0][0]);
        dialog(c, 6);

        step(c, 21);
        press(DOWN);
        press(FIRE);
        waitFor("雇佣人员", () -> num(c, "stage") == 7 && c.isOpen);
        assertEquals(31, says(c, RIGHT_SOFT));
        press(FIRE);
        step(c, 22);
        // The taught hire runs 150 hours.
        assertEquals(150, c.staffTimers[0][0]);
        dialog(c, 7);

        step(c, 24);
        press(DOWN);
        press(FIRE);
        waitFor("宣传活动", () -> num(c, "stage") == 8 && c.isOpen);
        press(RIGHT);
        assertEquals(36, says(c, FIRE));
        press(LEFT);
        press(FIRE);
        step(c, 25);
        assertEquals(0, c.campaigns[0][0]);
        dialog(c, 8);
        // Step 27 is the end: a few frames later progress stays 27 and the marker sprite is gone.
        step(c, 27);
        frames(5);
        assertEquals(27, num(c, "progress"));
        assertNull(get(c, "markerSprite"));
    }
}
