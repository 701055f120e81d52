/*
 * Plays the climbing levels three, four, six and seven with Phone.climb, which walks, jumps onto
 * steps and fires until a position or level condition holds. worldY shrinks as the player rises,
 * so "< 32" means near the top and "> 200" means down on the lowest floor. Level four also checks
 * that the banana picked up on the way makes a single shot cost the level 5 boss 2 health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ClimbingLevelsTest {
    @Test
    public void levelThreeClimbsToTheTopAndLevelFourLoads() throws Exception {
        Phone phone = Phone.atMenu(3);
        phone.continueAt(3);
        phone.climb(Phone.RIGHT, false, "the top", () -> phone.worldY() < 32, 60000);
        phone.await("level 4", () -> phone.is("currentLevel", 4), 5000);
    }

    @Test
    public void levelFourClimbsAndLeapsBackLeftWithTheBananaThatDoublesShotsOnTheBoss() throws Exception {
        Phone phone = Phone.atMenu(4);
        phone.continueAt(4);
        phone.climb(Phone.RIGHT, false, "the top step", () -> phone.worldY() < 170, 60000);
        // Leap is set only for the way back left, so climb also jumps where the ground runs out
        // ahead and not just where a step blocks the walk.
        phone.climb(Phone.LEFT, true, "level 5", () -> phone.is("currentLevel", 5), 60000);
        assertTrue("the banana", (Boolean) phone.get("bananaHit"));
        phone.await("level 5", () -> phone.is("gameState", Phone.PLAY), 10000);
        // Fires one shot at a time and waits for it to leave, so the loop stops at the first hit
        // and the drop from 30 belongs to a single shot.
        while (phone.is("bossHealth", 30)) {
            phone.await("the boss in reach", phone::enemyInReach, 20000);
            phone.press(Canvas.KEY_NUM5);
            phone.await("the shot to end", () -> phone.shots() == 0, 3000);
        }
        // With the banana, the single shot took bossHealth from 30 to 28.
        assertEquals("one banana shot takes 2", 28, phone.num("bossHealth"));
    }

    @Test
    public void levelSixGoesLeftDownAndBackRightOutThroughTheFloor() throws Exception {
        Phone phone = Phone.atMenu(6);
        phone.continueAt(6);
        phone.climb(Phone.LEFT, false, "the bottom floor", () -> phone.worldY() > 200, 60000);
        phone.climb(Phone.RIGHT, false, "level 7", () -> phone.is("currentLevel", 7), 60000);
    }

    @Test
    public void levelSevenGoesLeftDownAndBackRightOutAtTheRight() throws Exception {
        Phone phone = Phone.atMenu(7);
        phone.continueAt(7);
        phone.climb(Phone.LEFT, false, "the bottom floor", () -> phone.worldY() > 230, 60000);
        phone.climb(Phone.RIGHT, false, "level 8", () -> phone.is("currentLevel", 8), 60000);
    }
}
