package unnamed;

import javax.microedition.lcdui.Graphics;

import J2ME.Screen;

/**
 * Intro screen, the first thing shown; after about a second it hands on to the sound screen. It is
 * built before GameMain.instance is set, so only the tick reads it.
 */
public final class MenuScreen implements Screen {
    private int frame;

    public final void handleKey(int keyCode) {
    }

    public final void update() {
        frame++;
        // At 25 ticks it switches to screen 1. Using == fires this once, even though frame keeps
        // counting.
        if (frame == 25) {
            GameMain.instance.switchScreen(1);
        }
    }

    public final void render(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }
}
