/*
 * Plays a dialog loaded from a numbered resource, one text entry at a time, inside a speech
 * bubble. loadDialog queues the entries, and nextLine takes the head entry and resets the
 * per-entry drawing state. paint opens the bubble and types the text out two wrapped lines at a
 * time. update, called on each input, completes the typing, turns the page or moves to the next
 * entry, and returns true once the queue is empty. Images are loaded lazily inside paint.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScreen {
   private String currentText;
   /**
    * -1 means no dialog is loaded, so any id passed to loadDialog is loaded afresh.
    */
   private int dialogId = -1;
   private EqualsConfig dialogFile;
   private Vector lines;
   private int emoteIndex;
   /**
    * Set per entry by its prefix: -1 or more draws the typed dialog at the bottom, and anything
    * lower draws plain text higher up. It keeps its last value for entries without a prefix.
    */
   private int layout;
   private Vector wrappedLines;
   private int lineCount;
   /**
    * Index in wrappedLines of the top line of the current two-line page.
    */
   private int firstLine;
   boolean finished;
   private int emoteX;
   private int emoteY;
   private Image[] emoteImages;
   private int emoteFrame;
   private Image[] bubbleImages;
   /**
    * Half the width of the open bubble, centred on x 120; it grows by 20 per paint up to 120.
    */
   private int bubbleWidth;
   private boolean bubbleReady;
   private AnimatedSprite buttonSprite;
   /**
    * Characters revealed so far on the top line and on the bottom line of the page.
    */
   private int[] charsShown = new int[2];
   private boolean firstLineDone;
   private boolean lineDone;
   private Image avatar;
   private int avatarX;
   private int avatarWidth;

   public final void loadDialog(int id) {
      this.finished = false;
      // The same id only reloads after the previous run has finished and update has reset dialogId
      // to -1.
      if(this.dialogId != id) {
         this.dialogId = id;
         this.dialogFile = new EqualsConfig("/dialog/" + this.dialogId + ".bin");
         String text;
         // getValue returns "" for a missing key, which takes the fallback text.
         if((text = this.dialogFile.getValue("d")).equals("")) {
            text = "无对话！";
         }

         System.out.println("strRead=" + text);
         // Entries are separated by "~". Blank ones are dropped and the rest are appended to
         // lines, which is created on first use.
         String[] parts = TextUtil.split(text, "~");

         for(int i = 0; i < parts.length; ++i) {
            String part = parts[i];
            if(this.lines == null) {
               this.lines = new Vector();
            }

            if(part != null && part.trim().length() > 0) {
               this.lines.addElement(part);
            }
         }

         // The first entry is taken at once; if no entry survived, currentText is null and paint
         // draws nothing.
         this.currentText = this.nextLine();
      }

   }

   private void resetState() {
      this.firstLineDone = false;
      this.charsShown = new int[2];
      this.wrappedLines = null;
      this.lineDone = false;
   }

   /**
    * Removes the head of the queue and returns its text, or returns null when the queue is empty,
    * which update treats as the end of the dialog. It also clears the page, the avatar, the emote
    * images and the bubble, so each entry opens its bubble again.
    */
   private String nextLine() {
      String line = null;
      this.resetState();
      this.firstLine = 0;
      this.avatar = null;
      this.emoteImages = null;
      this.bubbleReady = false;
      this.bubbleWidth = 0;
      if(this.lines != null && this.lines.size() > 0) {
         // An entry may be prefixed as "layout^emote^text".
         String[] fields;
         // A string is only read as a prefix when it splits into more than two fields by "^";
         // fields 0 and 1 must then be integers or parseInt throws.
         if((fields = TextUtil.split(line = (String)this.lines.elementAt(0), "^")).length > 2) {
            this.layout = Integer.parseInt(fields[0]);
            this.emoteIndex = Integer.parseInt(fields[1]);
            this.emoteIndex = -1;
            line = fields[2];
         }

         this.lines.removeElementAt(0);
      }

      return line;
   }

   public final void paint(Graphics g) {
      if(this.currentText != null) {
         // An emote is drawn alone, instead of the text, for 31 paints; after that emoteIndex is
         // cleared and the text starts.
         if(this.emoteIndex >= 0) {
            try {
               if(this.emoteImages == null) {
                  this.emoteImages = new Image[2];
                  this.emoteImages[0] = Image.createImage("/dia/fuhao.png");
                  this.emoteImages[1] = Image.createImage("/dia/fuhao" + this.emoteIndex + ".png");
                  this.emoteX = 50;
                  this.emoteY = 50;
                  this.emoteFrame = 0;
               }

               g.drawImage(this.emoteImages[0], this.emoteX, this.emoteY, Graphics.TOP | Graphics.LEFT);
               g.drawImage(this.emoteImages[1], this.emoteX + 12, this.emoteY + 8, Graphics.VCENTER | Graphics.HCENTER);
               ++this.emoteFrame;
               if(this.emoteFrame > 30) {
                  this.emoteFrame = 0;
                  this.emoteIndex = -1;
               }
            } catch (Exception e) {
               ;
            }

         } else {
            if(this.wrappedLines == null) {
               // The text is wrapped to 200 pixels once per page, because resetState clears
               // wrappedLines.
               this.wrappedLines = TextUtil.wrapText(this.currentText, FontHolder.font, 200, "~");
               this.lineCount = this.wrappedLines.size();
            }

            // Resets the clip to the full 240 by 320 area before drawing.
            g.setClip(0, 0, 240, 320);
            if(this.layout >= -1) {
               this.drawDialogText(g);
            } else {
               this.drawPlainText(g);
            }
         }
      }
   }

   // Advances the dialog; returns true once the whole dialog has been shown.
   public final boolean update() {
      this.finished = false;
      // Input is ignored until the bubble has fully opened.
      if(!this.bubbleReady) {
         return false;
      } else {
         // The first input on a page only completes the typing, setting lineDone so that the whole
         // page is drawn.
         if(!this.lineDone) {
            this.lineDone = true;
         } else {
            // Pages move two lines at a time. With 5 wrapped lines the top lines are 0, 2 and 4,
            // and the input on the page at 4 moves to the next entry because 4 < 3 fails.
            if(this.firstLine < this.lineCount - 2) {
               this.firstLine += 2;
               this.resetState();
            } else {
               this.currentText = this.nextLine();
               if(this.currentText == null) {
                  this.finished = true;
                  this.dialogId = -1;
               }
            }
         }

         return this.finished;
      }
   }

   private void drawBubble(Graphics g, int y) {
      if(this.bubbleImages == null) {
         try {
            this.bubbleImages = new Image[3];
            this.bubbleImages[0] = Image.createImage("/dia/duihua0.png");
            this.bubbleImages[1] = Image.createImage("/dia/duihua1.png");
            this.bubbleImages[2] = Image.createImage("/dia/duihua2.png");
            this.buttonSprite = new AnimatedSprite("/spx/anjian.sprite", "/spx/anjian.png");
         } catch (IOException e) {
            ;
         }
      }

      // The middle tile is drawn once per pixel column across the full width, then the end caps on
      // either side; all of them are anchored by their bottom edge on y.
      for(int i = 0; i < this.bubbleWidth << 1; ++i) {
         g.drawImage(this.bubbleImages[1], 120 - this.bubbleWidth + i, y, Graphics.BOTTOM | Graphics.LEFT);
      }

      g.drawImage(this.bubbleImages[0], 120 - this.bubbleWidth, y, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(this.bubbleImages[2], 120 + this.bubbleWidth, y, Graphics.BOTTOM | Graphics.RIGHT);
      this.bubbleWidth += 20;
      // Starting from 0, the width reads 20, 40, 60, 80 and 100 after the first five paints. The
      // sixth paint pushes it past 100, which snaps it to 120 and marks the bubble ready.
      if(this.bubbleWidth >= 101) {
         this.bubbleWidth = 120;
         this.bubbleReady = true;
      }

      // The key prompt sprite in the bottom right corner animates only once the page is fully
      // typed.
      if(this.bubbleReady && this.lineDone) {
         this.buttonSprite.paint(g, 227, 307);
         this.buttonSprite.nextFrame();
      }

   }

   private void drawDialogText(Graphics g) {
      if(this.bubbleReady) {
         if(this.avatar == null) {
            try {
               this.avatar = Image.createImage("/menu/touxiang.png");
               this.avatarWidth = this.avatar.getWidth();
               this.avatarX = 0;
            } catch (IOException e) {
               ;
            }
         }

         // The avatar slides in from the right edge by 20 pixels per paint until its whole width
         // is on screen.
         g.drawImage(this.avatar, 240 - this.avatarX, 270, Graphics.BOTTOM | Graphics.LEFT);
         this.avatarX += 20;
         if(this.avatarX > this.avatarWidth) {
            this.avatarX = this.avatarWidth;
         }
      }

      this.drawBubble(g, 320);
      if(this.bubbleReady) {
         // 16777215 is 0xFFFFFF, white.
         g.setColor(16777215);

         // The two page lines sit at y 274 and 297. Typing reveals one character per paint on the
         // top line, then on the bottom line once the top line is done. lineDone is set when the
         // bottom line is complete or when the page has no bottom line.
         for(int line = this.firstLine; line < this.firstLine + 2; ++line) {
            if(line < this.lineCount) {
               String text = this.wrappedLines.elementAt(line) + "";
               g.drawString(this.lineDone?text:text.substring(0, this.charsShown[line - this.firstLine]), 10, 274 + 23 * (line - this.firstLine), Graphics.TOP | Graphics.LEFT);
               int colon;
               // The speaker name before the colon is drawn highlighted.
               if(line == 0 && (colon = text.indexOf("：")) > 0) {
                  g.setColor(255, 228, 47);
                  g.drawString(text.substring(0, colon).substring(0, this.charsShown[line - this.firstLine] < colon?this.charsShown[line - this.firstLine]:colon), 10, 274 + 23 * (line - this.firstLine), Graphics.TOP | Graphics.LEFT);
                  g.setColor(16777215);
               }

               if(line == this.firstLine) {
                  if(this.charsShown[0] < text.length()) {
                     ++this.charsShown[0];
                  } else {
                     this.firstLineDone = true;
                  }
               } else if(this.firstLineDone) {
                  if(this.charsShown[1] < text.length()) {
                     ++this.charsShown[1];
                  } else {
                     this.lineDone = true;
                  }
               }
            } else if(this.firstLineDone && line == this.firstLine + 1) {
               this.lineDone = true;
            }
         }
      }

   }

   /**
    * Draws the bubble higher, at 183, and shows the page lines at y 137 and 160 all at once. There
    * is no typing here, so lineDone is set only by update.
    */
   private void drawPlainText(Graphics g) {
      this.drawBubble(g, 183);
      if(this.bubbleReady) {
         g.setColor(16777215);

         for(int line = this.firstLine; line < this.firstLine + 2; ++line) {
            if(line < this.lineCount) {
               String text = this.wrappedLines.elementAt(line) + "";
               g.drawString(text, 10, 137 + 23 * (line - this.firstLine), Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }
}
