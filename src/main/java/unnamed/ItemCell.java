/*
 * Animated cell that paints and advances its sprite only when asked for the 24-pixel band that
 * contains its y, and freezes the frame while holding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemCell extends AnimatedActor {
    public ItemCell() {
        this.animation = 0;
        this.frameDelay = 2;
    }

    public final void draw(Graphics g, int offsetX, int offsetY, int col) {
        if (col == (this.y - offsetY) / 24) {
            this.sprite.paint(g, this.x - offsetX, this.y - offsetY);
            if (!this.holding) {
                this.sprite.nextFrame();
            }
        }

    }
}
