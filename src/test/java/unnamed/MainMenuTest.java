/*
 * Checks the main menu's items through key presses: new game starts the city and its music, the
 * sound screen's second choice plays nothing, continue without a save shows a message and stays.
 * It also covers the settings volume and info toggle, the help topics and the about scroll modes.
 * The player's state is read by reflection from the sound object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class MainMenuTest {
    static boolean playing() {
        Player player = (Player) get(GameMain.instance.sound, "player");
        // Playing means a player exists and is started.
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * Pressing down item times from the top opens the panel whose state is item - 1.
     */
    private static MainMenu open(int item) {
        MainMenu menu = mainMenu();
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the panel opens", () -> menu.isOpen && num(menu, "state") == item - 1);
        return menu;
    }

    private static void closes(MainMenu menu) {
        press(RIGHT_SOFT);
        waitFor("the panel closes", () -> num(menu, "state") == 0);
    }

    @Test
    public void newGameOpensTheCityAndPlaysItsTrack() {
        mainMenu();
        // soundOn is forced so the city's track, music 1, has to start.
        GameMain.instance.soundOn = true;
        press(FIRE);
        waitFor("the city's story text", () -> screen() instanceof CityGame && num(screen(), "stage") == 12);
        assertEquals(1, GameMain.instance.sound.musicId);
        assertTrue(playing());
    }

    @Test
    public void soundOffPlaysNoMusic() {
        mainMenu();
        // musicId is cleared first, so -1 afterwards shows that no track was chosen.
        GameMain.instance.sound.musicId = -1;
        GameMain.instance.switchScreen(1);
        waitFor("the sound panel opens", () -> screen() instanceof SoundScreen && ((SoundScreen) screen()).isOpen);
        press(RIGHT_SOFT);
        waitFor("the splash shows", () -> screen() instanceof SplashScreen);
        assertEquals(0, GameMain.instance.sound.volume);
        assertFalse(GameMain.instance.soundOn);
        press(FIRE);
        waitFor("the main menu shows", () -> screen() instanceof MainMenu);
        assertEquals(-1, GameMain.instance.sound.musicId);
        assertFalse(playing());
    }

    @Test
    public void continueWithoutSaveShowsNoRecordAndStays() {
        MainMenu menu = mainMenu();
        // These three bytes in record 1 make continue show message 21 and stay on the menu.
        GameMain.instance.recordStore.write(1, "111".getBytes(), 0, 3);
        press(DOWN);
        press(FIRE);
        waitFor("无记录！ shows", () -> menu.messageVisible && num(menu, "messageIndex") == 21);
        press(FIRE);
        waitFor("the message closes", () -> !menu.messageVisible);
        assertSame(menu, screen());
    }

    @Test
    public void settingsSetTheVolumeWithinBoundsAndToggleTheInfoPanel() {
        MainMenu menu = open(2);
        // Volume moves in steps of 20: left from 20 reaches 0 and stops the music, left again
        // stays at 0, and five rights from 20 would reach 120 but are held at 100.
        GameMain.instance.sound.volume = 20;
        GameMain.instance.sound.playMusic(0);
        press(LEFT);
        assertEquals(0, GameMain.instance.sound.volume);
        assertFalse(playing());
        press(LEFT);
        assertEquals(0, GameMain.instance.sound.volume);
        press(RIGHT);
        assertEquals(20, GameMain.instance.sound.volume);
        assertTrue(playing());
        for (int i = 0; i < 5; i++) {
            press(RIGHT);
        }
        assertEquals(100, GameMain.instance.sound.volume);
        press(DOWN);
        int infoMode = GameMain.instance.infoMode;
        press(LEFT);
        // Left and right each flip infoMode between 0 and 1.
        assertEquals(1 - infoMode, GameMain.instance.infoMode);
        press(RIGHT);
        assertEquals(infoMode, GameMain.instance.infoMode);
        closes(menu);
    }

    @Test
    public void helpShowsTheTextOfEachTopic() {
        MainMenu menu = open(3);
        // Up from the first topic wraps to 5; two downs wrap to 0 and then 1, whose text is
        // message 16.
        press(UP);
        assertEquals(5, num(menu, "helpCursor"));
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("topic 1's text shows", () -> menu.messageVisible && num(menu, "messageIndex") == 16);
        press(FIRE);
        waitFor("the text closes", () -> !menu.messageVisible);
        closes(menu);
    }

    @Test
    public void aboutScrollsAsTheKeysSay() {
        MainMenu menu = open(4);
        // The about text scrolls by itself; holding fire reverses it, and letting go, down and up
        // give modes 0, 2 and 1.
        waitFor("the text scrolls up", () -> menu.aboutScroll > -40);
        hold(FIRE);
        int v = menu.aboutScroll;
        waitFor("the text scrolls back down", () -> menu.aboutScroll < v);
        letGo(FIRE);
        assertEquals(0, menu.aboutScrollMode);
        hold(DOWN);
        assertEquals(2, menu.aboutScrollMode);
        letGo(DOWN);
        hold(UP);
        assertEquals(1, menu.aboutScrollMode);
        letGo(UP);
        closes(menu);
    }
}
