/*
 * Drives the booted game through its keys to check the city screen's work after the tutorial:
 * building from the bar, running a shop from the pointer, building dialogs, the pause menu and
 * loading a save. Each test gets its city from City.city, which skips the story and sets money and
 * building levels, then reads private fields by name through the Phone helpers. Tests that write
 * record 1 overwrite it again in a finally block, so a later test does not start from their save.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.City.*;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The jobs of the city screen after the tutorial: 区域建造, 社区管理, building dialogs, pause menu, 继续游戏. */
public class CityJobsTest {
    @Test
    public void buildBarPansToPlotsChecksLocksAndMoneyThenBuildsAHouse() {
        // In NEW_CITY slots 0 and 4 are at level 0, the plots open to build; slots 1 to 3 and 5 to
        // 11 (but 9) are at level 1.
        CityGame c = city(900, NEW_CITY);
        Camera cam = camera(c);
        press(RIGHT);
        press(FIRE);
        waitFor("the build bar", () -> num(c, "menuState") == 1);
        // Opening the bar pans the view to the plot of the selected slot, here slot 0 at (0, 80).
        waitFor("the view on the house plot", () -> cam.x == 0 && cam.y == 80);
        slot(c, 1);
        // Slot 1 is at level 1 in NEW_CITY and gives message 10 instead of building.
        assertEquals(10, says(c, FIRE));
        slot(c, 0);
        // 900 is below the house's price, so the bar shows the money-short message.
        moneyShort(c, FIRE);
        c.money = 10000;
        press(FIRE);
        // buildingSelected holds the slot under construction while the bar closes to menuState -1;
        // it goes back to -1 when the building is done.
        waitFor("the construction site", () -> num(c, "buildingSelected") == 0 && num(c, "menuState") == -1);
        waitFor("the house to be finished", () -> num(c, "buildingSelected") == -1);
        assertEquals(2, c.buildingLevels[0]);
        // The house costs 1000: 10000 becomes 9000.
        assertEquals(9000, c.money);
        assertEquals(10, c.population);
        // A finished house brings 10 residents and fills the emptied sprite list to 11.
        assertEquals(11, sprites(c).size());
        assertArrayEquals(new int[] {1, 1, 1, 1, 1}, c.salesRates);
        press(FIRE);
        waitFor("the build bar", () -> num(c, "menuState") == 1);
        slot(c, 4);
        // Choosing slot 4 pans the view to its plot at (97, 80).
        waitFor("the view on the supermarket plot", () -> cam.x == 97 && cam.y == 80);
    }

    @Test
    public void pointerFindsAShopToStockHireAdvertiseAndDemolish() {
        // Without levels the intro city is used, where shop 4 already stands.
        CityGame c = city(888888, null);
        Camera cam = camera(c);
        GameMain.instance.infoMode = 1;
        press(FIRE);
        waitFor("the pointer", () -> num(c, "menuState") == 0);
        hold(RIGHT);
        // Camera sets x to cursorX - 216 once the pointer nears the right edge and stops at 160,
        // which it reaches with the pointer at 376.
        waitFor("the view to follow the pointer", () -> cam.x == 160);
        letGo(RIGHT);
        assertTrue(cam.cursorX >= 376);
        // The point (215, 270) lies over building 4, whose panel then slides fully in to slideX 0.
        pointAt(cam, 215, 270);
        waitFor("the info panel", () -> num(c, "slidePhase") == 1 && num(c, "slideX") == 0);
        assertEquals(4, num(c, "slideBuilding"));
        press(FIRE);
        waitFor("the building menu", () -> num(c, "stage") == 5);
        assertEquals(4, num(c, "hoveredBuilding"));

        // The building menu rows go goods, staff, campaigns, demolish, and the row chosen last is
        // still selected when the menu comes back, so each step moves on from there.
        press(DOWN);
        press(FIRE);
        waitFor("雇佣人员", () -> num(c, "stage") == 7 && c.isOpen);
        press(FIRE);
        // Hiring the first staff type at shop 0 starts a timer of 150 and costs 240.
        assertEquals(150, c.staffTimers[0][0]);
        assertEquals(888888 - 240, c.money);
        press(RIGHT_SOFT);
        waitFor("the building menu", () -> num(c, "stage") == 5);

        press(DOWN);
        press(FIRE);
        waitFor("宣传活动", () -> num(c, "stage") == 8 && c.isOpen);
        press(FIRE);
        // Campaign 0 starts with a timer of 300, costs 480 and adds 2 to shop 0's sales rate on
        // top of the 1 its building gives.
        assertArrayEquals(new int[] {0, 300}, c.campaigns[0]);
        assertEquals(888888 - 240 - 480, c.money);
        assertEquals(1 + 2, c.salesRates[0]);
        press(RIGHT_SOFT);
        waitFor("the building menu", () -> num(c, "stage") == 5);

        press(UP);
        press(UP);
        press(FIRE);
        waitFor("采购商品", () -> num(c, "stage") == 6 && c.isOpen);
        press(FIRE);
        press(FIRE);
        // After two presses the quantity stands at 100; the third press buys it at 20 a unit, 2000
        // in all.
        assertEquals(100, num(c, "quantity"));
        press(FIRE);
        assertEquals(100, c.shelfStock[0][0]);
        assertEquals(888888 - 240 - 480 - 2000, c.money);
        press(RIGHT_SOFT);
        waitFor("the building menu", () -> num(c, "stage") == 5);

        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // Demolishing asks first with message 9, and the left soft key confirms.
        assertTrue(c.messageVisible);
        assertEquals(9, num(c, "messageIndex"));
        press(LEFT_SOFT);
        waitFor("the map", () -> num(c, "stage") == 0);
        assertEquals(0, c.buildingLevels[4]);
        assertEquals(0, c.shelfStock[0][0]);
        // The refund of 1200 is not paid at once but queued in pendingQueue.
        boolean refunded = false;
        for (int[] income : c.pendingQueue) {
            refunded |= income[0] == 1200;
        }
        assertTrue(refunded);
    }

    @Test
    public void finishedBuildingsShowTheirDialogs() {
        // The 0 levels mark slots 0 and 4 to 11 as open plots; each pair in dialogs is a slot and
        // the dialog its finished building opens.
        CityGame c = city(100000, new int[] {0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0});
        // While scores[6] is below scores[13], finishing slot 9 first brings up the purchase
        // screen, which must be paid before its dialog shows.
        boolean gated = GameMain.instance.scores[6] < GameMain.instance.scores[13];
        int[][] dialogs = {{5, 12}, {6, 13}, {7, 14}, {8, 15}, {9, 9}, {10, 10}, {11, 16}};
        press(RIGHT);
        for (int[] building : dialogs) {
            press(FIRE);
            waitFor("the build bar", () -> num(c, "menuState") == 1);
            slot(c, building[0]);
            press(FIRE);
            waitFor("the building", () -> c.buildingLevels[building[0]] == 2);
            if (building[0] == 9 && gated) {
                waitFor("the offer to open all stages", () -> screen() instanceof SmsScreen);
                paidOnce(c);
            }
            dialog(c, building[1]);
        }
    }

    @Test(timeout = 60000)
    public void dialogTextFallsBackWithoutItsKeyWrapsAWideCharacterAndSplitsOnLongSeparators() {
        // A DialogScreen is made directly, so boot is enough and no city is needed.
        boot();
        DialogScreen dialog = new DialogScreen();
        dialog.loadDialog(0);
        assertEquals("the test's dialog 0 has no d= line", "无对话！", get(dialog, "currentText"));
        // With a width of 1 each wide character ends up on a line of its own.
        assertEquals("[无, 对]", TextUtil.wrapText("无对", FontHolder.font, 1, "").toString());
        // A two-character separator is matched as a whole, and text without it comes back as a
        // single piece.
        assertArrayEquals(new String[] {"a", "b"}, TextUtil.split("a^^b", "^^"));
        assertArrayEquals(new String[] {"ab"}, TextUtil.split("ab", "^^"));
    }

    @Test
    public void pauseMenuSavesOpensSettingsAndHelpAndLeavesForTheMainMenu() {
        // 4321 is chosen so it can be found again in the saved record.
        CityGame c = city(4321, null);
        try {
            press(RIGHT_SOFT);
            waitFor("the pause menu", () -> num(c, "stage") == 2 && c.isOpen);
            // Row 1 of the pause menu saves and goes back to the map showing message 22.
            press(DOWN);
            press(FIRE);
            waitFor("the map", () -> num(c, "stage") == 0);
            assertTrue(c.messageVisible);
            assertEquals(22, num(c, "messageIndex"));
            // Record 1 starts with progress and then money, each read back as a DataInput int.
            DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameMain.instance.recordStore.read(1)));
            assertEquals(27, saved.readInt());
            assertEquals(4321, saved.readInt());
            press(FIRE);
            waitFor("the message to go", () -> !c.messageVisible);

            press(RIGHT_SOFT);
            waitFor("the pause menu", () -> num(c, "stage") == 2 && c.isOpen);
            press(DOWN);
            press(FIRE);
            waitFor("the settings", () -> num(c, "stage") == 3 && c.isOpen);
            // The second row of the settings sets infoMode with left and right, to 0 and 1.
            press(DOWN);
            press(LEFT);
            assertEquals(0, GameMain.instance.infoMode);
            press(RIGHT);
            assertEquals(1, GameMain.instance.infoMode);
            press(RIGHT_SOFT);
            waitFor("the pause menu again", () -> num(c, "stage") == 2 && c.isOpen);

            press(DOWN);
            press(FIRE);
            waitFor("the help", () -> num(c, "stage") == 4 && c.isOpen);
            // Fire on the help screen shows message 15.
            press(FIRE);
            assertEquals(15, num(c, "messageIndex"));
            press(FIRE);
            waitFor("the help text to go", () -> !c.messageVisible);
            press(RIGHT_SOFT);
            waitFor("the pause menu again", () -> num(c, "stage") == 2 && c.isOpen);

            // The last row leaves the city for MainMenu.
            press(DOWN);
            press(FIRE);
            waitFor("the main menu", () -> screen() instanceof MainMenu);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        } finally {
            // Runs even when an assertion fails, so the next test finds infoMode at 1 and record 1
            // overwritten.
            GameMain.instance.infoMode = 1;
            wipeRecord1();
        }
    }

    @Test
    public void continueLoadsRecordOneAndTheCityGoesOnWithResearchRunning() {
        // Buildings 0 and 4 at level 2 make the saved levels differ from NEW_CITY.
        CityGame saved = city(4321, new int[] {2, 1, 1, 1, 2, 1, 1, 1, 1, 0, 1, 1});
        mainMenu();
        // research set running off screen, as the city's HUD only marks research it started itself
        saved.shelfStock[0][0] = 55;
        saved.month = 4;
        saved.salesRates[1] = 1;
        saved.staffTimers[1][0] = 3;
        saved.planResearch[1] = 300;
        saved.scienceResearch[1][4] = 150;
        saved.trainingResearch[2] = 200;
        // saveGame writes record 1, which 继续游戏 reads.
        saved.saveGame();
        try {
            // Down then fire picks the second main-menu row, which continues.
            press(DOWN);
            press(FIRE);
            // The loaded city is a new CityGame, so screen() != saved tells it apart from the one
            // that saved.
            waitFor("the continued city", () -> screen() instanceof CityGame && screen() != saved
                    && num(screen(), "stage") == 0);
            CityGame c = (CityGame) screen();
            assertEquals(27, num(c, "progress"));
            assertEquals(4321, c.money);
            assertArrayEquals(new int[] {2, 1, 1, 1, 2, 1, 1, 1, 1, 0, 1, 1}, c.buildingLevels);
            assertEquals(55, c.shelfStock[0][0]);
            assertEquals(11, sprites(c).size());
            assertEquals(4, c.month);
            // The staff timer of 3 runs out soon after loading, which shows the timers keep
            // counting; its end takes shop 1's rate from 1 back to 0.
            waitFor("the hire ends an hour on", () -> "购物广场的人员到期结束！".equals(get(c, "message")));
            waitFor("its ticker runs past the research marks", () -> "".equals(get(c, "message")));
            assertEquals(0, c.salesRates[1]);
            // Each research counter is below the value saved, so research goes on after loading.
            assertTrue(c.planResearch[1] < 300 && c.scienceResearch[1][4] < 150 && c.trainingResearch[2] < 200);
            // The loaded city still takes input: right and fire open the build bar.
            press(RIGHT);
            press(FIRE);
            waitFor("the build bar", () -> num(c, "menuState") == 1);
        } finally {
            wipeRecord1();
        }
    }
}
