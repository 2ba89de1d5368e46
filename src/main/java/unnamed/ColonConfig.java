/*
 * Loads a whole resource into memory as trimmed UTF-8 text and answers lookups of "key:value"
 * lines in it. The constructor does all the reading, so getValue only searches the stored string.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ColonConfig {
   private static InputStream stream = null;
   private String content;

   public ColonConfig(String path) {
      content = null;
      // The stream field is static, so each new instance replaces the stream held by the class.
      stream = this.getClass().getResourceAsStream(path);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      int read;
      try {
         // Copies the resource one byte at a time until read returns -1.
         for(read = 0; (read = stream.read()) != -1; buffer.write(read)) {
            ;
         }

         stream.close();
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      String text = null;

      try {
         text = new String(buffer.toByteArray(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
         ;
      }

      try {
         buffer.close();
      } catch (IOException e) {
         System.out.println(e.toString());
      }

      this.content = text.trim();
   }

   // Returns the rest of the line after "key:", or "" if the key is missing.
   public final String getValue(String key) {
      String text;
      if((text = this.content) == null && text == "") {
         return "";
      } else {
         // Takes the first place where "key:" appears, and the line end is searched from there,
         // trying "\r\n" before "\n". For "name:Bob\nage:3", getValue("age") finds start 9 and no
         // line break after it, and returns "3".
         int start = text.indexOf(key + ":");
         int end;
         if((end = text.indexOf("\r\n", start)) < 0 && (end = text.indexOf("\n", start)) < 0) {
            end = text.length();
         }

         if(start >= 0) {
            // The value starts just past the colon and keeps any spaces that follow it.
            return "" + text.substring(start + key.length() + 1, end);
         }

         return "";
      }
   }
}
