/*
 * Drives the game end to end inside MicroEmulator's Headless phone: before each test the statics
 * that runs share are reset, GameMidlet is launched and the test waits for its loop to tick. press
 * hands a device key to the canvas and waits for the loop to handle it, and field reads
 * TitleMenu's private state by reflection so the tests can check where the menu ended up. After
 * each test the MIDlet is made to quit, and stop waits until the tick count stops growing.
 * Platform requests are caught as message texts so that tests can look for the URLs they open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * The jobs of the game, each driven through the running MIDlet in MicroEmulator's Headless phone
 * with the device key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 and -7 the soft keys,
 * 48 to 57 the digits.
 */
public class GameTest {
    // What the phone was asked to show: platform requests among them.
    static List<String> messages = new Vector<String>();

    static {
        // Each text the phone shows is recorded; the link and promotion tests wait until their URL
        // turns up here.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
    }

    GameCanvas canvas;
    TitleMenu menu;

    @Before
    public void start() {
        // A phone starts each run in a new VM; here the tests' runs share these.
        TitleMenu.instance = null;
        // A previous test may have turned the sound on or changed its volume, so the setting and
        // the Sound object are reset before the new run.
        UiKit.soundEnabled = false;
        UiKit.sound = new Sound();
        messages.clear();
        // The MIDlet is loaded by the system class loader on a 240 by 320 screen, which the first
        // test checks. Its application properties come from the manifest, which the canvas reads
        // for the promotion pages, the link and the info text.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet",
                "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
        awaitStart();
    }

    void awaitStart() {
        canvas = UiKit.canvas;
        menu = TitleMenu.instance;
        // Both fields are set by the canvas constructor. More than one tick means run has finished
        // its synchronized setup, with the screen size read and initMenu called.
        waitFor(() -> canvas.ticks > 1);
    }

    @After
    public void stop() throws InterruptedException {
        // Tests that quit through the menu have already stopped the loop; exit calls destroyApp,
        // which sets running to false.
        if (canvas.running) {
            canvas.exit();
        }
        // The loop has ended once the ticks stop.
        int last;
        // The loop sleeps 50 ms per tick, so while it runs the count grows within each 150 ms
        // wait; an unchanged count means it has ended.
        do {
            last = canvas.ticks;
            Thread.sleep(150);
        } while (canvas.ticks != last);
    }

    static void waitFor(BooleanSupplier condition) {
        // Each condition gets a minute, polled every 5 ms, before the test fails with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Presses a key and waits until a tick has handled it and the screen has been painted, or
    // the game has quit.
    void press(int keyCode) {
        int ticks = canvas.ticks;
        canvas.keyPressed(keyCode);
        // The press is seen by the next tick, which clears it, and run repaints after every tick;
        // waiting three ticks past the count read before the press covers a tick that was already
        // under way. A quit stops the ticks, hence the check on running.
        waitFor(() -> canvas.ticks >= ticks + 3 || !canvas.running);
    }

    Object field(String name) {
        try {
            // The menu's fields are private; they are read from the menu of the current run.
            Field field = TitleMenu.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(menu);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    int state() {
        // The opening state is kept as a byte.
        return ((Byte) field("state")).intValue();
    }

    // Skips the opening and opens the main menu, then moves down to item.
    void openMenu(int item) {
        // The first fire skips the opening to the prompt, state 6, and the second opens the main
        // menu.
        press(-5);
        press(-5);
        assertEquals(99, state());
        for (int i = 0; i < item; i++) {
            press(-2);
        }
    }

    @Test
    public void startShowsTheCanvasFullScreenAndBeginsTheOpening() {
        assertTrue(canvas.isShown());
        assertEquals(240, canvas.screenWidth);
        assertEquals(320, canvas.screenHeight);
        assertEquals(99, GameCanvas.gameState);
        assertEquals(0, state());
    }

    @Test
    public void openingPlaysThroughToTheTitlePrompt() {
        // Story text, three passes each followed by transition frames and a comic panel, a last
        // pass, the eye, the flash, the prompt.
        List<Integer> seen = new Vector<Integer>();
        // Each new state is recorded as the opening advances on its own timing, so repeated passes
        // show up in order.
        seen.add(state());
        waitFor(() -> {
            if (state() != seen.get(seen.size() - 1)) {
                seen.add(state());
            }
            return state() == 6;
        });
        assertEquals("[0, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 4, 5, 6]", seen.toString());
    }

    @Test
    public void fireDuringTheOpeningSkipsToThePrompt() {
        // Digit 5, key 53, skips the opening just as fire does.
        press(53);
        assertEquals(6, state());
        press(-5);
        assertEquals(99, state());
    }

    @Test
    public void menuHighlightMovesAndWraps() {
        openMenu(0);
        // The link is enabled, so there are seven items.
        press(-1);
        assertEquals(6, field("menuIndex"));
        // Digit 8 moves the highlight down, wrapping from the last item, 6, to the first.
        press(56);
        assertEquals(0, field("menuIndex"));
        press(-2);
        assertEquals(1, field("menuIndex"));
    }

    @Test
    public void startGameShowsTheIntroAndLeavesForTheGameStart() {
        openMenu(0);
        press(-5);
        assertTrue((Boolean) field("inIntro"));
        assertEquals("很久以前，这片大陆陷入了战火。", menu.pageLines[0]);
        int textY = menu.textY;
        press(-5);
        assertTrue(menu.textY < textY);
        assertEquals(99, GameCanvas.gameState);
        // The right soft key leaves the intro for game state 0.
        press(-7);
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void gameStartLoadsTheNpcs() {
        // Cleared so that the checks below show the game start loaded the NPCs.
        NpcLoader.npcs = null;
        openMenu(0);
        press(-5);
        press(-7);
        assertEquals(3, NpcLoader.npcs.length);
        assertEquals("铁匠", NpcLoader.npcs[1].name);
        assertEquals(2, NpcLoader.npcs[1].ani);
        assertEquals("/npc/head2.png", NpcLoader.npcs[1].headImage);
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericAniThrows() {
        GameCanvas real = UiKit.canvas;
        // The constructor points UiKit.canvas at this subclass, so text read through it is the
        // string below, whose ani value x cannot be parsed.
        new GameCanvas(real.midlet) {
            String readText(String path) {
                return "@count=1\r\n@npc=甲|@ani=x|@imgHead=/npc/head1.png|\r\n";
            }
        };
        try {
            NpcLoader.loadNpcs();
        } finally {
            // The real canvas is restored even though the load throws.
            UiKit.canvas = real;
        }
    }

    @Test
    public void loadMenuShowsTheSavesAndLoadsAFilledSlot() throws Exception {
        // Slot 2 holds a save of an earlier game; slot 1 has none.
        RecordStore store = RecordStore.openRecordStore("saves", true);
        // In a new store the two records get ids 1 and 2; deleting id 1 leaves slot 1 empty and
        // slot 2 named.
        store.addRecord(new byte[1], 0, 1);
        byte[] name = "第二章".getBytes("UTF-8");
        store.addRecord(name, 0, name.length);
        store.deleteRecord(1);
        store.closeRecordStore();
        // Save names are read only in the canvas constructor, so the MIDlet is started again to
        // pick up the new records.
        stop();
        TitleMenu.instance = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitStart();

        openMenu(1);
        press(-5);
        String[] slots = (String[]) field("subMenuTexts");
        assertEquals("第二章", slots[1]);
        assertTrue(slots[0].endsWith("空"));
        // Fire on the empty slot shows the message, which holds the selection until fire hides it.
        press(-5);
        assertTrue(menu.emptySlotShown);
        press(-2);
        assertEquals(0, field("selection"));
        press(-5);
        assertFalse(menu.emptySlotShown);
        press(-2);
        press(-5);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(1, GameCanvas.saveSlot);
    }

    @Test
    public void optionsApplyOnFireAndNotOnBack() {
        openMenu(2);
        press(-5);
        press(-4);
        press(-2);
        // From 50 in steps of 10, held at 100.
        for (int i = 0; i < 6; i++) {
            press(-4);
        }
        press(-5);
        assertFalse((Boolean) field("inSubMenu"));
        assertTrue(UiKit.soundEnabled);
        assertEquals(100, UiKit.sound.volume);

        // The second round changes the settings and leaves with the right soft key, which must
        // keep the applied sound and volume.
        press(-5);
        assertTrue((Boolean) field("soundOn"));
        press(-3);
        press(-1);
        press(-3);
        press(-7);
        assertFalse((Boolean) field("inSubMenu"));
        assertTrue(UiKit.soundEnabled);
        assertEquals(100, UiKit.sound.volume);
    }

    @Test
    public void helpScrollsWithinItsLines() {
        openMenu(3);
        press(-5);
        String[] lines = (String[]) field("subMenuTexts");
        assertEquals("方向键或2、4、6、8键：选择", lines[0]);
        // More presses than there are lines: the selection has to stop short of the end.
        for (int i = 0; i < lines.length; i++) {
            press(-2);
        }
        int last = (Integer) field("selection");
        assertTrue(last > 0 && last < lines.length);
        press(-1);
        assertEquals(last - 1, field("selection"));
        press(-7);
        assertFalse((Boolean) field("inSubMenu"));
    }

    @Test
    public void infoShowsNameVersionAndVendor() {
        openMenu(4);
        press(-5);
        assertArrayEquals(new String[] {"Phone Game", "1.0", "Game Team"}, (String[]) field("subMenuTexts"));
        press(-7);
        assertFalse((Boolean) field("inSubMenu"));
    }

    @Test
    public void exitWithPromotionShowsAPageThatOpensItsUrlAndQuits() {
        openMenu(5);
        press(-5);
        assertTrue(menu.inPage);
        String url = (String) field("platformUrl");
        // The promotion page is picked at random from the two in the manifest.
        assertTrue(url.equals(TitleMenu.pageUrls[0]) || url.equals(TitleMenu.pageUrls[1]));
        press(-5);
        waitFor(() -> messages.toString().contains(url));
        assertTrue(canvas.running);
        press(-7);
        assertFalse(canvas.running);
        // Once the game has quit, GameMidlet is no longer the current MIDlet.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }

    @Test
    public void exitWithoutPromotionQuits() {
        // The canvas constructor reads this from the properties again, so the next run starts with
        // the promotion on.
        GameCanvas.promoEnabled = false;
        openMenu(5);
        press(-5);
        assertFalse(canvas.running);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }

    @Test
    public void backOnTheMenuShowsAPageThatReturnsToIt() {
        openMenu(0);
        press(-7);
        assertTrue(menu.inPage);
        assertFalse(menu.exitOption);
        press(-7);
        assertFalse(menu.inPage);
        assertEquals(99, state());
        assertTrue(canvas.running);
    }

    @Test
    public void linkItemRequestsTheLinkUrl() {
        openMenu(6);
        press(-5);
        waitFor(() -> messages.toString().contains("http://example.com/more"));
        // The menu still takes keys.
        press(-2);
        assertEquals(0, field("menuIndex"));
    }

    @Test
    public void heldKeyActsAsFire() {
        press(-5);
        assertEquals(6, state());
        // A held key reaches the screen's onKeyRepeat rather than pressedKey, and at the prompt it
        // opens the menu as fire does.
        canvas.keyRepeated(-2);
        waitFor(() -> state() == 99);
    }
}
