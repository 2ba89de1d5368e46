package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A frame animation cut from one png. The .sprite file holds two "key:value" lines: frames, the
 * rectangles x,y,w,h of the png separated by ';', and actions, each a ','-list of frame numbers,
 * separated by ';'. Frames are drawn centred on the given point.
 */
public final class AnimatedSprite {
    private Image image;
    private int[][] frames;
    private int[][] actions;
    private int action;
    private int frame;
    private int posX;
    private int posY;

    /**
     * The two tables are parsed before the png is loaded, so a malformed number in the .sprite
     * file fails with NumberFormatException and no image is loaded.
     */
    public AnimatedSprite(String spriteFile, String pngFile) throws IOException {
        ColonConfig data = new ColonConfig(spriteFile);
        frames = parse(data.getValue("frames"));
        actions = parse(data.getValue("actions"));
        image = Image.createImage(pngFile);
    }

    /**
     * Shares the image and tables of another sprite, with its own action, frame and position.
     */
    public AnimatedSprite(AnimatedSprite other) {
        image = other.image;
        frames = other.frames;
        actions = other.actions;
    }

    /**
     * "0,0,16,16;16,0,16,16" becomes {{0,0,16,16},{16,0,16,16}}. Rows may differ in length.
     */
    private static int[][] parse(String text) {
        String[] parts = TextUtil.split(text.trim(), ";");
        int[][] table = new int[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] values = TextUtil.split(parts[i], ",");
            table[i] = new int[values.length];
            for (int j = 0; j < values.length; j++) {
                table[i][j] = Integer.parseInt(values[j].trim());
            }
        }
        return table;
    }

    // Setting the running action again does not restart it.
    public final void setAction(int action) {
        if (this.action != action) {
            this.action = action;
            frame = 0;
        }
    }

    /**
     * The frame is not range-checked. paint throws ArrayIndexOutOfBoundsException unless the frame
     * is below getFrameCount().
     */
    public final void setFrame(int frame) {
        this.frame = frame;
    }

    public final int getFrame() {
        return frame;
    }

    public final int getFrameCount() {
        return actions[action].length;
    }

    public final void nextFrame() {
        // Wraps around: with three frames it steps 0, 1, 2, 0.
        frame = frame < getFrameCount() - 1 ? frame + 1 : 0;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void paint(Graphics g) {
        paint(g, posX, posY);
    }

    public final void paint(Graphics g, int x, int y) {
        // An action lists indices into frames, not rectangles.
        int[] rect = frames[actions[action][frame]];
        g.drawRegion(image, rect[0], rect[1], rect[2], rect[3], Sprite.TRANS_NONE, x, y,
                Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * After release, paint and getFrameCount throw NullPointerException.
     */
    public final void release() {
        image = null;
        frames = null;
        actions = null;
    }
}
