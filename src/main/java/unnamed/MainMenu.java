package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.Screen;

public final class MainMenu extends GameMenu implements Screen {

    /**
     * Each state except 0 shows a panel; render returns to 0 once the panel finishes closing.
     */
    private int state = 0;   //0主菜单 1设置 2帮助 3关于 4退出

    private String[] menuItems = new String[]{"新游戏", "继续游戏", "设置", "帮助", "关于", "退出"};
    private int selectedIndex;  //主菜单的选项index

    private Font font = FontHolder.font;
    private int cameraX, cameraY;  //相机位置


    /**
     * Three groups of three points; index 0..2 selects one point from each group via index,
     * index+3 and index+6.
     */
    private int[][] positions = {//动画改变位置数组
            {32, 32}, {172 - 45, 33}, {172 - 55, 92},
            {88, 84}, {231 - 197, 85}, {243 - 200, 100 - 58},
            {193 - 43, 93 - 56}, {218 - 43, 152 - 56}, {172 - 43, 100 - 57}};

    private int frameCount;  //分帧绘制

    /**
     * Eight-step bounce for the up and down arrows, indexed by index.
     */
    private int[] offsets = new int[]{0, 0, 1, 1, 2, 2, 1, 1};  //箭头上下浮动的偏移量
    /**
     * Shared by the arrow bounce and the title sprite points; it only reaches 0..2, so offsets
     * 3..7 are never used.
     */
    private int index;

    private int offX;  //背景滚动

    private Image images[]; //所有图片数组
    private AnimatedSprite sprite; //精灵动画

    private Vector cars; //场景中的动画对象集合
    private AnimatedActor currentCar;

    public MainMenu() {
        font.getHeight();
        cameraX = 93;
        cameraY = 10;
        cars = new Vector();

        // Only the map, background and arrows load now; the rest loads on render frames 1 and 2 to
        // spread the cost.
        loadImages(0);

        setSoftKeys(false, 0, 1);

        if (GameMain.instance.soundOn) {
            GameMain.instance.sound.playMusic(0);
        }

    }


    //key回调
    public final void handleKey(int keyCode) {
        // While a message shows, keys go to the message and never reach the menu.
        if (messageVisible) {//优先级大于菜单
            if (hasMessage) {
                handleHelpKey(keyCode);
            } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 ||
                    keyCode == -6 ||
                    keyCode == -7) {
                // Zeroing the timer dismisses a plain message.
                messageTimer = 0;
                return;
            }
        } else

            switch (state) {
                case 0:
                    switch (keyCode) {
                        case -4:
                        case -2:
                            // Down wraps from the last item to the first; up below wraps the other
                            // way.
                            selectedIndex = (selectedIndex < menuItems.length - 1) ? selectedIndex + 1 : 0;
                            break;
                        case -3:
                        case -1:
                            selectedIndex = (selectedIndex > 0) ? selectedIndex - 1 : menuItems.length - 1;
                            break;
                        case -6:
                        case -5:
                            switch (selectedIndex) {
                                case 0:  //新游戏
                                    // Drops the menu images before switching so they can be
                                    // collected.
                                    images = null;
                                    if (GameMain.instance.soundOn) {
                                        GameMain.instance.sound.stopMusic();
                                    }

                                    GameMain.instance.switchScreen(7);  //切换到城市
                                    break;
                                case 1:  //继续游戏

                                    // Continue needs save record 1; without it a message shows and
                                    // the menu stays.
                                    if (!GameMain.instance.isRecordUsed(1)) {
                                        //没有存档
                                        showMessageAt(21);
                                    } else {
                                        GameMain.instance.continueSaved = true;
                                        images = null;

                                        if (GameMain.instance.soundOn) {
                                            GameMain.instance.sound.stopMusic();
                                        }
                                        GameMain.instance.switchScreen(7);  //切换到城市
                                    }

                                    break;

                                case 2: //设置
                                    state = 1;
                                    setSoftKeys(true, 0, 1);
                                    break;
                                case 3: //帮助
                                    state = 2;
                                    setSoftKeys(true, 0, 1);
                                    break;
                                case 4://关于
                                    state = 3;
                                    setSoftKeys(true, 0, 1);
                                    break;
                                case 5: //退出
                                    state = 4;
                                    setSoftKeys(true, 0, 1);
                                    break;
                            }
                            break;
                    }
                    break;
                case 1:  //设置
                    handleSettingsKey(keyCode);
                    break;
                case 2://帮助
                    handleHelpKey(keyCode);
                    break;
                case 3: //关于
                    switch (keyCode) {
                        case -7:
                            isClosing = true;
                            isOpen = false;
                            setSoftKeys(true, -1, 1);
                            break;
                        case -5:
                        case Canvas.KEY_NUM5:
                            // aboutScrollMode picks the scroll mode of the about text: 0 slow
                            // up, 2 fast up, 1 back down.
                            aboutScrollMode = 1;
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            aboutScrollMode = 2;
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            aboutScrollMode = 1;
                            break;
                        // Release restores the default slow scroll.
                        case 1000:
                            aboutScrollMode = 0;
                            break;
                    }
                    break;
                case 4://退出
                    switch (keyCode) {
                        case -7:
                            isClosing = true;
                            isOpen = false;
                            setSoftKeys(true, 0, 1);
                            break;
                        case -6:
                            // Stops music and detaches the screen before notifyDestroyed so no
                            // frame draws after exit.
                            GameMain.instance.sound.stopMusic();
                            GameMain.instance.canvas.setScreen(null);
                            GameMain.instance.midlet.notifyDestroyed();
                            break;
                    }
                    break;


            }
    }

    public final void update() {

    }

    public final void render(Graphics graphics) {
        // Staged loading: frame 1 loads menu items, frame 2 loads scene art and sprites.
        if (frameCount == 1) {
            loadImages(1);
        }
        if (frameCount == 2) {
            loadImages(2);
        }

        frameCount++;


        // Background is fixed at the camera offset; the camera is never moved here.
        graphics.drawImage(images[15], -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);


        //绘制地图
        graphics.setClip(0, 0, 240, 12 * 6);

        // Tiles start at -1 and offX runs 0..25, so the 24-pixel tiles always cover the strip
        // while scrolling diagonally.
        for (int i = -1; i < 11; i++) {
            for (int j = -1; j < 3; j++) {
                graphics.drawImage(images[14], i * 24 + offX, j * 24 + offX, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Bottom strip mirrors the top: 72 pixels high ending at 320.
        graphics.setClip(0, 320 - 12 * 6, 240, 72);

        for (int i = -1; i < 11; i++) {
            for (int j = -1; j < 3; j++) {
                graphics.drawImage(images[14], i * 24 + offX, 320 - 72 + j * 24 + offX, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The reset after 24 makes the scroll seamless one tile at a time.
        offX++;
        if (offX > 24) {
            offX = 0;
        }

        graphics.setClip(0, 0, 240, 320);


        //分隔线
        graphics.setColor(255, 125, 47);
        graphics.fillRect(0, 69, 240, 1);
        graphics.fillRect(0, 250, 240, 1);


        graphics.setColor(101, 48, 59);
        graphics.fillRect(0, 70, 240, 1);
        graphics.fillRect(0, 249, 240, 1);


        graphics.setColor(0xfffff7d4);
        graphics.fillRect(0, 71, 240, 1);
        graphics.fillRect(0, 248, 240, 1);


        //绘制建筑和汽车
        if (images[20] != null) {
            graphics.setClip(0, 6 * 12, 240, 320 - 144);
            graphics.drawImage(images[20], 220 - cameraX, 198 - cameraY, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(images[19], 111 - cameraX, 252 - cameraY, Graphics.BOTTOM | Graphics.HCENTER);


            // Layers -5..14 are drawn in order so actors overlap by depth; update runs once per
            // frame, on layer 0.
            for (int j = -5; j < 15; j++) {
                for (int i = 0; i < cars.size(); i++) {
                    currentCar = (AnimatedActor) cars.elementAt(i);
                    currentCar.draw(graphics, cameraX, cameraY, j);
                    if (j == 0) {
                        currentCar.update();
                    }
                }
            }

            graphics.drawImage(images[18], 343 - cameraX, 256 - cameraY, Graphics.BOTTOM | Graphics.HCENTER);

            graphics.setClip(0, 0, 240, 320);
        }


        switch (state) {
            case 0://主菜单
                if (images[16] != null) {
                    //绘制菜单项
                    for (int i = -1; i < 2; i++) {
                        if (i == 0) {
                            graphics.drawImage(images[16], 120, 154 + 130, Graphics.HCENTER | Graphics.VCENTER);
                            // Selected item uses its highlighted image at index selected+7, since
                            // images 7..12 hold that set.
                            graphics.drawImage(images[(menuItems.length + selectedIndex) % menuItems.length + 1 + menuItems.length], 120, 154 + 130, Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            graphics.drawImage(images[17], 120, 154 + 130 + i * 18, Graphics.HCENTER | Graphics.VCENTER);
                            // Adding menuItems.length keeps the modulo non-negative when i is -1
                            // at the first item.
                            graphics.drawImage(images[(menuItems.length + selectedIndex + i) % menuItems.length], 120, 154 + 130 + i * 18, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }

                    //绘制箭头提示
                    graphics.drawImage(images[22], 120, 154 + 96 - offsets[index], Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(images[23], 120, 154 + 164 + offsets[index], Graphics.BOTTOM | Graphics.HCENTER);
                }

                //绘制标题闪电精灵
                if (images[24] != null) {
                    graphics.drawImage(images[24], 120, 72, Graphics.HCENTER | Graphics.VCENTER);
                    sprite.paint(graphics, positions[index][0], positions[index][1]);

                    sprite.paint(graphics, positions[index + 3][0], positions[index + 3][1]);

                    sprite.paint(graphics, positions[index + 6][0], positions[index + 6][1]);

                    sprite.nextFrame();
                    // Moves to the next point set each time the sprite reaches its last frame,
                    // cycling 0..2.
                    if (sprite.getFrame() == sprite.getFrameCount() - 1) {
                        if (index < 2) {
                            index++;
                        } else {
                            index = 0;
                        }
                    }
                }


                break;
            case 1:  //设置
                drawOptionMenu(graphics);
                // A closed panel's last frame is drawn first, then the menu returns to state 0.
                if (this.isOpen && this.isClosing) {
                    this.isOpen = false;
                    this.isClosing = false;
                    //画完当前后切换状态
                    state = 0;
                    setSoftKeys(false, 0, 1);
                }
                if (this.isOpen && !this.isClosing) {
                    setSoftKeys(false, 0, 1);
                }
                break;
            case 2://帮助
                drawHelpMenu(graphics);

                if (this.isOpen && this.isClosing) {
                    this.isOpen = false;
                    this.isClosing = false;

                    //画完当前后切换状态
                    state = 0;
                    setSoftKeys(false, 0, 1);
                }
                if (this.isOpen && !this.isClosing) {
                    setSoftKeys(false, 0, 1);
                }
                break;

            case 3://关于
            {
                drawPanel(graphics, 120, 128);
                // The about image and wrapped text load once when the panel opens and are dropped
                // on close.
                if(this.aboutImages == null) {
                    try {
                        this.aboutImages = new Image[1];
                        this.aboutImages[0] = Image.createImage("/zcd/x5.png");
                    } catch (Exception e) {
                        System.out.println("Load BGImage ERR!");
                    }
                    if(this.aboutLines == null) {
                        this.aboutLines = TextUtil.wrapText("非城勿扰梦幻都市~发行商：示例出版集团~开发商：样例工作室~客服电话：4001234567", FontHolder.font, 110, "~");
                        // Text starts 50 pixels below its top so it scrolls in.
                        this.aboutScroll = -50;
                    }
                }

                if (this.isOpen && this.isClosing) {
                    this.aboutImages = null;
                    aboutLines = null;
                    aboutScroll = -50;
                } else if (this.isOpen) {
                    graphics.drawImage(this.frameImages[8], 120, this.panelY - this.panelHeight / 2 - 5, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(this.aboutImages[0], 120, this.panelY - this.panelHeight / 2, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(101, 48, 59);
                    graphics.setClip(0, this.panelY - this.panelHeight / 2 + 18, 240, this.panelHeight - 18);
                    for(int i = 0; i < this.aboutLines.size(); i++) {
                        graphics.drawString((String)this.aboutLines.elementAt(i), 65, this.panelY - this.panelHeight / 2 + 18 + (FontHolder.fontHeight * i - this.aboutScroll), Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.aboutScrollMode == 0 || this.aboutScrollMode == 2) {
                        // Upward scroll moves aboutScrollMode+1 pixels a frame and wraps to -120
                        // after the last line passes.
                        if(this.aboutScroll < this.aboutLines.size() * FontHolder.fontHeight) {
                            this.aboutScroll += this.aboutScrollMode + 1;
                        } else {
                            this.aboutScroll = -120;
                        }
                    } else if (this.aboutScrollMode == 1){
                        // Downward scroll moves 3 pixels a frame and wraps to the end of the text.
                        if(this.aboutScroll > -120) {
                            this.aboutScroll -= 3;
                        } else {
                            this.aboutScroll = this.aboutLines.size() * FontHolder.fontHeight;
                        }
                    }
                }

                if(this.isOpen && this.isClosing){
                    this.isOpen = false;
                    this.isClosing = false;
                    //画完当前后切换状态
                    state = 0;
                    setSoftKeys(false, 0, 1);
                }
                if(this.isOpen && !this.isClosing){
                    setSoftKeys(false, -1, 1);
                }

            }
            break;
            case 4://退出
            {
                drawPanel(graphics, 120, 128);

                if(this.quitImages == null) {
                    try {
                        this.quitImages = new Image[2];
                        this.quitImages[0] = Image.createImage("/zcd/x6.png");
                        this.quitImages[1] = Image.createImage("/wenzi/tuichu.png");
                    } catch (Exception e) {
                        System.out.println("Load QuitImage ERR!");
                    }
                }

                // This state clears aboutImages, not quitImages, so the quit images stay loaded
                // after the first open.
                if (this.isOpen && this.isClosing) {
                    this.aboutImages = null;
                } else if (this.isOpen) {
                    graphics.drawImage(this.frameImages[8], 120, this.panelY - this.panelHeight / 2 - 5, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(this.quitImages[0], 120, this.panelY - this.panelHeight / 2, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(101, 48, 59);
                    graphics.drawImage(this.quitImages[1], 120, this.panelY + 10, Graphics.TOP | Graphics.HCENTER);
                }

                if(this.isOpen && this.isClosing){
                    this.isOpen = false;
                    this.isClosing = false;
                    //画完当前后切换状态
                    state = 0;
                    setSoftKeys(false, 0, 1);
                }
                if(this.isOpen && !this.isClosing){
                    setSoftKeys(false, 0, 1);
                }
            }
            break;



        }

        //绘制软键栏
        drawSoftKeyBar(graphics);


        if (messageVisible) {
            drawMessage(graphics);
        }

    }

    private void loadImages(int views) {
        try {
            if (views == 0) {
                images = new Image[25];
                images[14] = Image.createImage("/zcd/ditu.png");
                images[15] = Image.createImage("/bj/beijing.png");
                images[22] = Image.createImage("/zcd/up.png");
                images[23] = Image.createImage("/zcd/down.png");
            } else if (views == 1) {
                for (int i = 0; i < 6; i++) {
                    images[i] = Image.createImage("/zcd/z" + (i + 1) + ".png");
                    images[i + 7] = Image.createImage("/zcd/x" + (i + 1) + ".png");
                }
                images[16] = Image.createImage("/menu/jianzhukuang.png");
                images[17] = Image.createImage("/menu/jianzhukuang2.png");
            } else {

                images[18] = Image.createImage("/jz/3.png");
                images[19] = Image.createImage("/jz/0.png");
                images[20] = Image.createImage("/jz/2.png");

                images[21] = Image.createImage("/zs/qiche1.png");

                images[24] = Image.createImage("/zcd/biaoti.png");

                // Two cars on the same path; the second uses a delay of 90 so they are spaced
                // apart.
                addCarSprite(323, 165, 0, 0);
                addCarSprite(323, 165, 0, 90);

                sprite = new AnimatedSprite("/spx/shanshuo.sprite", "/spx/shanshuo.png");

            }
        } catch (Exception e) {
            System.out.println("Load MenuImage ERR!");
        }
    }

    /**
     * Position and base index are fixed here; only the delay differs between cars.
     */
    private void addCarSprite(int x, int y, int baseIndex, int delay) {
        currentCar = new CarSprite();
        currentCar.image = images[21];
        currentCar.setX(323);
        currentCar.setY(165);
        currentCar.setBaseIndex(0);
        currentCar.setDelay(delay);
        currentCar.done = true;
        cars.addElement(currentCar);
    }
}
