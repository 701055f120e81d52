/*
 * Walks levels two, eight and ten to their ends with Phone.fightThrough and checks the progress
 * written to the record store.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelsTest {
    @Test
    public void levelTwoWalksRightToLevelThree() throws Exception {
        Phone phone = Phone.atMenu(2);
        phone.continueAt(2);
        phone.fightThrough(Phone.RIGHT, "level 3", () -> phone.is("currentLevel", 3), 90000);
        // Reaching level 3 stores 3 as the single saved byte.
        assertEquals(3, Phone.saved());
    }

    @Test
    public void levelEightWalksLeftThroughTheRefillToLevelNine() throws Exception {
        Phone phone = Phone.atMenu(8);
        phone.continueAt(8);
        phone.fightThrough(Phone.LEFT, "the refill at x 640", () -> phone.worldX() < 660, 60000);
        // Dropping the bar to 3 means the bar can reach 26 within the next five seconds only by
        // taking the refill.
        phone.set("healthBar", (byte) 3);
        phone.fightThrough(Phone.LEFT, "the refill taken", () -> phone.is("healthBar", 26), 5000);
        phone.fightThrough(Phone.LEFT, "level 9", () -> phone.is("currentLevel", 9), 90000);
    }

    @Test
    public void levelTenRidesLeftToTheEndingAndTheMenu() throws Exception {
        Phone phone = Phone.atMenu(10);
        phone.continueAt(10);
        // Walk key 0 means nothing is held, so fightThrough here only fires.
        phone.fightThrough(0, "the ending", () -> phone.is("gameState", Phone.ENDING), 60000);
        phone.await("the main menu", () -> phone.is("gameState", Phone.MENU) && phone.is("currentLevel", 1), 30000);
        // The stored progress stays at 10 even after the ending has reset currentLevel to 1.
        assertEquals(10, Phone.saved());
    }
}
