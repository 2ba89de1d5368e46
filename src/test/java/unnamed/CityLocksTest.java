/*
 * Checks the rules the city applies before it builds, stocks, hires, advertises or demolishes, by
 * pressing keys and comparing the message index, money and tables that result. Prices and times
 * are set through the percent fields so each worked number, such as 70 * 20 * 95 / 100, can be
 * checked against the result. Screens are opened with City.open or by setting stage directly,
 * without going through the pointer.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.City.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** The rules under 区域建造 and 社区管理: locks, order, money checks, prices, limits, refunds. */
public class CityLocksTest {
    @Test
    public void buildingsNeedTheirLockOpenTheHouseBeforeAndTheMoneyPaidOnCompletion() {
        // House 0 and shop 4 stand at level 2, slots 1 to 3 are at 0, and population starts at 75.
        CityGame c = city(8500, new int[] {2, 0, 0, 0, 2, 1, 1, 1, 1, 0, 1, 1});
        c.population = 75;
        press(RIGHT);
        press(FIRE);
        waitFor("the build bar", () -> num(c, "menuState") == 1);
        // Each pair is a slot and the message it gives: slot 4 already stands, and slots 2 and 3
        // give 39 and 40 while building 1 is at level 0.
        int[][] refusals = {{4, 8}, {2, 39}, {3, 40}};
        for (int[] refusal : refusals) {
            set(c, "selectedSlot", refusal[0]);
            assertEquals(refusal[1], says(c, FIRE));
        }
        c.buildingLevels[1] = 2;
        set(c, "selectedSlot", 2);
        c.money = 8499;
        moneyShort(c, FIRE);
        c.money = 8500;
        press(FIRE);
        waitFor("the construction site", () -> num(c, "menuState") == -1);
        assertEquals(2, num(c, "buildingSelected"));
        // Money is still 8500 while the site stands, and fire on it gives message 0.
        assertEquals(8500, c.money);
        assertEquals(0, says(c, FIRE));
        waitFor("the house to be finished", () -> num(c, "buildingSelected") == -1);
        assertEquals(2, c.buildingLevels[2]);
        // The 8500 is taken only once the building is finished, and it adds 24 residents.
        assertEquals(0, c.money);
        assertEquals(99, c.population);
        assertEquals(3, sprites(c).size());
        assertArrayEquals(new int[] {1, 1, 1, 1, 1}, c.salesRates);
    }

    @Test
    public void goodsKeepToOpenShelvesAndProductsOneShelfEachTheStockLimitAndThePrice() {
        // Two open shelves, 30 of the first product on shelf 0, and goods at 95 percent of their
        // cost.
        CityGame c = city(0, null);
        c.shelfCount = 2;
        c.costPercent = 95;
        c.shelfStock[0][0] = 30;
        open(c, 4, 6);
        set(c, "shopCol", 2);
        // Column 2 lies past the two open shelves, so it gives message 12.
        assertEquals(12, says(c, FIRE));
        press(LEFT);
        assertEquals(1, num(c, "shopCol"));
        press(FIRE);
        assertEquals(1, num(c, "shopMode"));
        press(RIGHT);
        // On shelf 1 the next product gives 13 and the first, already on shelf 0, gives 34.
        assertEquals(13, says(c, FIRE));
        press(LEFT);
        assertEquals(34, says(c, FIRE));
        press(RIGHT_SOFT);
        press(LEFT);
        press(FIRE);
        assertEquals(2, num(c, "shopMode"));
        // A shelf holds at most 100, so with 30 in stock at most 70 more can be bought.
        assertEquals(70, num(c, "maxQuantity"));
        assertEquals(70, num(c, "quantity"));
        // 70 units at 20 each at 95 percent cost 1330; one less is short.
        c.money = 70 * 20 * 95 / 100 - 1;
        moneyShort(c, FIRE);
        c.money = 70 * 20 * 95 / 100;
        press(FIRE);
        assertEquals(0, c.money);
        assertEquals(100, c.shelfStock[0][0]);
        // The purchase fills the shelf to 100 and takes the screen back to shopMode 0.
        assertEquals(0, num(c, "shopMode"));
    }

    @Test
    public void staffNeedTheirLockOpenOneAtATimeAndLeaveWithTheirBonus() {
        CityGame c = city(0, null);
        // Shop 1's staff row is {0, 1, 0}; hiring is priced at 80 and timed at 150 percent.
        c.staffTimers[1] = new int[] {0, 1, 0};
        c.staffPricePercent = 80;
        c.staffTimePercent = 150;
        open(c, 5, 7);
        press(RIGHT);
        // Column 1 gives message 14, while column 2 can be hired.
        assertEquals(14, says(c, FIRE));
        press(RIGHT);
        c.money = 1500 * 80 / 100 - 1;
        moneyShort(c, FIRE);
        // 1500 at 80 percent is 1200.
        c.money = 1500 * 80 / 100;
        press(FIRE);
        assertEquals(0, c.money);
        // The base time of 250 at 150 percent gives a timer of 375, and the hire lifts shop 1's
        // rate to 3.
        assertEquals(250 * 150 / 100, c.staffTimers[1][2]);
        assertEquals(3, c.salesRates[1]);
        // A second hire while one runs gives message 2, and column 0 gives 5.
        assertEquals(2, says(c, FIRE));
        press(LEFT);
        press(LEFT);
        assertEquals(5, says(c, FIRE));
        // A timer of 3 ends within moments, and shop 1's rate drops back to 0.
        c.staffTimers[1][2] = 3;
        waitFor("the hire to end", () -> "购物广场的人员到期结束！".equals(get(c, "message")));
        assertEquals(0, c.staffTimers[1][2]);
        assertEquals(0, c.salesRates[1]);
    }

    @Test
    public void campaignsNeedTheirLockOpenOneAtATimeAndEndWithTheirBonus() {
        CityGame c = city(0, null);
        // Campaigns run for 50 percent of their time.
        c.campaignTimePercent = 50;
        open(c, 6, 8);
        press(RIGHT);
        press(RIGHT);
        // Column 2 of shop 2's campaigns gives message 11; column 1 costs 1440, so 1439 is short.
        assertEquals(11, says(c, FIRE));
        press(LEFT);
        c.money = 1439;
        moneyShort(c, FIRE);
        c.money = 1440;
        press(FIRE);
        assertEquals(0, c.money);
        // Campaign 1 starts with 500 at 50 percent, 250, and shop 2's rate becomes 1.
        assertArrayEquals(new int[] {1, 500 * 50 / 100}, c.campaigns[2]);
        assertEquals(1, c.salesRates[2]);
        // While one campaign runs another gives 4, and column 0 gives 5.
        assertEquals(4, says(c, FIRE));
        press(LEFT);
        assertEquals(5, says(c, FIRE));
        c.campaigns[2][1] = 1;
        // When its timer runs out the campaign id falls back to -1 and the rate to 0.
        waitFor("the campaign to end", () -> c.campaigns[2][0] == -1);
        assertEquals(0, c.salesRates[2]);
    }

    @Test
    public void demolishingAsksFirstThenRefundsTheCostAndClearsTheShop() {
        CityGame c = city(0, null);
        c.shelfStock[1] = new int[] {5, 6, 0};
        c.staffTimers[1] = new int[] {0, 40, 1};
        c.campaigns[1] = new int[] {3, 90};
        c.shopReport[1] = new int[] {1, 2, 3, 4};
        // hoveredBuilding 5 and buildTab 3 put the building menu on the demolish row of shop 1.
        c.salesRates[1] = 1 + 2 + 1; // the house, staff 1 and campaign 3 at shop 1
        set(c, "hoveredBuilding", 5);
        set(c, "buildTab", 3);
        set(c, "stage", 5);
        press(FIRE);
        assertTrue(c.messageVisible);
        assertEquals(9, num(c, "messageIndex"));
        // Right soft declines, leaving the building at level 2 and its menu open.
        press(RIGHT_SOFT);
        waitFor("the question to go", () -> !c.messageVisible);
        assertEquals(5, num(c, "stage"));
        assertEquals(2, c.buildingLevels[5]);
        press(FIRE);
        // Left soft confirms: the building drops to 0, and the stock, second staff timer, campaign
        // and report are cleared, leaving only the building's rate of 1.
        press(LEFT_SOFT);
        assertEquals(0, num(c, "stage"));
        assertEquals(0, c.buildingLevels[5]);
        assertArrayEquals(new int[] {0, 0, 0}, c.shelfStock[1]);
        assertArrayEquals(new int[] {0, 0, 1}, c.staffTimers[1]);
        assertArrayEquals(new int[] {-1, 0}, c.campaigns[1]);
        assertEquals(1, c.salesRates[1]);
        assertArrayEquals(new int[4], c.shopReport[1]);
        // The refund of 2500 arrives later and shows no message.
        waitFor("the refund", () -> c.money == 2500);
        assertFalse(c.messageVisible);
    }
}
