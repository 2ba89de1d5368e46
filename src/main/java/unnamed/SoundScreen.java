package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.Screen;

public final class SoundScreen extends GameMenu implements Screen {

    private Font font = FontHolder.font;
    private Image images[]; //所有图片数组

    /**
     * Shown before the main menu to choose whether sound is on.
     */
    public SoundScreen(){
        font.getHeight();

        try {
            images = new Image[2];
            images[0] = Image.createImage("/wenzi/shengyin.png");
            images[1] = Image.createImage("/wenzi/shengyin2.png");
        } catch (Exception e) {
            System.out.println("Load SwitchImage ERR!");
        }

        setSoftKeys(false, 0, 2);
    }


    //key回调
    public final void handleKey(int keyCode){
        switch(keyCode){
            // Right soft key turns sound off: volume 0 and soundOn false, which MainMenu checks
            // before playing music.
            case -7:
                GameMain.instance.sound.volume = 0;
                GameMain.instance.soundOn = false;
                // Starting the close here lets render finish the panel animation before switching.
                this.isOpen = false;
                this.isClosing = true;
                break;
            case -6:
                // Left soft key turns sound on at volume 20.
                GameMain.instance.sound.volume = 20;
                GameMain.instance.soundOn = true;
                this.isOpen = false;
                this.isClosing = true;
                break;
        }
    }

    public final void update(){

    }

    public final void render(Graphics graphics){
        //绘制底色
        graphics.setColor(66, 51, 49);
        graphics.fillRect(0, 0, 240, 320);



        drawPanel(graphics, 216,96);

        // Switches to screen 2 only after the closing frame is drawn, so the panel is never cut
        // off.
        if(this.isOpen && this.isClosing){
            this.isOpen = false;
            this.isClosing = false;
            //画完当前后切换状态
            GameMain.instance.switchScreen(2);
        }else if(this.isOpen){
            graphics.drawImage(images[0], 120, 155, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(images[1], 120, 155 + 10, Graphics.TOP | Graphics.HCENTER);
        }
        //绘制软键栏
        drawSoftKeyBar(graphics);
    }
}
