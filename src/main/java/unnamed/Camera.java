package unnamed;

/**
 * The view (x, y) of the 240x320 screen on the 400x400 map, and the pointer (cursorX, cursorY) in
 * map coordinates.
 */
public final class Camera {
    public int x;
    public int y;
    public int cursorX;
    public int cursorY;
    private int step = 4;
    // how close to the screen edge the pointer may come before the view follows it
    private int margin = 24;

    /**
     * -1 none, 0 up, 1 down, 2 left, 3 right.
     */
    public final void move(int dir) {
        switch (dir) {
            case 0:
                cursorY -= step;
                break;
            case 1:
                cursorY += step;
                break;
            case 2:
                cursorX -= step;
                break;
            case 3:
                cursorX += step;
                break;
            default:
                return;
        }
        // The pointer stays on the 0..400 map.
        cursorX = clamp(cursorX, 0, 400);
        cursorY = clamp(cursorY, 0, 400);
        // The view follows the pointer. Example: with x 0, a pointer at 220 passes 0 + 240 - 24 =
        // 216, so x becomes 220 - 240 + 24 = 4.
        if (cursorX < x + margin) {
            x = cursorX - margin;
        } else if (cursorX > x + 240 - margin) {
            x = cursorX - 240 + margin;
        }
        if (cursorY < y + margin) {
            y = cursorY - margin;
        } else if (cursorY > y + 320 - margin) {
            y = cursorY - 320 + margin;
        }
        // 400 - 240 = 160 and 400 - 320 = 80 keep the view on the map.
        x = clamp(x, 0, 160);
        y = clamp(y, 0, 80);
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }
}
