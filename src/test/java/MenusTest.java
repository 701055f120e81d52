/*
 * Drives the main menu, its Continue, Help, About and Sound pages, the pause menu, the exits and
 * the error screen, one key press at a time on a newly started emulator per test. Each step is
 * checked against the game's fields and against what is painted. Screen areas are captured after
 * Phone.frames, so a test can tell that a page, label or choice changed without knowing the
 * picture itself. assertEnded links every way out to the MIDlet leaving MIDletBridge and the
 * gameThread field becoming null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {
    private static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND, FIVE = Canvas.KEY_NUM5;

    private static void assertEnded(Phone phone) {
        // Success is the current MIDlet no longer being this game's, which covers both a new
        // MIDlet and none at all.
        phone.await("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 5000);
        assertNull("the game loop ended", phone.get("gameThread"));
    }

    @Test
    public void continueWithNothingSavedShowsNoSaveAndStartsNothing() throws Exception {
        Phone phone = Phone.atMenu();
        // The label is captured on the main menu so it can be compared once Continue opens.
        int[] menuLabel = phone.menuLabel();
        phone.press(Phone.RIGHT, FIVE);
        // With nothing saved, Continue opens screen 6 instead of the level chooser, and its label
        // differs from the menu's.
        assertEquals(6, phone.num("menuScreen"));
        assertFalse(Phone.same(menuLabel, phone.menuLabel()));
        // Neither select key nor another choice starts a game from the no-save screen; after three
        // paints the state is still MENU.
        phone.press(FIVE, STAR, Phone.RIGHT, FIVE);
        phone.frames(3);
        assertEquals(Phone.MENU, phone.num("gameState"));
        // Pound returns from that screen to the main menu (screen 0).
        phone.press(POUND);
        assertEquals(0, phone.num("menuScreen"));
    }

    @Test
    public void continueChoosesASavedLevelClampedAndStartsIt() throws Exception {
        Phone phone = Phone.atMenu(3);
        phone.press(Phone.RIGHT, FIVE);
        // The level chooser always opens at level 1, whatever has been saved.
        assertEquals(1, phone.num("selectedLevel"));
        int[] first = phone.menuLabel();
        phone.press(Phone.LEFT);
        assertEquals("clamped at 1", 1, phone.num("selectedLevel"));
        // Key 6 and right both step the level up, and the chooser stops at the saved level: 1 + 3
        // presses would make 4, but it holds at 3.
        phone.press(Canvas.KEY_NUM6, Phone.RIGHT, Phone.RIGHT);
        assertEquals("clamped at the saved level", 3, phone.num("selectedLevel"));
        assertFalse(Phone.same(first, phone.menuLabel()));
        // Key 4 steps the level down, from 3 to 2.
        phone.press(Canvas.KEY_NUM4);
        assertEquals(2, phone.num("selectedLevel"));
        phone.press(POUND);
        assertEquals(0, phone.num("menuScreen"));
        // The selection survives leaving with pound, so reopening Continue and pressing star
        // starts level 2 directly.
        phone.press(Phone.RIGHT, FIVE, STAR);
        // Either LOAD or PLAY is accepted, since loading can finish between two polls.
        phone.await("level 2 to load", () -> phone.is("gameState", Phone.LOAD) || phone.is("gameState", Phone.PLAY), 3000);
        assertEquals(2, phone.num("currentLevel"));
    }

    @Test
    public void helpShowsTheKeysAndPoundGoesBack() throws Exception {
        Phone phone = Phone.atMenu();
        // Two presses right from New game reach Help.
        phone.press(Phone.RIGHT, Phone.RIGHT, FIVE);
        assertEquals(2, phone.num("menuScreen"));
        phone.frames(2);
        // The fixed point (120, 60) must show the help page's background colour.
        assertEquals("the help page", 0xDBC2A0, phone.pixel(120, 60));
        // Some pixel in the top-left strip must have the text colour, with alpha masked off, since
        // area returns ARGB.
        assertTrue("with text on it", java.util.Arrays.stream(phone.area(0, 0, 60, 120)).anyMatch(p -> (p & 0xffffff) == 0x4C170A));
        // Key 5 does nothing on the help page; only pound goes back.
        phone.press(FIVE);
        assertEquals(2, phone.num("menuScreen"));
        phone.press(POUND);
        assertEquals(0, phone.num("menuScreen"));
    }

    @Test
    public void aboutPagesDownAndUpWithinThePagesThereAre() throws Exception {
        Phone phone = Phone.atMenu();
        // Two presses left from the first item reach About and one reaches Exit, so the selection
        // wraps around.
        phone.press(Phone.LEFT, Phone.LEFT, FIVE);
        assertEquals(1, phone.num("menuScreen"));
        phone.frames(2);
        // pageCount is read after two paints so the page has been laid out.
        int pages = phone.num("pageCount");
        assertTrue(pages > 1);
        int[] first = phone.area(0, 0, 128, 110);
        // Key 8 and down alternate to show that both scroll; one press more than the page count
        // tests the clamp.
        for (int i = 0; i < pages + 1; i++) {
            phone.press(i % 2 == 0 ? Canvas.KEY_NUM8 : Phone.DOWN);
        }
        // Ending at pages rather than higher shows scrollLine stops at the last page, and ending
        // at 1 after scrolling up shows the low end.
        assertEquals(pages, phone.num("scrollLine"));
        phone.frames(2);
        assertFalse(Phone.same(first, phone.area(0, 0, 128, 110)));
        for (int i = 0; i < pages + 1; i++) {
            phone.press(i % 2 == 0 ? Canvas.KEY_NUM2 : Phone.UP);
        }
        assertEquals(1, phone.num("scrollLine"));
        phone.frames(2);
        // Back on the first page the captured area must match pixel for pixel.
        assertTrue(Phone.same(first, phone.area(0, 0, 128, 110)));
        phone.press(POUND);
        assertEquals(0, phone.num("menuScreen"));
    }

    @Test
    public void soundOnAndOffDecidesWhetherAShotPlays() throws Exception {
        Phone phone = Phone.atMenu();
        // Three presses right reach the Sound page.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, FIVE);
        assertEquals(3, phone.num("menuScreen"));
        // Key 6 turns sound off and key 4 turns it on; the rows from 54 down show the choice.
        phone.press(Canvas.KEY_NUM6);
        assertFalse((Boolean) phone.get("soundEnabled"));
        phone.frames(2);
        int[] off = phone.area(0, 54, 128, 20);
        phone.press(Canvas.KEY_NUM4);
        assertTrue((Boolean) phone.get("soundEnabled"));
        phone.frames(2);
        assertFalse("the choice shows", Phone.same(off, phone.area(0, 54, 128, 20)));
        // Sound is switched off again before star leaves, so the game that follows starts silent.
        phone.press(Canvas.KEY_NUM6, STAR);
        assertEquals(0, phone.num("menuScreen"));

        phone.newGame();
        CountingSound sound = new CountingSound();
        // The counting sound replaces the game's shot sound, so any play call shows up in plays.
        phone.set("soundShot", sound);
        phone.press(FIVE);
        // With sound off a shot plays nothing; setting soundEnabled directly then shows the same
        // shot path plays exactly once.
        assertEquals("no sound with sound off", 0, sound.plays);
        phone.set("soundEnabled", true);
        phone.press(FIVE);
        assertEquals(1, sound.plays);
    }

    @Test
    public void exitEndsTheGameLoopAndTheMIDlet() throws Exception {
        Phone phone = Phone.atMenu();
        phone.press(Phone.LEFT, FIVE);
        assertEnded(phone);
    }

    @Test
    public void theEndKeyEndsTheGameInPlay() throws Exception {
        Phone phone = Phone.atMenu();
        phone.newGame();
        // The end key is sent straight to the display, because press would go on waiting for the
        // game to read and release it.
        phone.display().keyPressed(-10);
        assertEnded(phone);
    }

    @Test
    public void pauseFreezesPlayAndItsMenuResumesHelpsOrLeaves() throws Exception {
        Phone phone = Phone.atMenu();
        phone.newGame();
        // The left soft key pauses: the state becomes MENU on pause screen 5.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(Phone.MENU, phone.num("gameState"));
        assertEquals(5, phone.num("menuScreen"));
        // frameCount does not move over five paints, so play stands still while the screen still
        // repaints.
        int frame = phone.num("frameCount");
        phone.frames(5);
        assertEquals("frozen", frame, phone.num("frameCount"));

        // Key 8, down and right each move the selection one item on: 1, 2, then 3 % 3 = 0. So the
        // pause menu has three items and wraps.
        int[] keys = {Canvas.KEY_NUM8, Phone.DOWN, Phone.RIGHT};
        for (int i = 1; i <= 3; i++) {
            phone.press(keys[i - 1]);
            assertEquals(i % 3, phone.num("menuSelection"));
        }
        // Key 2, up and left each step back: 0 wraps to 2, then 1, then 0.
        phone.press(Canvas.KEY_NUM2, Phone.UP, Phone.LEFT);
        assertEquals(0, phone.num("menuSelection"));
        // Star on the first item resumes; frameCount climbing by more than 2 shows play has
        // restarted.
        phone.press(STAR);
        assertEquals(Phone.PLAY, phone.num("gameState"));
        phone.await("play to go on", () -> phone.num("frameCount") > frame + 2, 3000);

        // The second pause item opens help; both pound and key 5 close it again.
        phone.press(Phone.SOFT_LEFT, Phone.DOWN, FIVE);
        assertTrue((Boolean) phone.get("helpOpen"));
        phone.press(POUND);
        assertFalse((Boolean) phone.get("helpOpen"));
        phone.press(FIVE);
        assertTrue((Boolean) phone.get("helpOpen"));
        phone.press(FIVE);
        assertFalse((Boolean) phone.get("helpOpen"));

        // Star on the third item opens the exit confirmation.
        phone.press(Phone.DOWN, STAR);
        assertTrue((Boolean) phone.get("exitConfirmOpen"));
        // Keys 4 then 6 end on the no side, and 5 confirms it, leaving the confirmation closed on
        // pause screen 5.
        phone.press(Canvas.KEY_NUM4, Canvas.KEY_NUM6, FIVE);
        assertFalse("no goes back", (Boolean) phone.get("exitConfirmOpen"));
        assertEquals(5, phone.num("menuScreen"));
        // Key 5 reopens the confirmation, 4 picks yes and star confirms. The game returns to the
        // main menu at level 1 with the level's objects dropped.
        phone.press(FIVE, Canvas.KEY_NUM4, STAR);
        assertEquals(0, phone.num("menuScreen"));
        assertEquals(1, phone.num("currentLevel"));
        assertNull("the level is dropped", phone.get("levelObjects"));
        phone.await("the main menu", () -> phone.is("fadeAlpha", 0), 5000);
    }

    @Test
    public void aCoveredGameStandsStillAndGoesOnWhenShown() throws Exception {
        Phone phone = Phone.atMenu();
        phone.newGame();
        // Showing a Form hides the game canvas the way an incoming screen would.
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("call"));
        // Once hidden, the state leaves PLAY and frameCount stays put for half a second.
        phone.await("hidden", () -> !phone.is("gameState", Phone.PLAY), 3000);
        int frame = phone.num("frameCount");
        Thread.sleep(500);
        assertEquals("stands still", frame, phone.num("frameCount"));
        // Making the canvas current again resumes play and returns the state to PLAY.
        display.setCurrent(phone.game);
        phone.await("play to go on", () -> phone.num("frameCount") > frame + 2, 3000);
        assertEquals(Phone.PLAY, phone.num("gameState"));
    }

    @Test
    public void anExceptionInTheLoopShowsTheErrorScreenAndZeroEnds() throws Exception {
        Phone phone = Phone.atMenu();
        // get returns the game's own array, so writing 4 into its first cell changes what New game
        // loads. Pressing 5 then fails with ArrayIndexOutOfBounds.
        int[][] setup = (int[][]) phone.get("levelSetup");
        setup[0][0] = 4;
        phone.press(FIVE);
        phone.await("the error screen", () -> phone.is("gameState", Phone.ERROR), 5000);
        assertTrue(((String) phone.get("errorMessage")).contains("ArrayIndexOutOfBounds"));
        // The detail begins with game_state 30 (LOAD) and mission 1, placing the failure in
        // loading level 1.
        assertTrue(((String) phone.get("errorDetail")).startsWith("game_state= 30;mission= 1"));
        // Key 0 on the error screen ends the MIDlet.
        phone.display().keyPressed(Canvas.KEY_NUM0);
        assertEnded(phone);
    }
}
