/*
 * Runs the city-building game screen from loading through an intro story and a scripted tutorial
 * into free play on a 400 by 400 map seen through a 240 by 320 view. The host calls handleKey for
 * each key, update once per tick and render once per frame, and the stage field decides which
 * screen both of them serve. update drives money, hourly sales, research, staff and campaign
 * timers, the calendar and the tutorial script. render also advances animations and completes
 * construction and panel closes. All three share game state inherited from GameMenu, which
 * saveGame and loadState store as ints in one fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import J2ME.Screen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields not declared here, such as money, the calendar, buildingLevels, tierCount, the shelf,
 * staff, campaign and research arrays and the panel flags isOpen and isClosing, come from
 * GameMenu. Every handler below reads and writes those shared fields directly, so a change to one
 * screen's bookkeeping is seen by all the others on the next tick or frame.
 */
public final class CityGame extends GameMenu implements Screen {
    /**
     * While true, render paints the dialog instead of the soft-key bar, and handleKey passes only
     * confirm presses to dialog.update(). It is set whenever the tutorial, a finished planning
     * research item or a finished building loads a dialog.
     */
    private boolean dialogActive;
    // current screen: 0 city map, 1 loading, 2 pause menu, 5 building menu, 6-11 building screens, 12 story text, 13 shop
    private int stage = 1;
    /**
     * Direction held in cursor mode: 0 up, 1 down, 2 left, 3 right, set by handleKey and reset to
     * -1 by code 1000. update hands it to camera.move on every tick spent on the map.
     */
    private int selectedAction = -1;
    private Camera camera;
    /**
     * Map sub-mode: -1 shows the three-entry bar at the bottom, 0 the free cursor for picking
     * buildings, 1 the build carousel, 2 the monthly statistics panel. It only takes the value of
     * menuIndex in render, after the bar has slid off screen.
     */
    private int menuState = -1;
    private Image[] mapImages;
    private String[] tipTexts = {"适度的游戏可开发您的智力，请勿长时间游戏，请保护您的视力！",
            "游戏中有很多很有趣的东西，而这些东西是留给那些愿意探索的人。",
            "只有在规划设计院中进行研究后才可以建造相应的建筑物。",
            "游戏中研究和建造更多的住宅楼可以增加人口入住率。",
            "游戏中在部分建筑物中雇佣人员可以增加建筑物的收益率。",
            "每项宣传活动都有对应的建筑物，只要选对相应的活动，才会大幅度增加收益率。",
            "想要获得新商品的购买就必须在科研中心中进行研究。",
            "在游戏中每个月都会有财务报表的统计。",
            "游戏中如果建筑物中的商品不足时，将不会产生收益，要注意补充。",
            "游戏中拆除建筑物会得到部分金钱补偿。"};
    private Vector tipLines;
    /**
     * Also serves as the shown percentage. It is only ever increased, so the loading sequence runs
     * once per CityGame instance.
     */
    private int loadPercent;
    /**
     * Shared generator for randomIndex: the loading tip and the shelf that sells each game hour.
     */
    private Random random = new Random();
    private Image background;
    private Image[] iconImages;
    private Image[] buildImages;
    private Image[] menuEntryImages;
    private Image[] statsImages;
    /**
     * Width and height of the statistics panel handed to drawPanel; the grid lines and the month
     * columns are placed from them too.
     */
    private int statsWidth = 216;
    private int statsHeight = 216;
    /**
     * First of the five month columns shown. It is kept within 0..7, so the fifth column,
     * statsScroll + 4, never goes past index 11, which is month 12.
     */
    private int statsScroll;
    private int statsTop = 25;
    /**
     * Top edge of the build carousel: 320 is fully hidden and 244 fully shown. render moves it 8
     * px per frame in either direction.
     */
    private int buildBarY = 320;
    /**
     * Set to slide the carousel down. When it reaches 320, render returns to the bottom bar with
     * menuState -1.
     */
    private boolean panelClosing = false;
    /**
     * Horizontal shift of the carousel tiles during a one-slot scroll. It moves 11 px per frame to
     * -44 or 44, then selectedSlot changes and the shift snaps back to 0.
     */
    private int cursorOffsetX;
    /**
     * Site at the carousel centre. Confirm builds it, the camera pans to it, and the info panel
     * shows it.
     */
    private int selectedSlot;
    /**
     * -1 idle, 0 scrolling to the next slot, 1 scrolling to the previous one. handleKey only
     * starts a scroll while idle, so presses made during a scroll are dropped rather than queued.
     */
    private int scrollDirection = -1;
    private AnimatedSprite blinkSprite;
    /**
     * One entry per full cycle of the blink animation: with 0 drawBlink paints the highlight, with
     * -1 it skips it. render also adds the entry to the y of the build-site arrows, so they rise 1
     * px in those cycles.
     */
    private int[] blinkOffsets = {0, 0, 0, -1, -1, 0, 0, -1};
    private int blinkFrame;
    /**
     * Entry highlighted on the bottom bar, 0..2 with wrap: 0 cursor mode, 1 build carousel, 2
     * statistics. It becomes menuState once the bar is hidden.
     */
    private int menuIndex;
    /**
     * Top edge of the bottom bar: 282 when shown, 320 or more when hidden.
     */
    private int menuY = 320;
    /**
     * True while the bar should be hidden and sliding down. When false, render raises it back to
     * 282.
     */
    private boolean menuSlide = false;
    /**
     * Armed by confirm so that, once the bar has reached 320, render copies menuIndex into
     * menuState exactly once and then clears it.
     */
    private boolean menuPendingOpen;
    private AnimatedSprite pointerSprite;
    /**
     * Highlighted pause entry, 0..4 with wrap. drawPauseMenu runs it: 0 back to the map, 1 save, 2
     * settings (stage 3), 3 help (stage 4), 4 GameMain screen 3.
     */
    private int pauseIndex;
    /**
     * Image 0 is the top bar drawHud starts with; images 1 and 2 are the soft-key pictures drawn
     * at the bottom corners on the plain map.
     */
    private Image[] menuBarImages;
    /**
     * Per-frame offsets, up to 2 px, that move the four tutorial arrows away from the centre and
     * back.
     */
    private int[] arrowBob = {0, 0, 1, 1, 2, 2, 1, 1};
    private int arrowFrame;
    private Image[] arrowImages;
    /**
     * Labels of the pause menu, loaded by drawPauseMenu on demand and freed when it returns to the
     * map or hands over to GameMain. Settings and help keep them for the return.
     */
    private Image[] popImages;
    private AnimatedSprite personSprite;
    /**
     * Walkers and cars on the map, added per house group by loadMapSprites and all removed when a
     * new game is set up.
     */
    private Vector sprites = new Vector();
    /**
     * Scratch reference reused by the sprite helpers and the render loop; nothing relies on its
     * value between calls.
     */
    private AnimatedActor currentSprite;
    private Image[] carImages;
    private Image[] buildingImages;
    /**
     * Site under construction, or -1. While it is set, handleKey refuses most map keys, and render
     * calls drawConstruction for the site until the building completes and resets it.
     */
    private int buildingSelected = -1;
    /**
     * Frames of construction, counted only while stage is 0, so time spent in menus does not
     * count. Above 50 the building completes.
     */
    private int constructionTimer;
    private Image constructionImage;
    private AnimatedSprite constructionSprite;
    private AnimatedSprite constructionSprite2;
    /**
     * Twelve-frame on/off pattern for the empty-shelves warning: the icon shows on the six 0
     * entries and hides on the six 1 entries.
     */
    private int[] flashPattern = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
    /**
     * Advanced once per map frame at the end of render's building pass, wrapping after the twelfth
     * entry.
     */
    private int flashIndex;
    /**
     * Bottom-centre map point of each site, indexed by building number. Drawing, both hit tests,
     * the camera pan and the construction animation all read it, so a site moved here moves
     * everywhere.
     */
    private int[][] buildingPositions = {{111, 250}, {217, 89}, {15, 405}, {378, 388}, {217, 300}, {222, 194},
            {343, 254}, {49, 280}, {148, 385}, {293, 340}, {352, 162}, {108, 145}};
    /**
     * Number of sites. It bounds every loop over buildingPositions, buildingLevels and the
     * building image tables.
     */
    private int buildingCount = 12;
    /**
     * Set when the carousel opens or changes slot. update then pans the camera toward the selected
     * site until both axes have arrived.
     */
    private boolean cameraMoving;
    /**
     * Built building under the cursor. render recomputes it every frame in cursor mode. The
     * building screens use hoveredBuilding minus tierCount as the shop index for shelves, staff
     * and campaigns.
     */
    private int hoveredBuilding = -1;
    private Image[] buildMenuImages;
    /**
     * Entry chosen in the building menu: 0 stock, 1 hire, 2 campaign, 3 demolish, 4 back to the
     * map. Each opening starts at 0.
     */
    private int buildTab;
    /**
     * True while the demolish question is shown. Then the left soft key demolishes and the right
     * soft key cancels, and tab moves are refused.
     */
    private boolean demolishPending;
    /**
     * Vertical offset of each building-menu entry. drawBuildList grows it by 6 per frame up to
     * item*18, so the list unfolds downward; it is zeroed when the menu is left so it unfolds
     * again next time.
     */
    private int[] tabOffsets = {0, 0, 0, 0, 0};
    /**
     * Leftward shift of the highlighted entry, 0..5, restarted at every tab change.
     */
    private int tabSlide;
    private Image[] tileIcons;
    private Image[] shopImages;
    /**
     * Shelf chosen on the stock screen, wrapping within shelfCount.
     */
    private int shopCol;
    /**
     * Product chosen, 0..4. A stocked shelf also copies its product here when confirm goes
     * straight to the quantity box.
     */
    private int shopRow;
    /**
     * 0 choosing a shelf, 1 choosing a product, 2 choosing the quantity. The right soft key
     * returns to 0 from either of the others.
     */
    private int shopMode;
    /**
     * Opening size handed to drawPanelBox for the quantity box. It grows by 20 per frame up to 132
     * while the box is not yet reported open.
     */
    private int detailSlide;
    /**
     * Amount to buy, kept within 0..maxQuantity by wrapping in drawShop. It starts at the maximum
     * each time the box opens.
     */
    private int quantity;
    /**
     * Room left on the shelf: maxPurchase minus the current stock when topping up, or maxPurchase
     * for an empty shelf.
     */
    private int maxQuantity;
    private int animTick;
    /**
     * Held change in the quantity box: 0 lower, 1 raise, -1 none. drawShop applies it once per
     * frame until code 1000 resets it.
     */
    private int shopInput = -1;
    private Image[] hireImages;
    private int hireIndex;
    private Image[] campaignImages;
    private int campaignIndex;
    private Image[] researchImages;
    private int researchIndex;
    /**
     * Shop that sells in the coming game hour. update cycles it 0..4, so each shop sells once
     * every five game hours.
     */
    private int incomeSlot;
    private Image[] knowledgeImages;
    private int knowledgeTab = 0;
    private int knowledgeIndex = 0;
    /**
     * 0 while choosing one of the three tabs of the science screen, 1 while choosing an item
     * inside the chosen tab.
     */
    private int knowledgeMode;
    private Image[] trainImages;
    private int trainIndex;
    /**
     * Wrapped lines shared by every drawWrappedText caller. Only one text is cached at a time, so
     * callers call resetScroll whenever the text they show changes; otherwise the old lines stay
     * on screen.
     */
    private Vector textLines;
    private int textScroll = -20;
    /**
     * Text of the sliding ticker at the right edge. It is emptied when the ticker's hold time runs
     * out, and showMessage compares against it to avoid restarting the same text.
     */
    private String message = "";
    /**
     * Frames the fully extended ticker stays before it retracts.
     */
    private int tickerTimer;
    /**
     * Visible width of the ticker bar, grown or shrunk by 5 px per frame.
     */
    private int messageWidth;
    private Image[] hudImages;
    /**
     * Left edge of the building info panel: -88 hidden, 0 fully shown.
     */
    private int slideX = -88;
    /**
     * 0 sliding in, 1 shown, 2 sliding out, 3 hidden. A new building can only be taken while the
     * panel is hidden.
     */
    private int slidePhase = 3;
    /**
     * Building the info panel currently shows.
     */
    private int slideBuilding = -1;
    /**
     * Building the info panel should show, or -1. render sets it from the hovered shop in cursor
     * mode and from selectedSlot in build mode.
     */
    private int pendingBuilding = -1;
    private int slideY = 21;
    private String[] storyTexts = {"这里是哪里啊？怎么好黑好黑啊！不知道什么时候我才能建设好自己理想中的社区。真希望能将自己的梦想变为现实。虽然这不是简单的事情，但是一个不想成功的经理人是不能成为好的经理人的。我一定能成功的！~~？？？：你心中的梦想很快就会实现了！~哦！你是谁？好刺眼啊！",
            "？？？：请您醒醒！您的目的地已经到了！~？？？：您现在该起来了。~哦！到底是谁在叫我啊！~……难道刚才是在做梦吗？~一个很不错的梦啊！"};
    /**
     * Which story text drawStory shows: 0 at the start of a new game, 1 after the intro city has
     * faded out.
     */
    private int storyIndex;
    /**
     * Top of the first story line. It starts at 270, moves up 1 px per frame, and is set back to
     * 270 when the story ends.
     */
    private int storyY = 270;
    /**
     * Current RGB of each wrapped story line, raised and lowered a little every frame by
     * drawStory.
     */
    private int[][] storyColors;
    private Vector storyLines;
    private int storyTick;
    /**
     * Pointer sprite used by the tutorial on the bar and the carousel. It is released and set to
     * null at the final tutorial step.
     */
    private AnimatedSprite markerSprite;
    /**
     * Where the tutorial marker is painted: 1 on the bottom bar at x spriteIndex, 2 on the
     * carousel tile of building spriteIndex, 0 nowhere.
     */
    private int spriteMode;
    private int spriteIndex;
    /**
     * Tutorial step. It starts at 100, above goalProgress, so no tutorial lock applies until
     * drawStory sets it to 0 after the first story. Steps 9, 12, 15, 18, 21 and 24 wait for a
     * player action; step 6 is ended by drawStory and the others by update.
     */
    private int progress = 100;
    /**
     * Step at which the tutorial is over. The shop key, the shop image on the map and the
     * empty-shelf warnings all wait for progress to reach it.
     */
    private int goalProgress = 27;
    /**
     * Message index shown when a key is refused at the current tutorial step.
     */
    private int stepHint;
    /**
     * Dialog shown over the map. loadDialog selects a script by number, update advances pages, and
     * the tutorial polls finished to move on.
     */
    private DialogScreen dialog = new DialogScreen();
    /**
     * Blocks handleKey during the scripted camera pan and around the fade. render clears it
     * whenever it paints a dialog, so the player can advance that dialog.
     */
    private boolean freezeInput;
    /**
     * Turns on the four bobbing arrows in drawHud for the cursor step of the tutorial.
     */
    private boolean showArrows;
    /**
     * True while a fade runs. Tutorial steps 6 and 7 wait for it to end.
     */
    private boolean transitioning;
    /**
     * One screen row of fade pixels that drawFade repeats for all 320 rows, so only 240 ints are
     * needed.
     */
    private int[] fadePixels;
    /**
     * Rises by 2 per frame; at 30, after 16 frames, the fade finishes.
     */
    private int fadeStep;
    /**
     * 0 darkens the screen toward opaque black, 1 lightens it from opaque black.
     */
    private int fadeDirection;
    /**
     * Argument of startFade. A darkening fade only ends the transition when its target is 1.
     */
    private int fadeTarget;
    /**
     * ARGB value written into fadePixels; drawRGB blends it over the picture by its top byte.
     */
    private int fadeColor = 0;
    /**
     * Three light-ray images; each of the five rays below picks one through sunImageIndex.
     */
    private Image[] sunImages;
    private int[] sunBaseY = {-30, 0, -20, 35, 45};
    private int[] sunOffsetY = {0, 0, 0, 0, 0};
    /**
     * Pixels per frame for each ray. The sign flips when the ray's offset leaves -14..14.
     */
    private int[] sunSpeed = {-4, 3, -3, 4, -3};
    private int[] sunImageIndex = {2, 0, 2, 2, 1};

    /**
     * Only the camera is made here. Images, sprites and the game state itself are set up later by
     * loadImages while stage is 1.
     */
    public CityGame() {
        camera = new Camera();
    }

    /**
     * Routes one key code to the current stage. Codes -1 to -4 are handled like 2, 8, 4 and 6, -5
     * like 5, -6 and -7 are the soft keys, and 1000 ends a held direction or quantity change.
     * Guards run in a fixed order: a shown message, the story screen, the input freeze,
     * construction and tutorial locks, then an open dialog.
     */
    public final void handleKey(int keyCode) {
        // A shown message that is not fixed swallows every key. With hasMessage the keys page it
        // through handleHelpKey, otherwise only confirm acts, by zeroing messageTimer. A fixed
        // message, as demolition uses, lets keys through to the stage below.
        if (messageVisible && !isMessageFixed) {
            if (hasMessage) {
                handleHelpKey(keyCode);
                return;
            }
            if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                messageTimer = 0;
            }
            return;
        }
        // On the story screen only the right soft key works. It pushes the text far off the top,
        // so the next drawStory frame takes its end branch.
        if (stage == 12) {
            if (keyCode == -7) {
                // Any value below minus (line count times font height) would do. drawStory then
                // resets storyY to 270 by itself.
                storyY = -10000;
            }
            return;
        }
        if (freezeInput) {
            return;
        }
        // During construction on the map every key except 1000 and the right soft key is refused
        // with message 0. The next test refuses the right soft key too while the tutorial runs, so
        // the tutorial cannot be paused mid-build.
        if (keyCode != 1000 && buildingSelected >= 0 && keyCode != -7 && stage == 0) {
            showMessageAt(0);
            return;
        }
        if (keyCode != 1000 && buildingSelected >= 0 && progress < goalProgress && stage == 0) {
            showMessageAt(0);
            return;
        }
        if (dialogActive) {
            // The dialog only closes once dialog.update() reports its last page was passed.
            if ((keyCode == Canvas.KEY_NUM5 || keyCode == -5) && dialog.update()) {
                dialogActive = false;
            }
            return;
        }
        switch (stage) {
            case 0:
                switch (keyCode) {
                    case -7:
                        // At tutorial steps 9, 12, 15 and 16 the menu may not be opened or closed.
                        // The hint for the current step (stepHint) is shown instead.
                        if (progress != 9 && progress != 12 && progress != 15 && progress != 16) {
                            // On the bar the right soft key opens the pause menu (stage 2). In the
                            // other modes it backs out: cursor mode returns at once, while the
                            // carousel and the statistics panel only start their close animations,
                            // which render finishes.
                            if (menuState == -1) {
                                menuSlide = true;
                                isClosing = false;
                                stage = 2;
                                setSoftKeys(false, 0, 1);
                            } else if (menuState == 0) {
                                setSoftKeys(true, -1, -1);
                                menuSlide = false;
                                menuState = -1;
                            } else if (menuState == 1) {
                                setSoftKeys(true, 0, 1);
                                panelClosing = true;
                            } else if (menuState == 2) {
                                setSoftKeys(true, 0, 1);
                                isClosing = true;
                                isOpen = false;
                            }
                            return;
                        }
                        showMessageAt(stepHint);
                        return;
                    case -6:
                        // The left soft key opens the shop only after the tutorial is over, and
                        // only once option 6 is bought (scores[6] reaches 2). Otherwise it behaves
                        // exactly like confirm.
                        if (menuState == -1 && progress >= goalProgress && GameMain.instance.scores[6] >= 2) {
                            GameMain.instance.cursor = 0;
                            stage = 13;
                            return;
                        }
                        // Recursing with -5 reuses the confirm path unchanged, tutorial checks
                        // included.
                        handleKey(-5);
                        return;
                    case -5:
                    case Canvas.KEY_NUM5:
                        // On the bar, confirm hides the bar and arms menuPendingOpen; render opens
                        // the highlighted mode once the bar is off screen. At steps 9, 12 and 15
                        // the tutorial first insists on the entry it points at.
                        if (menuState == -1) {
                            // Step 15 requires the cursor entry. It puts the cursor at the view
                            // centre (camera plus 120, 160) and shows the guide arrows; the step
                            // itself advances later, when confirm lands on building 4.
                            if (progress == 15) {
                                if (menuIndex != 0) {
                                    showMessageAt(26);
                                    return;
                                }
                                camera.cursorX = camera.x + 120;
                                camera.cursorY = camera.y + 160;
                                showArrows = true;
                                stepHint = 27;
                                showMessageAt(27);
                            }
                            if (progress == 9 || progress == 12) {
                                // Steps 9 and 12 both require the build entry, menuIndex 1. The
                                // marker then moves to the carousel tile of site 0 or site 4, the
                                // sites those steps ask the player to build.
                                if (progress == 9 && menuIndex != 1 || progress == 12 && menuIndex != 1) {
                                    showMessageAt(23);
                                    return;
                                }
                                if (progress == 9) {
                                    setSpriteMode(2, 0, 0);
                                } else {
                                    setSpriteMode(2, 4, 0);
                                }
                            }
                            // Both steps fall through to here, so the bar hides the same way as
                            // outside the tutorial.
                            menuSlide = true;
                            menuPendingOpen = true;
                            return;
                        }
                        // In cursor mode confirm scans built buildings from tierCount upward and
                        // stops at the first whose hit box holds the cursor. The box runs from x -
                        // width/3 to x + width/4 and from y - height to y - 20 around the bottom
                        // centre, bounds excluded. Building 4 at (217, 300) with a 90 by 120 image
                        // gives x 188..238 and y 181..279.
                        if (menuState == 0) {
                            for (int index = tierCount; index < buildingCount; index++) {
                                if (buildingLevels[index] == 2) {
                                    // Sites below tierCount share the house image in slot 0, so
                                    // their box uses that image's size.
                                    int width = buildingImages[index > tierCount - 1 ? index : 0].getWidth();
                                    int height = buildingImages[index > tierCount - 1 ? index : 0].getHeight();
                                    if (camera.cursorX > buildingPositions[index][0] - width / 3
                                            && camera.cursorX < buildingPositions[index][0] + width / 4
                                            && camera.cursorY > buildingPositions[index][1] - height
                                            && camera.cursorY < buildingPositions[index][1] - 20) {
                                        hoveredBuilding = index;
                                        setSoftKeys(false, 0, 1);
                                        // Buildings 9, 10 and 11 open their institute screens
                                        // (stages 9 to 11) directly; lower ones open the building
                                        // menu. The breaks inside the switch leave only the
                                        // switch, and the break after it ends the scan.
                                        if (hoveredBuilding > 8) {
                                            switch (hoveredBuilding - 9) {
                                                case 0:
                                                    resetScroll();
                                                    stage = 9;
                                                    break;
                                                case 1:
                                                    resetScroll();
                                                    stage = 10;
                                                    break;
                                                case 2:
                                                    resetScroll();
                                                    stage = 11;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // The building menu always starts on its first entry.
                                        buildTab = 0;
                                        stage = 5;
                                        break;
                                    }
                                }
                            }
                            // Confirming on building 4 is the action step 15 waits for. It is
                            // tested after the scan, so a confirm on empty ground leaves the step
                            // unchanged.
                            if (progress == 15 && hoveredBuilding == 4) {
                                progress++;
                            }
                            return;
                        }
                        // In the carousel, confirm starts building selectedSlot after these
                        // refusals, in order: wrong tutorial site (messages 24, 25), locked site
                        // (10), already built (8), lower house tier missing (39, 40), not enough
                        // money (3).
                        if (menuState == 1) {
                            if (progress == 9 || progress == 12) {
                                if (progress == 9 && selectedSlot != 0) {
                                    showMessageAt(24);
                                    return;
                                }
                                if (progress == 12 && selectedSlot != 4) {
                                    showMessageAt(25);
                                    return;
                                }
                            }
                            if (buildingLevels[selectedSlot] == 1) {
                                showMessageAt(10);
                                return;
                            }
                            if (buildingLevels[selectedSlot] == 2) {
                                showMessageAt(8);
                                return;
                            }
                            // Sites 2 and 3 need the site before them built. The message follows
                            // the slot: 39 for slot 2, 40 for slot 3.
                            if (selectedSlot > 1 && selectedSlot < 4 && buildingLevels[selectedSlot - 1] < 2) {
                                showMessageAt(39 + selectedSlot - 2);
                                return;
                            }
                            // Money is only checked here. The cost is taken when construction
                            // completes in drawConstruction, not when it starts.
                            if (money < buildingCosts[selectedSlot]) {
                                showMessageAt(3);
                                notifyGame(0);
                                return;
                            }
                            // Closing the carousel lets render return to the bar while the site is
                            // animated, and setting buildingSelected switches on the construction
                            // lock at the top of handleKey.
                            setSoftKeys(true, 0, 1);
                            panelClosing = true;
                            buildingSelected = selectedSlot;
                            return;
                        }
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        if (menuState == -1) {
                            // On the bar, right and down both move to the next entry, wrapping 2
                            // to 0; left and up move back.
                            menuIndex = menuIndex < 2 ? menuIndex + 1 : 0;
                        } else if (menuState == 0) {
                            // In cursor mode the key only records a direction. update passes it to
                            // camera.move every tick until code 1000 resets it.
                            selectedAction = 3;
                        } else if (menuState == 1) {
                            // Right starts a scroll to the next slot and left to the previous one.
                            // render moves the tiles and changes selectedSlot at the end.
                            if (scrollDirection < 0) {
                                scrollDirection = 0;
                            }
                        } else if (menuState == 2) {
                            // statsScroll stops at 7 because five columns from there end at month
                            // 12.
                            statsScroll = statsScroll < 7 ? statsScroll + 1 : statsScroll;
                        }
                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (menuState == -1) {
                            menuIndex = menuIndex > 0 ? menuIndex - 1 : 2;
                        } else if (menuState == 0) {
                            selectedAction = 2;
                        } else if (menuState == 1) {
                            if (scrollDirection < 0) {
                                scrollDirection = 1;
                            }
                        } else if (menuState == 2) {
                            statsScroll = statsScroll > 0 ? statsScroll - 1 : statsScroll;
                        }
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (menuState == -1) {
                            menuIndex = menuIndex < 2 ? menuIndex + 1 : 0;
                        } else if (menuState == 0) {
                            selectedAction = 1;
                        }
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (menuState == -1) {
                            menuIndex = menuIndex > 0 ? menuIndex - 1 : 2;
                        } else if (menuState == 0) {
                            selectedAction = 0;
                        }
                        return;
                    case Canvas.KEY_NUM0:
                        return;
                    // Code 1000 clears the held direction so camera.move receives -1.
                    case 1000:
                        selectedAction = -1;
                        return;
                    default:
                        return;
                }
            case 2:
                switch (keyCode) {
                    case -7:
                        setSoftKeys(true, 0, 1);
                        isClosing = true;
                        isOpen = false;
                        // The right soft key closes the pause menu and resets the highlight to
                        // "continue" (index 0). drawPauseMenu then returns to the map.
                        pauseIndex = 0;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Confirm only starts the close. drawPauseMenu performs the chosen entry once
                        // isOpen and isClosing are both set.
                        isClosing = true;
                        isOpen = false;
                        setSoftKeys(true, 0, 1);
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        pauseIndex = pauseIndex < 4 ? pauseIndex + 1 : 0;
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        pauseIndex = pauseIndex > 0 ? pauseIndex - 1 : 4;
                        return;
                    default:
                        return;
                }
            // Settings and help take their keys from GameMenu's handlers. Their draw calls in
            // render go back to the pause menu when those screens close.
            case 3:
                handleSettingsKey(keyCode);
                return;
            case 4:
                handleHelpKey(keyCode);
                return;
            case 5:
                switch (keyCode) {
                    case -7:
                        // The right soft key leaves the building menu unless tutorial step 18, 21
                        // or 24 waits here. With the demolish question up it only cancels the
                        // question. Its break jumps past the switch, where the map is restored.
                        if (progress != 18 && progress != 21 && progress != 24) {
                            if (demolishPending) {
                                demolishPending = false;
                                messageTimer = 0;
                                return;
                            }
                            // Zeroing the offsets makes the list unfold again the next time it
                            // opens.
                            tabOffsets = new int[5];
                            break;
                        }
                        showMessageAt(stepHint);
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Steps 18, 21 and 24 each allow only their own entry: stock, hire and
                        // campaign, in that order.
                        if (progress == 18 && buildTab != 0) {
                            showMessageAt(stepHint);
                            return;
                        }
                        if (progress == 21 && buildTab != 1) {
                            showMessageAt(stepHint);
                            return;
                        }
                        if (progress == 24 && buildTab != 2) {
                            showMessageAt(stepHint);
                            return;
                        }
                        // Without a pending question, entries 0..2 open their screens with the
                        // text scroll reset, entry 3 asks for confirmation and entry 4 returns to
                        // the map.
                        if (!demolishPending) {
                            setSoftKeys(true, 0, 1);
                            switch (buildTab) {
                                case 0:
                                    resetScroll();
                                    stage = 6;
                                    return;
                                case 1:
                                    resetScroll();
                                    stage = 7;
                                    return;
                                case 2:
                                    resetScroll();
                                    stage = 8;
                                    return;
                                case 3:
                                    // ask for confirmation before demolishing
                                    demolishPending = true;
                                    // Fixing the message keeps it from swallowing keys, so the
                                    // next key reaches this stage as the answer.
                                    isMessageFixed = true;
                                    showMessageAt(9);
                                    return;
                                case 4:
                                    stage = 0;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        // Only the left soft key confirms; confirm and 5 are ignored while the
                        // question is up. Demolition sets the site back to level 0 so it can be
                        // built again, clears the shop's shelves, hired staff, campaign and
                        // report, and its break returns to the map.
                        if (keyCode == -6) {
                            demolishPending = false;
                            messageTimer = 0;
                            buildingLevels[hoveredBuilding] = 0;
                            // The building's cost is passed to adjustPending as income.
                            adjustPending(true, buildingCosts[hoveredBuilding]);
                            for (int shelf = 0; shelf < 3; shelf++) {
                                // Every shop table here is indexed by hoveredBuilding minus
                                // tierCount.
                                shelfProducts[hoveredBuilding - tierCount][shelf] = 0;
                                shelfStock[hoveredBuilding - tierCount][shelf] = 0;
                            }
                            for (int staff = 0; staff < 3; staff++) {
                                // Only hired staff (timer above 1) are cleared, with their bonus. A value of 1 marks
                                // staff still locked by research and must survive the demolition.
                                if (staffTimers[hoveredBuilding - tierCount][staff] > 1) {
                                    staffTimers[hoveredBuilding - tierCount][staff] = 0;
                                    salesRates[hoveredBuilding - tierCount] -= staffBonuses[hoveredBuilding - tierCount][staff];
                                }
                            }
                            // A running campaign is stopped by marking it -1 with no time left.
                            // Its bonus is taken back here, as the expiry loop would.
                            if (campaigns[hoveredBuilding - tierCount][1] > 0) {
                                salesRates[hoveredBuilding - tierCount] -= campaignBonuses[campaigns[hoveredBuilding - tierCount][0]][hoveredBuilding - tierCount];
                                campaigns[hoveredBuilding - tierCount][0] = -1;
                                campaigns[hoveredBuilding - tierCount][1] = 0;
                            }
                            // All four report rows are cleared, including the running balance in
                            // row 3 that a new month keeps.
                            for (int row = 0; row < 4; row++) {
                                shopReport[hoveredBuilding - tierCount][row] = 0;
                            }
                            break;
                        }
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Tab moves are refused while the question is up, so buildTab stays on
                        // demolish until it is answered.
                        if (!demolishPending) {
                            tabSlide = 0;
                            buildTab = buildTab < 4 ? buildTab + 1 : 0;
                        }
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (!demolishPending) {
                            tabSlide = 0;
                            buildTab = buildTab > 0 ? buildTab - 1 : 4;
                        }
                        return;
                    default:
                        return;
                }
                // Reached through the breaks above: leaving with the right soft key and a
                // confirmed demolition both return to the map here.
                setSoftKeys(true, 0, 1);
                stage = 0;
                return;
            case 6:
                switch (keyCode) {
                    case -7:
                        // At step 18 leaving is refused. Otherwise the right soft key first steps
                        // back from product or quantity choice to shelf choice; only from shelf
                        // choice does it close the panel.
                        if (progress == 18) {
                            showMessageAt(29);
                            return;
                        }
                        if (shopMode > 0) {
                            shopMode = 0;
                            return;
                        }
                        setSoftKeys(true, 0, 1);
                        isClosing = true;
                        isOpen = false;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Keys act only while isOpen is true, so presses during the panel's
                        // opening or closing do nothing.
                        if (isOpen) {
                            if (shopMode == 0) {
                                // Shelves beyond shelfCount are locked (message 12). A stocked
                                // shelf skips product choice: its product is kept and the limit is
                                // the room left, so maxPurchase 50 with 30 in stock allows up to
                                // 20. An empty shelf goes on to product choice.
                                if (shopCol > shelfCount - 1) {
                                    showMessageAt(12);
                                    return;
                                }
                                if (shelfStock[hoveredBuilding - tierCount][shopCol] > 0) {
                                    shopRow = shelfProducts[hoveredBuilding - tierCount][shopCol];
                                    resetScroll();
                                    shopMode = 2;
                                    detailSlide = 0;
                                    maxQuantity = maxPurchase - shelfStock[hoveredBuilding - tierCount][shopCol];
                                    quantity = maxQuantity;
                                    return;
                                }
                                shopMode = 1;
                                shopRow = 0;
                                return;
                            }
                            if (shopMode == 1) {
                                // Products at or beyond this shop's productCounts are still locked
                                // (message 13).
                                if (shopRow > productCounts[hoveredBuilding - tierCount] - 1) {
                                    showMessageAt(13);
                                    return;
                                }
                                int shop = hoveredBuilding - tierCount;
                                // A product already stocked on another shelf of the same shop is
                                // refused (message 34), so a product cannot be stocked twice in
                                // one shop.
                                boolean alreadyStocked = false;
                                for (int shelf = 0; shelf < 3; shelf++) {
                                    if (shelfStock[shop][shelf] > 0 && shelfProducts[shop][shelf] == shopRow) {
                                        alreadyStocked = true;
                                        break;
                                    }
                                }
                                if (alreadyStocked) {
                                    showMessageAt(34);
                                    return;
                                }
                                resetScroll();
                                shopMode = 2;
                                detailSlide = 0;
                                maxQuantity = maxPurchase;
                                quantity = maxQuantity;
                                return;
                            }
                            // Order price: quantity times unit cost times costPercent, divided by
                            // 100 last so rounding happens once. For example, 20 units at cost 15
                            // with costPercent 95 give 20*15*95/100 = 285.
                            if (money < quantity * productCosts[hoveredBuilding - tierCount][shopRow] * costPercent / 100) {
                                showMessageAt(3);
                                notifyGame(0);
                                return;
                            }
                            // The same price is booked three ways: charged through adjustPending,
                            // added to the shop's spending row, and added to the month's stock row
                            // (category 1).
                            adjustPending(false, quantity * productCosts[hoveredBuilding - tierCount][shopRow] * costPercent / 100);
                            updateOutput(hoveredBuilding - tierCount, 1,
                                    quantity * productCosts[hoveredBuilding - tierCount][shopRow] * costPercent / 100);
                            updateStats(0, 1, quantity * productCosts[hoveredBuilding - tierCount][shopRow] * costPercent / 100);
                            // Stock is added to what is there, so topping up keeps the old units.
                            // A quantity of 0 only assigns the product.
                            shelfStock[hoveredBuilding - tierCount][shopCol] += quantity;
                            shelfProducts[hoveredBuilding - tierCount][shopCol] = shopRow;
                            shopMode = 0;
                            // Step 18 waits for this first purchase and closes the panel itself.
                            if (progress == 18) {
                                progress++;
                                setSoftKeys(true, 0, 1);
                                isClosing = true;
                                isOpen = false;
                            }
                        }
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Left and right move within the current mode: shelves wrap within
                        // shelfCount, and in the quantity box they set shopInput until code 1000.
                        if (shopMode == 0) {
                            shopCol = shopCol < shelfCount - 1 ? shopCol + 1 : 0;
                        } else if (shopMode == 1) {
                            // Products wrap through all five slots, locked ones included; confirm
                            // refuses locked ones.
                            shopRow = shopRow < 4 ? shopRow + 1 : 0;
                        } else {
                            shopInput = 1;
                        }
                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (shopMode == 0) {
                            shopCol = shopCol > 0 ? shopCol - 1 : shelfCount - 1;
                        } else if (shopMode == 1) {
                            shopRow = shopRow > 0 ? shopRow - 1 : 4;
                        } else {
                            shopInput = 0;
                        }
                        return;
                    case 1000:
                        shopInput = -1;
                        return;
                    default:
                        return;
                }
            case 7:
                switch (keyCode) {
                    case -7:
                        if (progress == 21) {
                            showMessageAt(31);
                            return;
                        }
                        setSoftKeys(true, 3, 1);
                        isClosing = true;
                        isOpen = false;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (isOpen) {
                            // Staff timer values: 0 free to hire, 1 locked until training unlocks
                            // it, 2 or more already hired.
                            if (staffTimers[hoveredBuilding - tierCount][hireIndex] == 1) {
                                showMessageAt(14);
                                return;
                            }
                            if (staffTimers[hoveredBuilding - tierCount][hireIndex] >= 2) {
                                showMessageAt(2);
                                return;
                            }
                            // One staff member per shop may be on duty. Hiring is refused with
                            // message 5 while any of the shop's three timers is above 2.
                            if (staffTimers[hoveredBuilding - tierCount][0] <= 2 && staffTimers[hoveredBuilding - tierCount][1] <= 2
                                    && staffTimers[hoveredBuilding - tierCount][2] <= 2) {
                                // Price is staffPrices scaled by staffPricePercent, so 500 at 80
                                // percent costs 400. It is booked like a stock purchase but under
                                // category 2.
                                if (money < staffPrices[hoveredBuilding - tierCount][hireIndex] * staffPricePercent / 100) {
                                    showMessageAt(3);
                                    notifyGame(0);
                                    return;
                                }
                                adjustPending(false, staffPrices[hoveredBuilding - tierCount][hireIndex] * staffPricePercent / 100);
                                updateOutput(hoveredBuilding - tierCount, 1,
                                        staffPrices[hoveredBuilding - tierCount][hireIndex] * staffPricePercent / 100);
                                updateStats(0, 2, staffPrices[hoveredBuilding - tierCount][hireIndex] * staffPricePercent / 100);
                                // The timer counts down once per game hour in update and
                                // ends when it reaches 2. Example: duration 60 with
                                // staffTimePercent 150 gives 90 hours.
                                staffTimers[hoveredBuilding - tierCount][hireIndex] =
                                        staffDurations[hoveredBuilding - tierCount][hireIndex] * staffTimePercent / 100;
                                // The staff bonus raises the shop's sales per game hour until the
                                // timer expires in update or the shop is demolished.
                                salesRates[hoveredBuilding - tierCount] += staffBonuses[hoveredBuilding - tierCount][hireIndex];
                                if (progress == 21) {
                                    progress++;
                                    setSoftKeys(true, 3, 1);
                                    isClosing = true;
                                    isOpen = false;
                                }
                                return;
                            }
                            // Reached when another staff member of this shop is still on duty.
                            showMessageAt(5);
                        }
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Each staff card has its own description, so the text scroll is reset on
                        // every move.
                        hireIndex = hireIndex < 2 ? hireIndex + 1 : 0;
                        resetScroll();
                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        hireIndex = hireIndex > 0 ? hireIndex - 1 : 2;
                        resetScroll();
                        return;
                    default:
                        return;
                }
            case 8:
                switch (keyCode) {
                    case -7:
                        if (progress == 24) {
                            showMessageAt(33);
                            return;
                        }
                        setSoftKeys(true, 0, 1);
                        isClosing = true;
                        isOpen = false;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (isOpen) {
                            // Refusals in order: this campaign already runs here (4), another one
                            // runs here (5), the campaign is locked (11), not enough money (3),
                            // and at step 24 any campaign but 0 (36).
                            if (campaigns[hoveredBuilding - tierCount][0] == campaignIndex) {
                                showMessageAt(4);
                                return;
                            }
                            if (campaigns[hoveredBuilding - tierCount][0] >= 0) {
                                showMessageAt(5);
                                return;
                            }
                            if (campaignLocked[campaignIndex] == 1) {
                                showMessageAt(11);
                                return;
                            }
                            if (money < campaignCosts[campaignIndex]) {
                                showMessageAt(3);
                                notifyGame(0);
                                return;
                            }
                            if (progress == 24 && campaignIndex != 0) {
                                showMessageAt(36);
                                return;
                            }
                            // campaigns[shop] holds the running campaign's index and its game
                            // hours left; the hours are campaignDurations scaled by
                            // campaignTimePercent. The bonus from campaignBonuses[campaign][shop]
                            // is added to the sales rate until update ends the campaign.
                            campaigns[hoveredBuilding - tierCount][0] = campaignIndex;
                            campaigns[hoveredBuilding - tierCount][1] = campaignDurations[campaignIndex] * campaignTimePercent / 100;
                            adjustPending(false, campaignCosts[campaignIndex]);
                            updateOutput(hoveredBuilding - tierCount, 1, campaignCosts[campaignIndex]);
                            updateStats(0, 3, campaignCosts[campaignIndex]);
                            salesRates[hoveredBuilding - tierCount] += campaignBonuses[campaignIndex][hoveredBuilding - tierCount];
                            if (progress == 24) {
                                progress++;
                                setSoftKeys(true, 0, 1);
                                isClosing = true;
                                isOpen = false;
                            }
                        }
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // The grid is five rows of two. Left and right step by one through 0..9
                        // with wrap; up and down step by two and stay put at the grid edge.
                        campaignIndex = campaignIndex < 9 ? campaignIndex + 1 : 0;
                        resetScroll();
                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        campaignIndex = campaignIndex > 0 ? campaignIndex - 1 : 9;
                        resetScroll();
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        campaignIndex = campaignIndex < 8 ? campaignIndex + 2 : campaignIndex;
                        resetScroll();
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        campaignIndex = campaignIndex > 1 ? campaignIndex - 2 : campaignIndex;
                        resetScroll();
                        return;
                    default:
                        return;
                }
            case 9:
                switch (keyCode) {
                    case -7:
                        setSoftKeys(true, 0, 1);
                        isClosing = true;
                        isOpen = false;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Planning states: 0 available, above 2 running and counting down, 2 done.
                        // Only one planning item may run at a time (message 35).
                        if (planResearch[researchIndex] > 2) {
                            showMessageAt(7);
                            return;
                        }
                        if (findResearchInProgress(0) >= 0) {
                            showMessageAt(35);
                            return;
                        }
                        if (planResearch[researchIndex] == 2) {
                            showMessageAt(6);
                            return;
                        }
                        // Items 7 and 8 need the item before them done. The message follows the
                        // item, 37 for item 7 and 38 for item 8.
                        if (researchIndex > 6 && planResearch[researchIndex - 1] < 2) {
                            showMessageAt(37 + researchIndex - 7);
                            return;
                        }
                        if (money < planCosts[researchIndex]) {
                            showMessageAt(3);
                            notifyGame(0);
                            return;
                        }
                        adjustPending(false, planCosts[researchIndex]);
                        updateStats(0, 4, planCosts[researchIndex]);
                        // The timer starts at the scaled duration, so 120 at researchTimePercent
                        // 70 gives 84 game hours. iconImages[11] takes the item's picture so
                        // drawHud can show which item runs.
                        planResearch[researchIndex] = planDurations[researchIndex] * researchTimePercent / 100;
                        iconImages[11] = researchImages[5 + researchIndex];
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // The grid is 3 by 3. Left and right wrap through 0..8; up and down move a
                        // row of three and stay put at the edge.
                        researchIndex = researchIndex < 8 ? researchIndex + 1 : 0;
                        resetScroll();
                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        researchIndex = researchIndex > 0 ? researchIndex - 1 : 8;
                        resetScroll();
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        researchIndex = researchIndex < 6 ? researchIndex + 3 : researchIndex;
                        resetScroll();
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        researchIndex = researchIndex > 2 ? researchIndex - 3 : researchIndex;
                        resetScroll();
                        return;
                    default:
                        return;
                }
            case 10:
                switch (keyCode) {
                    case -7:
                        // In item choice the right soft key goes back to tab choice; in tab choice
                        // it closes the screen.
                        if (knowledgeMode == 1) {
                            knowledgeIndex = 0;
                            knowledgeMode = 0;
                            return;
                        }
                        setSoftKeys(true, 0, 1);
                        isClosing = true;
                        isOpen = false;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The first confirm only enters item choice. Later confirms start research
                        // with the same checks as planning, plus one rule: tab 2 item 5 needs
                        // shelfCount to be 2 already (message 41).
                        if (knowledgeMode == 0) {
                            knowledgeMode = 1;
                            knowledgeIndex = 0;
                            return;
                        }
                        if (scienceResearch[knowledgeTab][knowledgeIndex] > 2) {
                            showMessageAt(7);
                            return;
                        }
                        if (findResearchInProgress(1) >= 0) {
                            showMessageAt(35);
                            return;
                        }
                        if (scienceResearch[knowledgeTab][knowledgeIndex] == 2) {
                            showMessageAt(6);
                            return;
                        }
                        if (knowledgeTab == 2 && knowledgeIndex == 5 && shelfCount != 2) {
                            showMessageAt(41);
                            return;
                        }
                        if (money < scienceCosts[knowledgeTab][knowledgeIndex]) {
                            showMessageAt(3);
                            notifyGame(0);
                            return;
                        }
                        adjustPending(false, scienceCosts[knowledgeTab][knowledgeIndex]);
                        updateStats(0, 4, scienceCosts[knowledgeTab][knowledgeIndex]);
                        scienceResearch[knowledgeTab][knowledgeIndex] =
                                scienceDurations[knowledgeTab][knowledgeIndex] * researchTimePercent / 100;
                        // Icon index 13 + item + tab*5 matches drawKnowledgeScreen's table: tab 0
                        // uses images 13..17, tab 1 uses 18..22, tab 2 starts at 23.
                        iconImages[12] = knowledgeImages[13 + knowledgeIndex + knowledgeTab * 5];
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        if (knowledgeMode == 0) {
                            // In tab choice left and right change the tab and restart at its first
                            // item.
                            knowledgeTab = knowledgeTab < 2 ? knowledgeTab + 1 : 0;
                            knowledgeIndex = 0;
                        } else if (knowledgeMode == 1) {
                            // In item choice the index wraps within the current tab's length.
                            knowledgeIndex = knowledgeIndex < scienceResearch[knowledgeTab].length - 1 ? knowledgeIndex + 1 : 0;
                        }
                        resetScroll();
                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (knowledgeMode == 0) {
                            knowledgeTab = knowledgeTab > 0 ? knowledgeTab - 1 : 2;
                            knowledgeIndex = 0;
                        } else if (knowledgeMode == 1) {
                            knowledgeIndex = knowledgeIndex > 0 ? knowledgeIndex - 1 : scienceResearch[knowledgeTab].length - 1;
                        }
                        resetScroll();
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (knowledgeMode == 1) {
                            // Rows hold four items. Down moves one row only if the target exists;
                            // up moves one row back.
                            knowledgeIndex = knowledgeIndex < 4 && knowledgeIndex + 4 < scienceResearch[knowledgeTab].length
                                    ? knowledgeIndex + 4 : knowledgeIndex;
                            resetScroll();
                        }
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (knowledgeMode == 1) {
                            knowledgeIndex = knowledgeIndex > 3 ? knowledgeIndex - 4 : knowledgeIndex;
                            resetScroll();
                        }
                        return;
                    default:
                        return;
                }
            case 11:
                switch (keyCode) {
                    case -7:
                        setSoftKeys(true, 0, 1);
                        isClosing = true;
                        isOpen = false;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Training uses the planning states plus 1 for a still locked item
                        // (message 1). applyResearch lifts that lock for item 1 when item 0
                        // finishes.
                        if (trainingResearch[trainIndex] > 2) {
                            showMessageAt(7);
                            return;
                        }
                        if (trainingResearch[trainIndex] == 1) {
                            showMessageAt(1);
                            return;
                        }
                        if (findResearchInProgress(2) >= 0) {
                            showMessageAt(35);
                            return;
                        }
                        if (trainingResearch[trainIndex] == 2) {
                            showMessageAt(6);
                            return;
                        }
                        if (money < trainingCosts[trainIndex]) {
                            showMessageAt(3);
                            notifyGame(0);
                            return;
                        }
                        adjustPending(false, trainingCosts[trainIndex]);
                        updateStats(0, 4, trainingCosts[trainIndex]);
                        // The HUD icon set on the next line shows which training item runs.
                        trainingResearch[trainIndex] = trainingDurations[trainIndex] * researchTimePercent / 100;
                        iconImages[13] = trainImages[5 + trainIndex];
                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // The four items sit in one row and wrap.
                        trainIndex = trainIndex < 3 ? trainIndex + 1 : 0;
                        resetScroll();
                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        trainIndex = trainIndex > 0 ? trainIndex - 1 : 3;
                        resetScroll();
                        return;
                    default:
                        return;
                }
            case 13:
                switch (keyCode) {
                    // The right soft key returns to the map. The other keys drive GameMain's menu,
                    // which render draws over the map in this stage.
                    case -7:
                        stage = 0;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        GameMain.instance.select();
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        GameMain.instance.moveDown();
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        GameMain.instance.moveUp();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // returns kind * 10 + item of the research in progress, or -1
    private int findResearchInProgress(int category) {
        // Planning and training put the item in the tens (item*10) and science puts the tab there,
        // so every caller decodes with /10 and %10; this needs fewer than ten items per tab. The
        // first running item in scan order is returned.
        switch (category) {
            case 0:
                for (int item = 0; item < planResearch.length; item++) {
                    if (planResearch[item] > 2) {
                        return item * 10;
                    }
                }
                break;
            case 1:
                for (int tab = 0; tab < scienceResearch.length; tab++) {
                    for (int item = 0; item < scienceResearch[tab].length; item++) {
                        if (scienceResearch[tab][item] > 2) {
                            return tab * 10 + item;
                        }
                    }
                }
                break;
            case 2:
                for (int item = 0; item < trainingResearch.length; item++) {
                    if (trainingResearch[item] > 2) {
                        return item * 10;
                    }
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Advances the game by one tick. It feeds queued money into money, runs the hourly economy
     * every ticksPerHour ticks, rolls the calendar and steps the tutorial. On the map it then
     * moves the camera; on the loading screen it runs the next loading step instead.
     */
    public final void update() {
        tickCount++;
        // Queued money arrives gradually, 100, 10 or 1 per tick depending on what is left. For
        // example, 250 arrives as 100, 100, four times 10 and ten times 1, over 16 ticks.
        if (pendingMoney > 100) {
            money += 100;
            pendingMoney -= 100;
        } else if (pendingMoney > 10) {
            money += 10;
            pendingMoney -= 10;
        } else if (pendingMoney > 0) {
            money++;
            pendingMoney--;
        }
        if (tickCount % ticksPerHour == 0) {
            // one shop sells from a random shelf each hour
            int slot = randomIndex(shelfCount);
            // A shop sells min(stock, salesRate) units of the shelf's product at price times
            // pricePercent / 100 each. With 30 in stock, rate 5, price 20 and pricePercent 108 it
            // sells 5 and books 5*20*108/100 = 108. A shelf holding no more than the rate is
            // emptied.
            if (shelfStock[incomeSlot][slot] > 0) {
                if (shelfStock[incomeSlot][slot] > salesRates[incomeSlot]) {
                    shelfStock[incomeSlot][slot] -= salesRates[incomeSlot];
                    // Income is booked three ways: queued through adjustPending, added to the
                    // shop's income row, and added to the month's sales row (category 6).
                    adjustPending(true, salesRates[incomeSlot] * productPrices[incomeSlot][shelfProducts[incomeSlot][slot]]
                            * pricePercent / 100);
                    updateOutput(incomeSlot, 0, salesRates[incomeSlot] * productPrices[incomeSlot][shelfProducts[incomeSlot][slot]]
                            * pricePercent / 100);
                    updateStats(0, 6, salesRates[incomeSlot] * productPrices[incomeSlot][shelfProducts[incomeSlot][slot]]
                            * pricePercent / 100);
                } else {
                    adjustPending(true, shelfStock[incomeSlot][slot] * productPrices[incomeSlot][shelfProducts[incomeSlot][slot]]
                            * pricePercent / 100);
                    updateOutput(incomeSlot, 0, shelfStock[incomeSlot][slot] * productPrices[incomeSlot][shelfProducts[incomeSlot][slot]]
                            * pricePercent / 100);
                    updateStats(0, 6, shelfStock[incomeSlot][slot] * productPrices[incomeSlot][shelfProducts[incomeSlot][slot]]
                            * pricePercent / 100);
                    shelfStock[incomeSlot][slot] = 0;
                }
            }
            // Only one shop is served per hour, whether or not its chosen shelf had stock.
            incomeSlot++;
            if (incomeSlot > 4) {
                incomeSlot = 0;
            }
            // Science research counts down one per game hour. On reaching 2 it is done and its
            // effect applies once: tab 0 unlocks products, tab 1 a campaign, tab 2 a lasting
            // bonus.
            for (int kind = 0; kind < 3; kind++) {
                for (int item = 0; item < scienceResearch[kind].length; item++) {
                    if (scienceResearch[kind][item] > 2) {
                        scienceResearch[kind][item]--;
                        if (scienceResearch[kind][item] == 2) {
                            if (kind == 0) {
                                // With productCounts at 5, every product of shop item can be
                                // chosen on the stock screen.
                                productCounts[item] = 5;
                                showMessage(buildingNames[item + 4] + "中所有商品开启！", 50);
                            } else if (kind == 1) {
                                switch (item) {
                                    case 0:
                                        campaignLocked[4] = 0;
                                        showMessage("宣传活动中“积分兑换”开启！", 50);
                                        break;
                                    case 1:
                                        campaignLocked[2] = 0;
                                        showMessage("宣传活动中“电视广告”开启！", 50);
                                        break;
                                    case 2:
                                        campaignLocked[3] = 0;
                                        showMessage("宣传活动中“烹饪大赛”开启！", 50);
                                        break;
                                    case 3:
                                        campaignLocked[7] = 0;
                                        showMessage("宣传活动中“网络宣传”开启！", 50);
                                        break;
                                    case 4:
                                        campaignLocked[8] = 0;
                                        showMessage("宣传活动中“车展秀”开启！", 50);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (kind == 2) {
                                switch (item) {
                                    case 0:
                                        // The time factors only shape timers started later.
                                        // Running timers keep their values, while progress bars
                                        // still divide by the unscaled durations.
                                        researchTimePercent = 70;
                                        showMessage("研发成功，研发时间减30%！", 50);
                                        break;
                                    case 1:
                                        costPercent = 95;
                                        showMessage("研发成功，降低商品5%成本！", 50);
                                        break;
                                    case 2:
                                        pricePercent = 108;
                                        showMessage("研发成功，提高商品8%售价！", 50);
                                        break;
                                    case 3:
                                        // The doubling applies to the current maxPurchase, so the
                                        // shelf limit on the stock screen doubles at once.
                                        maxPurchase = maxPurchase * 200 / 100;
                                        showMessage("研发成功，增加货物100%购买量！", 50);
                                        break;
                                    case 4:
                                        // Once shelfCount rises, the extra shelves lose their lock
                                        // icon and shopCol can reach them.
                                        shelfCount = 2;
                                        showMessage("研发成功，商品摆放类别增加为2个！", 50);
                                        break;
                                    case 5:
                                        shelfCount = 3;
                                        showMessage("研发成功，商品摆放类别增加为3个！", 50);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
            // Every finished planning item opens dialog 11 and unlocks a site by setting it to
            // level 0: items 0..3 unlock sites 5..8, items 4 and 5 sites 10 and 11, and items 6..8
            // the house sites 1..3.
            for (int item = 0; item < 9; item++) {
                if (planResearch[item] > 2) {
                    planResearch[item]--;
                    if (planResearch[item] == 2) {
                        dialogActive = true;
                        dialog.loadDialog(11);
                        switch (item) {
                            case 0:
                                buildingLevels[5] = 0;
                                break;
                            case 1:
                                buildingLevels[6] = 0;
                                break;
                            case 2:
                                buildingLevels[7] = 0;
                                break;
                            case 3:
                                buildingLevels[8] = 0;
                                break;
                            case 4:
                                buildingLevels[10] = 0;
                                break;
                            case 5:
                                buildingLevels[11] = 0;
                                break;
                            case 6:
                                buildingLevels[1] = 0;
                                break;
                            case 7:
                                buildingLevels[2] = 0;
                                break;
                            case 8:
                                buildingLevels[3] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // A finished training item takes effect through applyResearch.
            for (int item = 0; item < 4; item++) {
                if (trainingResearch[item] > 2) {
                    trainingResearch[item]--;
                    if (trainingResearch[item] == 2) {
                        applyResearch(item);
                    }
                }
            }
            // Hired staff count down hourly. At 2 they leave: the timer goes to 0 so the post can
            // be filled again, and their bonus comes off the sales rate.
            for (int shop = 0; shop < 5; shop++) {
                for (int staff = 0; staff < 3; staff++) {
                    if (staffTimers[shop][staff] > 2) {
                        staffTimers[shop][staff]--;
                        if (staffTimers[shop][staff] == 2) {
                            staffTimers[shop][staff] = 0;
                            salesRates[shop] -= staffBonuses[shop][staff];
                            showMessage(buildingNames[shop + 4] + "的人员到期结束！", 50);
                        }
                    }
                }
            }
            // Campaign hours count down the same way. At 0 the bonus is removed and the slot is
            // marked free with -1.
            for (int shop = 0; shop < 5; shop++) {
                if (campaigns[shop][1] > 0) {
                    campaigns[shop][1]--;
                    if (campaigns[shop][1] == 0) {
                        salesRates[shop] -= campaignBonuses[campaigns[shop][0]][shop];
                        campaigns[shop][0] = -1;
                        showMessage(buildingNames[shop + 4] + "的宣传活动结束！", 50);
                    }
                }
            }
        }
        // The counter resets only after passing 24*ticksPerHour, so a day lasts that many ticks
        // plus one and sees 24 hourly runs. Months have 30 days and February 28; a new month
        // resets the shop report, and a new year the monthly report.
        if (tickCount > 24 * ticksPerHour) {
            tickCount = 0;
            day++;
            if (day > 30 && month != 2 || day > 28 && month == 2) {
                day = 1;
                updateOutput(-1, 0, 0);
                month++;
                if (month > 12) {
                    month = 1;
                    year++;
                    updateStats(-1, 0, 0);
                }
            }
        }
        // tutorial steps
        if (progress < goalProgress && stage != 12) {
            // Steps 0..3 pan the camera 2 px per tick: right to x 160, down to y 80, back to x 0,
            // then to (60, 30). In step 3 each axis moves until it arrives, and the step ends when
            // both have arrived.
            switch (progress) {
                case 0:
                    freezeInput = true;
                    // Setting freezeInput on every tick of step 0 keeps the player out until the
                    // first dialog is painted.
                    if (camera.x < 160) {
                        camera.x += 2;
                        break;
                    }
                    progress++;
                    break;
                case 1:
                    if (camera.y < 80) {
                        camera.y += 2;
                        break;
                    }
                    progress++;
                    break;
                case 2:
                    if (camera.x > 0) {
                        camera.x -= 2;
                        break;
                    }
                    progress++;
                    break;
                case 3:
                    {
                        int arrived = 0;
                        if (camera.x < 60) {
                            camera.x += 2;
                        } else {
                            arrived++;
                        }
                        if (camera.y > 30) {
                            camera.y -= 2;
                        } else {
                            arrived++;
                        }
                        if (arrived == 2) {
                            selectedSlot = 1;
                            progress++;
                        }
                        break;
                    }
                // The remaining steps come in pairs: one loads a dialog, and the next waits for
                // dialog.finished, then sets up the hint and marker for the action step after it.
                case 4:
                    progress++;
                    dialogActive = true;
                    dialog.loadDialog(1);
                    break;
                case 5:
                    // dialog.finished is polled each tick, so the fade starts on the tick after the
                    // dialog closes.
                    if (dialog.finished) {
                        freezeInput = true;
                        startFade(1);
                        progress++;
                    }
                    break;
                case 6:
                    // When the fade-out ends, the second story text plays and the city is reset to
                    // a fresh game. drawStory then moves progress from 6 to 7.
                    if (!transitioning) {
                        stage = 12;
                        storyIndex = 1;
                        resetGame(false);
                    }
                    break;
                case 7:
                    // Step 7 waits for the fade-in that drawStory started when the second story
                    // ended.
                    if (!transitioning) {
                        dialogActive = true;
                        dialog.loadDialog(2);
                        progress++;
                    }
                    break;
                case 8:
                    if (dialog.finished) {
                        menuIndex = 1;
                        selectedSlot = 0;
                        stepHint = 24;
                        progress++;
                        // The marker sits on the bottom bar at x 125, over the build entry; step
                        // 14 uses x 101 for the cursor entry.
                        setSpriteMode(1, 125, menuY + 11);
                    }
                    break;
                case 10:
                    dialogActive = true;
                    dialog.loadDialog(3);
                    progress++;
                    break;
                case 11:
                    if (dialog.finished) {
                        menuIndex = 1;
                        selectedSlot = 0;
                        stepHint = 25;
                        progress++;
                        setSpriteMode(1, 125, menuY + 11);
                    }
                    break;
                case 13:
                    dialogActive = true;
                    dialog.loadDialog(4);
                    progress++;
                    break;
                case 14:
                    if (dialog.finished) {
                        menuIndex = 0;
                        progress++;
                        stepHint = 26;
                        setSpriteMode(1, 101, menuY + 11);
                    }
                    break;
                case 16:
                    dialogActive = true;
                    dialog.loadDialog(5);
                    progress++;
                    spriteMode = 0;
                    showArrows = false;
                    // The arrow images are freed here; drawHud reloads them if the arrows are
                    // shown again.
                    arrowImages = null;
                    break;
                case 17:
                    if (dialog.finished) {
                        progress++;
                        stepHint = 28;
                    }
                    break;
                case 19:
                    dialogActive = true;
                    dialog.loadDialog(6);
                    progress++;
                    break;
                case 20:
                    if (dialog.finished) {
                        progress++;
                        stepHint = 30;
                    }
                    break;
                case 22:
                    dialogActive = true;
                    dialog.loadDialog(7);
                    progress++;
                    break;
                case 23:
                    if (dialog.finished) {
                        progress++;
                        stepHint = 32;
                    }
                    break;
                case 25:
                    dialogActive = true;
                    dialog.loadDialog(8);
                    progress++;
                    break;
                case 26:
                    if (dialog.finished) {
                        progress++;
                        // Reaching step 27 equals goalProgress, which ends every tutorial lock and
                        // enables the shop key, the shop image and the empty-shelf warnings.
                        markerSprite.release();
                        markerSprite = null;
                        GameMain.instance.replayScores();
                    }
                    break;
                default:
                    break;
            }
        }
        switch (stage) {
            case 0:
                // camera.move runs every map tick, with -1 when no direction is held.
                camera.move(selectedAction);
                // move the camera towards the building selected in the build bar
                if (cameraMoving) {
                    int arrived = 0;
                    // The pan puts the view centre (camera plus 120, 160) on the site, 10 px per
                    // tick, snapping when it would overshoot. An axis also counts as arrived when
                    // clamped to the map edge at 0, or at 160 across and 80 down. Site 2 at (15,
                    // 405) asks for camera (-105, 245) and ends at (0, 80). Locked sites are not
                    // panned to.
                    if (buildingLevels[selectedSlot] != 1) {
                        if (camera.x + 120 > buildingPositions[selectedSlot][0]) {
                            camera.x -= 10;
                            if (camera.x + 120 < buildingPositions[selectedSlot][0]) {
                                camera.x = buildingPositions[selectedSlot][0] - 120;
                            }
                            if (camera.x < 0) {
                                camera.x = 0;
                                arrived++;
                            }
                        } else if (camera.x + 120 < buildingPositions[selectedSlot][0]) {
                            camera.x += 10;
                            if (camera.x + 120 > buildingPositions[selectedSlot][0]) {
                                camera.x = buildingPositions[selectedSlot][0] - 120;
                            }
                            // A right edge past 400 means the view would leave the 400 px map, so
                            // the camera is held at 160.
                            if (camera.x + 240 > 400) {
                                camera.x = 160;
                                arrived++;
                            }
                        } else {
                            arrived++;
                        }
                        if (camera.y + 160 > buildingPositions[selectedSlot][1]) {
                            camera.y -= 10;
                            if (camera.y + 160 < buildingPositions[selectedSlot][1]) {
                                camera.y = buildingPositions[selectedSlot][1] - 160;
                            }
                            if (camera.y < 0) {
                                camera.y = 0;
                                arrived++;
                            }
                        } else if (camera.y + 160 < buildingPositions[selectedSlot][1]) {
                            camera.y += 10;
                            if (camera.y + 160 > buildingPositions[selectedSlot][1]) {
                                camera.y = buildingPositions[selectedSlot][1] - 160;
                            }
                            if (camera.y + 320 > 400) {
                                camera.y = 80;
                                arrived++;
                            }
                        } else {
                            arrived++;
                        }
                        if (arrived > 1) {
                            cameraMoving = false;
                        }
                    }
                }
                return;
            case 1:
                // Loading advances only from here; drawLoading in render supplies the percentage
                // that selects each step.
                loadImages();
                break;
            default:
                break;
        }
    }

    /**
     * Loading screen: a tiled background, a random tip and a percentage. Each frame adds 5 to
     * loadPercent, which loadImages uses as its step key.
     */
    private void drawLoading(Graphics graphics) {
        // The loading images are loaded on the first frame and dropped by the last loading step.
        if (mapImages == null) {
            try {
                mapImages = new Image[4];
                mapImages[0] = Image.createImage("/zcd/ditu.png");
                mapImages[1] = Image.createImage("/load/tishixinxi.png");
                mapImages[2] = Image.createImage("/load/duquzhong.png");
                mapImages[3] = Image.createImage("/load/bfh.png");
            } catch (Exception e) {
                System.out.println("Load LoadImage ERR!");
            }
        }
        loadPercent += 5;
        // The 24 px tile repeated 11 by 14 times covers the 240 by 320 screen with some overhang.
        for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 14; j++) {
                graphics.drawImage(mapImages[0], i * 24, j * 24, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setColor(255, 245, 247);
        graphics.fillRect(15, 60, 210, 125);
        graphics.setColor(101, 48, 59);
        graphics.drawRect(15, 60, 210, 125);
        // The tip is picked once and kept until the last loading step clears it.
        if (tipLines == null) {
            tipLines = TextUtil.wrapText(tipTexts[randomIndex(tipTexts.length)], FontHolder.font, 204, "");
        }
        for (int line = 0; line < tipLines.size(); line++) {
            graphics.drawString((String) tipLines.elementAt(line), 18, 62 + FontHolder.fontHeight * line,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(mapImages[1], 0, 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(mapImages[2], 213, 320, Graphics.BOTTOM | Graphics.RIGHT);
        // The percentage is drawn right-aligned next to the percent image.
        drawNumberRight(graphics, 230, 312, loadPercent, 0);
        graphics.drawImage(mapImages[3], 230, 312, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The remainder is taken before Math.abs, so the result lies in 0..n-1 for every nextInt
     * value, Integer.MIN_VALUE included. n must be positive.
     */
    private int randomIndex(int n) {
        return Math.abs(random.nextInt() % n);
    }

    // loads resources step by step while the loading bar advances
    private void loadImages() {
        // A step runs only when loadPercent equals its key. With one update per painted frame,
        // step 5 runs first and the later steps on every second frame; other values do nothing.
        switch (loadPercent) {
            case 5:
                try {
                    iconImages = new Image[15];
                    iconImages[0] = Image.createImage("/all/jinqian.png");
                    iconImages[1] = Image.createImage("/all/maichu.png");
                    iconImages[2] = Image.createImage("/all/maijin.png");
                    iconImages[3] = Image.createImage("/all/dui.png");
                    iconImages[4] = Image.createImage("/all/dui2.png");
                    iconImages[5] = Image.createImage("/all/cuo.png");
                    iconImages[6] = Image.createImage("/all/cuo2.png");
                    iconImages[7] = Image.createImage("/all/xiaosuo.png");
                    iconImages[8] = Image.createImage("/all/jiantou.png");
                    iconImages[9] = Image.createImage("/all/jiantou2.png");
                    iconImages[10] = Image.createImage("/menu/shangpinlan.png");
                    iconImages[14] = Image.createImage("/menu/wushangpin.png");
                    blinkSprite = new AnimatedSprite("/spx/shanshuo.sprite", "/spx/shanshuo.png");
                    personSprite = new AnimatedSprite("/spx/ren.sprite", "/spx/ren.png");
                    carImages = new Image[8];
                    // carImages holds four cars in two variants, 0..3 and 4..7, and addCarSprite
                    // picks one by baseIndex.
                    for (int car = 0; car < 4; car++) {
                        carImages[car] = Image.createImage("/zs/qiche" + (car + 1) + ".png");
                        carImages[car + 4] = Image.createImage("/zs/qiche" + (car + 1) + (car + 1) + ".png");
                    }
                    pointerSprite = new AnimatedSprite("/spx/zhixiangbiao.sprite", "/spx/zhixiangbiao.png");
                    // The tutorial marker is loaded even when continuing a save.
                    markerSprite = new AnimatedSprite("/spx/xinhao.sprite", "/spx/xinhao.png");
                } catch (Exception e) {
                    System.out.println("Load AllImage ERR!");
                }
                return;
            case 10:
                // With a save to continue (continueSaved), the saved state is loaded. Walkers and
                // cars are then added for each house group already built. Otherwise the intro city
                // with every building is set up.
                if (GameMain.instance.continueSaved) {
                    loadState();
                    // Houses are sites 0..3, and each built one brings back its sprite group, as a
                    // completed house does in drawConstruction.
                    for (int group = 0; group < 4; group++) {
                        if (buildingLevels[group] == 2) {
                            loadMapSprites(true, group);
                        }
                    }
                    // drawHud marks running research with icons 11..13, which only starting it
                    // sets: a game saved while research runs gets them here, the same images the
                    // three institutes' screens show for the item.
                    try {
                        int slot;
                        if ((slot = findResearchInProgress(0)) >= 0) {
                            // slot / 10 + 1 is the ghy picture number of the running item, the
                            // file drawResearchScreen loads as researchImages[5 + item].
                            iconImages[11] = Image.createImage("/yjtb/ghy" + (slot / 10 + 1) + ".png");
                        }
                        if ((slot = findResearchInProgress(1)) >= 0) {
                            // Tab 1's items show the campaigns they open, /xc/4, 2, 3, 7 and 8.
                            iconImages[12] = Image.createImage(slot / 10 == 1
                                    ? "/xc/" + "42378".charAt(slot % 10) + ".png"
                                    : "/yjtb/ky" + (slot % 10 + (slot / 10 == 2 ? 6 : 1)) + ".png");
                        }
                        if ((slot = findResearchInProgress(2)) >= 0) {
                            // The same numbering brings back the training picture drawTrainScreen
                            // loads as trainImages[5 + item].
                            iconImages[13] = Image.createImage("/yjtb/px" + (slot / 10 + 1) + ".png");
                        }
                    } catch (Exception e) {
                        System.out.println("Load IconImage ERR!");
                    }
                    return;
                }
                // Without a save the intro city starts fully built. The real game is set up later
                // by resetGame(false) at tutorial step 6.
                resetGame(true);
                return;
            case 20:
                try {
                    background = Image.createImage("/bj/beijing.png");
                } catch (Exception e) {
                    System.out.println("Load BGImage ERR!");
                }
                return;
            case 30:
                try {
                    menuEntryImages = new Image[7];
                    menuEntryImages[0] = Image.createImage("/menu/kuang.png");
                    menuEntryImages[1] = Image.createImage("/menu/caidan11.png");
                    menuEntryImages[2] = Image.createImage("/menu/caidan22.png");
                    menuEntryImages[3] = Image.createImage("/menu/caidan33.png");
                    menuEntryImages[4] = Image.createImage("/wenzi/shequguanli.png");
                    menuEntryImages[5] = Image.createImage("/wenzi/jianzao.png");
                    menuEntryImages[6] = Image.createImage("/wenzi/tongjibaobiao.png");
                } catch (Exception e) {
                    System.out.println("Load BGImage ERR!");
                }
                return;
            case 40:
                try {
                    menuBarImages = new Image[3];
                    menuBarImages[0] = Image.createImage("/menu/caidan1.png");
                    menuBarImages[1] = Image.createImage("/menu/caidan2.png");
                    menuBarImages[2] = Image.createImage("/wenzi/shangdian.png");
                } catch (Exception e) {
                    System.out.println("Load BGImage ERR!");
                }
                return;
            case 50:
                loadBuildImages();
                return;
            case 60:
                // Runs after step 10 has set buildingLevels, so only the built buildings get map
                // images now; others load when their construction completes.
                loadBuildingImage(-1);
                return;
            case 70:
                try {
                    hudImages = new Image[4];
                    hudImages[0] = Image.createImage("/menu/k1.png");
                    hudImages[1] = Image.createImage("/menu/k2.png");
                    hudImages[2] = Image.createImage("/menu/shangpinlan.png");
                    hudImages[3] = Image.createImage("/wenzi/wu.png");
                } catch (Exception e) {
                    System.out.println("Load TipImage ERR!");
                }
                return;
            case 80:
                loadIconImages();
                return;
            case 90:
                try {
                    sunImages = new Image[3];
                    sunImages[0] = Image.createImage("/yg/yangguang1.png");
                    sunImages[1] = Image.createImage("/yg/yangguang2.png");
                    sunImages[2] = Image.createImage("/yg/yangguang3.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            // Last step: the loading images are dropped, music starts if enabled, and the game
            // goes to the map for a save or to the first story otherwise.
            case 100:
                mapImages = null;
                tipLines = null;
                if (GameMain.instance.soundOn) {
                    GameMain.instance.sound.playMusic(1);
                }
                if (GameMain.instance.continueSaved) {
                    GameMain.instance.continueSaved = false;
                    stage = 0;
                    return;
                }
                storyIndex = 0;
                stage = 12;
                break;
            default:
                break;
        }
    }

    /**
     * Fills the build carousel table: frames 0..3, the locked label 4, the arrow 5, building names
     * from 6 and icons from 18. Houses below tierCount share icon 18, and other buildings use 18
     * plus their index.
     */
    private void loadBuildImages() {
        try {
            buildImages = new Image[30];
            buildImages[0] = Image.createImage("/menu/jianzaokuang.png");
            buildImages[1] = Image.createImage("/menu/jianzaokuang2.png");
            buildImages[2] = Image.createImage("/menu/jianzaokuang3.png");
            buildImages[3] = Image.createImage("/menu/jianzaokuang4.png");
            buildImages[4] = Image.createImage("/wenzi/daikaifang.png");
            buildImages[5] = Image.createImage("/menu/xiajiantou.png");
            for (int index = 0; index < buildingCount; index++) {
                buildImages[index + 6] = Image.createImage("/wenzi/jz" + index + ".png");
            }
            for (int index = 0; index < buildingCount; index++) {
                if (index < tierCount) {
                    if (buildImages[18] == null) {
                        buildImages[18] = Image.createImage("/jz/i0.png");
                    }
                } else {
                    buildImages[index + 18] = Image.createImage("/jz/i" + (index - tierCount + 1) + ".png");
                }
            }
        } catch (Exception e) {
            System.out.println("Load DoImage ERR!");
        }
    }

    /**
     * Paints the blink highlight twice, at (x - dx, y - dy) and (x + dx, y + dy), when the current
     * blinkOffsets entry is 0, and advances the animation one frame per call. blinkFrame moves on
     * only at the animation's last frame, so one entry covers a whole cycle.
     */
    private void drawBlink(Graphics graphics, int x, int y, int dx, int dy) {
        if (blinkOffsets[blinkFrame] == 0) {
            blinkSprite.setPosition(x - dx, y - dy);
            blinkSprite.paint(graphics);
            blinkSprite.setPosition(x + dx, y + dy);
            blinkSprite.paint(graphics);
        }
        blinkSprite.nextFrame();
        if (blinkSprite.getFrame() == blinkSprite.getFrameCount() - 1) {
            blinkFrame++;
            if (blinkFrame > blinkOffsets.length - 1) {
                blinkFrame = 0;
            }
        }
    }

    /**
     * Paints the pause panel with its highlighted entry and carries out the chosen entry after the
     * panel has closed.
     */
    private void drawPauseMenu(Graphics graphics) {
        drawPanel(graphics, 120, 128);
        if (popImages == null) {
            try {
                popImages = new Image[7];
                for (int item = 1; item < 7; item++) {
                    popImages[item] = Image.createImage("/wenzi/pop" + item + ".png");
                }
            } catch (Exception e) {
                System.out.println("Load BGImage ERR!");
            }
        }
        // The key handler clears isOpen and sets isClosing. This branch runs once isOpen is true
        // again while isClosing is still set, and it clears both so the entry runs once.
        if (isOpen && isClosing) {
            isOpen = false;
            isClosing = false;
            if (pauseIndex == 0) {
                menuSlide = false;
                popImages = null;
                stage = 0;
                return;
            }
            if (pauseIndex == 1) {
                // Saving returns to the map with message 22.
                saveGame();
                showMessageAt(22);
                menuSlide = false;
                popImages = null;
                stage = 0;
                return;
            }
            if (pauseIndex == 2) {
                stage = 3;
                setSoftKeys(false, 0, 1);
                return;
            }
            if (pauseIndex == 3) {
                stage = 4;
                setSoftKeys(false, 0, 1);
                return;
            }
            if (pauseIndex == 4) {
                menuSlide = false;
                popImages = null;
                GameMain.instance.switchScreen(3);
            }
        } else if (isOpen) {
            graphics.drawImage(frameImages[8], 120, panelY - panelHeight / 2 - 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(popImages[1], 120, panelY - panelHeight / 2, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16777215);
            // The white bar marks the highlighted entry; entries are 18 px apart.
            graphics.fillRect(64, panelY - panelHeight / 2 + 22 + 18 * pauseIndex, 112, 13);
            for (int item = 0; item < 5; item++) {
                graphics.drawImage(popImages[item + 2], 120, panelY - panelHeight / 2 + 22 + item * 18,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Paints one frame and also moves things on: sprites update, menus slide, construction
     * completes and panels act when closed. It paints the map and its overlays first, then the
     * stage's screen, the dialog or soft keys, the HUD, and finally the ticker, the message box
     * and the fade on top.
     */
    public final void render(Graphics graphics) {
        switch (stage) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
                // The background is drawn shifted by the camera, so the camera is the map point at
                // the top left of the view.
                graphics.drawImage(background, -camera.x, -camera.y, Graphics.TOP | Graphics.LEFT);
                // draw sprites and buildings row by row so that they overlap correctly
                for (int row = -5; row < 19; row++) {
                    // Each sprite draws the parts that belong to this row itself. update runs on
                    // row 0 only, so once per frame.
                    for (int index = 0; index < sprites.size(); index++) {
                        currentSprite = (AnimatedActor) sprites.elementAt(index);
                        currentSprite.draw(graphics, camera.x, camera.y, row);
                        if (row == 0) {
                            currentSprite.update();
                        }
                    }
                    for (int index = 0; index < buildingCount; index++) {
                        // A building belongs to the row of its base, (y - camera.y) / 24 truncated
                        // toward zero, so bases from -23 to 23 px share row 0. Rows -5..18 reach
                        // bases up to 143 px above the view, whose tall images can still show.
                        if (row == (buildingPositions[index][1] - camera.y) / 24) {
                            if (buildingLevels[index] == 2) {
                                graphics.drawImage(buildingImages[index > tierCount - 1 ? index : 0],
                                        buildingPositions[index][0] - camera.x, buildingPositions[index][1] - camera.y,
                                        Graphics.BOTTOM | Graphics.HCENTER);
                                // After the tutorial, a built shop site (4..8) with all three
                                // shelves empty shows the warning icon two thirds of its image
                                // height above its base, on half of the frames.
                                if (progress >= goalProgress && index > 3 && index < 9) {
                                    boolean shelvesEmpty = true;
                                    for (int shelf = 0; shelf < 3; shelf++) {
                                        if (shelfStock[index - 4][shelf] > 0) {
                                            shelvesEmpty = false;
                                            break;
                                        }
                                    }
                                    if (shelvesEmpty && flashPattern[flashIndex] == 0) {
                                        graphics.drawImage(iconImages[14], buildingPositions[index][0] - camera.x,
                                                buildingPositions[index][1] - camera.y
                                                - (buildingImages[index > tierCount - 1 ? index : 0].getHeight() << 1) / 3,
                                                Graphics.BOTTOM | Graphics.HCENTER);
                                    }
                                }
                            } else if (menuState == 1 && selectedSlot == index && buildingLevels[index] == 0) {
                                graphics.drawImage(buildImages[5], buildingPositions[index][0] - camera.x,
                                        buildingPositions[index][1] - camera.y - 45 + blinkOffsets[blinkFrame],
                                        Graphics.BOTTOM | Graphics.HCENTER);
                                graphics.drawImage(buildImages[5], buildingPositions[index][0] - camera.x - 20,
                                        buildingPositions[index][1] - camera.y - 45 + blinkOffsets[blinkFrame],
                                        Graphics.BOTTOM | Graphics.HCENTER);
                                graphics.drawImage(buildImages[5], buildingPositions[index][0] - camera.x + 20,
                                        buildingPositions[index][1] - camera.y - 45 + blinkOffsets[blinkFrame],
                                        Graphics.BOTTOM | Graphics.HCENTER);
                                graphics.drawImage(buildImages[5], buildingPositions[index][0] - camera.x - 10,
                                        buildingPositions[index][1] - camera.y - 30 + blinkOffsets[blinkFrame],
                                        Graphics.BOTTOM | Graphics.HCENTER);
                                graphics.drawImage(buildImages[5], buildingPositions[index][0] - camera.x + 10,
                                        buildingPositions[index][1] - camera.y - 30 + blinkOffsets[blinkFrame],
                                        Graphics.BOTTOM | Graphics.HCENTER);
                                graphics.drawImage(buildImages[5], buildingPositions[index][0] - camera.x,
                                        buildingPositions[index][1] - camera.y - 15 + blinkOffsets[blinkFrame],
                                        Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (buildingSelected == index) {
                                drawConstruction(graphics);
                            }
                        }
                    }
                }
                // The flash pattern is advanced once per frame, after every building has been
                // drawn.
                flashIndex++;
                if (flashIndex > flashPattern.length - 1) {
                    flashIndex = 0;
                }
                // Each ray moves by its speed. When it leaves -14..14 the speed flips and the step
                // is undone, so offset 12 with speed 4 reaches 16, flips to -4 and returns to 12.
                for (int ray = 0; ray < 5; ray++) {
                    graphics.drawImage(sunImages[sunImageIndex[ray]], 0, 30 + sunBaseY[ray] + sunOffsetY[ray],
                            Graphics.TOP | Graphics.LEFT);
                    sunOffsetY[ray] += sunSpeed[ray];
                    if (sunOffsetY[ray] < -14 || sunOffsetY[ray] > 14) {
                        sunSpeed[ray] = -sunSpeed[ray];
                        sunOffsetY[ray] += sunSpeed[ray];
                    }
                }
                // Bar mode paints the entry picture, blink, frame and label. The bar slides toward
                // 320 while menuSlide is set and back to 282 otherwise.
                if (menuState == -1) {
                    graphics.drawImage(menuEntryImages[menuIndex + 1], 120, menuY, Graphics.TOP | Graphics.HCENTER);
                    drawBlink(graphics, 100 + 20 * menuIndex, menuY + 12, 7, 7);
                    graphics.drawImage(menuEntryImages[0], 120, menuY + 21, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(menuEntryImages[4 + menuIndex], 120, menuY + 24,
                                       Graphics.TOP | Graphics.HCENTER);
                    if (spriteMode == 1) {
                        markerSprite.paint(graphics, spriteIndex, menuY + 11);
                        markerSprite.nextFrame();
                    }
                    if (menuSlide) {
                        if (menuY < 320) {
                            menuY += 8;
                        } else if (menuPendingOpen) {
                            pendingBuilding = -1;
                            menuState = menuIndex;
                            if (menuState == 0) {
                                camera.cursorX = camera.x + 120;
                                camera.cursorY = camera.y + 160;
                            }
                            if (menuState == 1) {
                                cameraMoving = true;
                                panelClosing = false;
                            }
                            menuPendingOpen = false;
                        }
                    } else if (menuY > 282) {
                        menuY -= 8;
                        if (menuY < 282) {
                            menuY = 282;
                        }
                    }
                } else if (menuState == 0) {
                    // Cursor mode repeats the confirm hit test every frame, over all built
                    // buildings, to set hoveredBuilding. A shop under it becomes the info panel's
                    // building, and buildings above 3 switch the pointer to its second action and
                    // enable the left soft key.
                    hoveredBuilding = -1;
                    pendingBuilding = -1;
                    for (int index = 0; index < buildingCount; index++) {
                        if (buildingLevels[index] == 2) {
                            int width = buildingImages[index > tierCount - 1 ? index : 0].getWidth();
                            int height = buildingImages[index > tierCount - 1 ? index : 0].getHeight();
                            if (camera.cursorX > buildingPositions[index][0] - width / 3
                                    && camera.cursorX < buildingPositions[index][0] + width / 4
                                    && camera.cursorY > buildingPositions[index][1] - height
                                    && camera.cursorY < buildingPositions[index][1] - 20) {
                                hoveredBuilding = index;
                                if (index > tierCount - 1 && index < tierCount + 5) {
                                    pendingBuilding = index;
                                }
                                break;
                            }
                        }
                    }
                    if (hoveredBuilding != -1 && hoveredBuilding > 3) {
                        pointerSprite.setAction(1);
                    } else {
                        pointerSprite.setAction(0);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    pointerSprite.paint(graphics, camera.cursorX - camera.x + 11, camera.cursorY - camera.y + 11);
                    pointerSprite.nextFrame();
                    setSoftKeys(false, hoveredBuilding != -1 && hoveredBuilding > 3 ? 0 : -1, 1);
                } else if (menuState == 1) {
                    if (pendingBuilding != selectedSlot) {
                        pendingBuilding = selectedSlot;
                    }
                    graphics.drawImage(buildImages[0], 120, buildBarY, Graphics.TOP | Graphics.HCENTER);
                    graphics.setClip(12, 0, 215, 320);
                    // Seven tiles at offsets -3..3, 43 px apart. Adding buildingTypeCount keeps
                    // the remainder non-negative: with 12 types, slot 1 and offset -3 give (12 + 1
                    // - 3) % 12 = 10.
                    for (int offset = -3; offset < 4; offset++) {
                        int slot = (buildingTypeCount + selectedSlot + offset) % buildingTypeCount;
                        int x = 120 + offset * 43 + cursorOffsetX;
                        // A built centre tile gets frame 2, locked sites frame 1 and all others
                        // frame 3. Locked sites show a lock and a label; the rest show their icon
                        // with a tick if built, or their cost, crossed out when money is short.
                        if (offset == 0 && buildingLevels[slot] == 2) {
                            graphics.drawImage(buildImages[2], x, buildBarY + 5, Graphics.TOP | Graphics.HCENTER);
                        } else if (buildingLevels[slot] == 1) {
                            graphics.drawImage(buildImages[1], x, buildBarY + 5, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            graphics.drawImage(buildImages[3], x, buildBarY + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (buildingLevels[slot] == 1) {
                            graphics.drawImage(iconImages[7], x, buildBarY + 5 + 11, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawImage(buildImages[4], x, buildBarY + 5 + 28, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            graphics.drawImage(buildImages[18 + (slot < 4 ? 0 : slot)], x, buildBarY + 5 + 23,
                                    Graphics.VCENTER | Graphics.HCENTER);
                            if (buildingLevels[slot] == 2) {
                                graphics.drawImage(iconImages[3], x - 19, buildBarY + 5 + 30,
                                                   Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(iconImages[0], x - 16, buildBarY + 5 + 33,
                                                   Graphics.TOP | Graphics.LEFT);
                                drawNumber(graphics, x - 5, buildBarY + 5 + 38, buildingCosts[slot], 0);
                                if (money < buildingCosts[slot]) {
                                    graphics.drawImage(iconImages[5], x - 19, buildBarY + 5 + 30,
                                                       Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // The tutorial marker sits on the tile whose site equals spriteIndex.
                            if (spriteMode == 2 && spriteIndex == slot) {
                                markerSprite.paint(graphics, x + 12, buildBarY + 20);
                                markerSprite.nextFrame();
                            }
                        }
                    }
                    drawBlink(graphics, 120 + cursorOffsetX, buildBarY + 28, 15, 17);
                    // A scroll moves the tiles 11 px per frame. After four frames (44 px) the slot
                    // changes, the offset snaps back to 0, the camera pans to the new site and the
                    // description scroll restarts.
                    if (scrollDirection >= 0) {
                        if (scrollDirection == 0) {
                            cursorOffsetX -= 11;
                            if (cursorOffsetX <= -44) {
                                scrollDirection = -1;
                                cursorOffsetX = 0;
                                selectedSlot = selectedSlot < buildingTypeCount - 1 ? selectedSlot + 1 : 0;
                                cameraMoving = true;
                                resetScroll();
                            }
                        } else {
                            cursorOffsetX += 11;
                            if (cursorOffsetX >= 44) {
                                scrollDirection = -1;
                                cursorOffsetX = 0;
                                selectedSlot = selectedSlot > 0 ? selectedSlot - 1 : buildingTypeCount - 1;
                                cameraMoving = true;
                                resetScroll();
                            }
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    // The centre site's name is shown below the tiles.
                    graphics.drawImage(buildImages[6 + selectedSlot], 120, buildBarY + 60,
                                       Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(iconImages[8], 10, buildBarY + 22, Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(iconImages[9], 229, buildBarY + 22, Graphics.TOP | Graphics.LEFT);
                    // Closing slides the carousel down 8 px per frame to 320 and then returns to
                    // the bar. Opening slides it up to 244 and enables the soft keys on arrival.
                    if (panelClosing) {
                        if (buildBarY < 320) {
                            buildBarY += 8;
                        } else {
                            setSoftKeys(true, -1, -1);
                            menuSlide = false;
                            menuState = -1;
                        }
                    } else if (buildBarY > 244) {
                        buildBarY -= 8;
                        if (buildBarY <= 244) {
                            buildBarY = 244;
                            setSoftKeys(false, 0, 1);
                        }
                    }
                } else if (menuState == 2) {
                    // On close the statistics panel returns to the bar and frees its images. On
                    // opening it first clamps statsScroll so the current month is among the five
                    // columns: month 9 with statsScroll 0 becomes 4, showing months 5..9.
                    drawPanel(graphics, statsWidth, statsHeight);
                    if (isOpen && isClosing) {
                        isOpen = false;
                        isClosing = false;
                        setSoftKeys(true, -1, -1);
                        menuSlide = false;
                        menuState = -1;
                        statsImages = null;
                    } else if (isOpen) {
                        if (statsImages == null) {
                            if (statsScroll + 4 < month) {
                                statsScroll = month - 5;
                            }
                            if (statsScroll >= month) {
                                statsScroll = month - 1;
                            }
                            try {
                                statsImages = new Image[10];
                                for (int item = 0; item < 10; item++) {
                                    statsImages[item] = Image.createImage("/sta/st" + item + ".png");
                                }
                            } catch (Exception e) {
                                System.out.println("Load StaImage ERR!");
                            }
                        }
                        setSoftKeys(false, 0, 1);
                        int top = panelY - panelHeight / 2;
                        graphics.drawImage(frameImages[8], 120, top - 5, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawImage(statsImages[0], 120, top, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(214, 129, 46);
                        for (int line = 0; line < 10; line++) {
                            graphics.fillRect(120 - statsWidth / 2 + 5, top + statsTop + line * 18, statsWidth - 10, 1);
                        }
                        for (int line = 0; line < 5; line++) {
                            graphics.fillRect(120 - statsWidth / 2 + 57 + line * 31, top + statsTop, 1, 162);
                        }
                        for (int label = 1; label < 9; label++) {
                            graphics.drawImage(statsImages[label], 120 - statsWidth / 2 + 31, top + statsTop + label * 18 + 2,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                        for (int column = 0; column < 5; column++) {
                            // Column headers are month numbers, statsScroll + 1 onward.
                            drawNumberRight(graphics, 120 - statsWidth / 2 + 69 + column * 31, top + statsTop + 9,
                                    statsScroll + column + 1, 0);
                            graphics.drawImage(statsImages[9], 120 - statsWidth / 2 + 70 + column * 31, top + statsTop + 17,
                                    Graphics.BOTTOM | Graphics.LEFT);
                        }
                        // Rows are updateStats categories: 0..5 costs, 6 sales, 7 net. Negative
                        // values are drawn as their size in style 2, positive costs also in style
                        // 2, and positive sales or net in style 1.
                        for (int row = 0; row < 8; row++) {
                            for (int column = statsScroll; column < statsScroll + 5; column++) {
                                int x = 120 - statsWidth / 2 + 86 + 31 * (column - statsScroll);
                                int y = top + statsTop + 27 + row * 18;
                                if (monthlyReport[column][row] < 0) {
                                    drawNumberRight(graphics, x, y, -monthlyReport[column][row], 2);
                                } else {
                                    drawNumberRight(graphics, x, y, monthlyReport[column][row], row < 6 ? 2 : 1);
                                }
                            }
                        }
                        graphics.drawImage(iconImages[8], 120 - statsWidth / 2 + 20, top + 10,
                                           Graphics.TOP | Graphics.HCENTER);
                        graphics.drawImage(iconImages[9], 120 + statsWidth / 2 - 20, top + 10,
                                           Graphics.TOP | Graphics.HCENTER);
                    }
                }
                // The info panel is drawn in every map stage and decides itself whether to show.
                drawSlideBuilding(graphics);
                if (stage == 2) {
                    drawPauseMenu(graphics);
                } else if (stage == 3) {
                    drawOptionMenu(graphics);
                    // Closing settings or help returns to the pause menu with the bar still
                    // hidden.
                    if (isOpen && isClosing) {
                        isOpen = false;
                        menuSlide = true;
                        isClosing = false;
                        stage = 2;
                        setSoftKeys(false, 0, 1);
                    }
                } else if (stage == 4) {
                    drawHelpMenu(graphics);
                    if (isOpen && isClosing) {
                        isOpen = false;
                        menuSlide = true;
                        isClosing = false;
                        stage = 2;
                        setSoftKeys(false, 0, 1);
                    }
                } else if (stage == 5) {
                    drawBuildList(graphics);
                } else if (stage == 6) {
                    drawShop(graphics);
                } else if (stage == 7) {
                    drawHireScreen(graphics);
                } else if (stage == 8) {
                    drawCampaignScreen(graphics);
                } else if (stage == 9) {
                    drawResearchScreen(graphics);
                } else if (stage == 10) {
                    drawKnowledgeScreen(graphics);
                } else if (stage == 11) {
                    drawTrainScreen(graphics);
                } else if (stage == 13) {
                    GameMain.instance.paintMenu(graphics);
                }
                // A painted dialog also lifts freezeInput, which lets the player page through the
                // tutorial dialogs.
                if (dialogActive) {
                    dialog.paint(graphics);
                    freezeInput = false;
                } else {
                    drawSoftKeyBar(graphics);
                }
                drawHud(graphics);
                break;
            case 1:
                drawLoading(graphics);
                break;
            case 12:
                drawStory(graphics);
                break;
            default:
                break;
        }
        // sliding ticker message
        if (tickerTimer > 0 || messageWidth > 0) {
            int width = FontHolder.font.stringWidth(message);
            graphics.setColor(110, 61, 31);
            graphics.fillRect(240 - messageWidth, 55, messageWidth, FontHolder.fontHeight + 2);
            graphics.setColor(255, 197, 22);
            graphics.drawString(message, 240 - messageWidth + 1, 56, Graphics.TOP | Graphics.LEFT);
            // The bar grows 5 px per frame until it fits the text, then holds for tickerTimer
            // frames, 50 from showMessage. When the timer ends the text is cleared and the bar
            // shrinks 5 px per frame to nothing.
            if (tickerTimer > 0) {
                if (messageWidth < width) {
                    messageWidth += 5;
                } else {
                    messageWidth = width + 2;
                    tickerTimer--;
                    if (tickerTimer == 0) {
                        message = "";
                    }
                }
            } else {
                messageWidth -= 5;
            }
        }
        if (messageVisible) {
            drawMessage(graphics);
        }
        drawFade(graphics);
    }

    /**
     * Paints the top bar with money, date and population, the rising money labels, soft-key
     * pictures, running research and the tutorial arrows.
     */
    private void drawHud(Graphics graphics) {
        graphics.drawImage(menuBarImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        drawNumber(graphics, 15, 8, money, 0);
        drawNumberRight(graphics, 97, 8, year, 0);
        drawNumberRight(graphics, 126, 8, this.month, 0);
        drawNumberRight(graphics, 152, 8, day, 0);
        drawLabeledValue(graphics, population, maxPopulation, 220, 8);
        // Each queued amount rises 1 px per frame for 32 frames and then moves into pendingMoney,
        // which update feeds into money.
        for (int i = 0; i < pendingQueue.length; i++) {
            if (pendingQueue[i][0] > 0) {
                drawNumber(graphics, 15, 41 - pendingQueue[i][1], -10, 1);
                drawNumber(graphics, 20, 40 - pendingQueue[i][1], pendingQueue[i][0], 1);
                if (pendingQueue[i][1] < 32) {
                    pendingQueue[i][1]++;
                } else {
                    pendingMoney += pendingQueue[i][0];
                    pendingQueue[i][0] = 0;
                }
            }
        }
        // Soft-key pictures appear only on the plain map bar with no dialog. The shop picture also
        // needs the tutorial done and scores[6] at 2 or more, the same test handleKey uses for the
        // shop key.
        if (stage == 0 && menuState == -1 && !dialogActive) {
            if (progress >= goalProgress && GameMain.instance.scores[6] >= 2) {
                graphics.drawImage(menuBarImages[2], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            }
            graphics.drawImage(menuBarImages[1], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // progress bars of running research
        int y = 21;
        // Each running institute gets an icon 24 px below the previous one. The bar is time left
        // times 19 over the full duration, so 84 left of 120 draws 13 px and the bar shrinks as
        // research proceeds.
        for (int kind = 0; kind < 3; kind++) {
            int slot;
            if ((slot = findResearchInProgress(kind)) >= 0) {
                graphics.drawImage(iconImages[10], 228, y + 12, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(iconImages[kind + 11], 228, y + 12, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setColor(17, 35, 15);
                graphics.fillRect(219, y + 20, 19, 3);
                graphics.setColor(64, 238, 45);
                if (kind == 0) {
                    // slot is reused to hold the bar width once its indices have been decoded.
                    slot = planResearch[slot / 10] * 19 / planDurations[slot / 10];
                } else if (kind == 1) {
                    slot = scienceResearch[slot / 10][slot % 10] * 19 / scienceDurations[slot / 10][slot % 10];
                } else if (kind == 2) {
                    slot = trainingResearch[slot / 10] * 19 / trainingDurations[slot / 10];
                }
                graphics.fillRect(219, y + 21, slot, 2);
                y += 24;
            }
        }
        // The arrow images load on first use and are freed by tutorial step 16.
        if (showArrows) {
            if (arrowImages == null) {
                try {
                    arrowImages = new Image[4];
                    for (int item = 1; item < 5; item++) {
                        arrowImages[item - 1] = Image.createImage("/menu/dajiantou" + item + ".png");
                    }
                } catch (Exception e) {
                    System.out.println("Load JiantouImage ERR!");
                }
            }
            graphics.drawImage(arrowImages[0], 120, 30 - arrowBob[arrowFrame], Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(arrowImages[1], 120, 257 + arrowBob[arrowFrame], Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(arrowImages[2], 10 - arrowBob[arrowFrame], 160, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(arrowImages[3], 230 + arrowBob[arrowFrame], 160, Graphics.TOP | Graphics.RIGHT);
            arrowFrame++;
            if (arrowFrame > arrowBob.length - 1) {
                arrowFrame = 0;
            }
        }
    }

    /**
     * Adds a walker built from a copy of personSprite, showing action baseIndex at (x, y), and
     * puts it in the draw list.
     */
    private void addPersonSprite(int x, int y, int baseIndex, int delay) {
        currentSprite = new ItemCell();
        currentSprite.sprite = new AnimatedSprite(personSprite);
        currentSprite.sprite.setAction(baseIndex);
        currentSprite.setX(x);
        currentSprite.setY(y);
        currentSprite.setBaseIndex(baseIndex);
        currentSprite.setDelay(delay);
        currentSprite.done = true;
        sprites.addElement(currentSprite);
    }

    /**
     * Adds a car whose image is carImages[baseIndex], so baseIndex must be 0..7.
     */
    private void addCarSprite(int x, int y, int baseIndex, int delay) {
        currentSprite = new CarSprite();
        currentSprite.image = carImages[baseIndex];
        currentSprite.setX(x);
        currentSprite.setY(y);
        currentSprite.setBaseIndex(baseIndex);
        currentSprite.setDelay(0);
        currentSprite.done = true;
        sprites.addElement(currentSprite);
    }

    /**
     * Loads map images of buildings: -1 loads every built one, and any other index loads that
     * site. Houses below tierCount share /jz/0.png in slot 0, loaded once; the other sites use
     * their own index.
     */
    private void loadBuildingImage(int index) {
        try {
            if (buildingImages == null) {
                buildingImages = new Image[12];
            }
            if (index == -1) {
                for (int building = 0; building < buildingCount; building++) {
                    if (buildingLevels[building] == 2) {
                        if (building < tierCount) {
                            if (buildingImages[0] == null) {
                                buildingImages[0] = Image.createImage("/jz/0.png");
                            }
                        } else {
                            buildingImages[building] = Image.createImage("/jz/" + (building - tierCount + 1) + ".png");
                        }
                    }
                }
                return;
            }
            if (index < tierCount) {
                if (buildingImages[0] == null) {
                    buildingImages[0] = Image.createImage("/jz/0.png");
                }
            } else {
                buildingImages[index] = Image.createImage("/jz/" + (index - tierCount + 1) + ".png");
            }
        } catch (Exception e) {
            System.out.println("Load JZImage ERR!");
        }
    }

    /**
     * Animates the site of buildingSelected and completes the building after 50 map frames. render
     * calls it from its row loop while the site is unbuilt.
     */
    private void drawConstruction(Graphics graphics) {
        if (buildingSelected >= 0) {
            // The construction images load on first use and are dropped on completion.
            // constructionSprite2 is built from the first sprite, and the first starts at frame 3,
            // so the dust clouds are out of step.
            if (constructionImage == null) {
                try {
                    constructionImage = Image.createImage("/jz/shigong.png");
                    constructionSprite = new AnimatedSprite("/spx/chentu.sprite", "/spx/chentu.png");
                    constructionSprite2 = new AnimatedSprite(constructionSprite);
                    constructionSprite.setFrame(3);
                } catch (Exception e) {
                    System.out.println("Load SGImage ERR!");
                }
            }
            int x = buildingPositions[buildingSelected][0] - camera.x;
            int y = buildingPositions[buildingSelected][1] - camera.y;
            // Sites 9 and 8 shift the animation to fit their images.
            if (buildingSelected == 9) {
                x += 20;
                y += 10;
            } else if (buildingSelected == 8) {
                y -= 15;
            }
            constructionSprite.paint(graphics, x - 30, y - 10);
            constructionSprite2.paint(graphics, x + 30, y - 10);
            constructionSprite2.paint(graphics, x - 40, y - 50);
            constructionSprite.paint(graphics, x + 40, y - 60);
            constructionSprite.nextFrame();
            constructionSprite2.nextFrame();
            graphics.drawImage(constructionImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
            constructionSprite.paint(graphics, x + 10, y - 65);
            constructionSprite2.paint(graphics, x, y - 45);
            // Time only passes on the map, so opening a menu pauses construction.
            if (stage == 0) {
                constructionTimer++;
            }
            if (constructionTimer > 50) {
                // construction finished
                constructionTimer = 0;
                constructionImage = null;
                constructionSprite.release();
                constructionSprite = null;
                loadBuildingImage(buildingSelected);
                buildingLevels[buildingSelected] = 2;
                adjustPending(false, buildingCosts[buildingSelected]);
                if (buildingSelected > tierCount - 1 && buildingSelected < tierCount + 5) {
                    updateOutput(buildingSelected - tierCount, 1, baseFund);
                }
                updateStats(0, 0, buildingCosts[buildingSelected]);
                updateStats(buildingSelected, 5, baseFund);
                if (buildingSelected < 4) {
                    // Each house adds the walkers and cars of its group, as loadImages does for
                    // the houses of a save.
                    loadMapSprites(true, buildingSelected);
                    // A house adds (index + 1) * 10 residents, so site 2 adds 30, capped at
                    // maxPopulation. It also raises the sales rate of all five shops by one.
                    population += (buildingSelected + 1) * 10;
                    if (population > maxPopulation) {
                        population = maxPopulation;
                    }
                    for (int shop = 0; shop < 5; shop++) {
                        salesRates[shop]++;
                    }
                }
                // Steps 9 and 12 wait for this completion.
                if (progress == 9 || progress == 12) {
                    progress++;
                }
                // Several buildings open a dialog when done; building 9 also calls notifyGame(6).
                if (buildingSelected == 9) {
                    dialogActive = true;
                    dialog.loadDialog(9);
                    notifyGame(6);
                } else if (buildingSelected == 10) {
                    dialogActive = true;
                    dialog.loadDialog(10);
                } else if (buildingSelected == 5) {
                    dialogActive = true;
                    dialog.loadDialog(12);
                } else if (buildingSelected == 6) {
                    dialogActive = true;
                    dialog.loadDialog(13);
                } else if (buildingSelected == 7) {
                    dialogActive = true;
                    dialog.loadDialog(14);
                } else if (buildingSelected == 8) {
                    dialogActive = true;
                    dialog.loadDialog(15);
                } else if (buildingSelected == 11) {
                    dialogActive = true;
                    dialog.loadDialog(16);
                }
                // Clearing the selection ends the construction lock in handleKey.
                buildingSelected = -1;
            }
        }
    }

    /**
     * Paints the building menu: five entries unfold downward by 6 px per frame to item*18 apart,
     * and the highlighted one shifts up to 5 px left.
     */
    private void drawBuildList(Graphics graphics) {
        if (buildMenuImages == null) {
            try {
                buildMenuImages = new Image[7];
                buildMenuImages[0] = Image.createImage("/menu/jianzhukuang.png");
                buildMenuImages[1] = Image.createImage("/menu/jianzhukuang2.png");
                for (int item = 0; item < 5; item++) {
                    buildMenuImages[item + 2] = Image.createImage("/wenzi/jzlist" + (item + 1) + ".png");
                }
            } catch (Exception e) {
                System.out.println("Load JzListImage ERR!");
            }
        }
        for (int item = 0; item < 5; item++) {
            graphics.drawImage(buildMenuImages[buildTab == item ? 0 : 1], 120 - (buildTab == item ? tabSlide : 0),
                    100 + tabOffsets[item], Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(buildMenuImages[item + 2], 120 - (buildTab == item ? tabSlide : 0), 100 + tabOffsets[item],
                    Graphics.VCENTER | Graphics.HCENTER);
            if (tabOffsets[item] < item * 18) {
                tabOffsets[item] += 6;
            }
        }
        if (tabSlide < 5) {
            tabSlide++;
        }
    }

    /**
     * Loads 25 product icons, five per shop, at index shop*5 + product as drawShop and
     * drawSlideBuilding read them.
     */
    private void loadIconImages() {
        try {
            tileIcons = new Image[25];
            for (int shop = 0; shop < 5; shop++) {
                for (int product = 0; product < 5; product++) {
                    tileIcons[shop * 5 + product] = Image.createImage("/sptb/tb" + (shop * 5 + product) + ".png");
                }
            }
        } catch (Exception e) {
            System.out.println("Load IconImage ERR!");
        }
    }

    /**
     * Paints the stock screen: three shelves on top, five products below and, in quantity mode, a
     * box with price details. It also applies the held quantity change once per frame.
     */
    private void drawShop(Graphics graphics) {
        drawPanel(graphics, 158, 216);
        // Loading the images also resets the selection, so each visit starts at shelf 0 in shelf
        // mode.
        if (shopImages == null) {
            try {
                shopCol = 0;
                shopRow = 0;
                shopMode = 0;
                shopImages = new Image[11];
                shopImages[0] = Image.createImage("/wenzi/jzxm1.png");
                shopImages[1] = Image.createImage("/wenzi/huojia.png");
                shopImages[2] = Image.createImage("/wenzi/shangpinzhonglei.png");
                shopImages[3] = Image.createImage("/wenzi/wu.png");
                shopImages[4] = Image.createImage("/wenzi/yinjin.png");
                shopImages[5] = Image.createImage("/wenzi/yinjin2.png");
                shopImages[6] = Image.createImage("/menu/shangpinlan.png");
                shopImages[7] = Image.createImage("/menu/yinjin.png");
                shopImages[8] = Image.createImage("/menu/yinjin2.png");
                shopImages[9] = Image.createImage("/wenzi/goumailiang.png");
                shopImages[10] = Image.createImage("/menu/xuzhifu.png");
            } catch (Exception e) {
                System.out.println("Load SpmjListImage ERR!");
            }
        }
        animTick++;
        // After the close has finished, the screen returns to the building menu and frees its
        // images.
        if (isOpen && isClosing) {
            shopCol = 0;
            shopRow = 0;
            shopImages = null;
            isOpen = false;
            isClosing = false;
            setSoftKeys(false, 0, 1);
            stage = 5;
            return;
        }
        if (isOpen) {
            // Shop index for every table on this screen.
            int shop = hoveredBuilding - tierCount;
            int top = panelY - panelHeight / 2;
            setSoftKeys(false, 0, 1);
            graphics.drawImage(frameImages[8], 120, top - 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(shopImages[0], 120, top, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(buildImages[6 + hoveredBuilding], 48, top + 20, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 125, 47);
            for (int line = 0; line < 2; line++) {
                graphics.fillRect(45, top + 43 + line * 74, 150, 13);
                graphics.drawImage(shopImages[line + 1], 48, top + 43 + line * 74, Graphics.TOP | Graphics.LEFT);
            }
            for (int shelf = 0; shelf < 3; shelf++) {
                graphics.drawImage(shopImages[6], 76 + shelf * 42, top + 59, Graphics.TOP | Graphics.HCENTER);
                // The highlight blinks, shown on 4 of every 8 frames.
                if (shopMode == 0 && shopCol == shelf && animTick % 8 < 4) {
                    graphics.setColor(228, 153, 188);
                    graphics.fillRect(76 + shelf * 42 - 9, top + 59 + 4, 18, 18);
                }
                // Shelves beyond shelfCount show a lock; the others show their product or an empty
                // label, the stock and the limit.
                if (shelf > shelfCount - 1) {
                    graphics.drawImage(iconImages[7], 76 + shelf * 42, top + 63, Graphics.TOP | Graphics.HCENTER);
                } else {
                    if (shelfStock[shop][shelf] == 0) {
                        graphics.drawImage(shopImages[3], 76 + shelf * 42, top + 66, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        graphics.drawImage(tileIcons[shop * 5 + shelfProducts[hoveredBuilding - 4][shelf]], 76 + shelf * 42,
                                top + 63, Graphics.TOP | Graphics.HCENTER);
                    }
                    graphics.drawImage(shopImages[shopCol == shelf ? 8 : 7], 76 + shelf * 42, top + 84,
                            Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(shopImages[shopCol == shelf ? 4 : 5], 76 + shelf * 42, top + 86,
                            Graphics.TOP | Graphics.HCENTER);
                    drawLabeledValue(graphics, shelfStock[shop][shelf], maxPurchase, 73 + shelf * 42, top + 104);
                }
            }
            for (int product = 0; product < 5; product++) {
                graphics.drawImage(shopImages[6], 60 + product * 30, top + 133, Graphics.TOP | Graphics.HCENTER);
                if (shopMode == 1 && shopRow == product && animTick % 8 < 4) {
                    graphics.setColor(228, 153, 188);
                    graphics.fillRect(60 + product * 30 - 9, top + 133 + 4, 18, 18);
                }
                if (product > productCounts[shop] - 1) {
                    graphics.drawImage(iconImages[7], 60 + product * 30, top + 137, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawImage(tileIcons[shop * 5 + product], 60 + product * 30, top + 137,
                            Graphics.TOP | Graphics.HCENTER);
                }
                graphics.drawImage(iconImages[2], 49 + product * 30, top + 159, Graphics.TOP | Graphics.LEFT);
                // Shown prices are already scaled by costPercent and pricePercent, matching what
                // confirm charges and what sales earn.
                drawNumber(graphics, 59 + product * 30, top + 164, productCosts[shop][product] * costPercent / 100, 0);
                graphics.drawImage(iconImages[1], 49 + product * 30, top + 173, Graphics.TOP | Graphics.LEFT);
                drawNumber(graphics, 59 + product * 30, top + 178, productPrices[shop][product] * pricePercent / 100, 0);
            }
            // The box opens over several frames. Quantity changes apply only once it is fully
            // open, one step per frame while a key is held, wrapping between 0 and maxQuantity.
            if (shopMode == 2) {
                if (drawPanelBox(graphics, 130, 92, detailSlide)) {
                    graphics.drawImage(shopImages[6], 75, panelY - 48, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(productNames[shop][shopRow], 100, panelY - 26, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawImage(iconImages[2], 64, panelY - 22, Graphics.TOP | Graphics.LEFT);
                    drawNumber(graphics, 74, panelY - 17, productCosts[shop][shopRow] * costPercent / 100, 0);
                    graphics.drawImage(iconImages[1], 64, panelY - 8, Graphics.TOP | Graphics.LEFT);
                    drawNumber(graphics, 74, panelY - 3, productPrices[shop][shopRow] * pricePercent / 100, 0);
                    graphics.drawImage(shopImages[9], 115, panelY - 25, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(iconImages[8], 145, panelY - 22, Graphics.TOP | Graphics.HCENTER);
                    drawNumber(graphics, 155, panelY - 21, quantity, 0);
                    graphics.drawImage(iconImages[9], 175, panelY - 21, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(shopImages[10], 120, panelY - 10, Graphics.TOP | Graphics.HCENTER);
                    drawNumber(graphics, 147, panelY - 4, quantity * productCosts[shop][shopRow] * costPercent / 100, 0);
                    graphics.setColor(255, 125, 47);
                    graphics.fillRect(58, panelY + 5, 124, 2);
                    graphics.setColor(255, 255, 255);
                    drawWrappedText(graphics, productDescriptions[shop][shopRow], 60, panelY + 7, 120, 42, 0);
                    if (shopInput == 0) {
                        quantity = quantity > 0 ? quantity - 1 : maxQuantity;
                        return;
                    }
                    if (shopInput == 1) {
                        quantity = quantity < maxQuantity ? quantity + 1 : 0;
                    }
                } else if (detailSlide < 132) {
                    detailSlide += 20;
                    if (detailSlide >= 132) {
                        detailSlide = 132;
                    }
                }
            }
        }
    }

    /**
     * Paints the hire screen: three staff cards, the selected one lifted 4 px, with lock or tick
     * marks and a scrolling description with scaled price and duration.
     */
    private void drawHireScreen(Graphics graphics) {
        drawPanel(graphics, 148, 182);
        if (hireImages == null) {
            try {
                hireIndex = 0;
                hireImages = new Image[5];
                hireImages[0] = Image.createImage("/wenzi/jzxm2.png");
                hireImages[1] = Image.createImage("/menu/guyong.png");
                for (int staff = 0; staff < 3; staff++) {
                    // Buildings below 6 use staff picture set 0, and higher ones use set
                    // hoveredBuilding - 5.
                    if (hoveredBuilding < 6) {
                        hireImages[staff + 2] = Image.createImage("/guyong/0_" + (staff + 1) + ".png");
                    } else {
                        hireImages[staff + 2] = Image.createImage("/guyong/" + (hoveredBuilding - 5) + "_"
                                + (staff + 1) + ".png");
                    }
                }
            } catch (Exception e) {
                System.out.println("Load GyryListImage ERR!");
            }
        }
        if (isOpen && isClosing) {
            hireIndex = 0;
            hireImages = null;
            isOpen = false;
            isClosing = false;
            setSoftKeys(false, 0, 1);
            stage = 5;
            return;
        }
        if (isOpen) {
            int shop = hoveredBuilding - tierCount;
            int top = panelY - panelHeight / 2;
            setSoftKeys(false, 3, 1);
            graphics.drawImage(frameImages[8], 120, top - 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(hireImages[0], 120, top, Graphics.TOP | Graphics.HCENTER);
            for (int staff = 0; staff < 3; staff++) {
                // The selected card is raised 4 px, and everything on it moves with it.
                int lift = hireIndex == staff ? 4 : 0;
                graphics.drawImage(hireImages[1], 86 + staff * 34, top + 50 - lift, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(hireImages[staff + 2], 86 + staff * 34, top + 69 - lift,
                        Graphics.VCENTER | Graphics.HCENTER);
                if (staffTimers[shop][staff] == 1) {
                    graphics.drawImage(iconImages[7], 90 + staff * 34, top + 77 - lift,
                                       Graphics.VCENTER | Graphics.HCENTER);
                } else if (staffTimers[shop][staff] >= 2) {
                    graphics.drawImage(iconImages[3], 90 + staff * 34, top + 77 - lift,
                                       Graphics.VCENTER | Graphics.HCENTER);
                }
                graphics.drawImage(iconImages[0], 72 + staff * 34, top + 89 - lift, Graphics.TOP | Graphics.LEFT);
                drawNumber(graphics, 82 + staff * 34, top + 94 - lift, staffPrices[shop][staff] * staffPricePercent / 100, 0);
                if (hireIndex == staff) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(staffNames[shop][staff], 120, top + 25, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(255, 125, 47);
                    graphics.fillRect(50, top + 105, 140, 2);
                    graphics.setColor(149, 84, 98);
                    // '~' separates the lines for drawWrappedText; the duration shown is already
                    // scaled by staffTimePercent.
                    drawWrappedText(graphics, staffDescriptions[shop][staff] + "~雇佣价格："
                            + staffPrices[shop][staff] * staffPricePercent / 100 + "~持续时间："
                            + staffDurations[shop][staff] * staffTimePercent / 100 + "秒！", 52,
                            top + 108, 136, 62, 0);
                }
            }
            // The blink follows the selected card, 34 px per card.
            drawBlink(graphics, 88 + 34 * hireIndex, top + 50 + 15, 10, 14);
        }
    }

    /**
     * Paints the campaign screen: a 5 by 2 grid with picture or lock, name, and cost or a running
     * mark, plus the scrolling description.
     */
    private void drawCampaignScreen(Graphics graphics) {
        drawPanel(graphics, 166, 225);
        if (campaignImages == null) {
            try {
                campaignImages = new Image[23];
                campaignImages[0] = Image.createImage("/wenzi/jzxm3.png");
                campaignImages[1] = Image.createImage("/menu/shangpinlan.png");
                campaignImages[2] = Image.createImage("/wenzi/jxz.png");
                for (int item = 0; item < 10; item++) {
                    campaignImages[item + 3] = Image.createImage("/xc/" + item + ".png");
                    campaignImages[item + 13] = Image.createImage("/xc/m" + item + ".png");
                }
            } catch (Exception e) {
                System.out.println("Load XchdListImage ERR!");
            }
        }
        if (isOpen && isClosing) {
            campaignIndex = 0;
            campaignImages = null;
            isOpen = false;
            isClosing = false;
            setSoftKeys(false, 0, 1);
            stage = 5;
            return;
        }
        if (isOpen) {
            int top = panelY - panelHeight / 2;
            setSoftKeys(false, 0, 1);
            graphics.drawImage(frameImages[8], 120, top - 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(campaignImages[0], 120, top, Graphics.TOP | Graphics.HCENTER);
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 2; column++) {
                    // item = row*2 + column, matching the up/down step of 2 in handleKey.
                    int item = (row << 1) + column;
                    graphics.drawImage(campaignImages[1], 58 + column * 75, top + 40 + row * 28,
                            Graphics.VCENTER | Graphics.HCENTER);
                    // Locked campaigns show the lock instead of their picture but keep their name
                    // and cost.
                    if (campaignLocked[item] == 1) {
                        graphics.drawImage(iconImages[7], 58 + column * 75, top + 40 + row * 28,
                                Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        graphics.drawImage(campaignImages[item + 3], 58 + column * 75, top + 40 + row * 28,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (campaignIndex == item) {
                        graphics.setColor(255, 125, 47);
                        graphics.fillRect(71 + column * 75, top + 27 + row * 28, 51, 12);
                        drawBlink(graphics, 58 + column * 75, top + 40 + row * 28, 7, 7);
                    }
                    graphics.drawImage(campaignImages[item + 13], 71 + column * 75, top + 27 + row * 28,
                            Graphics.TOP | Graphics.LEFT);
                    // The running campaign of this shop shows the running label in place of its
                    // cost.
                    if (campaigns[hoveredBuilding - tierCount][0] == item) {
                        graphics.drawImage(campaignImages[2], 71 + column * 75, top + 40 + row * 28,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(iconImages[0], 71 + column * 75, top + 40 + row * 28,
                                Graphics.TOP | Graphics.LEFT);
                        drawNumber(graphics, 81 + column * 75, top + 45 + row * 28, campaignCosts[item], 0);
                    }
                }
            }
            graphics.setColor(255, 125, 47);
            graphics.fillRect(41, top + 168, 158, 2);
            graphics.setColor(255, 255, 255);
            drawWrappedText(graphics, campaignDescriptions[campaignIndex] + "~宣传价格：" + campaignCosts[campaignIndex]
                    + "！~持续时间：" + campaignDurations[campaignIndex] * campaignTimePercent / 100 + "秒！", 42,
                    top + 170, 156, 41, 0);
        }
    }

    /**
     * Paints the planning institute: a 3 by 3 grid where each item shows a shrinking bar while
     * running, a tick when done, or a start button crossed out when money is short.
     */
    private void drawResearchScreen(Graphics graphics) {
        drawPanel(graphics, 138, 225);
        if (researchImages == null) {
            try {
                researchImages = new Image[14];
                researchImages[0] = Image.createImage("/menu/shangpinlan.png");
                researchImages[1] = Image.createImage("/menu/yinjin.png");
                researchImages[2] = Image.createImage("/menu/yinjin2.png");
                researchImages[3] = Image.createImage("/wenzi/yanfa.png");
                researchImages[4] = Image.createImage("/menu/yanfazhong.png");
                for (int item = 1; item < 10; item++) {
                    researchImages[item + 4] = Image.createImage("/yjtb/ghy" + item + ".png");
                }
            } catch (Exception e) {
                System.out.println("Load GhyListImage ERR!");
            }
        }
        // Closing returns to the map directly, as the other two institute screens do.
        if (isOpen && isClosing) {
            researchIndex = 0;
            researchImages = null;
            isOpen = false;
            isClosing = false;
            stage = 0;
            return;
        }
        if (isOpen) {
            int top = panelY - panelHeight / 2;
            setSoftKeys(false, 0, 1);
            graphics.drawImage(frameImages[8], 120, top - 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(buildImages[6 + hoveredBuilding], 120, top, Graphics.TOP | Graphics.HCENTER);
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    int item = row * 3 + column;
                    int x = 80 + column * 38;
                    graphics.drawImage(researchImages[0], x, top + 32 + row * 45, Graphics.VCENTER | Graphics.HCENTER);
                    graphics.drawImage(researchImages[5 + item], x, top + 32 + row * 45,
                                       Graphics.VCENTER | Graphics.HCENTER);
                    if (planResearch[item] > 2) {
                        graphics.drawImage(researchImages[4], x, top + 54 + row * 45,
                                           Graphics.VCENTER | Graphics.HCENTER);
                        graphics.setColor(162, 255, 0);
                        // Bar width is hours left times 30 over the unscaled duration, so with a
                        // scaled start below 100 percent the bar starts short.
                        graphics.fillRect(x - 15, top + 54 + row * 45 + 5, planResearch[item] * 30 / planDurations[item], 2);
                    } else {
                        if (researchIndex == item) {
                            graphics.drawImage(researchImages[2], x, top + 54 + row * 45,
                                               Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            graphics.drawImage(researchImages[1], x, top + 54 + row * 45,
                                               Graphics.VCENTER | Graphics.HCENTER);
                        }
                        // Only state 0 shows the start button; state 2 shows the tick.
                        if (planResearch[item] == 0) {
                            if (money < planCosts[item]) {
                                graphics.drawImage(iconImages[5], x, top + 54 + row * 45,
                                                   Graphics.VCENTER | Graphics.HCENTER);
                            } else {
                                graphics.drawImage(researchImages[3], x, top + 54 + row * 45,
                                        Graphics.VCENTER | Graphics.HCENTER);
                            }
                        } else if (planResearch[item] == 2) {
                            graphics.drawImage(iconImages[3], x, top + 54 + row * 45,
                                               Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    if (researchIndex == item) {
                        drawBlink(graphics, x, top + 32 + row * 45, 7, 7);
                    }
                }
            }
            graphics.setColor(255, 125, 47);
            graphics.fillRect(55, top + 158, 130, 2);
            graphics.setColor(255, 255, 255);
            drawWrappedText(graphics, planDescriptions[researchIndex] + "~研发价格：" + planCosts[researchIndex]
                    + "！~研发时间：" + planDurations[researchIndex] * researchTimePercent / 100 + "秒！", 56,
                    top + 160, 126, 51, 0);
        }
    }

    // monthly statistics: month -1 starts a new year
    private void updateStats(int building, int category, int value) {
        // Building -1 clears all twelve months and books the base fund of each built shop into the
        // current month. Otherwise value goes into the current month's row for its category,
        // category 5 only for built sites.
        if (building == -1) {
            for (int month = 0; month < 12; month++) {
                for (int row = 0; row < 8; row++) {
                    monthlyReport[month][row] = 0;
                }
            }
            for (int shop = 0; shop < 5; shop++) {
                if (buildingLevels[shop + tierCount] == 2) {
                    updateStats(shop + tierCount, 5, baseFund);
                }
            }
            return;
        }
        if (category != 5 || buildingLevels[building] == 2) {
            monthlyReport[this.month - 1][category] += value;
        }
        // Sales add to the net row 7 and every other category subtracts, so sales of 108 and a
        // purchase of 285 leave net -177.
        if (category == 6) {
            monthlyReport[this.month - 1][7] += value;
            return;
        }
        monthlyReport[this.month - 1][7] -= value;
    }

    // per-shop statistics: shop -1 starts a new month
    private void updateOutput(int shop, int category, int value) {
        // Shop rows: 0 income, 1 spending, 2 income minus spending, 3 running balance. A new month
        // clears rows 0..2 and charges the base fund to each built shop's spending and balance,
        // while row 3 carries over.
        if (shop == -1) {
            for (int index = 0; index < 5; index++) {
                for (int row = 0; row < 3; row++) {
                    shopReport[index][row] = 0;
                }
                if (buildingLevels[index + tierCount] == 2) {
                    shopReport[index][1] = baseFund;
                    shopReport[index][3] -= baseFund;
                }
            }
            return;
        }
        shopReport[shop][category] += value;
        // Row 2 is recomputed on every booking, so it always follows rows 0 and 1 after the first
        // booking of a month.
        shopReport[shop][2] = shopReport[shop][0] - shopReport[shop][1];
        if (category == 0) {
            shopReport[shop][3] += value;
        }
        if (category == 1) {
            shopReport[shop][3] -= value;
        }
    }

    /**
     * Effects of finished training: item 0 unlocks training item 1 and every shop's second staff
     * post, item 1 the third post, item 2 makes hires last 150 percent, and item 3 cuts hire
     * prices to 80 percent.
     */
    private void applyResearch(int item) {
        switch (item) {
            case 0:
                // Setting the value to 0 moves training item 1 from locked to available.
                trainingResearch[1] = 0;
                for (int shop = 0; shop < 5; shop++) {
                    staffTimers[shop][1] = 0;
                }
                showMessage("研发成功，开启第二种雇用人员！", 50);
                return;
            case 1:
                for (int shop = 0; shop < 5; shop++) {
                    staffTimers[shop][2] = 0;
                }
                showMessage("研发成功，开启第三种雇用人员！", 50);
                return;
            case 2:
                staffTimePercent = 150;
                showMessage("研发成功，增加雇佣人员50%时间！", 50);
                return;
            case 3:
                staffPricePercent = 80;
                showMessage("研发成功，降低雇佣人员20%费用！", 50);
                break;
            default:
                break;
        }
    }

    /**
     * Paints the science institute: three tabs and the chosen tab's items in rows of four, each
     * marked running, done or available, with the description of the selected item.
     */
    private void drawKnowledgeScreen(Graphics graphics) {
        drawPanel(graphics, 180, 225);
        if (knowledgeImages == null) {
            try {
                knowledgeImages = new Image[29];
                knowledgeImages[0] = Image.createImage("/menu/shangpinlan.png");
                knowledgeImages[1] = Image.createImage("/menu/yinjin.png");
                knowledgeImages[2] = Image.createImage("/menu/yinjin2.png");
                knowledgeImages[3] = Image.createImage("/wenzi/yanfa.png");
                knowledgeImages[4] = Image.createImage("/menu/yanfazhong.png");
                knowledgeImages[5] = Image.createImage("/menu/jianzhukuang.png");
                knowledgeImages[6] = Image.createImage("/menu/jianzhukuang2.png");
                for (int item = 0; item < 6; item++) {
                    knowledgeImages[item + 7] = Image.createImage("/wenzi/ky" + (item + 1) + ".png");
                }
                for (int item = 1; item < 6; item++) {
                    knowledgeImages[item + 12] = Image.createImage("/yjtb/ky" + item + ".png");
                }
                knowledgeImages[18] = Image.createImage("/xc/4.png");
                knowledgeImages[19] = Image.createImage("/xc/2.png");
                knowledgeImages[20] = Image.createImage("/xc/3.png");
                knowledgeImages[21] = Image.createImage("/xc/7.png");
                knowledgeImages[22] = Image.createImage("/xc/8.png");
                for (int item = 6; item < 12; item++) {
                    knowledgeImages[item + 17] = Image.createImage("/yjtb/ky" + item + ".png");
                }
            } catch (Exception e) {
                System.out.println("Load KyyListImage ERR!");
            }
        }
        if (isOpen && isClosing) {
            knowledgeTab = 0;
            knowledgeIndex = 0;
            knowledgeMode = 0;
            knowledgeImages = null;
            isOpen = false;
            isClosing = false;
            stage = 0;
            return;
        }
        if (isOpen) {
            int top = panelY - panelHeight / 2;
            setSoftKeys(false, 0, 1);
            graphics.drawImage(frameImages[8], 120, top - 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(buildImages[6 + hoveredBuilding], 120, top, Graphics.TOP | Graphics.HCENTER);
            for (int tab = 0; tab < 3; tab++) {
                graphics.drawImage(knowledgeImages[tab == knowledgeTab ? 5 : 6], 63 + tab * 57, top + 37,
                        Graphics.VCENTER | Graphics.HCENTER);
                // Tab labels use images 7..9 when selected and 10..12 otherwise.
                graphics.drawImage(knowledgeImages[tab == knowledgeTab ? tab + 7 : tab + 7 + 3], 63 + tab * 57, top + 37,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
            // Items are laid out four per row, 38 px apart and 44 px between rows, matching the up
            // and down steps in handleKey.
            for (int item = 0; item < scienceResearch[knowledgeTab].length; item++) {
                int x = 63 + 38 * (item % 4);
                graphics.drawImage(knowledgeImages[0], x, top + 60 + 44 * (item / 4),
                                   Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(knowledgeImages[item + 13 + knowledgeTab * 5], x, top + 60 + 44 * (item / 4),
                        Graphics.VCENTER | Graphics.HCENTER);
                if (scienceResearch[knowledgeTab][item] > 2) {
                    graphics.drawImage(knowledgeImages[4], x, top + 82 + 44 * (item / 4),
                                       Graphics.VCENTER | Graphics.HCENTER);
                    graphics.setColor(162, 255, 0);
                    graphics.fillRect(x - 15, top + 82 + 44 * (item / 4) + 5,
                            scienceResearch[knowledgeTab][item] * 30 / scienceDurations[knowledgeTab][item], 2);
                } else {
                    if (knowledgeIndex == item) {
                        graphics.drawImage(knowledgeImages[2], x, top + 82 + 44 * (item / 4),
                                Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        graphics.drawImage(knowledgeImages[1], x, top + 82 + 44 * (item / 4),
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (scienceResearch[knowledgeTab][item] == 0) {
                        if (money < scienceCosts[knowledgeTab][item]) {
                            graphics.drawImage(iconImages[5], x, top + 82 + 44 * (item / 4),
                                    Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            graphics.drawImage(knowledgeImages[3], x, top + 82 + 44 * (item / 4),
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                    } else if (scienceResearch[knowledgeTab][item] == 2) {
                        graphics.drawImage(iconImages[3], x, top + 82 + 44 * (item / 4),
                                           Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                if (knowledgeIndex == item && knowledgeMode == 1) {
                    drawBlink(graphics, x, top + 60 + 44 * (item / 4), 7, 7);
                }
            }
            graphics.setColor(255, 125, 47);
            graphics.fillRect(35, top + 147, 170, 2);
            graphics.setColor(255, 255, 255);
            drawWrappedText(graphics, scienceDescriptions[knowledgeTab][knowledgeIndex] + "~研发价格："
                    + scienceCosts[knowledgeTab][knowledgeIndex] + "！~研发时间："
                    + scienceDurations[knowledgeTab][knowledgeIndex] * researchTimePercent / 100 + "秒！", 35,
                    top + 150, 170, 62, 0);
        }
    }

    /**
     * Paints the training institute: four items in one row, marked running, done, available, or
     * locked with a lock on the icon and a cross on the button.
     */
    private void drawTrainScreen(Graphics graphics) {
        drawPanel(graphics, 166, 225);
        if (trainImages == null) {
            try {
                trainImages = new Image[9];
                trainImages[0] = Image.createImage("/menu/shangpinlan.png");
                trainImages[1] = Image.createImage("/menu/yinjin.png");
                trainImages[2] = Image.createImage("/menu/yinjin2.png");
                trainImages[3] = Image.createImage("/wenzi/yanfa.png");
                trainImages[4] = Image.createImage("/menu/yanfazhong.png");
                for (int item = 1; item < 5; item++) {
                    trainImages[item + 4] = Image.createImage("/yjtb/px" + item + ".png");
                }
            } catch (Exception e) {
                System.out.println("Load PxyListImage ERR!");
            }
        }
        if (isOpen && isClosing) {
            trainIndex = 0;
            trainImages = null;
            isOpen = false;
            isClosing = false;
            stage = 0;
            return;
        }
        if (isOpen) {
            int top = panelY - panelHeight / 2;
            setSoftKeys(false, 0, 1);
            graphics.drawImage(frameImages[8], 120, top - 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(buildImages[6 + hoveredBuilding], 120, top, Graphics.TOP | Graphics.HCENTER);
            for (int item = 0; item < 4; item++) {
                int x = 64 + item * 38;
                graphics.drawImage(trainImages[0], x, top + 37, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(trainImages[item + 5], x, top + 37, Graphics.VCENTER | Graphics.HCENTER);
                if (trainingResearch[item] > 2) {
                    graphics.drawImage(trainImages[4], x, top + 59, Graphics.VCENTER | Graphics.HCENTER);
                    graphics.setColor(162, 255, 0);
                    graphics.fillRect(x - 15, top + 59 + 5, trainingResearch[item] * 30 / trainingDurations[item], 2);
                } else {
                    if (trainIndex == item) {
                        graphics.drawImage(trainImages[2], x, top + 59, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        graphics.drawImage(trainImages[1], x, top + 59, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (trainingResearch[item] == 0) {
                        if (money < trainingCosts[item]) {
                            graphics.drawImage(iconImages[5], x, top + 59, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            graphics.drawImage(trainImages[3], x, top + 59, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    } else if (trainingResearch[item] == 2) {
                        graphics.drawImage(iconImages[3], x, top + 59, Graphics.VCENTER | Graphics.HCENTER);
                    } else if (trainingResearch[item] == 1) {
                        graphics.drawImage(iconImages[7], x, top + 37, Graphics.VCENTER | Graphics.HCENTER);
                        graphics.drawImage(iconImages[5], x, top + 59, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                if (trainIndex == item) {
                    drawBlink(graphics, x, top + 37, 7, 7);
                }
            }
            graphics.setColor(255, 125, 47);
            graphics.fillRect(41, top + 72, 158, 2);
            graphics.setColor(255, 255, 255);
            drawWrappedText(graphics, trainingDescriptions[trainIndex] + "~培训价格：" + trainingCosts[trainIndex]
                    + "！~培训时间：" + trainingDurations[trainIndex] * researchTimePercent / 100 + "秒！", 41,
                    top + 75, 126, 137, 0);
        }
    }

    /**
     * Drops the cached text and restarts its scroll, so the next drawWrappedText call wraps the
     * new text.
     */
    private void resetScroll() {
        textLines = null;
        textScroll = -20;
    }

    // draws text wrapped at '~' that scrolls upwards inside the given box
    private void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height, int style) {
        // The first call after resetScroll wraps and caches text; later calls ignore the argument
        // and draw the cache. style 0 draws dark text and any other style orange.
        graphics.setClip(x, y, width, height);
        if (style == 0) {
            graphics.setColor(63, 29, 27);
        } else {
            graphics.setColor(255, 125, 47);
        }
        if (textLines == null) {
            textLines = TextUtil.wrapText(text, FontHolder.font, width, "~");
        }
        for (int line = 0; line < textLines.size(); line++) {
            graphics.drawString((String) textLines.elementAt(line), x, y + line * FontHolder.fontHeight - textScroll,
                    Graphics.TOP | Graphics.LEFT);
        }
        textScroll++;
        // The text restarts below the box once its last line has passed the top: with three 16 px
        // lines that happens when textScroll exceeds 48, after which it starts again at -height.
        if (y + textLines.size() * FontHolder.fontHeight - textScroll < y) {
            textScroll = -height;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Starts the ticker unless the same text is already showing, so repeated calls with one text
     * do not restart it.
     */
    private void showMessage(String text, int duration) {
        if (!message.equals(text)) {
            message = text;
            tickerTimer = 50;
            messageWidth = 0;
        }
    }

    // info panel of the building under the cursor that slides in from the left
    private void drawSlideBuilding(Graphics graphics) {
        // Active only when GameMain.infoMode is 1. The panel slides in 22 px per frame, four
        // frames from -88, and out 11 px per frame. A hidden panel slides in when the map is in
        // cursor or build mode with a building to show.
        if (GameMain.instance.infoMode == 1) {
            if (slidePhase < 3) {
                graphics.drawImage(hudImages[1], slideX, slideY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(buildImages[6 + slideBuilding], slideX + 4, slideY + 7,
                                   Graphics.TOP | Graphics.LEFT);
                // Built shops show their shelves, the four report rows with negatives as their
                // size in style 2, and bars for the staff on duty and the running campaign. Other
                // sites show their scrolling description.
                if (buildingLevels[slideBuilding] == 2 && slideBuilding > tierCount - 1 && slideBuilding < tierCount + 5) {
                    int shop = slideBuilding - tierCount;
                    graphics.drawImage(hudImages[0], slideX + 4, slideY + 59, Graphics.TOP | Graphics.LEFT);
                    for (int shelf = 0; shelf < 3; shelf++) {
                        graphics.drawImage(hudImages[2], slideX + 16 + shelf * 24, slideY + 34,
                                Graphics.VCENTER | Graphics.HCENTER);
                        if (shelfStock[shop][shelf] > 0) {
                            graphics.drawImage(tileIcons[shop * 5 + shelfProducts[slideBuilding - 4][shelf]],
                                    slideX + 16 + shelf * 24, slideY + 34, Graphics.VCENTER | Graphics.HCENTER);
                            drawNumber(graphics, slideX + 12 + shelf * 24, slideY + 49, shelfStock[shop][shelf], 0);
                        }
                    }
                    for (int row = 0; row < 4; row++) {
                        if (shopReport[shop][row] >= 0) {
                            drawNumber(graphics, slideX + 48, slideY + 65 + row * 14, shopReport[shop][row], 0);
                        } else {
                            drawNumber(graphics, slideX + 48, slideY + 65 + row * 14, -shopReport[shop][row], 2);
                        }
                    }
                    int staffState = -1;
                    for (int staff = 0; staff < 3; staff++) {
                        if (staffTimers[shop][staff] > 2) {
                            staffState = 0;
                            graphics.setColor(17, 35, 15);
                            graphics.fillRect(slideX + 30, slideY + 121, 30, 3);
                            graphics.setColor(64, 238, 45);
                            // The staff bar is hours left times 30 over the scaled duration, so 45
                            // left of 90 draws 15 px.
                            graphics.fillRect(slideX + 30, slideY + 122, staffTimers[slideBuilding - 4][staff] * 30
                                    / (staffDurations[slideBuilding - 4][staff] * staffTimePercent / 100), 2);
                            break;
                        }
                    }
                    if (staffState < 0) {
                        graphics.drawImage(hudImages[3], slideX + 35, slideY + 115, Graphics.TOP | Graphics.LEFT);
                    }
                    if (campaigns[shop][0] >= 0) {
                        graphics.setColor(17, 35, 15);
                        graphics.fillRect(slideX + 30, slideY + 135, 30, 3);
                        graphics.setColor(64, 238, 45);
                        // The campaign bar divides the same way by the scaled duration of the
                        // running campaign.
                        graphics.fillRect(slideX + 30, slideY + 136, campaigns[shop][1] * 30
                                / (campaignDurations[campaigns[slideBuilding - 4][0]] * campaignTimePercent / 100), 2);
                    } else {
                        graphics.drawImage(hudImages[3], slideX + 35, slideY + 129, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    graphics.setColor(255, 125, 47);
                    graphics.fillRect(slideX + 3, slideY + 22, 76, 2);
                    drawWrappedText(graphics, buildingDescriptions[slideBuilding], slideX + 5, slideY + 24, 72, 119, 1);
                }
                // A change of building slides the panel out. Leaving the map or its modes also
                // copies the shown building into pendingBuilding so the first test does not fire
                // again.
                if (pendingBuilding != slideBuilding) {
                    slidePhase = 2;
                } else if (stage != 0 || menuState != 0 && menuState != 1) {
                    slidePhase = 2;
                    pendingBuilding = slideBuilding;
                }
                // Two steps of 11 make the slide-in twice as fast as the slide-out.
                if (slidePhase == 0) {
                    slideX += 11;
                    slideX += 11;
                    if (slideX >= 0) {
                        slideX = 0;
                        slidePhase = 1;
                    }
                } else if (slidePhase == 2) {
                    slideX -= 11;
                    if (slideX <= -88) {
                        slideX = -88;
                        slidePhase = 3;
                    }
                }
            } else if (stage == 0 && (menuState == 0 || menuState == 1) && pendingBuilding >= 0) {
                // The new building's description must wrap afresh, so the shared text cache is
                // reset.
                slidePhase = 0;
                slideBuilding = pendingBuilding;
                resetScroll();
            }
        }
    }

    /**
     * Writes the state as a flat sequence of ints into record 1 of GameMain's recordStore;
     * loadState reads the same fields in the same order, so both lists must change together.
     * Sprites and research icons are not stored, because loading rebuilds them.
     */
    public final void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(progress);
            dos.writeInt(money);
            dos.writeInt(year);
            dos.writeInt(this.month);
            dos.writeInt(day);
            dos.writeInt(population);
            for (int i = 0; i < salesRates.length; i++) {
                dos.writeInt(salesRates[i]);
            }
            for (int i = 0; i < buildingLevels.length; i++) {
                dos.writeInt(buildingLevels[i]);
            }
            dos.writeInt(shelfCount);
            dos.writeInt(maxPurchase);
            for (int i = 0; i < shelfProducts.length; i++) {
                for (int j = 0; j < shelfProducts[i].length; j++) {
                    dos.writeInt(shelfProducts[i][j]);
                    dos.writeInt(shelfStock[i][j]);
                }
            }
            dos.writeInt(costPercent);
            dos.writeInt(pricePercent);
            for (int i = 0; i < productCounts.length; i++) {
                dos.writeInt(productCounts[i]);
            }
            dos.writeInt(staffPricePercent);
            dos.writeInt(staffTimePercent);
            for (int i = 0; i < staffTimers.length; i++) {
                for (int j = 0; j < staffTimers[i].length; j++) {
                    dos.writeInt(staffTimers[i][j]);
                }
            }
            dos.writeInt(campaignTimePercent);
            for (int i = 0; i < campaigns.length; i++) {
                for (int j = 0; j < campaigns[i].length; j++) {
                    dos.writeInt(campaigns[i][j]);
                }
            }
            for (int i = 0; i < campaignLocked.length; i++) {
                dos.writeInt(campaignLocked[i]);
            }
            dos.writeInt(researchTimePercent);
            for (int i = 0; i < planResearch.length; i++) {
                dos.writeInt(planResearch[i]);
            }
            for (int i = 0; i < scienceResearch.length; i++) {
                for (int j = 0; j < scienceResearch[i].length; j++) {
                    dos.writeInt(scienceResearch[i][j]);
                }
            }
            for (int i = 0; i < trainingResearch.length; i++) {
                dos.writeInt(trainingResearch[i]);
            }
            for (int i = 0; i < monthlyReport.length; i++) {
                for (int j = 0; j < monthlyReport[i].length; j++) {
                    dos.writeInt(monthlyReport[i][j]);
                }
            }
            for (int i = 0; i < shopReport.length; i++) {
                for (int j = 0; j < shopReport[i].length; j++) {
                    dos.writeInt(shopReport[i][j]);
                }
            }
            byte[] data = baos.toByteArray();
            // The bytes are taken and written before the streams are closed.
            GameMain.instance.recordStore.write(1, data, 0, data.length);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 1 in the order saveGame wrote it, into arrays that must already have the sizes
     * they had when saved. If reading fails part way, the fields read so far keep their loaded
     * values and the rest keep their old ones.
     */
    private void loadState() {
        try {
            byte[] data = GameMain.instance.recordStore.read(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            progress = dis.readInt();
            money = dis.readInt();
            year = dis.readInt();
            this.month = dis.readInt();
            day = dis.readInt();
            population = dis.readInt();
            for (int i = 0; i < salesRates.length; i++) {
                salesRates[i] = dis.readInt();
            }
            for (int i = 0; i < buildingLevels.length; i++) {
                buildingLevels[i] = dis.readInt();
            }
            shelfCount = dis.readInt();
            maxPurchase = dis.readInt();
            for (int i = 0; i < shelfProducts.length; i++) {
                for (int j = 0; j < shelfProducts[i].length; j++) {
                    shelfProducts[i][j] = dis.readInt();
                    shelfStock[i][j] = dis.readInt();
                }
            }
            costPercent = dis.readInt();
            pricePercent = dis.readInt();
            for (int i = 0; i < productCounts.length; i++) {
                productCounts[i] = dis.readInt();
            }
            staffPricePercent = dis.readInt();
            staffTimePercent = dis.readInt();
            for (int i = 0; i < staffTimers.length; i++) {
                for (int j = 0; j < staffTimers[i].length; j++) {
                    staffTimers[i][j] = dis.readInt();
                }
            }
            campaignTimePercent = dis.readInt();
            for (int i = 0; i < campaigns.length; i++) {
                for (int j = 0; j < campaigns[i].length; j++) {
                    campaigns[i][j] = dis.readInt();
                }
            }
            for (int i = 0; i < campaignLocked.length; i++) {
                campaignLocked[i] = dis.readInt();
            }
            researchTimePercent = dis.readInt();
            for (int i = 0; i < planResearch.length; i++) {
                planResearch[i] = dis.readInt();
            }
            for (int i = 0; i < scienceResearch.length; i++) {
                for (int j = 0; j < scienceResearch[i].length; j++) {
                    scienceResearch[i][j] = dis.readInt();
                }
            }
            for (int i = 0; i < trainingResearch.length; i++) {
                trainingResearch[i] = dis.readInt();
            }
            for (int i = 0; i < monthlyReport.length; i++) {
                for (int j = 0; j < monthlyReport[i].length; j++) {
                    monthlyReport[i][j] = dis.readInt();
                }
            }
            for (int i = 0; i < shopReport.length; i++) {
                for (int j = 0; j < shopReport[i].length; j++) {
                    shopReport[i][j] = dis.readInt();
                }
            }
            dis.close();
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // story text that fades in and out while scrolling up
    private void drawStory(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // The first frame only wraps the text at '~' into 180 px lines; drawing starts on the next
        // frame.
        if (storyLines == null) {
            storyLines = TextUtil.wrapText(storyTexts[storyIndex], FontHolder.font, 180, "~");
            storyColors = new int[storyLines.size()][3];
        } else {
            for (int line = 0; line < storyLines.size(); line++) {
                // Lines between y 80 and 260 brighten each frame by 5, 4 and 2 per channel toward
                // about (242, 182, 68). Lines at or above 80 dim back toward black, so the text
                // fades in near the bottom and out near the top.
                if (storyY + line * FontHolder.fontHeight <= 260 && storyY + line * FontHolder.fontHeight > 80) {
                    if (storyColors[line][0] < 242) {
                        storyColors[line][0] += 5;
                    }
                    if (storyColors[line][1] < 182) {
                        storyColors[line][1] += 4;
                    }
                    if (storyColors[line][2] < 68) {
                        storyColors[line][2] += 2;
                    }
                } else if (storyY + line * FontHolder.fontHeight <= 80) {
                    if (storyColors[line][0] > 0) {
                        storyColors[line][0] -= 5;
                    }
                    if (storyColors[line][1] > 0) {
                        storyColors[line][1] -= 4;
                    }
                    if (storyColors[line][2] > 0) {
                        storyColors[line][2] -= 2;
                    }
                }
                graphics.setColor(storyColors[line][0], storyColors[line][1], storyColors[line][2]);
                graphics.drawString((String) storyLines.elementAt(line), 30, storyY + line * FontHolder.fontHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
            // The text rises 1 px per frame until every line is above the screen. Then story 0
            // starts the tutorial at step 0, story 1 moves step 6 on to 7, and the map fades in.
            if (storyY > -storyLines.size() * FontHolder.fontHeight) {
                storyY--;
            } else {
                if (storyIndex == 0) {
                    progress = 0;
                } else {
                    progress++;
                }
                storyLines = null;
                storyY = 270;
                stage = 0;
                startFade(0);
            }
        }
        storyTick++;
        // The label blinks, shown on 8 of every 16 frames.
        if (storyTick % 16 < 8) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("跳过", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // true builds the whole city for the intro, false sets up a new game
    private void resetGame(boolean fullCity) {
        // The intro city gets every site at level 2, all sprite groups, 888888 money, full
        // population and the camera at the origin. A new game clears the sprites and starts with
        // 10000 money, no residents and every site locked except 0, 4 and 9.
        if (fullCity) {
            loadMapSprites(true, -1);
            money = 888888;
            population = maxPopulation;
            for (int i = 0; i < buildingLevels.length; i++) {
                buildingLevels[i] = 2;
            }
            camera.cursorX = 0;
            camera.cursorY = 0;
            camera.x = 0;
            camera.y = 0;
            return;
        }
        loadMapSprites(false, -1);
        money = 10000;
        population = 0;
        for (int i = 0; i < buildingLevels.length; i++) {
            buildingLevels[i] = 1;
        }
        buildingLevels[0] = 0;
        buildingLevels[4] = 0;
        buildingLevels[9] = 0;
    }

    private void setSpriteMode(int mode, int index, int unused) {
        this.spriteMode = mode;
        this.spriteIndex = index;
    }

    /**
     * Target 0 fades in from opaque black (ARGB 0xFF000000) and target 1 fades out to it from
     * transparent. The whole row buffer is filled with the start colour.
     */
    private void startFade(int target) {
        this.fadeTarget = target;
        transitioning = true;
        fadePixels = new int[240];
        if (this.fadeTarget == 0) {
            fadeColor = -16777216;
            fadeStep = 0;
            fadeDirection = 1;
        } else if (this.fadeTarget == 1) {
            fadeColor = 0;
            fadeStep = 0;
            fadeDirection = 0;
        }
        for (int i = 0; i < 240; i++) {
            fadePixels[i] = fadeColor;
        }
    }

    /**
     * Covers the screen with the row buffer, blended through drawRGB's alpha, then steps the
     * colour by 15 << 24 (251658240) per frame. At step 30, after 16 frames, the colour is set to
     * its end value and the fade ends: opaque black for a fade-out with target 1, transparent for
     * a fade-in.
     */
    private void drawFade(Graphics graphics) {
        if (transitioning) {
            if (fadePixels != null) {
                for (int y = 0; y < 320; y++) {
                    // One buffered row is drawn 320 times, one screen line each.
                    graphics.drawRGB(fadePixels, 0, 240, 0, y, 240, 1, true);
                }
            }
            if (fadeStep < 31) {
                if (fadeDirection == 0) {
                    fadeColor += 251658240;
                    if (fadeStep == 30) {
                        fadeColor = -16777216;
                        if (fadeTarget == 1) {
                            transitioning = false;
                            fadeStep = 0;
                            fadeDirection = 0;
                            fadePixels = null;
                        }
                    }
                } else {
                    fadeColor -= 251658240;
                    if (fadeStep == 30) {
                        fadeColor = 0;
                        transitioning = false;
                        fadeStep = 0;
                        fadeDirection = 0;
                        fadePixels = null;
                    }
                }
                fadeStep += 2;
                if (fadeStep > 31) {
                    fadeStep = 31;
                }
                if (fadePixels != null) {
                    for (int i = 0; i < 240; i++) {
                        fadePixels[i] = fadeColor;
                    }
                }
            } else if (fadeStep == 31) {
                if (fadeDirection < 30) {
                    fadeDirection += 2;
                    return;
                }
                fadeStep = 0;
            }
        }
    }

    // group -1 adds the walkers and cars of all groups
    private void loadMapSprites(boolean create, int group) {
        // Group 0 has seven walkers and four cars, and groups 1..3 two walkers and one car each. A
        // house of tier g adds group g when built or loaded. With create false every sprite is
        // removed, whatever the group.
        if (create) {
            if (group == 0 || group == -1) {
                addPersonSprite(30, 30, 0, 0);
                addPersonSprite(5, 124, 1, 0);
                addPersonSprite(5, 124, 1, 40);
                addPersonSprite(399, 5, 2, 80);
                addPersonSprite(343, 400, 3, 20);
                addPersonSprite(400, 218, 4, 100);
                addPersonSprite(399, 5, 2, 20);
                addCarSprite(131, 293, 4, 0);
                addCarSprite(248, 111, 6, 0);
                addCarSprite(400, 307, 2, 0);
                addCarSprite(0, 122, 5, 0);
            }
            if (group == 1 || group == -1) {
                addPersonSprite(30, 30, 0, 20);
                addPersonSprite(343, 400, 3, 0);
                addCarSprite(303, 175, 1, 0);
            }
            if (group == 2 || group == -1) {
                addPersonSprite(5, 124, 1, 100);
                addPersonSprite(400, 218, 4, 30);
                addCarSprite(400, 200, 3, 0);
            }
            if (group == 3 || group == -1) {
                addPersonSprite(399, 5, 2, 0);
                addPersonSprite(400, 218, 4, 0);
                addCarSprite(0, 15, 4, 0);
            }
        } else {
            sprites.removeAllElements();
        }
    }

    /**
     * Stores value in GameMain.cursor and, when GameMain reports itself locked, shows an
     * SmsScreen. It is called with 0 when money is short and with 6 when building 9 is completed.
     */
    private static void notifyGame(int value) {
        GameMain.instance.cursor = value;
        if (GameMain.instance.isLocked()) {
            SmsScreen smsScreen = new SmsScreen();
            GameMain.instance.canvas.setScreen(smsScreen);
        }
    }
}
