/*
 * Holds one shared small plain system font and caches its pixel height for layout code.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontHolder {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight;

    static {
        fontHeight = font.getHeight();
    }
}
