/*
 * Drives a headless running CityGame through hours, days, months and years. It checks that sales
 * queue their income before it reaches money and the reports, and that the cost, price, staff and
 * research percents scale their sums. It also checks that timers and finished research give and
 * take their effects, that research refuses items out of order, and that a saved game loads back
 * field for field. Each test builds its city with City.city and changes public or reflected
 * fields. It then waits on the game's own clock by polling, never calling the update code itself.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.City.*;
import static unnamed.CityResearchTest.institute;
import static unnamed.CityResearchTest.leave;
import static unnamed.Phone.*;

import java.lang.reflect.Method;
import java.util.Objects;

import org.junit.Test;

/** The clock and income, and the rules research, timers, the report and saving rest on. */
public class CityRulesTest {
    @Test
    public void anHourSellsAShelfIntoTheFloatingSumAndDaysRollAndTheReportScrolls() {
        CityGame c = city(10000, NEW_CITY);
        int money = c.money;
        // Product 2 goes on shop 0's first shelf with a rate of 4 and 10 in stock, so one hour
        // sells 4 and leaves 6.
        c.shelfProducts[0][0] = 2;
        c.salesRates[0] = 4;
        c.shelfStock[0][0] = 10;
        waitFor("an hour's sale", () -> c.shelfStock[0][0] == 6 && c.shopReport[0][0] > 0);
        boolean floating = false;
        // The sale does not reach money at once: it waits in pendingQueue as an entry whose first
        // value is the sum, 4 × 60 = 240.
        for (int[] entry : c.pendingQueue) {
            floating |= entry[0] == 4 * 60;
        }
        assertTrue("the sum floats up", floating);
        // Only later does the queued 240 land in money, and the shop report and month columns 6
        // and 7 each carry the same 240.
        waitFor("it rolls into money", () -> c.money == money + 240);
        assertEquals(240, c.shopReport[0][0]);
        assertEquals(240, c.monthlyReport[c.month - 1][6]);
        assertEquals(240, c.monthlyReport[c.month - 1][7]);

        // November 30 with the tick counter at 24*20 makes the day roll on the next tick, and the
        // wait shows November 30 is followed by December 1.
        c.day = 30;
        c.month = 11;
        set(c, "tickCount", 24 * 20);
        waitFor("December", () -> c.month == 12 && c.day == 1);

        // In December the report opens at scroll 7, so the five months 8 to 12 show; left steps
        // back to 6, and two rights stop at 7, its upper bound.
        press(LEFT);
        press(FIRE);
        waitFor("统计报表 shows the last five months", () -> num(c, "menuState") == 2 && num(c, "statsScroll") == 7);
        press(LEFT);
        assertEquals(6, num(c, "statsScroll"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(7, num(c, "statsScroll"));
        press(RIGHT_SOFT);
        waitFor("the bottom bar", () -> num(c, "menuState") == -1);
    }

    @Test
    public void costAndSaleFormulasUseTheirPercents() {
        CityGame c = city(10000, NEW_CITY);
        // The percents are set directly instead of through research, so each sum below can be
        // traced: sales ×108/100, purchases ×95/100, staff cost ×80/100, staff time ×150/100,
        // research time ×70/100.
        c.costPercent = 95;
        c.pricePercent = 108;
        c.staffPricePercent = 80;
        c.staffTimePercent = 150;
        c.researchTimePercent = 70;
        int start = c.money;
        // Product 1 sells at 108: the last 3 give 324 × 108 / 100 = 349.92, truncated to 349;
        // taking the percent of each item first would give 348.
        c.shelfProducts[1][0] = 1;
        c.salesRates[1] = 5;
        c.shelfStock[1][0] = 3;
        waitFor("the rest of the shelf sells", () -> c.shelfStock[1][0] == 0);
        assertEquals("3 at 108 + 8%", 349, c.shopReport[1][0]);
        // Refilling to 12 sells a full rate of 5: 540 × 108 / 100 = 583.2, kept as 583.
        c.shelfStock[1][0] = 12;
        waitFor("a full rate sells", () -> c.shelfStock[1][0] == 7 && c.shopReport[1][0] > 349);
        assertEquals("and 5 more", 349 + 583, c.shopReport[1][0]);
        waitFor("the income is in", () -> c.money == start + 349 + 583);

        int money = c.money;
        // Buying 20 at 35 each costs 700 × 95 / 100 = 665, booked in month column 1.
        open(c, 4, 6);
        set(c, "shopMode", 2);
        set(c, "shopRow", 1);
        set(c, "quantity", 20);
        press(FIRE);
        assertEquals("20 at 35 - 5%", money - 665, c.money);
        assertEquals(20, c.shelfStock[0][0]);
        assertEquals(665, c.monthlyReport[c.month - 1][1]);
        press(RIGHT_SOFT);
        waitFor("the building menu", () -> num(c, "stage") == 5);
        // The second building-menu entry is the staff screen; hiring costs 240 × 80 / 100 = 192,
        // runs 150 × 150 / 100 = 225 hours and starts the shop's rate at 1.
        press(DOWN);
        press(FIRE);
        waitFor("the staff screen", () -> num(c, "stage") == 7 && c.isOpen);
        press(FIRE);
        assertEquals("240 - 20%", money - 665 - 192, c.money);
        assertEquals("150 hours + 50%", 225, c.staffTimers[0][0], 1);
        assertEquals(1, c.salesRates[0]);
        press(RIGHT_SOFT);
        waitFor("the building menu", () -> num(c, "stage") == 5);
        press(RIGHT_SOFT);
        waitFor("the map", () -> num(c, "stage") == 0);

        // The building at 10,10 starts the first science item, which takes 120 × 70 / 100 = 84
        // hours.
        open(c, 10, 10);
        press(FIRE);
        press(FIRE);
        assertEquals("120 hours - 30%", 84, c.scienceResearch[0][0], 1);
    }

    @Test
    public void staffAndCampaignTimersEndHourlyAndTakeTheirBonusBack() {
        CityGame c = city(10000, NEW_CITY);
        // Campaign 2 has 3 hours left with its second value at 1; staff slot 1 of shop 1 has 3 and
        // slot 0 has 10.
        c.salesRates[1] = 5;
        c.salesRates[2] = 4;
        c.staffTimers[1][1] = 3;
        c.staffTimers[1][0] = 10;
        c.campaigns[2][0] = 3;
        c.campaigns[2][1] = 1;
        // When the campaign's time runs out it turns -1, its second value clears and shop 2 loses
        // its 1 (4 → 3); staff slot 1 ends as well, taking 2 from shop 1 (5 → 3), while slot 0
        // only drops an hour.
        waitFor("the campaign ends", () -> c.campaigns[2][0] == -1);
        assertEquals(0, c.campaigns[2][1]);
        assertEquals("烹饪大赛 gave 中心医院 1", 3, c.salesRates[2]);
        assertEquals(0, c.staffTimers[1][1]);
        assertEquals("a 促销员 gave 2", 3, c.salesRates[1]);
        assertEquals(9, c.staffTimers[1][0], 1);
        // The hourly pass leaves the third column, already 1, as it is.
        assertEquals("a locked type stays locked", 1, c.staffTimers[1][2]);
    }

    @Test
    public void finishedResearchAppliesItsEffect() {
        CityGame c = city(10000, NEW_CITY);
        // Every chosen item is set to 3 at once; one hour on, each effect must show.
        c.scienceResearch[0][2] = 3;
        for (int item = 0; item < 5; item++) {
            c.scienceResearch[1][item] = 3;
        }
        for (int item = 0; item < 6; item++) {
            c.scienceResearch[2][item] = 3;
        }
        for (int item = 0; item < 9; item++) {
            c.planResearch[item] = 3;
        }
        c.trainingResearch[0] = 3;
        c.trainingResearch[2] = 3;
        c.trainingResearch[3] = 3;
        // staffPricePercent reaching 80 shows the hourly pass has run.
        waitFor("an hour on", () -> c.staffPricePercent == 80);
        // Shop 2 gets 5 products, every campaign unlocks, the percents and purchase cap change,
        // shelves go to 3, every building goes to level 0 and dialog 11 shows.
        assertArrayEquals("中心医院's goods", new int[] {1, 1, 5, 1, 1}, c.productCounts);
        assertArrayEquals("every campaign", new int[10], c.campaignLocked);
        assertEquals(70, c.researchTimePercent);
        assertEquals(95, c.costPercent);
        assertEquals(108, c.pricePercent);
        assertEquals(200, c.maxPurchase);
        assertEquals(3, c.shelfCount);
        assertArrayEquals("every building", new int[12], c.buildingLevels);
        assertEquals(11, num(get(c, "dialog"), "dialogId"));
        assertEquals(150, c.staffTimePercent);
        assertEquals(80, c.staffPricePercent);
        // Training item 1 was left out, so it stays 0; finishing it alone later shows its own
        // message and clears every shop's staff timers.
        assertEquals(0, c.trainingResearch[1]);
        closeDialog(c);
        c.trainingResearch[1] = 3;
        waitFor("the third staff type", () -> "研发成功，开启第三种雇用人员！".equals(get(c, "message")));
        for (int shop = 0; shop < 5; shop++) {
            assertArrayEquals(new int[3], c.staffTimers[shop]);
        }
    }

    @Test
    public void researchWaitsForItsOrderAndOneItemPerInstitute() {
        CityGame c = city(10000, NEW_CITY);
        institute(c, 9);
        c.money = 100000;
        // Fire with ample money starts plan item 0 at 160 hours; fire on it again gives 7, and
        // item 1 gives 35 instead of starting.
        press(FIRE);
        assertEquals(160, c.planResearch[0], 1);
        assertEquals(7, says(c, FIRE));
        press(RIGHT);
        assertEquals(35, says(c, FIRE));
        // With item 0 at 2, fire on it gives 6; items 7 and 8 give 37 and 38 until items 6 and 7
        // are at 2, after which item 8 starts at 240 hours.
        c.planResearch[0] = 2;
        press(LEFT);
        assertEquals(6, says(c, FIRE));
        set(c, "researchIndex", 7);
        assertEquals(37, says(c, FIRE));
        set(c, "researchIndex", 8);
        assertEquals(38, says(c, FIRE));
        c.planResearch[6] = 2;
        c.planResearch[7] = 2;
        press(FIRE);
        assertEquals(240, c.planResearch[8], 1);
        leave(c);

        // At the science institute, item 5 of the third list gives 41 until shelfCount is 2, then
        // starts at 180 hours; item 0 gives 35.
        open(c, 10, 10);
        press(LEFT);
        press(FIRE);
        set(c, "knowledgeIndex", 5);
        assertEquals(41, says(c, FIRE));
        c.shelfCount = 2;
        press(FIRE);
        assertEquals(180, c.scienceResearch[2][5], 1);
        set(c, "knowledgeIndex", 0);
        assertEquals(35, says(c, FIRE));
        press(RIGHT_SOFT);
        leave(c);

        // At the training institute, fire on item 0 with only 100 money gives message 3 and may
        // open the purchase screen; after that item 0 is still 0 and money still 100.
        open(c, 11, 11);
        press(RIGHT);
        assertEquals(1, says(c, FIRE));
        press(LEFT);
        c.money = 100;
        press(FIRE);
        assertEquals(3, num(c, "messageIndex"));
        if (screen() instanceof SmsScreen) {
            press(RIGHT_SOFT);
        }
        waitFor("the city", () -> screen() == c);
        press(FIRE);
        waitFor("the message closes", () -> !c.messageVisible);
        assertEquals(0, c.trainingResearch[0]);
        assertEquals(100, c.money);
        leave(c);

        set(c, "menuState", 1);
        set(c, "selectedSlot", 2);
        // From the build bar, slots 2 and 3 with their buildings at level 0 give 39 and 40.
        c.buildingLevels[2] = 0;
        assertEquals(39, says(c, FIRE));
        set(c, "selectedSlot", 3);
        c.buildingLevels[3] = 0;
        assertEquals(40, says(c, FIRE));
    }

    @Test
    public void monthsAndYearsRollOverAndTheReportFollows() {
        CityGame c = city(10000, NEW_CITY);
        set(c, "buildingSelected", 4);
        waitFor("a supermarket", () -> num(c, "buildingSelected") < 0);
        // At a month's end the first and third entries of the shop report go back to 0, the second
        // stays and the fourth becomes -1500.
        c.shopReport[0] = new int[] {500, 1000, -500, -500};
        // February 28 is followed by March 1.
        c.day = 28;
        c.month = 2;
        set(c, "tickCount", 24 * 20);
        waitFor("March", () -> c.month == 3);
        assertEquals(1, c.day);
        assertArrayEquals("a new month's shop report", new int[] {0, 1000, 0, -1500}, c.shopReport[0]);
        // April 29 moves only to April 30, so the month is kept.
        c.day = 29;
        c.month = 4;
        set(c, "tickCount", 24 * 20);
        waitFor("a day on", () -> c.day == 30);
        assertEquals(4, c.month);
        int year = c.year;
        // December 30 is followed by January 1 of the next year, which also clears the report, so
        // the 777 in December's column 6 is gone.
        c.day = 30;
        c.month = 12;
        c.monthlyReport[11][6] = 777;
        set(c, "tickCount", 24 * 20);
        waitFor("a new year", () -> c.year == year + 1 && c.monthlyReport[11][6] == 0 && c.monthlyReport[0][5] > 0);
        assertEquals(1, c.month);
        assertEquals(1, c.day);
        assertEquals(0, c.monthlyReport[11][6]);
        assertArrayEquals("January books the supermarket's fund", new int[] {0, 0, 0, 0, 0, 1000, 0, -1000},
                c.monthlyReport[0]);

        set(c, "statsScroll", 7);
        // With January current, the report opens at 0 even from a scroll of 7, and left cannot go
        // below 0.
        press(LEFT);
        press(FIRE);
        waitFor("统计报表 starts at January", () -> num(c, "menuState") == 2 && num(c, "statsScroll") == 0);
        press(LEFT);
        assertEquals(0, num(c, "statsScroll"));
    }

    @Test
    public void saveAndLoadKeepEveryField() throws Exception {
        boot();
        CityGame saved = new CityGame();
        CityGame loaded = new CityGame();
        // Every field saveGame writes and loadState reads; each element gets its own rising value,
        // so a field skipped, swapped or read in the wrong order fails deepEquals.
        String[] names = {"progress", "money", "year", "month", "day", "population", "salesRates", "buildingLevels",
                "shelfCount", "maxPurchase", "shelfProducts", "shelfStock", "costPercent", "pricePercent",
                "productCounts", "staffPricePercent", "staffTimePercent", "staffTimers", "campaignTimePercent",
                "campaigns", "campaignLocked", "researchTimePercent", "planResearch", "scienceResearch",
                "trainingResearch", "monthlyReport", "shopReport"};
        int value = 0;
        for (String name : names) {
            Object field = get(saved, name);
            if (field instanceof Integer) {
                set(saved, name, ++value);
                continue;
            }
            // A 2-D array is filled row by row; a plain int[] is wrapped so the same loop fills
            // it.
            for (Object row : field instanceof int[][] ? (Object[]) field : new Object[] {field}) {
                for (int i = 0; i < ((int[]) row).length; i++) {
                    ((int[]) row)[i] = ++value;
                }
            }
        }
        byte[] none = "111".getBytes();
        try {
            saved.saveGame();
            // loadState is private, so it runs by reflection on a second game instead of through
            // the continue menu.
            Method load = CityGame.class.getDeclaredMethod("loadState");
            load.setAccessible(true);
            load.invoke(loaded);
        } finally {
            // Record 1 gets the same three bytes back even if saving or loading throws, since
            // later tests in this JVM read it.
            GameMain.instance.recordStore.write(1, none, 0, none.length);
        }
        for (String name : names) {
            // deepEquals compares the arrays element by element and the boxed ints by value.
            assertTrue(name, Objects.deepEquals(get(saved, name), get(loaded, name)));
        }
    }
}
