/*
 * Central controller that the MIDlet creates once: it binds the canvas to the display, starts the
 * canvas thread, swaps screens by numeric id, and keeps per-option purchase points saved in a
 * record store. The scores array has two halves of slotCount entries each. The first half holds
 * the points earned for each option and the second half holds the points each option requires.
 * isLocked compares the two halves for the cursor row. A successful purchase on the SMS screen
 * calls addScore, which applies the unlock to the CityGame screen if one exists and writes the
 * whole array to record 2.
 */
package unnamed;

import J2ME.MyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameMain {
    /**
     * Assigned only after switchScreen(0) has run, so it is still null while that first MenuScreen
     * is being constructed.
     */
    public static GameMain instance = null;
    public J2ME.GameCanvas canvas;
    public boolean continueSaved;
    MyMIDlet midlet;
    private Display display;
    public SoundManager sound;
    private MenuScreen introScreen;
    private SoundScreen soundScreen;
    private SplashScreen splashScreen;
    private MainMenu mainMenu;
    CityGame shopScreen;
    public RecordStoreWrapper recordStore;
    public boolean soundOn;
    public int infoMode = 1;
    private int slotCount = 7;
    /**
     * Fourteen ints in two halves: index i holds the points bought for option i and index i + 7
     * holds the points that option requires. initScores fills in the required values, and
     * loadScores may then overwrite all fourteen from record 2.
     */
    public int[] scores = new int[this.slotCount << 1];
    /**
     * Selected row. addScore, isLocked and SmsScreen also use it to pick the score slot, so it
     * must point at the option before a purchase starts.
     */
    int cursor;
    /**
     * Six rows, so moveUp and moveDown keep cursor in 0..5, although SmsScreen also handles a
     * cursor of 6.
     */
    private String[] menuItems = new String[]{"大富翁", "开启所有雇佣人员", "开启所有商品栏", "开启所有宣传", "开启所有商品", "开启社区图纸"};

    public GameMain(MyMIDlet m) {
        this.midlet = m;
        if (this.display == null) {
            this.display = Display.getDisplay(this.midlet);
        }

        if (this.canvas == null) {
            this.canvas = new J2ME.GameCanvas();
            // The canvas becomes the visible displayable and its loop starts on its own thread
            // before any screen is assigned.
            this.display.setCurrent(this.canvas);
            (new Thread(this.canvas)).start();
        }

        this.sound = new SoundManager();
        this.switchScreen(0);
        instance = this;
        // A missing store is created with two records that each hold "111", the marker that
        // isRecordUsed treats as never written.
        if (recordStoreExists("rmsNameFee")) {
            this.recordStore = new RecordStoreWrapper("rmsNameFee");
        } else {
            byte[] data = null;
            String initValue = "111";

            try {
                // Deleting a store that does not exist throws. The exception is ignored so that
                // creation goes ahead.
                RecordStore.deleteRecordStore("rmsNameFee");
            } catch (RecordStoreException e) {
            }

            this.recordStore = new RecordStoreWrapper("rmsNameFee");
            data = initValue.getBytes();
            this.recordStore.append(data, 0, data.length);
            data = initValue.getBytes();
            this.recordStore.append(data, 0, data.length);
        }

        // initScores must run first: it sets the default required points, and a saved record
        // replaces them in full.
        this.initScores();
        this.loadScores();
    }

    /**
     * Ids map to screens as follows: 0 menu intro, 1 sound, 2 splash, 3 main menu, 7 CityGame. Ids
     * 4 to 6 and any other id leave the current screen unchanged. Id 3 drops shopScreen, so
     * CityGame state is lost, while id 7 drops mainMenu; each of the two is rebuilt only if null.
     */
    public final void switchScreen(int id) {
        switch (id) {
            case 0:
                this.introScreen = new MenuScreen();
                this.canvas.setScreen(this.introScreen);
                break;
            case 1:
                this.introScreen = null;
                this.soundScreen = new SoundScreen();
                this.canvas.setScreen(this.soundScreen);
                break;
            case 2:
                this.soundScreen = null;
                this.splashScreen = new SplashScreen();
                this.canvas.setScreen(this.splashScreen);
                break;
            case 3:
                this.splashScreen = null;
                this.shopScreen = null;
                if (this.mainMenu == null) {
                    this.mainMenu = new MainMenu();
                }

                this.canvas.setScreen(this.mainMenu);
                break;
            case 4:
            case 5:
            case 6:
            default:
                break;
            case 7:
                this.mainMenu = null;
                if (this.shopScreen == null) {
                    this.shopScreen = new CityGame();
                }

                this.canvas.setScreen(this.shopScreen);
        }

    }

    /**
     * Opens the store without creating it. Only RecordStoreNotFoundException gives false, and any
     * other failure still reports true. If opening fails, store stays null and the exception from
     * closing it is swallowed.
     */
    private static boolean recordStoreExists(String str) {
        boolean flag = true;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(str, false);
        } catch (RecordStoreNotFoundException e) {
            flag = false;
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

        }

        return flag;
    }

    // A record still holding the initial "111" has not been written yet
    public final boolean isRecordUsed(int recordId) {
        byte[] buffer = this.recordStore.read(recordId);
        // Decoded with the platform default encoding. Any content other than exactly "111", saved
        // score bytes included, counts as used.
        String str = new String(buffer, 0, buffer.length);
        return !str.equals("111");
    }

    /**
     * Panel height is (fontHeight + 2) << 3 because shift binds looser than +. With fontHeight 12
     * that gives 14 * 8 = 112 pixels. Rows start at y 78 and step by fontHeight + 2. The selected
     * row is drawn red (0xFF0000) and the rest white.
     */
    public final void paintMenu(Graphics g) {
        g.setColor(40, 125, 106);
        g.fillRect(60, 70, 120, FontHolder.fontHeight + 2 << 3);
        g.setColor(211, 108, 6);
        g.drawRect(60, 70, 120, FontHolder.fontHeight + 2 << 3);
        g.setColor(134, 53, 0);
        g.drawRect(61, 71, 118, (FontHolder.fontHeight + 2 << 3) - 2);
        g.setColor(233, 226, 38);
        g.drawString("确定", 63, 70 + (FontHolder.fontHeight + 2 << 3) - 3, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 177, 70 + (FontHolder.fontHeight + 2 << 3) - 3, Graphics.BOTTOM | Graphics.RIGHT);

        for(int i = 0; i < this.menuItems.length; ++i) {
            if (this.cursor == i) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }

            g.drawString(this.menuItems[i], 120, 78 + (FontHolder.fontHeight + 2) * i, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Wraps from the first row to the last so the cursor stays within the menu rows.
     */
    public final void moveUp() {
        if (this.cursor > 0) {
            --this.cursor;
        } else {
            this.cursor = this.menuItems.length - 1;
        }

    }

    /**
     * Wraps from the last row back to row 0.
     */
    public final void moveDown() {
        if (this.cursor < this.menuItems.length - 1) {
            ++this.cursor;
        } else {
            this.cursor = 0;
        }

    }

    /**
     * An option stays locked while its earned points are below its required points. For example,
     * cursor 6 requires scores[13] = 2, so it unlocks once scores[6] reaches 2.
     */
    public final boolean isLocked() {
        return this.scores[this.cursor] < this.scores[this.cursor + this.scores.length / 2];
    }

    /**
     * Row 0 can be bought again and again: once unlocked, its points reset to 0, which locks it
     * before the SMS screen opens. For other rows that are already unlocked, message 42 is shown
     * on shopScreen instead, which requires shopScreen to be set.
     */
    public final void select() {
        if (this.cursor == 0) {
            if (!this.isLocked()) {
                this.scores[this.cursor] = 0;
            }
        } else if (!this.isLocked()) {
            this.shopScreen.showMessageAt(42);
            return;
        }

        SmsScreen screen = new SmsScreen();
        this.canvas.setScreen(screen);
    }

    /**
     * Adds the bought points to the cursor's slot. If that unlocks the option and a CityGame
     * exists, the option's effect is applied and the frame images are reloaded.
     */
    public final void addScore(int points) {
        this.scores[this.cursor] += points;
        if (this.shopScreen != null && !this.isLocked()) {
            // Effects by option: 0 adds 10000 money; 1, 3 and 5 turn entries equal to 1 into 0 in
            // their arrays; 2 sets shelfCount to 3; 4 sets every product count to 5. Cursor 6 has
            // no case here.
            switch (this.cursor) {
                case 0:
                    this.shopScreen.money += 10000;
                    break;
                case 1:
                    for(int i = 0; i < this.shopScreen.staffTimers.length; ++i) {
                        for(int j = 0; j < this.shopScreen.staffTimers[i].length; ++j) {
                            if (this.shopScreen.staffTimers[i][j] == 1) {
                                this.shopScreen.staffTimers[i][j] = 0;
                            }
                        }
                    }
                    break;
                case 2:
                    this.shopScreen.shelfCount = 3;
                    break;
                case 3:
                    for(int i = 0; i < this.shopScreen.campaignLocked.length; ++i) {
                        if (this.shopScreen.campaignLocked[i] == 1) {
                            this.shopScreen.campaignLocked[i] = 0;
                        }
                    }
                    break;
                case 4:
                    for(int i = 0; i < this.shopScreen.productCounts.length; ++i) {
                        this.shopScreen.productCounts[i] = 5;
                    }
                    break;
                case 5:
                    for(int i = 0; i < this.shopScreen.buildingLevels.length; ++i) {
                        if (this.shopScreen.buildingLevels[i] == 1) {
                            this.shopScreen.buildingLevels[i] = 0;
                        }
                    }
            }

            this.shopScreen.loadFrameImages();
        }

        // Saved even when there is no shop screen. The fourteen ints are written big-endian, 56
        // bytes, to record 2, and any failure is only printed.
        ByteArrayOutputStream baos = null;

        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int i;
            for(i = 0; i < this.scores.length; ++i) {
                dos.writeInt(this.scores[i]);
            }

            byte[] data = baos.toByteArray();
            this.recordStore.write(2, data, 0, data.length);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads only when record 2 no longer holds the "111" marker. A record that is too short throws
     * EOFException, which is caught after the earlier slots have already been overwritten.
     */
    private void loadScores() {
        try {
            boolean used = this.isRecordUsed(2);
            if (used) {
                byte[] data = this.recordStore.read(2);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                int i;
                for(i = 0; i < this.scores.length; ++i) {
                    this.scores[i] = dis.readInt();
                }

                dis.close();
                bais.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Zeroes each first-half slot and re-adds its points through addScore. Unlocked options
     * therefore have their effects applied again to the current shopScreen, and the record is
     * rewritten. cursor is left at 6.
     */
    public final void replayScores() {
        for(int i = 0; i < this.scores.length / 2; ++i) {
            int points = this.scores[i];
            this.scores[i] = 0;
            this.cursor = i;
            this.addScore(points);
        }

    }

    /**
     * Every option requires 1 point except index 6, which requires 2; that value is stored at
     * index 13.
     */
    private void initScores() {
        for(int i = 0; i < this.slotCount; ++i) {
            this.scores[i + this.slotCount] = 1;
        }

        this.scores[this.slotCount - 1 + this.slotCount] = 2;
    }
}
