/*
 * Drives the title screen: a scripted opening (typed story text, a picture scrolled in passes
 * between three panel images, the eye.ani animation and a colour flash), a blinking continue
 * prompt, the main menu with its load, sound, help and info sub-menus, a scrolling intro and a
 * randomly chosen link page. The host calls updateMenu each tick, which first passes any pressed
 * key to handleKey and then advances the active mode, and paintMenu draws that same mode. Modes
 * are chosen in a fixed priority: inPage, then inIntro, then inSubMenu with menuIndex, then state.
 * initMenu must run before the first update or paint because it loads the images and sets state,
 * and reset releases them again. Fields such as timer, selection and textY are shared by several
 * modes.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleMenu implements Screen {
    static TitleMenu instance = null;
    private GameCanvas game = null;
    private String platformUrl = "";
    private final byte stateNone = 0;
    private final byte stateMenu = 1;
    private final byte stateHelp = 2;
    private final byte stateOption = 3;
    private final byte stateLoad = 4;
    private final byte stateSave = 5;
    private final byte stateComic = 6;
    private final byte stateEnd = 99;

    /**
     * Opening and menu state: 0 types the story, 1 scrolls the picture, 2 plays the transition, 3
     * shows a panel, 4 plays the eye.ani animation, 5 flashes, 6 waits at the title prompt and 99
     * is the main menu; -1 after reset matches no case until initMenu sets it.
     */
    private byte state = -1;
    /**
     * Index of the highlighted main menu item, from 0 to lastItem; while inSubMenu is set it also
     * picks which sub-menu is shown.
     */
    private int menuIndex;
    /**
     * Row in the open sub-menu: a save slot from 0 to 2, the sound row (0) or volume row (1), or
     * the position returned by the help and info list.
     */
    private int selection;
    /**
     * Number of item labels stacked in menutext.png; all of them are reachable only when the link
     * item is enabled.
     */
    private int frameCount = 7;
    /**
     * After initMenu, the index of the last reachable menu item: 6 with the link item, 5 without.
     */
    private int lastItem;
    private Image menuText = null;
    private Animation menuTextBg = null;
    private Image titleImage = null;
    private Image background = null;
    private Animation transitionAnim = null;
    private Image frameImage = null;
    private Animation eyeAnim = null;
    private Image cgImage = null;
    private Image comicImage = null;
    private String[] comicPaths = null;
    private Image tgImage = null;
    /**
     * Layout set in initMenu: label height, label width, and the vertical gap repeated above,
     * between and below the items.
     */
    private int itemHeight;
    private int textWidth;
    private int itemGap;
    private boolean inSubMenu = false;
    private String[] subMenuTexts = null;
    private static int tickCounter = 0;
    private boolean soundOn;
    private int volume = GameConfig.defaultVolume;
    private boolean inIntro = false;
    private Image[] startImages = null;
    private int introPage = 0;
    String storyText = null;
    boolean firstRun = true;
    /**
     * Which panel the current picture pass leads to; starting at -1 makes the first pass end on
     * panel 0, and reaching 3 ends the sequence.
     */
    int comicStep = 0;
    /**
     * In the menu state pulseValue bounces between 8 and 22 in steps of 2, turning once it goes
     * above 20 or below 10.
     */
    boolean pulseDown = false;
    int pulseValue = 0;
    /**
     * Frame of the highlight animation, counted up to 4; the highlighted label is hidden until it
     * reaches 4.
     */
    int animFrame = 0;
    int flashColor = 0;
    /**
     * Distance the picture scrolls in each pass, derived in initMenu from the picture and screen
     * heights.
     */
    int scrollLimit = 0;
    /**
     * Bottom edge of the picture, since it is drawn with a BOTTOM anchor.
     */
    int cgY = 0;
    int scrollPos = 0;
    /**
     * Tick counter reused by every opening state and by the intro; each opening state sets it back
     * to 0 when it hands over to the next.
     */
    int timer = 0;
    /**
     * Top of the scrolling text block in intro and page mode; scrollText moves it up one pixel per
     * tick.
     */
    int textY;
    Image pageImage = null;
    /**
     * openPage reads all three of these arrays with one shared index.
     */
    static String[] pageUrls;
    static String[] pageTexts;
    static String[] pageImagePaths;
    String[] pageLines;
    boolean inPage = false;
    boolean inOutro = false;
    /**
     * While set, the empty-slot notice covers the save list and navigation and back keys are
     * ignored; confirming again clears it.
     */
    boolean emptySlotShown = false;
    /**
     * Chooses what key 64 does on the page: exit the game when set, return to the menu when clear.
     */
    boolean exitOption = true;

    public TitleMenu() {
    }

    /**
     * Only the first call creates the instance, so the canvas passed to later calls is ignored.
     */
    public static TitleMenu getInstance(GameCanvas canvas) {
        if (instance == null) {
            instance = new TitleMenu(canvas);
        }
        return instance;
    }

    public TitleMenu(GameCanvas game) {
        this.game = game;
    }

    /**
     * Drops images and animations and sets state to -1. firstRun is left as it is, so the next
     * initMenu skips the opening and goes straight to the menu state.
     */
    public void reset() {
        selection = 0;
        menuIndex = 0;
        state = -1;
        subMenuTexts = null;
        tgImage = null;
        menuText = null;
        menuTextBg = null;
        inSubMenu = false;
        comicImage = null;
        comicPaths = null;
        eyeAnim = null;
        storyText = null;
        background = null;
        cgImage = null;
        titleImage = null;
        transitionAnim = null;
        startImages = null;
        frameImage = null;
    }

    public void initMenu() {
        // Two slots for the intro images, filled by startIntro.
        startImages = new Image[2];
        inPage = false;
        menuIndex = 0;
        if (firstRun) {
            state = 0;
            firstRun = false;
            comicPaths = null;
            comicPaths = new String[3];
            comicPaths[0] = "/menu/cgb1.png";
            comicPaths[1] = "/menu/cgb2.png";
            comicPaths[2] = "/menu/cgb3.png";
            cgImage = null;
            comicImage = null;
            cgImage = ImageUtil.loadImage(cgImage, "/menu/cgb.png");
            storyText = "你醒了  &&我是谁？    &&你获得了重生，现在你是.......";
            // The three moving passes each scroll about scrollLimit, so together they move the
            // picture by about its height minus half the screen. Example: a 600-pixel picture on a
            // 320 screen gives scrollLimit 146; cgY starts at 240, grows by 438 to 678, and the
            // picture's top ends at 78, near the top letterbox edge at 80.
            scrollLimit = (cgImage.getHeight() - game.screenHeight / 2) / 3;
            // The picture's bottom starts at the lower letterbox edge, and growing cgY moves it
            // down to reveal its upper parts.
            cgY = game.screenHeight / 4 * 3;
        } else {
            state = 99;
        }

        frameImage = ImageUtil.loadImage(frameImage, "/menu/fm.png");
        background = ImageUtil.loadImage(background, "/UIbg.png");
        // Kept when already loaded, since the key path in handleKey may have loaded it.
        if (titleImage == null) {
            titleImage = ImageUtil.loadImage(titleImage, "/menu/title.png");
        }

        // Show the extra link item only when it is enabled
        if (GameCanvas.linkEnabled) {
            lastItem = frameCount;
        } else {
            lastItem = frameCount - 1;
        }

        menuText = ImageUtil.loadImage(menuText, "/menu/menutext.png");
        menuTextBg = new Animation("/menu/menutextbg.ani");
        // menutext.png holds frameCount labels stacked vertically, so each is one seventh of its
        // height; drawFrame picks label i.
        itemHeight = menuText.getHeight() / frameCount;
        textWidth = menuText.getWidth();
        // The leftover height is shared among the items plus one gap. Example: a 320-pixel screen,
        // 20-pixel labels and the link on: 7 items use 140, leaving 180 split into 8 gaps of 22,
        // so item i starts at 22 + i * 42.
        itemGap = (game.screenHeight - itemHeight * lastItem) / (lastItem + 1);
        // From here on lastItem is an index, not a count.
        lastItem--;

        if (GameCanvas.promoEnabled) {
            tgImage = ImageUtil.loadImage(tgImage, "/tg.png");
        }
        transitionAnim = new Animation("/menu/bs.ani");
        timer = 0;
        pulseValue = 0;
        pulseDown = false;
        comicStep = -1;
    }

    /**
     * Runs once per tick: keys first, then the active mode advances. The clamp at the end runs
     * after handleKey in the same call, so option values pushed out of range by a key are pulled
     * back before this method returns.
     */
    public void updateMenu() {
        tickCounter += 1;
        if (GameCanvas.pressedKey != 0) {
            handleKey();
        }

        if (inPage) {
            scrollText();
            return;
        }

        if (inIntro) {
            updateIntro();
            return;
        }

        // Opening sequence and main menu animation
        switch (state) {
            case 0:
                // One more character is revealed every 4 ticks, and the state ends when timer
                // reaches storyText.length() - 1.
                if (game.ticks % 4 == 0) {
                    timer++;
                }
                if (timer == storyText.length() - 1) {
                    timer = 0;
                    state = 1;
                }
                break;
            case 1:
                // Each tick moves scrollPos and the picture by 2 pixels; during the pass with
                // comicStep 2 cgY stays still, so that pass is only a pause before the animation.
                scrollPos += 2;
                if (comicStep != 2) {
                    cgY += 2;
                }
                // A pass ends once scrollPos reaches scrollLimit, rounded up to an even number.
                // Passes with comicStep -1, 0 and 1 lead to panels 0, 1 and 2; the fourth pass
                // raises comicStep to 3 and starts the eye.ani animation instead.
                if (scrollPos >= scrollLimit) {
                    timer = 0;
                    scrollPos = 0;
                    comicStep++;
                    if (comicStep == 3) {
                        eyeAnim = new Animation("/menu/eye.ani");
                        state = 4;
                    } else {
                        state = 2;
                    }
                }
                break;
            case 2:
                if (game.ticks % 2 == 0) {
                    timer++;
                }
                // timer doubles as the transitionAnim frame painted in this state, so frames 0 to 3
                // are shown.
                if (timer == 4) {
                    timer = 0;
                    comicImage = null;
                    // comicStep is 0 to 2 here, matching the three entries of comicPaths.
                    comicImage = ImageUtil.loadImage(comicImage, comicPaths[comicStep]);
                    state = 3;
                }
                break;
            case 3:
                // A panel stays for 4 counts taken every 5 ticks, 16 to 20 ticks, before the next
                // picture pass.
                if (game.ticks % 5 == 0) {
                    timer++;
                }
                if (timer == 4) {
                    timer = 0;
                    state = 1;
                }
                break;
            case 4:
                if (game.ticks % 3 == 0) {
                    timer++;
                }
                // Ends two frames before the frame count of sequence 0; both large images are then
                // released because the flash and the prompt do not draw them.
                if (timer == Animation.frameCount(eyeAnim, 0) - 2) {
                    comicImage = null;
                    cgImage = null;
                    timer = 0;
                    state = 5;
                }
                break;
            case 5:
                // timer / 2 switches every 2 ticks: timer 0-1 red, 2-3 white, 4-5 red, and at 6
                // the prompt state begins.
                if (timer / 2 % 2 == 0) {
                    flashColor = 16711680; // Red
                } else {
                    flashColor = 16777215; // White
                }
                timer++;
                if (timer == 6) {
                    // The title prompt draws frameImage, so it is loaded before entering state 6;
                    // transitionAnim is not drawn again.
                    transitionAnim = null;
                    frameImage = ImageUtil.loadImage(frameImage, "/menu/fm.png");
                    state = 6;
                    timer = 0;
                }
                break;
            case 99:
                // The highlight advances every other tick and holds at frame 4, the point where
                // paintMenu shows the selected label.
                if (game.ticks % 2 == 0) {
                    animFrame++;
                }
                if (animFrame > 4) {
                    animFrame = 4;
                }
                break;
        }

        // Clamp option selection and volume
        if (inSubMenu && menuIndex == 2) {
            if (selection < 0) {
                selection = 1;
            } else if (selection > 1) {
                selection = 0;
            }

            if (volume < 0) {
                volume = 0;
            } else if (volume > 100) {
                volume = 100;
            }
        }
    }

    /**
     * Draws the mode updateMenu advanced, checked in the same priority order.
     */
    public void paintMenu(Graphics graphics) {
        if (inPage) {
            paintPage(graphics);
            return;
        }

        if (inIntro) {
            paintIntro(graphics);
            return;
        }

        if (!inSubMenu) {
            switch (state) {
                case 0:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    graphics.setColor(16777215);
                    String displayText = null;
                    int lineY = 0;
                    int charX = 0;
                    // Shows the first timer - 1 characters; each '&' starts a new line without
                    // being drawn, so '&&' leaves a blank line, and every character takes the same
                    // charWidth.
                    for (int i = 0; i < timer - 1; i++) {
                        displayText = storyText.substring(i, i + 1);
                        if (displayText.endsWith("&")) {
                            lineY += GameCanvas.fontHeight;
                            charX = 0;
                        } else {
                            // The text block starts three font heights above the middle of the
                            // screen.
                            graphics.drawString(displayText, charX, game.screenHeight / 2 - GameCanvas.fontHeight * 3 + lineY, 0);
                            charX += GameCanvas.charWidth;
                        }
                    }
                    break;

                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    // With the BOTTOM anchor cgY is the picture's bottom edge; the x value centres
                    // it.
                    graphics.drawImage(cgImage, (game.screenWidth - cgImage.getWidth()) / 2, cgY, Graphics.BOTTOM | Graphics.LEFT);
                    // Black bars over the top and bottom quarters letterbox the scene; the bottom
                    // bar is 4 pixels taller than a quarter.
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight / 4);
                    graphics.fillRect(0, game.screenHeight / 4 * 3, game.screenWidth, game.screenHeight / 4 + 4);
                    break;

                case 2:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    Animation.draw(transitionAnim, graphics, 0, game.screenHeight / 4, 0, timer, false);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight / 4);
                    graphics.fillRect(0, game.screenHeight / 4 * 3, game.screenWidth, game.screenHeight / 4 + 4);
                    break;

                case 3:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    graphics.drawImage(comicImage, (game.screenWidth - comicImage.getWidth()) / 2, (game.screenHeight - comicImage.getHeight()) / 2, 0);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight / 4);
                    graphics.fillRect(0, game.screenHeight / 4 * 3, game.screenWidth, game.screenHeight / 4 + 4);
                    break;

                case 4:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    graphics.drawImage(cgImage, (game.screenWidth - cgImage.getWidth()) / 2, cgY, Graphics.BOTTOM | Graphics.LEFT);
                    Animation.draw(eyeAnim, graphics, game.screenWidth / 2, cgY - 275, 0, timer, false);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight / 4);
                    graphics.fillRect(0, game.screenHeight / 4 * 3, game.screenWidth, game.screenHeight / 4 + 4);
                    break;

                case 5:
                    graphics.setColor(flashColor);
                    graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    break;

                case 6:
                    graphics.drawImage(frameImage, (game.screenWidth - frameImage.getWidth()) / 2, (game.screenHeight - frameImage.getHeight()) / 2, 0);
                    graphics.drawImage(titleImage, (game.screenWidth - titleImage.getWidth()) / 2, game.screenHeight - 58 - 10 - 87, 0);
                    graphics.setColor(16711680);
                    // ticks / 6 % 3 hides the prompt for 6 of every 18 ticks.
                    if (game.ticks / 6 % 3 > 0) {
                        graphics.drawString("按5键继续", (game.screenWidth - GameCanvas.font.stringWidth("按5键继续")) / 2, game.screenHeight - 25, 0);
                    }
                    break;

                case 99:
                    graphics.drawImage(frameImage, (game.screenWidth - frameImage.getWidth()) / 2, (game.screenHeight - frameImage.getHeight()) / 2, 0);

                    if (game.ticks % 2 == 0) {
                        if (pulseDown) {
                            pulseValue -= 2;
                            if (pulseValue < 10) {
                                pulseDown = false;
                            }
                        } else {
                            pulseValue += 2;
                            if (pulseValue > 20) {
                                pulseDown = true;
                            }
                        }
                    }

                    // The highlight sits at the selected item's row, 10 pixels lower, centred
                    // horizontally.
                    Animation.draw(menuTextBg, graphics, game.screenWidth / 2, itemGap + menuIndex * (itemHeight + itemGap) + 10, 0, animFrame, false);

                    // The selected label waits for the highlight animation to reach frame 4; all
                    // others draw at once.
                    for (int i = 0; i <= lastItem; i++) {
                        if (menuIndex == i) {
                            if (animFrame == 4) {
                                ImageUtil.drawFrame(graphics, menuText, (game.screenWidth - textWidth) / 2, itemGap + i * (itemHeight + itemGap), textWidth, itemHeight, i);
                            }
                        } else {
                            ImageUtil.drawFrame(graphics, menuText, (game.screenWidth - textWidth) / 2, itemGap + i * (itemHeight + itemGap), textWidth, itemHeight, i);
                        }
                    }

                    // Same flag that decided in initMenu whether tgImage was loaded.
                    if (GameCanvas.promoEnabled) {
                        graphics.drawImage(tgImage, game.screenWidth - tgImage.getWidth(), game.screenHeight - tgImage.getHeight(), 0);
                    }
                    break;
            }
        } else {
            // Sub-menu painting
            graphics.drawImage(background, 0, 0, 0);
            ImageUtil.drawPanel(graphics, 0, 0, game.screenWidth, game.screenHeight, false, 2);

            switch (menuIndex) {
                case 1: // Save slots
                    // Shows the three save names copied by activateItem, highlighting the selected
                    // slot.
                    ImageUtil.drawList(game, subMenuTexts, graphics, selection, 10, 10, game.screenWidth - 20, game.screenHeight - 20, true);
                    UiKit.drawSoftKeys(graphics, 0);
                    if (emptySlotShown) {
                        // The notice box is one font height plus 10 pixels tall, centred
                        // vertically over the list.
                        ImageUtil.drawPanel(graphics, 0, (game.screenHeight - (GameCanvas.fontHeight + 10)) / 2, game.screenWidth, GameCanvas.fontHeight + 10, true, 3);
                        graphics.setColor(0);
                        graphics.drawString("存档无", (game.screenWidth - GameCanvas.font.stringWidth("存档无")) / 2, (game.screenHeight - GameCanvas.fontHeight) / 2, 0);
                    }
                    break;

                case 2: // Sound settings
                    graphics.setColor(16777215);
                    // Box behind the on or off label, 5 characters wide: centred in the left half
                    // when soundOn, in the right half otherwise.
                    graphics.fillRect((game.screenWidth / 2 - GameCanvas.charWidth * 5) / 2 + (soundOn ? 0 : game.screenWidth / 2), (game.screenHeight / 2 - GameCanvas.fontHeight) / 2 - 2, GameCanvas.charWidth * 5, GameCanvas.fontHeight + 4);

                    // A second box marks the volume row while it is selected.
                    if (selection == 1) {
                        graphics.fillRect((game.screenWidth / 2 - GameCanvas.charWidth * 4) / 2, game.screenHeight / 2 - GameCanvas.fontHeight / 2 - 2, GameCanvas.charWidth * 4, GameCanvas.fontHeight + 4);
                    }

                    graphics.setColor(0);
                    graphics.drawString("声音开", (game.screenWidth / 2 - GameCanvas.charWidth * 3) / 2, (game.screenHeight / 2 - GameCanvas.fontHeight) / 2, 0);
                    graphics.drawString("声音关", (game.screenWidth / 2 - GameCanvas.charWidth * 3) / 2 + game.screenWidth / 2, (game.screenHeight / 2 - GameCanvas.fontHeight) / 2, 0);
                    graphics.drawString("音量", (game.screenWidth / 2 - GameCanvas.charWidth * 2) / 2, game.screenHeight / 2 - GameCanvas.fontHeight / 2, 0);

                    graphics.setColor(16777215);
                    // Ten bars, one per 10 volume. Example: volume 40 fills bars 0-3 white, bar 4
                    // red and outlines 5-9; at 100 all ten are filled and none is red.
                    int filled = volume / 10;
                    // Bar width is a twentieth of the usable width, so bars and gaps alternate at
                    // equal widths; each bar is barStep taller than the last, and all share a
                    // bottom edge at screenHeight - 10.
                    int barWidth = (game.screenWidth - 20) / 20;
                    int barStep = (game.screenHeight - 20) / 22;

                    for (int i = 0; i < 10; i++) {
                        if (i < filled) {
                            graphics.fillRect(barWidth / 2 + 10 + barWidth * i * 2, game.screenHeight - 20 - barStep * i, barWidth, barStep * i + 10);
                        } else if (i == filled) {
                            graphics.setColor(16711680);
                            graphics.fillRect(barWidth / 2 + 10 + barWidth * i * 2, game.screenHeight - 20 - barStep * i, barWidth, barStep * i + 10);
                            graphics.setColor(16777215);
                        } else {
                            graphics.drawRect(barWidth / 2 + 10 + barWidth * i * 2, game.screenHeight - 20 - barStep * i, barWidth, barStep * i + 10);
                        }
                    }

                    UiKit.drawSoftKeys(graphics, 0);
                    break;

                case 3: // Help
                case 4:
                    graphics.setColor(0);
                    // The list returns the selection it used, which is kept for the next frame.
                    selection = ImageUtil.drawScrollList(game, graphics, subMenuTexts, selection, 10, 10, game.screenWidth - 20, game.screenHeight - 20, false);
                    UiKit.drawSoftKeys(graphics, 1);
                    break;
            }
        }
    }

    /**
     * Picks a page, starts its text at the bottom of the screen and enters page mode; callers set
     * exitOption afterwards to choose what back does.
     */
    void openPage() {
        // The three page arrays are parallel and indexed by one random choice.
        int randomIndex = ImageUtil.random(pageImagePaths.length);

        textY = game.getHeight();
        pageImage = ImageUtil.loadImage(pageImage, pageImagePaths[randomIndex]);
        platformUrl = pageUrls[randomIndex];
        pageLines = ImageUtil.wrapText(pageTexts[randomIndex], game.getWidth() - 20, UiKit.canvas);
        inPage = true;
    }

    /**
     * Loads both intro images and the wrapped /intro text without its first character, then enters
     * intro mode; timer is not reset here, so the image change in updateIntro counts on from
     * timer's current value.
     */
    void startIntro() {
        textY = game.getHeight();
        introPage = 0;
        startImages[0] = ImageUtil.loadImage(startImages[0], "/menu/start1.png");
        startImages[1] = ImageUtil.loadImage(startImages[1], "/menu/start2.png");
        String introText = game.readText("/intro");
        pageLines = ImageUtil.wrapText(introText.substring(1, introText.length()), game.getWidth() - 10, UiKit.canvas);
        inIntro = true;
    }

    void paintIntro(Graphics graphics) {
        // The colour is saved and restored so the caller keeps its own.
        int prevColor = graphics.getColor();

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, game.getWidth(), game.getHeight());

        graphics.setColor(255, 255, 255);
        int lineHeight = GameCanvas.font.getHeight();
        // Text is drawn first so the black strips drawn next hide it where it passes under the
        // image and the bottom bar.
        for (int i = 0; i < pageLines.length; i++) {
            graphics.drawString(pageLines[i], 5, textY + i * (lineHeight + 3), 0);
        }

        graphics.setColor(0, 0, 0);
        // The strip is as tall as the current intro image.
        graphics.fillRect(0, 0, game.getWidth(), startImages[introPage].getHeight());

        if (startImages[introPage] != null) {
            graphics.drawImage(startImages[introPage], (game.screenWidth - startImages[introPage].getWidth()) / 2, 0, 0);
        }

        // The bottom bar leaves room for the label drawn at the right edge.
        graphics.fillRect(0, game.screenHeight - lineHeight, game.getWidth(), lineHeight);

        graphics.setColor(255, 255, 255);
        graphics.drawString("跳过", game.screenWidth - GameCanvas.font.stringWidth("跳过"), game.screenHeight - lineHeight, 0);
        graphics.setColor(prevColor);
    }

    void paintPage(Graphics graphics) {
        int prevColor = graphics.getColor();

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, game.getWidth(), game.getHeight());

        graphics.setColor(255, 255, 255);
        int lineHeight = GameCanvas.font.getHeight();
        for (int i = 0; i < pageLines.length; i++) {
            graphics.drawString(pageLines[i], 5, textY + i * (lineHeight + 3), 0);
        }

        graphics.setColor(0, 0, 0);
        // The top 60 pixels are blanked for the page image; scrollText restarts the text once its
        // last line passes above this line.
        graphics.fillRect(0, 0, game.screenWidth, 60);

        if (pageImage != null) {
            graphics.drawImage(pageImage, (game.screenWidth - pageImage.getWidth()) / 2, 0, 0);
        }

        graphics.fillRect(0, game.screenHeight - lineHeight, game.getWidth(), lineHeight);

        graphics.setColor(255, 255, 255);
        // The left label goes with the confirm keys that open platformUrl; the right label depends
        // on exitOption, matching what key 64 does.
        graphics.drawString("去看看", 0, game.screenHeight - lineHeight, 0);

        String backText = "返回";
        if (exitOption) {
            backText = "退出";
        }
        graphics.drawString(backText, game.screenWidth - GameCanvas.font.stringWidth(backText), game.screenHeight - lineHeight, 0);
        graphics.setColor(prevColor);
    }

    void updateIntro() {
        scrollText();
        // Once more than 100 ticks are counted the intro shows its second image and stops
        // counting.
        if (introPage != 1) {
            timer++;
            if (timer > 100) {
                introPage = 1;
            }
        }
    }

    void scrollText() {
        // Moves one pixel per tick. Once the block is above the 60-pixel line it restarts from the
        // bottom. Example: 10 lines of height 16, drawn 3 pixels apart, restart when textY drops
        // below -130.
        textY--;
        int lineHeight = GameCanvas.font.getHeight();
        if (textY < 60 - pageLines.length * (lineHeight + 3)) {
            textY = game.getHeight();
        }
    }

    /**
     * Only key 64 is handled: it sets gameState to 0, leaves intro mode and releases the menu
     * resources through reset.
     */
    void handleIntroKey() {
        switch (GameCanvas.pressedKey) {
            case 64:
                GameCanvas.gameState = 0;
                inIntro = false;
                reset();
                break;
        }
    }

    /**
     * Confirm keys suspend the game and ask the platform to open platformUrl; a failure of either
     * call is ignored and the page stays open. Key 64 exits the game when exitOption is set,
     * otherwise it closes the page, sets exitOption back to true and redraws.
     */
    void handlePageKey() {
        switch (GameCanvas.pressedKey) {
            case 16:
            case 32:
            case 4096:
                try {
                    game.suspendGame();
                } catch (Exception e) {
                }
                try {
                    game.midlet.platformRequest(platformUrl);
                } catch (ConnectionNotFoundException e) {
                }
                break;

            case 64:
                if (exitOption) {
                    game.exit();
                } else {
                    pageImage = null;
                    inSubMenu = false;
                    inPage = false;
                    exitOption = true;
                    game.refresh();
                }
                break;
        }
    }

    /**
     * Runs the action of the highlighted item; handleKey sets inSubMenu right after, so items 1 to
     * 4 show their sub-menu.
     */
    public void activateItem() {
        switch (menuIndex) {
            case 0: // Start game
                startIntro();
                break;
            case 1: // Load
                subMenuTexts = null;
                subMenuTexts = new String[3];
                // The names are copied so the list can check each for the empty marker.
                subMenuTexts[0] = game.saveNames[0];
                subMenuTexts[1] = game.saveNames[1];
                subMenuTexts[2] = game.saveNames[2];
                break;
            case 2: // Options
                // Starts from the current global sound flag; the volume field keeps its last
                // value.
                soundOn = UiKit.soundEnabled;
                break;
            case 3: // Help
                String helpText = game.readText("/help");
                subMenuTexts = ImageUtil.wrapText(helpText.substring(1, helpText.length()), game.screenWidth - 40, game);
                break;
            case 4:
                subMenuTexts = ImageUtil.wrapText(game.infoText, game.screenWidth - 40, game);
                break;
            case 5: // Exit
                // Without promotion the item exits at once; with it the page opens while
                // exitOption is true, so back on the page also exits.
                if (!GameCanvas.promoEnabled) {
                    game.exit();
                    break;
                } else {
                    openPage();
                    break;
                }
            case 6: // Open link
                // Same suspend-then-request steps as the page, using GameCanvas.linkUrl.
                try {
                    game.suspendGame();
                } catch (Exception e) {
                }
                try {
                    game.midlet.platformRequest(GameCanvas.linkUrl);
                } catch (ConnectionNotFoundException e) {
                }
                break;
        }
    }

    /**
     * Keys go to the page, then the intro, then the sub-menu, then the state; the redraw at the
     * end is skipped by the early returns.
     */
    public void handleKey() {
        if (inPage) {
            handlePageKey();
            return;
        }

        if (inIntro) {
            handleIntroKey();
            return;
        }

        if (!inSubMenu) {
            // Confirm during the opening jumps straight to the prompt, loading the title and frame
            // images again if they were released.
            if (state < 6) {
                switch (GameCanvas.pressedKey) {
                    case 16:
                    case 32:
                    case 4096:
                        state = 6;
                        if (titleImage == null) {
                            titleImage = ImageUtil.loadImage(titleImage, "/menu/title.png");
                        }
                        if (frameImage == null) {
                            frameImage = ImageUtil.loadImage(frameImage, "/menu/fm.png");
                        }
                        timer = 0;
                        break;
                }
            } else if (state == 6) {
                switch (GameCanvas.pressedKey) {
                    case 16:
                    case 32:
                    case 4096:
                        state = 99;
                        break;
                }
            } else if (state == 99) {
                switch (GameCanvas.pressedKey) {
                    case 1:
                    case 4:
                    case 512:
                    case 2048:
                        // These keys move up and wrap to the last item; animFrame restarts so the
                        // highlight animation plays again.
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = lastItem;
                        }
                        animFrame = 0;
                        break;

                    case 2:
                    case 8:
                    case 8192:
                    case 32768:
                        menuIndex++;
                        if (menuIndex > lastItem) {
                            menuIndex = 0;
                        }
                        animFrame = 0;
                        break;

                    case 16:
                    case 32:
                    case 4096:
                        // inSubMenu is set for every item but the link, which opens no sub-menu.
                        // The intro and page modes are checked earlier, so they take priority in
                        // update, paint and key handling.
                        activateItem();
                        inSubMenu = menuIndex != 6;
                        break;

                    case 64:
                        if (GameCanvas.promoEnabled) {
                            openPage();
                            exitOption = false;
                        }
                        break;
                }
            }
        } else {
            // The save list wraps among its 3 slots; the help and info lists do not bound
            // selection here and take it back from drawScrollList.
            if (menuIndex == 1 || menuIndex == 3 || menuIndex == 4) {
                // Save slot and text list navigation
                switch (GameCanvas.pressedKey) {
                    case 1:
                    case 4:
                    case 512:
                    case 2048:
                        if (emptySlotShown) {
                            return;
                        }
                        selection--;
                        if (menuIndex == 1 && selection < 0) {
                            selection = 2; // Wrap around
                        }
                        break;

                    case 2:
                    case 8:
                    case 8192:
                    case 32768:
                        if (emptySlotShown) {
                            return;
                        }
                        selection++;
                        if (menuIndex == 1 && selection > 2) {
                            selection = 0; // Wrap around
                        }
                        break;

                    case 16:
                    case 32:
                    case 4096:
                        if (menuIndex != 1) {
                            break;
                        }
                        // A slot whose name does not end with 空 is loaded by setting gameState to
                        // 0 and saveSlot; otherwise the notice is toggled.
                        if (!subMenuTexts[selection].endsWith("空")) {
                            GameCanvas.gameState = 0;
                            GameCanvas.saveSlot = selection;
                            break;
                        }
                        emptySlotShown = !emptySlotShown;
                        break;

                    case 64:
                        if (emptySlotShown) {
                            return;
                        }
                        inSubMenu = false;
                        subMenuTexts = null;
                        selection = 0;
                        break;
                }
            } else if (menuIndex == 2) {
                // Options menu navigation
                switch (GameCanvas.pressedKey) {
                    // Only these keys move between the sound and volume rows; updateMenu wraps the
                    // value.
                    case 1:
                    case 512:
                        selection--;
                        break;

                    case 2:
                    case 32768:
                        selection++;
                        break;

                    // On row 0 either side key toggles sound; on row 1 it changes volume by 10.
                    case 4:
                    case 2048:
                        if (selection == 0) {
                            if (soundOn) {
                                soundOn = false;
                            } else {
                                soundOn = true;
                            }
                        } else {
                            volume -= 10;
                        }
                        break;

                    case 8:
                    case 8192:
                        if (selection == 0) {
                            if (soundOn) {
                                soundOn = false;
                            } else {
                                soundOn = true;
                            }
                        } else {
                            volume += 10;
                        }
                        break;

                    case 16:
                    case 32:
                    case 4096:
                        // Apply sound settings
                        UiKit.sound.setVolume(volume);
                        if (soundOn) {
                            UiKit.sound.setMode((byte) 1, -1);
                        } else {
                            UiKit.sound.setMode((byte) -1, -1);
                        }
                        new ScreenSwitcher(null, game).switchTo(99);
                        inSubMenu = false;
                        subMenuTexts = null;
                        break;

                    case 64:
                        inSubMenu = false;
                        subMenuTexts = null;
                        break;
                }
            }
        }
        // Redraws after each handled key except where an earlier return skips it.
        game.refresh();
    }

    public void onResume() {
    }

    public void onHide() {
    }

    public void onKeyRepeat(int keyCode, int repeatState) {
        game.pressKey(4096); // Treat as the fire key
    }

    public void onPointerDragged(int x, int y) {
    }
}
