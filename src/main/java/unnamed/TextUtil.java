/*
 * String helpers for the dialog: split cuts text at a separator, and wrapText breaks text into
 * lines that fit a pixel width, using the font's measurements.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {
   public static String[] split(String text, String separator) {
      Vector parts = new Vector();
      int start = 0;

      // Every separator ends a piece, empty pieces included, and the tail is always added, so the
      // result has at least one element: split("a~~b", "~") gives "a", "", "b".
      for(int index = text.indexOf(separator); index < text.length() && index != -1; index = text.indexOf(separator, index + separator.length())) {
         parts.addElement(text.substring(start, index));
         start = index + separator.length();
      }

      // The tail after the last separator.
      parts.addElement(text.substring(start));
      String[] result = new String[parts.size()];

      for(int i = 0; i < parts.size(); ++i) {
         result[i] = (String)parts.elementAt(i);
      }

      return result;
   }

   // Breaks text into lines no wider than maxWidth, also breaking at the separator.
   public static Vector wrapText(String text, Font font, int maxWidth, String separator) {
      Vector result = new Vector();
      String rest = text;
      int end = 0;
      boolean endsWithSeparator = false;

      while(!rest.equals("")) {
         // Grows the line one character at a time while the first end + 1 characters fit. end == 0
         // lets a line take at least one character even when that character is too wide. With
         // 12-pixel characters and a width of 200, the check fails at 17 characters, which gives a
         // line of 16.
         while(end == 0 || font.substringWidth(rest, 0, end + 1) <= maxWidth) {
            if(!separator.equals("")) {
               // Only one character is compared, so only a one-character separator can end a line
               // early; it is consumed but left out of the line.
               if(rest.substring(end, end + 1).equals(separator)) {
                  ++end;
                  endsWithSeparator = true;
                  break;
               }

               endsWithSeparator = false;
            }

            ++end;
            if(end >= rest.length()) {
               break;
            }
         }

         result.addElement(endsWithSeparator?rest.substring(0, end - 1):rest.substring(0, end));
         if(end >= rest.length()) {
            rest = "";
         } else {
            rest = rest.substring(end);
         }

         end = 0;
      }

      return result;
   }
}
