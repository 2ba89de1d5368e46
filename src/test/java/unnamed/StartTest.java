/*
 * Boots the game and walks it from the intro through the sound choice and splash to the main menu,
 * pressing keys and waiting on the current screen via Phone's static helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void introSoundChoiceAndSplashLeadToTheMainMenu() {
        boot();
        waitFor("the intro hands on to the sound choice", () -> screen() instanceof SoundScreen);
        waitFor("the sound panel opens", () -> ((SoundScreen) screen()).isOpen);
        // The left soft key on the open sound panel should switch sound on at volume 20, which is
        // checked once the splash shows.
        press(LEFT_SOFT);
        waitFor("the splash shows", () -> screen() instanceof SplashScreen);
        assertEquals(20, GameMain.instance.sound.volume);
        assertTrue(GameMain.instance.soundOn);
        press(FIRE);
        waitFor("the main menu shows", () -> screen() instanceof MainMenu);
    }
}
