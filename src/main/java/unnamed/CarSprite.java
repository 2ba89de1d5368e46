package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A car on the map: drawn from its image, following the car scripts (animation 1).
 */
public final class CarSprite extends AnimatedActor {
    public CarSprite() {
        this.animation = 1;
    }

    public final void draw(Graphics g, int offsetX, int offsetY, int col) {
        // Like ItemCell, only drawn in the row band of its own y.
        if (col == (this.y - offsetY) / 24) {
            // Anchored bottom-centre, so (x, y) is the point where the car touches the ground.
            g.drawImage(this.image, this.x - offsetX, this.y - offsetY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
