/*
 * Drives the purchase screen from a past-tutorial city: the gold offer when money runs short, the
 * all-stages offer from the planning institute and the shop that opens once that option is bought.
 * Crypto.answer chooses the send outcome: 0 buys, 1 ends in state 29 with nothing recorded, and 2
 * ends in state 27. Each bought option raises its entry in GameMain.scores, which isLocked reads
 * for the option at cursor; option 6 needs two messages. Record 2 holds the scores and loadScores
 * reads them back. Every test runs relock at the start and again in finally, so the next test
 * starts with every option locked.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** The shop, the purchase screen, billing through the stand-in and the purchase gates. */
public class ShopTest {
    /** A city past the tutorial, with every option locked and record 2 unwritten. */
    static CityGame city() {
        // The city starts with 888888 money, and relock clears what an earlier test may have
        // bought.
        CityGame city = City.city(888888, null);
        relock();
        return city;
    }

    /** Locks every option again and marks record 2 as never written. */
    static void relock() {
        // 2 stays the answer until a test sets 0, so every send fails by default.
        Crypto.answer = 2;
        // Scores 0 to 6 belong to the seven options; 0 makes each one locked again.
        for (int i = 0; i < 7; i++) {
            GameMain.instance.scores[i] = 0;
        }
        // With these three bytes record 2 counts as unused to isRecordUsed.
        GameMain.instance.recordStore.write(2, "111".getBytes(), 0, 3);
    }

    /** Opens the build bar from the map, walks it to the slot and presses fire there. */
    static void build(CityGame city, int slot) {
        waitFor("no message", () -> !city.messageVisible);
        // The bar opens only if it is not already open; menuIndex 1 is its entry.
        if (num(city, "menuState") != 1) {
            while (num(city, "menuIndex") != 1) {
                press(RIGHT);
            }
            press(FIRE);
            waitFor("the build bar", () -> num(city, "menuState") == 1);
        }
        // Left moves one slot per press; waiting for each move keeps a slow frame from sending
        // extra presses past the slot.
        while (num(city, "selectedSlot") != slot) {
            int from = num(city, "selectedSlot");
            press(LEFT);
            waitFor("the bar moves", () -> num(city, "selectedSlot") != from);
        }
        press(FIRE);
    }

    /** Too little money for a house: 区域建造 says 金钱不足！ and offers the 10000 gold. */
    static SmsScreen goldOffer(CityGame city) {
        // 500 cannot pay for the house in slot 0 at level 0, so building there leads to the gold
        // offer.
        city.money = 500;
        city.buildingLevels[0] = 0;
        build(city, 0);
        return sms();
    }

    static SmsScreen sms() {
        waitFor("the purchase screen", () -> screen() instanceof SmsScreen);
        return (SmsScreen) screen();
    }

    static void waitState(SmsScreen s, int state) {
        // state is a Byte, hence the cast.
        waitFor("purchase state " + state, () -> ((Byte) get(s, "state")).intValue() == state);
    }

    static String text(SmsScreen s) {
        // The text is laid out on a later frame; lines stays null until then.
        waitFor("the text is laid out", () -> get(s, "lines") != null);
        Vector lines = (Vector) get(s, "lines");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            b.append(lines.elementAt(i));
        }
        return b.toString();
    }

    @Test
    public void moneyShortOffersGoldAndThePlanningInstituteOffersAllStages() {
        CityGame city = city();
        SmsScreen gold = goldOffer(city);
        // Cursor 0 is the gold option.
        assertEquals(0, GameMain.instance.cursor);
        assertTrue(text(gold).contains("购买10000金币"));
        press(RIGHT_SOFT);
        waitFor("back in the city", () -> screen() == city);
        assertEquals(500, city.money);
        press(FIRE);

        city.money = 100000;
        city.buildingLevels[9] = 0;
        build(city, 9);
        SmsScreen stages = sms();
        // Cursor 6 is the all-stages option; the building is still placed at level 2.
        assertEquals(6, GameMain.instance.cursor);
        assertEquals(2, city.buildingLevels[9]);
        assertTrue(text(stages).contains("开启所有关卡"));
        // Right soft from this offer goes to the main menu, not back to the city, and buys
        // nothing.
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> screen() instanceof MainMenu);
        assertEquals(0, GameMain.instance.scores[6]);
    }

    @Test
    public void theShopOpensOnceAllStagesAreBoughtAndSellsItsOptions() {
        CityGame city = city();
        try {
            // Before option 6 is bought, left soft opens the pointer instead of the shop, stage
            // 13.
            press(LEFT_SOFT);
            frames(3);
            assertNotEquals("no shop before option 6 is bought", 13, num(city, "stage"));
            waitFor("the pointer", () -> num(city, "menuState") == 0);
            press(RIGHT_SOFT);
            waitFor("the plain map", () -> num(city, "menuState") == -1);

            city.money = 100000;
            city.buildingLevels[9] = 0;
            build(city, 9);
            SmsScreen stages = sms();
            Crypto.answer = 0;
            press(LEFT_SOFT);
            // The first message reaches state 30 but option 6 stays locked; only the second sets
            // its score to 2.
            waitState(stages, 30);
            assertTrue(GameMain.instance.isLocked());
            press(LEFT_SOFT);
            waitFor("option 6 bought", () -> GameMain.instance.scores[6] == 2);
            waitState(stages, 30);
            press(RIGHT_SOFT);
            waitFor("back in the city", () -> screen() == city);
            // Each dialog shown on return is closed with fire before the map is used.
            while ((Boolean) get(city, "dialogActive")) {
                press(FIRE);
            }
            waitFor("the plain map", () -> num(city, "menuState") == -1);

            press(LEFT_SOFT);
            waitFor("the shop", () -> num(city, "stage") == 13);
            assertEquals(0, GameMain.instance.cursor);
            // Up from option 0 wraps to 5 and down from 5 back to 0, so the shop has six options.
            press(UP);
            waitFor("up wraps to the last option", () -> GameMain.instance.cursor == 5);
            press(DOWN);
            waitFor("down wraps to the first", () -> GameMain.instance.cursor == 0);
            press(DOWN);
            press(DOWN);
            waitFor("the shelves option", () -> GameMain.instance.cursor == 2);
            press(FIRE);
            SmsScreen shelves = sms();
            assertTrue(text(shelves).contains("开启所有商品栏"));
            // Buying option 2 sets shelfCount to 3 right away.
            press(LEFT_SOFT);
            waitState(shelves, 30);
            assertEquals(3, city.shelfCount);
            press(RIGHT_SOFT);
            waitFor("back in the shop", () -> screen() == city && num(city, "stage") == 13);
            // Fire on a bought option shows message 42 and stays in the city instead of opening
            // the purchase screen.
            press(FIRE);
            waitFor("已开启！", () -> city.messageVisible && num(city, "messageIndex") == 42);
            assertSame(city, screen());
            press(FIRE);
            waitFor("the message closes", () -> !city.messageVisible);
            press(RIGHT_SOFT);
            waitFor("the map", () -> num(city, "stage") == 0);
        } finally {
            relock();
        }
    }

    @Test
    public void thePurchaseScreenSendsAndShowsTheResult() {
        CityGame city = city();
        try {
            SmsScreen gold = goldOffer(city);
            assertTrue(text(gold).contains("信息费1元/条"));
            Crypto.answer = 0;
            // A bought gold offer adds 10000 to the 500, making 10500.
            press(LEFT_SOFT);
            waitState(gold, 30);
            assertEquals(10500, city.money);
            assertTrue(text(gold).contains("购买成功"));
            // Once bought, left soft sends nothing more: the state stays 30 and score 0 stays 1.
            press(LEFT_SOFT);
            frames(5);
            assertEquals("fire sends no more once bought", 30, ((Byte) get(gold, "state")).intValue());
            assertEquals(1, GameMain.instance.scores[0]);
            press(RIGHT_SOFT);
            waitFor("back in the city", () -> screen() == city);
        } finally {
            relock();
        }
    }

    @Test
    public void failedAndCancelledSendsRecordNothing() {
        CityGame city = city();
        try {
            SmsScreen gold = goldOffer(city);
            // Answer 2 gives state 27 and the failure text; right soft returns to state 1 and the
            // offer.
            press(LEFT_SOFT);
            waitState(gold, 27);
            assertEquals("短信发送不成功！", text(gold));
            press(RIGHT_SOFT);
            waitState(gold, 1);
            assertTrue(text(gold).contains("购买10000金币"));
            // Answer 1 ends in state 29 with no score, no record 2 and no gold.
            Crypto.answer = 1;
            press(LEFT_SOFT);
            waitState(gold, 29);
            assertEquals(0, GameMain.instance.scores[0]);
            assertFalse(GameMain.instance.isRecordUsed(2));
            assertEquals(500, city.money);
            press(RIGHT_SOFT);
            waitFor("the main menu", () -> screen() instanceof MainMenu);
        } finally {
            relock();
        }
    }

    @Test
    public void theNoticeCountsMessagesFromDcnBinAndLongTextScrolls() {
        mainMenu();
        try {
            assertNotNull(GameMain.instance.midlet.getAppProperty("gameId"));
            GameMain.instance.cursor = 0;
            SmsScreen gold = new SmsScreen();
            // The gold option costs one message at fee 1, so the notice shows 1 message and 1 in
            // all, then the service code, then the sent and remaining counts.
            assertEquals(1, num(gold, "unitFee"));
            String desc = (String) get(gold, "serviceCode");
            assertTrue(desc.length() > 0);
            GameMain.instance.canvas.setScreen(gold);
            String notice = text(gold);
            assertTrue(notice.contains("信息费1元/条，共1条，合计1元"));
            assertTrue(notice.contains(desc));
            assertTrue(notice.endsWith("您已经发送0条短信，还需发送1条短信。"));

            // The all-stages option needs two messages, so its total is 2.
            GameMain.instance.cursor = 6;
            SmsScreen stages = new SmsScreen();
            GameMain.instance.canvas.setScreen(stages);
            assertTrue(text(stages).contains("信息费1元/条，共2条，合计2元"));
            Crypto.answer = 0;
            // One send through runPurchase counts as sent; clearing lines makes the notice lay out
            // again with 1 sent and 1 to go.
            SmsScreen.runPurchase(stages);
            set(stages, "lines", null);
            assertTrue(text(stages).endsWith("您已经发送1条短信，还需发送1条短信。"));

            assertEquals(0, num(stages, "scrollOffset"));
            // Twenty-three lines are too tall for the screen, so the text scrolls up until its end
            // shows.
            Vector lines = new Vector();
            for (int i = 0; i < 23; i++) {
                lines.addElement("~");
            }
            set(stages, "lines", lines);
            set(stages, "lineCount", 23);
            set(stages, "tickCount", 150);
            waitFor("the long text scrolls up until its end shows", () -> (Boolean) get(stages, "scrollingDown"));
            // The text's bottom is lines × (lineHeight + 1) + 5 + scrollOffset, which has to end
            // between 270 and 280.
            int bottom = 23 * (num(stages, "lineHeight") + 1) + 5 + num(stages, "scrollOffset");
            assertTrue(bottom <= 280 && bottom > 270);
        } finally {
            relock();
        }
    }

    @Test
    public void eachPaidMessageAddsItsFeeSavesRecord2AndOpensItsOption() throws Exception {
        CityGame city = city();
        try {
            GameMain.instance.canvas.setScreen(new SmsScreen());
            frames(2);
            city.money = 0;
            city.buildingLevels[10] = 1;
            Crypto.answer = 0;
            // Each option bought once sets its score to 1 and unlocks it, except option 6, which
            // needs a second message.
            for (int option = 0; option < 7; option++) {
                GameMain.instance.cursor = option;
                assertTrue(GameMain.instance.isLocked());
                SmsScreen s = new SmsScreen();
                SmsScreen.runPurchase(s);
                assertEquals(30, ((Byte) get(s, "state")).intValue());
                assertEquals(1, GameMain.instance.scores[option]);
                assertEquals("option 6 needs two messages", option == 6, GameMain.instance.isLocked());
            }
            // The cursor is still 6, so this second send unlocks option 6.
            SmsScreen.runPurchase(new SmsScreen());
            assertFalse(GameMain.instance.isLocked());
            // The gold option adds 10000 to the 0 set above.
            assertEquals(10000, city.money);
            // Together the other options clear the staff timers, give every shop 5 products, open
            // 3 shelves, unlock every campaign and lower building 10 from 1 to 0.
            for (int i = 0; i < 5; i++) {
                assertArrayEquals(new int[] {0, 0, 0}, city.staffTimers[i]);
                assertEquals(5, city.productCounts[i]);
            }
            assertEquals(3, city.shelfCount);
            assertArrayEquals(new int[10], city.campaignLocked);
            assertEquals(0, city.buildingLevels[10]);

            int[] saved = GameMain.instance.scores.clone();
            // Record 2 holds the first 14 scores as ints, in order.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameMain.instance.recordStore.read(2)));
            for (int i = 0; i < 14; i++) {
                assertEquals(saved[i], in.readInt());
            }
            java.util.Arrays.fill(GameMain.instance.scores, 0);
            // loadScores is private, so reflection reads the record back into zeroed scores.
            Method load = GameMain.class.getDeclaredMethod("loadScores");
            load.setAccessible(true);
            load.invoke(GameMain.instance);
            assertArrayEquals(saved, GameMain.instance.scores);

            GameMain.instance.cursor = 0;
            // Choosing gold again resets its score to 0 and opens a new purchase screen.
            GameMain.instance.select();
            assertEquals("gold can be bought again", 0, GameMain.instance.scores[0]);
            sms();
        } finally {
            relock();
        }
    }

    @Test
    public void theBoughtOptionsApplyAgainWhenTheTutorialEnds() {
        CityGame city = city();
        try {
            Crypto.answer = 0;
            // Options 1 and 2 are bought; answer 2 afterwards makes any further send fail.
            for (int option = 1; option < 3; option++) {
                GameMain.instance.cursor = option;
                SmsScreen.runPurchase(new SmsScreen());
            }
            Crypto.answer = 2;
            city.staffTimers[0][1] = 1;
            city.shelfCount = 1;
            set(city, "progress", 26);
            set(get(city, "dialog"), "finished", true);
            waitFor("the tutorial ends", () -> num(city, "progress") == 27);
            waitFor("the bought shelves return", () -> city.shelfCount == 3);
            assertEquals(0, city.staffTimers[0][1]);
            // The campaign option was not bought, so campaign 2 stays locked.
            assertEquals("options not bought stay shut", 1, city.campaignLocked[2]);
        } finally {
            relock();
        }
    }
}
