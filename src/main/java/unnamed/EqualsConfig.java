/*
 * Loads a whole resource into memory as trimmed UTF-8 text and answers lookups of "key=value"
 * lines in it; DialogScreen reads its "d" entry this way.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EqualsConfig {
   private static InputStream stream = null;
   private String content;

   public EqualsConfig(String path) {
      content = null;
      // The stream field is static, so each new instance replaces the stream held by the class.
      stream = this.getClass().getResourceAsStream(path);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      int read;
      try {
         for(read = 0; (read = stream.read()) != -1; buffer.write(read)) {
            ;
         }

         stream.close();
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      String text = "";

      // UnsupportedEncodingException is an IOException, so a failed decode is caught here and the
      // text stays empty.
      try {
         text = new String(buffer.toByteArray(), "UTF-8");
         buffer.close();
      } catch (IOException e) {
         System.out.println(e.toString());
      }

      this.content = text.trim();
   }

   // Returns the rest of the line after "key=", or "" if the key is missing.
   public final String getValue(String key) {
      String text;
      if((text = this.content) == null && text == "") {
         return "";
      } else {
         // For "a=1\r\nb=2", getValue("a") finds start 0 and the "\r\n" at 3, and returns "1".
         int start = text.indexOf(key + "=");
         int end;
         if((end = text.indexOf("\r\n", start)) < 0 && (end = text.indexOf("\n", start)) < 0) {
            end = text.length();
         }

         if(start >= 0) {
            return "" + text.substring(start + key.length() + 1, end);
         }

         return "";
      }
   }
}
