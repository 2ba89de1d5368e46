/*
 * Full-screen SMS purchase dialog for the option at GameMain's cursor, driven by a byte state: 1
 * shows the price, 0 shows sending, 2 an info error, 27 a failure, 29 a user cancel and 30 the
 * result. The OK key in state 1 or 30 starts a thread that calls runPurchase, which sets the next
 * state and credits points through GameMain.addScore on success. The constructor reads the fee and
 * entry fields from SmsConfig. Text is wrapped once into lines and kept until a key handler clears
 * it. The price and result views scroll it slowly each frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SmsScreen implements J2ME.Screen {
    /**
     * Starts at 1 so the first frame shows the price dialog. The purchase thread writes it and the
     * paint loop reads it.
     */
    private byte state = 1;
    /**
     * Raw key codes: -6 confirms and -7 cancels.
     */
    private int okKey = -6;
    private int cancelKey = -7;
    private Crypto codec = new Crypto();
    private int width = 240;
    private int height = 320;
    private Font font;
    private Vector lines;
    private int lineCount;
    private int lineHeight;
    private static final String[] optionNames;
    private static final String[] messages;

    /**
     * Set when the entry's third field starts with X or x. In that mode an extra first message
     * built from altKeys must succeed, which sets paid, before the charged message is sent.
     */
    private boolean altMode;
    private boolean paid;
    private int unitFee;
    /**
     * Pixel shift applied to the text lines, zero or negative; 0 puts the first line at y 5.
     */
    private int scrollOffset = 0;
    private boolean scrollingDown;
    /**
     * Frames since the last scroll turn. Scrolling moves only once it passes 150.
     */
    private int tickCount;
    /**
     * Required points for the option, from the second half of GameMain.scores. Dividing by unitFee
     * gives the message count.
     */
    private int totalFee;
    private int unitCount;
    private String serviceCode;
    private String[] keys;
    private String[] altKeys;

    public SmsScreen() {
        // MIDP constants: 64 is proportional face, 0 is plain style and 8 is small size.
        font = Font.getFont(64, 0, 8);
        lineHeight = font.getHeight();
        // This value serves both as the fee per message and as the points credited per successful
        // message.
        unitFee = SmsConfig.getVersion();
        keys = SmsConfig.getSmsEntry(unitFee);
        if (keys[2].indexOf("X") == 0 || keys[2].indexOf("x") == 0) {
            altMode = true;
            // Removes the marker character so keys[2] is passed on without it.
            keys[2] = keys[2].substring(1);
            altKeys = SmsConfig.getFreeEntry();
        }
        serviceCode = SmsConfig.getSmsDesc(unitFee);
    }

    /**
     * Keys are ignored in state 0 and in any state not listed. In state 2 only cancel leaves,
     * going to the main menu.
     */
    public final void handleKey(int keyCode) {
        switch (state) {
            case 1:
                this.onMenuKeyInput(keyCode);
                break;
            case 2:
                if (keyCode == cancelKey) {
                    GameMain.instance.switchScreen(3);
                }
                break;
            case 27:
                this.onFailureKeyInput(keyCode);
                break;
            case 29:
                this.onCancelKeyInput(keyCode);
                break;
            case 30:
                this.onResultKeyInput(keyCode);
        }
    }

    public final void update() {
    }

    /**
     * Clears the screen and draws a 4-pixel frame of nested blue rectangles (255 is 0x0000FF).
     * Each listed state's view then refills the whole screen.
     */
    public final void render(Graphics g) {
        int i1;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(255);
        for(i1 = 0; i1 < 4; ++i1) {
            g.drawRect(i1, i1, width - (i1 << 1), height - (i1 << 1));
        }

        g.setFont(font);
        switch (state) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                g.setColor(68, 69, 71);
                g.fillRect(0, height - 30, width, 15);
                g.setColor(24, 25, 27);
                g.fillRect(0, height - 15, width, 15);
                g.setColor(255, 255, 255);
                // Anchor 17 is TOP|HCENTER, 40 is BOTTOM|RIGHT, 36 is BOTTOM|LEFT and 20 is
                // TOP|LEFT.
                g.drawString("发送中...", width / 2, height / 2, 17);
                break;
            case 1:
                onPurchasePaint(g);
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                g.setColor(68, 69, 71);
                g.fillRect(0, height - 30, width, 15);
                g.setColor(24, 25, 27);
                g.fillRect(0, height - 15, width, 15);
                g.setColor(255, 255, 255);
                g.drawString("获取信息错误！", width / 2, height / 2, 17);
                g.drawString("确定", width - 5, height - 5, 40);
                break;
            case 27:
                this.onFailurePaint(g);
                break;
            case 29:
                this.onCancelPaint(g);
                break;
            case 30:
                this.onResultPaint(g);
        }
    }

    /**
     * OK sets state 0 before the thread starts so the sending view appears at once. Clearing lines
     * makes the next view rebuild its text. Cancel returns to the main menu for option 6 and to
     * CityGame for the others.
     */
    private void onMenuKeyInput(int keyCode) {
        if (keyCode == okKey) {
            state = 0;
            new PurchaseRetryThread(this).start();
            lines = null;
        } else if (keyCode == cancelKey) {
            lines = null;
            if (GameMain.instance.cursor == 6) {
                GameMain.instance.switchScreen(3);
            } else {
                GameMain.instance.switchScreen(7);
            }
        }
    }

    /**
     * Cancel returns to the price dialog. Because lines is cleared, that dialog rebuilds its text.
     */
    private void onFailureKeyInput(int keyCode) {
        if (keyCode == cancelKey) {
            state = 1;
            lines = null;
        }
    }

    /**
     * Cancel leaves for the main menu and resets state for a later purchase on this screen.
     */
    private void onCancelKeyInput(int keyCode) {
        if (keyCode == cancelKey) {
            state = 1;
            GameMain.instance.switchScreen(3);
        }
    }

    /**
     * OK buys again only while the option is still locked, that is, while more messages are
     * needed. Cancel returns to CityGame if one exists and to the main menu otherwise.
     */
    private void onResultKeyInput(int keyCode) {
        if (keyCode == okKey && GameMain.instance.isLocked()) {
            state = 0;
            new PurchaseThread(this).start();
            lines = null;
        }

        if (keyCode == cancelKey) {
            lines = null;
            if (GameMain.instance.shopScreen == null) {
                GameMain.instance.switchScreen(3);
            } else {
                GameMain.instance.switchScreen(7);
            }
        }
    }

    private void onResultPaint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(68, 69, 71);
        g.fillRect(0, height - 30, width, 15);
        g.setColor(24, 25, 27);
        g.fillRect(0, height - 15, width, 15);
        g.setColor(255, 255, 255);
        if (lines == null) {
            if (GameMain.instance.isLocked()) {
                totalFee = GameMain.instance.scores[GameMain.instance.scores.length / 2 + GameMain.instance.cursor];
                unitCount = GameMain.instance.scores[GameMain.instance.cursor];
                // Counts example, not altMode: unitFee 2, totalFee 4, unitCount 2 gives 4/2 = 2
                // messages in all, 2/2 = 1 sent, and 2 - 1 = 1 still needed. In altMode the free
                // message adds 1 to the total, and once paid it also adds 1 to the sent count.
                String sms = "短信点播，您将" + optionNames[GameMain.instance.cursor] + "，信息费" + unitFee + "元/条，共" + (totalFee / unitFee) + "条，合计" + totalFee + "元，不含通信费。点击“确定”开始享受服务，返回则不扣费。~" + serviceCode + "~" + messages[0] + (unitCount / unitFee + (paid ? 1 : 0)) + messages[1] + (totalFee / unitFee + (altMode ? 1 : 0) - unitCount / unitFee - (altMode && paid ? 1 : 0)) + (altMode ? messages[3] : messages[2]);
                lines = TextUtil.wrapText(sms, font, width - 10, "~");
            } else {
                lines = TextUtil.wrapText("您好，您已经购买成功，可以继续游戏，祝您游戏愉快！", font, width - 10, " ");
            }

            // Scrolling restarts from the top whenever the text is rebuilt.
            scrollOffset = 0;
            lineCount = lines.size();
        }

        if (GameMain.instance.isLocked()) {
            g.drawString("确定", 5, height - 5, 36);
        }

        g.drawString("返回", width - 5, height - 5, 40);
        // The clip keeps scrolled text out of the bottom 40 pixels where the soft-key bars are. It
        // is set after the labels so the labels stay visible.
        g.setClip(0, 0, width, height - 40);

        for(int i = 0; i < lineCount; ++i) {
            g.drawString((String)lines.elementAt(i), 5, i * (lineHeight + 1) + 5 + scrollOffset, 20);
        }

        // Scroll cycle: after 150 frames the text moves up 1 pixel per frame until its bottom
        // reaches height - 40. After another 150 frames it moves back down to offset 0. For
        // example, 20 lines of height 15 need 20 * 16 + 5 = 325 pixels, so scrolling stops at -45.
        ++tickCount;
        if (tickCount > 150) {
            if (scrollingDown) {
                if (scrollOffset < 0) {
                    ++scrollOffset;
                } else {
                    scrollingDown = false;
                    tickCount = 0;
                }
            } else if (lineCount * (lineHeight + 1) + 5 + scrollOffset > height - 40) {
                --scrollOffset;
            } else {
                scrollingDown = true;
                tickCount = 0;
            }
        }
    }

    private void onFailurePaint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(68, 69, 71);
        g.fillRect(0, height - 30, width, 15);
        g.setColor(24, 25, 27);
        g.fillRect(0, height - 15, width, 15);
        g.setColor(255, 255, 255);
        // The failure text is wrapped once and kept until cancel clears lines.
        if (lines == null) {
            lines = TextUtil.wrapText("短信发送不成功！", font, width - 10, " ");
            lineCount = lines.size();
        }

        for(int i = 0; i < lineCount; ++i) {
            g.drawString((String)lines.elementAt(i), 5, i * (lineHeight + 1) + 5, 20);
        }

        g.drawString("确定", width - 5, height - 5, 40);
    }

    private void onCancelPaint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(68, 69, 71);
        g.fillRect(0, height - 30, width, 15);
        g.setColor(24, 25, 27);
        g.fillRect(0, height - 15, width, 15);
        g.setColor(255, 255, 255);
        g.drawString("用户取消购买", width / 2, height / 2, 17);
        g.drawString("确定", width - 5, height - 5, 40);
    }

    /**
     * Same price text as the result view plus a support line. This view always shows the OK label
     * and does not reset scrollOffset when it rebuilds.
     */
    private void onPurchasePaint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(68, 69, 71);
        g.fillRect(0, height - 30, width, 15);
        g.setColor(24, 25, 27);
        g.fillRect(0, height - 15, width, 15);
        if (lines == null) {
            // Read on the first paint. State 1 is reached again after the free altMode message,
            // where paid now adds 1 to the sent count.
            totalFee = GameMain.instance.scores[GameMain.instance.scores.length / 2 + GameMain.instance.cursor];
            unitCount = GameMain.instance.scores[GameMain.instance.cursor];
            String sms = "短信点播，您将" + optionNames[GameMain.instance.cursor] + "，信息费" + unitFee + "元/条，共" + (totalFee / unitFee) + "条，合计" + totalFee + "元，不含通信费。点击“确定”开始享受服务，返回则不扣费，客服电话：4000000000。~" + serviceCode + "~" + messages[0] + (unitCount / unitFee + (paid ? 1 : 0)) + messages[1] + (totalFee / unitFee + (altMode ? 1 : 0) - unitCount / unitFee - (altMode && paid ? 1 : 0)) + (altMode ? messages[3] : messages[2]);
            lines = TextUtil.wrapText(sms, font, width - 10, "~");
            lineCount = lines.size();
        }

        g.setColor(255, 255, 255);
        g.drawString("确定", 5, height - 5, 36);
        g.drawString("返回", width - 5, height - 5, 40);
        g.setClip(0, 0, width, height - 40);

        for(int i = 0; i < lineCount; ++i) {
            g.drawString((String)lines.elementAt(i), 5, i * (lineHeight + 1) + 5 + scrollOffset, 20);
        }

        // Same scroll cycle as the result view.
        ++tickCount;
        if (tickCount > 150) {
            if (scrollingDown) {
                if (scrollOffset < 0) {
                    ++scrollOffset;
                } else {
                    scrollingDown = false;
                    tickCount = 0;
                }
            } else if (lineCount * (lineHeight + 1) + 5 + scrollOffset > height - 40) {
                --scrollOffset;
            } else {
                scrollingDown = true;
                tickCount = 0;
            }
        }
    }

    /**
     * Runs on a worker thread and chooses the arguments for Crypto.check. In altMode before paid
     * it uses altKeys with the gameId app property, "-" and totalFee. In altMode after paid it
     * uses keys[0] alone. Otherwise it uses keys[0], gameId and keys[1]. A first success in
     * altMode only sets paid and goes back to state 1. Any other success credits unitFee points
     * and shows the result view. A result other than 0 to 2 leaves state 0.
     */
    static void runPurchase(SmsScreen screen) {
        screen.state = 0;
        String gameId = GameMain.instance.midlet.getAppProperty("gameId");
        byte result;
        if (screen.altMode && !screen.paid) {
            result = Crypto.check(screen.altKeys[2], screen.altKeys[0] + gameId + screen.altKeys[1] + "-" + screen.totalFee);
        } else if (screen.altMode) {
            result = Crypto.check(screen.keys[2], screen.keys[0]);
        } else {
            result = Crypto.check(screen.keys[2], screen.keys[0] + gameId + screen.keys[1]);
        }

        // 0: sent, 1: cancelled by the user, 2: sending failed
        switch (result) {
            case 0:
                if (screen.altMode && !screen.paid) {
                    screen.paid = true;
                    screen.state = 1;
                } else {
                    GameMain.instance.addScore(screen.unitFee);
                    screen.state = 30;
                }
                break;
            case 1:
                screen.state = 29;
                break;
            case 2:
                screen.state = 27;
        }
    }

    static {
        // Indexed by GameMain.cursor, with seven entries for options 0 to 6.
        optionNames = new String[]{"购买10000金币", "开启所有雇佣人员", "开启所有商品栏", "开启所有宣传", "开启所有商品", "开启社区图纸", "开启所有关卡"};
        // Fragments joined around the sent and remaining counts. Index 3 replaces index 2 in
        // altMode.
        messages = new String[]{"您已经发送", "条短信，还需发送", "条短信。", "条短信，第一条免费短信是用来接收免费游戏信息。"};
    }
}
