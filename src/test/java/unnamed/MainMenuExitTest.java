/*
 * Opens the exit panel from the main menu twice: right soft goes back to the menu with exit
 * selected, and left soft with music playing ends the MIDlet, stops the music and leaves the
 * canvas without a screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuExitTest {
    @Test
    public void exitGoesBackOrEndsTheMidlet() {
        MainMenu menu = mainMenu();
        // Up from the first item wraps to item 5, exit, whose panel is state 4.
        press(UP);
        press(FIRE);
        waitFor("the exit panel opens", () -> menu.isOpen && num(menu, "state") == 4);
        press(RIGHT_SOFT);
        waitFor("the menu is back", () -> num(menu, "state") == 0);
        assertEquals(5, num(menu, "selectedIndex"));
        press(FIRE);
        waitFor("the exit panel opens", () -> menu.isOpen && num(menu, "state") == 4);
        // Music is started so its stop on exit can be seen.
        GameMain.instance.sound.playMusic(0);
        press(LEFT_SOFT);
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != GameMain.instance.midlet);
        assertFalse(MainMenuTest.playing());
        assertEquals(Boolean.FALSE, get(GameMain.instance.canvas, "hasScreen"));
    }
}
