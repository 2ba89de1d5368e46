package J2ME;

import javax.microedition.lcdui.Graphics;

/**
 * One screen shown by GameCanvas: drawn, fed keys and ticked once a frame.
 */
public interface Screen {
    /**
     * Paints the current state; update has already run for this frame.
     */
    void render(Graphics g);

    /**
     * Gets the code of each key press.
     */
    void handleKey(int keyCode);

    // the per-frame tick, called before each repaint
    void update();
}
