/*
 * Plays a new game through level one with file-backed record storage and checks that level 2 was
 * saved. It then starts a second Phone at the menu and shows that continuing offers level 2 and
 * plays it.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SavedProgressTest {

    @Test
    public void finishingLevelOneSavesLevelTwoWhichContinueOffersAfterARestart() throws Exception {
        // user.home points at a fresh temporary folder before the first Phone starts, so files
        // that earlier runs left under the home folder are not read here.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone.rms = "file";
        Phone phone = Phone.atMenu();
        phone.newGame();
        phone.fightThrough(0, "level 2", () -> phone.is("currentLevel", 2), 60000);
        phone.await("level 2 loading", () -> phone.is("gameState", Phone.LOAD), 3000);
        assertEquals(2, Phone.saved());

        // The second Phone stands for the restart, and its unlockedLevel is checked before any key
        // is pressed.
        Phone again = Phone.atMenu();
        assertEquals(2, again.num("unlockedLevel"));
        again.press(Phone.RIGHT, Canvas.KEY_NUM5, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, again.num("selectedLevel"));
        again.press(Canvas.KEY_NUM5);
        again.await("level 2", () -> again.is("gameState", Phone.PLAY) && again.is("currentLevel", 2), 10000);
    }
}
