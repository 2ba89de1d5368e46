package unnamed;

import javax.microedition.lcdui.Font;

public final class FontHolder {
    /**
     * Shared font; fontHeight is read once so layout code need not query it each paint.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight;

    static {
        fontHeight = font.getHeight();
    }
}
