/*
 * Plays the three institutes: each test builds one in NEW_CITY, opens its screen with the pointer,
 * starts one study and checks its counter, cost and running icon. The counter is then cut to 3 so
 * it ends within moments, and the test waits for what the finished study brings. institute and
 * leave hold the steps the tests share.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.City.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** The three institutes, played through the booted MIDlet's keys. */
public class CityResearchTest {
    /**
     * Lets the game finish building institute b (9 规划设计院, 10 科研中心, 11 培训学院), passes
     * 规划设计院's purchase gate by paying through the stand-in (and puts the purchase table back
     * afterwards), closes the building's dialog and opens its screen with the pointer.
     */
    static void institute(CityGame c, int b) {
        // NEW_CITY has 10 and 11 at level 1; setting them to 0 makes them buildable like 9.
        if (b > 9) {
            c.buildingLevels[b] = 0;
        }
        set(c, "buildingSelected", b);
        // Setting buildingSelected starts construction at once, without the build bar.
        waitFor("the building stands", () -> num(c, "buildingSelected") < 0);
        if (screen() instanceof SmsScreen) {
            // scores and record 2 are copied first and written back after paying, so the purchase
            // does not carry into later tests.
            int[] scores = GameMain.instance.scores.clone();
            byte[] record = GameMain.instance.recordStore.read(2);
            try {
                paidOnce(c);
            } finally {
                System.arraycopy(scores, 0, GameMain.instance.scores, 0, scores.length);
                GameMain.instance.recordStore.write(2, record, 0, record.length);
            }
        }
        closeDialog(c);
        press(FIRE);
        waitFor("the pointer", () -> num(c, "menuState") == 0);
        int[] at = ((int[][]) get(c, "buildingPositions"))[b];
        Camera camera = (Camera) get(c, "camera");
        // Centres the view on the building, clamped to the same 0..160 and 0..80 as Camera, and
        // puts the pointer 30 px above its listed position.
        camera.x = Math.min(Math.max(at[0] - 120, 0), 160);
        camera.y = Math.min(Math.max(at[1] - 160, 0), 80);
        camera.cursorX = at[0];
        camera.cursorY = at[1] - 30;
        press(FIRE);
        waitFor("its screen", () -> num(c, "stage") == b && c.isOpen);
    }

    /** Closes an institute's screen with the right soft key. */
    static void leave(CityGame c) {
        press(RIGHT_SOFT);
        waitFor("the map", () -> num(c, "stage") == 0);
    }

    @Test
    public void planningInstituteResearchesABuildingAndShowsDialog11WhenDone() {
        CityGame c = city(10000, NEW_CITY);
        institute(c, 9);
        int money = c.money;
        press(RIGHT);
        press(FIRE);
        // The delta of 1 allows for one tick of the counter since the press; row 1 costs 1600,
        // booked in column 4 of this month's report.
        assertEquals(320, c.planResearch[1], 1);
        assertEquals(money - 1600, c.money);
        assertEquals(1600, c.monthlyReport[c.month - 1][4]);
        assertNotNull("the running mark's icon", ((Object[]) get(c, "iconImages"))[11]);
        leave(c);
        c.planResearch[1] = 3;
        // On completion building 6 drops to level 0, open to build, the counter stops at 2 and
        // dialog 11 opens.
        waitFor("中心医院 can be built", () -> c.buildingLevels[6] == 0);
        assertEquals(2, c.planResearch[1]);
        assertTrue((Boolean) get(c, "dialogActive"));
        assertEquals(11, num(get(c, "dialog"), "dialogId"));
        closeDialog(c);
    }

    @Test
    public void scienceCentreTabsAndRowsStartATechniqueWithItsPercentEffect() {
        CityGame c = city(10000, NEW_CITY);
        institute(c, 10);
        press(RIGHT);
        press(RIGHT);
        // Two presses right reach tab 2; fire enters its rows of four, so right then down gives
        // index 1 + 4 = 5.
        assertEquals(2, num(c, "knowledgeTab"));
        press(FIRE);
        press(RIGHT);
        press(DOWN);
        assertEquals(5, num(c, "knowledgeIndex"));
        press(UP);
        assertEquals("up moves one row of four", 1, num(c, "knowledgeIndex"));
        int money = c.money;
        press(FIRE);
        // Technique 1 of tab 2 starts at 180 and costs 5000.
        assertEquals(180, c.scienceResearch[2][1], 1);
        assertEquals(money - 5000, c.money);
        assertNotNull(((Object[]) get(c, "iconImages"))[12]);
        press(RIGHT_SOFT);
        leave(c);
        c.scienceResearch[2][1] = 3;
        waitFor("研发成功，降低商品5%成本！", () -> "研发成功，降低商品5%成本！".equals(get(c, "message")));
        // Its effect lowers costPercent from 100 to 95.
        assertEquals(95, c.costPercent);
    }

    @Test
    public void trainingAcademyOpensTheSecondStaffTypeInEveryShop() {
        CityGame c = city(10000, NEW_CITY);
        institute(c, 11);
        int money = c.money;
        press(FIRE);
        // The first course starts at 100 and costs 1500.
        assertEquals(100, c.trainingResearch[0], 1);
        assertEquals(money - 1500, c.money);
        assertNotNull(((Object[]) get(c, "iconImages"))[13]);
        leave(c);
        c.trainingResearch[0] = 3;
        waitFor("the second staff type", () -> "研发成功，开启第二种雇用人员！".equals(get(c, "message")));
        assertEquals(2, c.trainingResearch[0]);
        // On completion each of the five shops' staff rows reads 0 at index 1 and 1 at index 2,
        // and the next course, index 1, opens at 0.
        for (int shop = 0; shop < 5; shop++) {
            assertEquals(0, c.staffTimers[shop][1]);
            assertEquals(1, c.staffTimers[shop][2]);
        }
        assertEquals("职业经理人培训 is open now", 0, c.trainingResearch[1]);
    }
}
