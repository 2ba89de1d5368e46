/*
 * Title screen that draws a start image and blinks a hint image over it. The select key or 5 moves
 * on to the main menu. Images load in the constructor, and load errors are ignored, leaving the
 * image fields null.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements J2ME.Screen {
    private Image background;
    private Image hintImage;
    private int frame;

    public SplashScreen() {
        try {
            background = Image.createImage("/start.png");
            hintImage = Image.createImage("/wenzi/renyijian.png");
        } catch (Exception ex) {
        }

    }

    public void update() {
    }

    public void handleKey(int keyCode) {
        if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
            GameMain.instance.switchScreen(3);
        }

    }

    public void render(Graphics g) {
        g.setColor(0);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // frame cycles through 0..10, eleven values, so the hint shows on frames 0 to 4 and 10 and
        // is hidden on frames 5 to 9.
        frame = frame < 10 ? frame + 1 : 0;
        if (frame % 10 < 5) {
            g.drawImage(hintImage, 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
        }

    }
}
