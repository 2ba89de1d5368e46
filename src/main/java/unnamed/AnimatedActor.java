/*
 * Moves an actor along a scripted path of diagonal steps and pauses, one step per throttled tick,
 * and leaves the drawing to a subclass. setX and setY fix the start point that the actor returns
 * to whenever its script runs out. setBaseIndex and the animation field pick which script row
 * runs, and setDelay holds the first move back for a number of calls. update only acts while done
 * is true, and advanceStep keeps the step position, the hold counter and the restart in line with
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimatedActor {
   public AnimatedSprite sprite;
   public Image image;
   public int animation = 0;
   /**
    * Rows per animation: the row used is baseIndex + animation * stride, so baseIndex 2 with
    * animation 1 runs row 7, {{2, 0}}.
    */
   private int stride = 5;
   int x = 30;
   int y = 30;
   private int startX;
   private int startY;
   private int baseIndex;
   private int scriptStep;
   private int holdCount;
   private int frameCounter;
   private int delayCounter;
   /**
    * update acts on one call in every frameDelay + 1 calls; 5 gives every sixth call.
    */
   int frameDelay = 5;
   /**
    * Each move shifts x by moveSpeed and y by moveSpeed / 2, so 2 gives steps of 2 across and 1 up
    * or down, a 2:1 diagonal.
    */
   private int moveSpeed = 2;
   public boolean done;
   public boolean holding;
   // Each step is {command, target}: 0-3 move in a direction until the target, 4 waits for target ticks.
   private int[][][] script = new int[][][]{{{3, 190}, {4, 20}, {3, 294}, {1, 220}, {2, 144}, {4, 30}, {2, 0}}, {{3, 189}, {1, 312}}, {{1, 95}, {4, 30}, {1, 110}, {4, 20}, {3, 399}}, {{2, 114}, {4, 30}, {1, 322}, {4, 30}, {3, 191}}, {{2, 326}, {4, 30}, {2, 218}, {1, 164}, {3, 218}, {4, 50}, {3, 400}}, {{1, 330}}, {{1, 330}}, {{2, 0}}, {{2, 0}}, {{3, 400}}, {{3, 400}}, {{0, 20}}, {{0, 20}}};

   public final void setX(int x) {
      this.x = x;
      this.startX = x;
   }

   public final void setY(int y) {
      this.y = y;
      this.startY = y;
   }

   public final void setBaseIndex(int baseIndex) {
      this.baseIndex = baseIndex;
   }

   public final void setDelay(int delay) {
      this.delayCounter = delay;
   }

   public abstract void draw(Graphics g, int offsetX, int offsetY, int col);

   public final void update() {
      // Nothing runs, not even the delay countdown, while done is false.
      if(this.done) {
         if(this.delayCounter > 0) {
            --this.delayCounter;
         } else {
            ++this.frameCounter;
            if(this.frameCounter > this.frameDelay) {
               this.frameCounter = 0;
               // Commands 0 and 1 stop on y, and 2 and 3 stop on x. The tick that finds the target
               // reached only advances the step and does not move. From x 30, {3, 190} takes 80
               // moving ticks to reach 190, then one more tick to advance.
               switch(this.script[this.baseIndex + this.animation * this.stride][this.scriptStep][0]) {
                  case 0:
                     if(this.y > this.script[this.baseIndex + this.animation * this.stride][this.scriptStep][1]) {
                        this.x += this.moveSpeed;
                        this.y -= this.moveSpeed / 2;
                     } else {
                        this.advanceStep();
                     }
                     break;
                  case 1:
                     if(this.y < this.script[this.baseIndex + this.animation * this.stride][this.scriptStep][1]) {
                        this.x -= this.moveSpeed;
                        this.y += this.moveSpeed / 2;
                     } else {
                        this.advanceStep();
                     }
                     break;
                  case 2:
                     if(this.x > this.script[this.baseIndex + this.animation * this.stride][this.scriptStep][1]) {
                        this.x -= this.moveSpeed;
                        this.y -= this.moveSpeed / 2;
                     } else {
                        this.advanceStep();
                     }
                     break;
                  case 3:
                     if(this.x < this.script[this.baseIndex + this.animation * this.stride][this.scriptStep][1]) {
                        this.x += this.moveSpeed;
                        this.y += this.moveSpeed / 2;
                     } else {
                        this.advanceStep();
                     }
                     break;
                  case 4:
                     // With {4, 20}, holdCount reaches 21 on the 21st tick, which clears holding
                     // and advances, so the pause lasts 21 ticks.
                     ++this.holdCount;
                     this.holding = true;
                     if(this.holdCount > this.script[this.baseIndex + this.animation * this.stride][this.scriptStep][1]) {
                        this.holding = false;
                        this.advanceStep();
                     }
               }
            }

         }
      }
   }

   /**
    * Moves to the next step and clears the hold count. Past the last step of the row it restarts
    * the row from the positions given to setX and setY and leaves done true, so the script loops.
    */
   private void advanceStep() {
      ++this.scriptStep;
      this.holdCount = 0;
      if(this.scriptStep > this.script[this.baseIndex + this.animation * this.stride].length - 1) {
         this.done = true;
         this.scriptStep = 0;
         this.x = this.startX;
         this.y = this.startY;
         // Animation 0 speeds up after its first full pass: frameDelay 2 acts on every third call.
         if(this.animation == 0) {
            this.frameDelay = 2;
         }
      }

   }
}
