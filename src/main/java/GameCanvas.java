import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its loop. Device keys become the bits of pressedKey; game state 99 runs the
 * title screen, and state 0, the game's start, loads the NPCs and lists them.
 */
public class GameCanvas extends Canvas implements Runnable {
    // One bit per key, cleared each tick: up 1, down 2, left 4, right 8, fire 16, left soft key 32,
    // right soft key 64, digit N 1 << (N + 7).
    static int pressedKey = 0;
    static int gameState = 99;
    static int saveSlot = 0;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static int fontHeight = font.getHeight();
    // The width of one Chinese character.
    static int charWidth = font.charWidth('中');
    static boolean linkEnabled;
    static boolean promoEnabled;
    static String linkUrl;

    GameMidlet midlet;
    Screen screen;
    int screenWidth;
    int screenHeight;
    int ticks = 0;
    String[] saveNames = new String[3];
    String infoText;
    boolean running = true;
    private int lastState = 99;
    // The names of the NPCs loaded at the game's start, which state 0 lists.
    private String[] npcNames;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        UiKit.canvas = this;
        screen = TitleMenu.getInstance(this);
        infoText = midlet.getAppProperty("MIDlet-Name") + "\n" + midlet.getAppProperty("MIDlet-Version") + "\n" + midlet.getAppProperty("MIDlet-Vendor");

        // The settings of this distribution of the game, from the application properties.
        promoEnabled = "true".equals(midlet.getAppProperty("Promo-Enabled"));
        linkEnabled = "true".equals(midlet.getAppProperty("Link-Enabled"));
        linkUrl = midlet.getAppProperty("Link-URL");
        // Promotional pages are numbered from 1; the first missing Promo-Page-N ends them.
        int pages = 0;
        while (midlet.getAppProperty("Promo-Page-" + (pages + 1)) != null) {
            pages++;
        }
        TitleMenu.pageImagePaths = new String[pages];
        TitleMenu.pageTexts = new String[pages];
        TitleMenu.pageUrls = new String[pages];
        for (int i = 0; i < pages; i++) {
            TitleMenu.pageImagePaths[i] = midlet.getAppProperty("Promo-Page-" + (i + 1));
            TitleMenu.pageTexts[i] = midlet.getAppProperty("Promo-Text-" + (i + 1));
            TitleMenu.pageUrls[i] = midlet.getAppProperty("Promo-URL-" + (i + 1));
        }

        // Record N of the record store "saves" holds the name of slot N - 1; a slot without a
        // record is empty, and its name ends in "空".
        for (int i = 0; i < 3; i++) {
            saveNames[i] = "存档" + (i + 1) + " 空";
        }
        try {
            RecordStore store = RecordStore.openRecordStore("saves", false);
            for (int i = 0; i < 3; i++) {
                try {
                    saveNames[i] = new String(store.getRecord(i + 1), "UTF-8");
                } catch (Exception e) {
                    // No record: the slot stays empty.
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // No saves yet.
        }
    }

    public void run() {
        // The screen size is known once the canvas is shown.
        synchronized (this) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            gameState = 99;
            TitleMenu.getInstance(this).initMenu();
        }
        while (running) {
            tick();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    synchronized void tick() {
        ticks++;
        if (gameState == 99) {
            TitleMenu.getInstance(this).updateMenu();
        }
        if (gameState != lastState) {
            lastState = gameState;
            if (gameState == 0) {
                NpcLoader.loadNpcs();
                npcNames = new String[NpcLoader.npcs.length];
                for (int i = 0; i < npcNames.length; i++) {
                    npcNames[i] = NpcLoader.npcs[i].name;
                }
            }
        }
        pressedKey = 0;
    }

    protected synchronized void paint(Graphics graphics) {
        if (gameState == 99) {
            TitleMenu.getInstance(this).paintMenu(graphics);
        } else if (gameState == 0) {
            // The game world is not part of this program: its start lists the NPCs it loaded.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            ImageUtil.drawList(this, npcNames, graphics, 0, 10, 10, screenWidth - 20, screenHeight - 20, false);
        }
    }

    protected void keyPressed(int keyCode) {
        pressKey(keyBit(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        screen.onKeyRepeat(keyCode, keyBit(keyCode));
    }

    // Device keys -1 to -7 (up, down, left, right, fire, left and right soft key) become the bits
    // 1 to 64, the digit keys 48 to 57 the bits 1 << 7 to 1 << 16, any other key 0.
    static int keyBit(int keyCode) {
        if (keyCode < 0 && keyCode >= -7) {
            return 1 << (-keyCode - 1);
        } else if (keyCode >= 48 && keyCode <= 57) {
            return 1 << (keyCode - 48 + 7);
        }
        return 0;
    }

    protected void pointerDragged(int x, int y) {
        screen.onPointerDragged(x, y);
    }

    protected void showNotify() {
        if (UiKit.soundEnabled) {
            UiKit.sound.setMode((byte) 1, -1);
        }
        screen.onResume();
    }

    protected void hideNotify() {
        screen.onHide();
    }

    // Handed to the next tick, which clears it.
    synchronized void pressKey(int code) {
        pressedKey = code;
    }

    void refresh() {
        repaint();
    }

    // Stops the music, so that a platform request can take over; showNotify starts it again.
    void suspendGame() {
        UiKit.sound.stop();
    }

    void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // The resource at path, decoded as UTF-8.
    String readText(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
