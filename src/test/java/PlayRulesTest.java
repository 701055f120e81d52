/*
 * Checks the rules of play on level 2, reached by Continue, through key presses and the live
 * values read from the game. get returns the game's own arrays, so an object or map cell held by a
 * test shows its current state on every read. Health, fruit, shots, blinking and lives are checked
 * as they change frame by frame. Forcing healthBar low lets the life and game-over rules be
 * reached quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules that play rests on, tried on level 2 as a player meets them. */
public class PlayRulesTest {

    private static Phone levelTwo() throws Exception {
        Phone phone = Phone.atMenu(2);
        phone.continueAt(2);
        // Mode 0 after landing gives every test the same standing start.
        phone.await("the player to land", () -> phone.is("playerMode", 0), 5000);
        return phone;
    }

    @Test
    public void shotsKillAWalkingEnemyAndNoMoreThanThreeFly() throws Exception {
        Phone phone = levelTwo();
        // Object 1 is held as the live array, so enemy[1] and enemy[8] follow the enemy as it
        // moves and dies.
        int[] enemy = ((int[][]) phone.get("levelObjects"))[1];
        phone.holdUntil(Phone.RIGHT, "the first enemy in reach", () -> enemy[1] - phone.worldX() < 60, 20000);
        for (int i = 0; i < 4; i++) {
            // hold and release without press's wait send four shots quickly; no more than three
            // may be in flight at once.
            phone.hold(Canvas.KEY_NUM5);
            phone.release(Canvas.KEY_NUM5);
            assertTrue(phone.shots() <= 3);
        }
        phone.await("the enemy to die", () -> enemy[8] == 0, 3000);
        // Twelve paints give the remaining shots time to leave, so a new press then makes exactly
        // one.
        phone.frames(12);
        assertEquals(0, phone.shots());
        phone.press(Canvas.KEY_NUM5);
        assertEquals(1, phone.shots());
    }

    @Test
    public void healthDrainsFruitAddsFiveUpToTwentySixAndATouchHurtsThenBlinks() throws Exception {
        Phone phone = levelTwo();
        int start = phone.num("healthBar");
        int frame = phone.num("frameCount");
        // Over 30 frames exactly one point drains.
        phone.await("30 frames", () -> phone.num("frameCount") >= frame + 30, 5000);
        assertEquals("one point a 30 frames", start - 1, phone.num("healthBar"));

        int[][] map = (int[][]) phone.get("collisionMap");
        // The fruit's cell turning -1 marks it as taken; the bar then stands at the cap of 26.
        phone.holdUntil(Phone.RIGHT, "the first fruit", () -> map[6][6] == -1, 10000);
        assertEquals("capped", 26, phone.num("healthBar"));

        int[] enemy = ((int[][]) phone.get("levelObjects"))[1];
        phone.holdUntil(Phone.RIGHT, "the enemy's touch", () -> phone.num("healthBar") <= 18, 10000);
        assertEquals(8, enemy[12]);
        int hurt = phone.num("healthBar");
        assertTrue(phone.num("invulnTimer") > 15);
        boolean shown = false;
        boolean hidden = false;
        int health = hurt;
        int frame2 = phone.num("frameCount");
        phone.hold(Phone.RIGHT);
        // Keeps walking until the blink is nearly over and the second fruit, at map[14][6], is
        // taken.
        while (phone.num("invulnTimer") > 2 || map[14][6] != -1) {
            phone.frames(1);
            int now = phone.num("frameCount");
            // The drain counts the 30-frame boundaries crossed: frames 58 to 61 cross 60, so one
            // point is added back.
            int drained = now / 30 - frame2 / 30;
            int gained = phone.num("healthBar") - health + drained;
            // Any change beyond the drain must be 0, or 5 once the second fruit is gone; a hit
            // while blinking would fail here.
            assertTrue("no hit while blinking, a fruit adds 5", gained == 0 || gained == 5 && map[14][6] == -1);
            health = phone.num("healthBar");
            frame2 = now;
            if (phone.num("invulnTimer") > 2) {
                // While blinking, the sprite colour at the player's body must sometimes be drawn
                // and sometimes not.
                boolean drawn = phone.pixel(phone.num("playerX") + 8, phone.num("playerY") - 10) == 0xff8c00;
                shown |= drawn;
                hidden |= !drawn;
            }
        }
        phone.release(Phone.RIGHT);
        assertTrue("the player blinks", shown && hidden);
        assertTrue("the second fruit added 5", phone.num("healthBar") > hurt);
    }

    @Test
    public void anEmptyBarCostsALifeAndTheThirdEndsTheGame() throws Exception {
        Phone phone = levelTwo();
        // Walking in first makes the return to x 16 after a lost life visible.
        phone.holdUntil(Phone.RIGHT, "some way in", () -> phone.worldX() > 60, 5000);
        for (int lives = 3; lives > 1; lives--) {
            int left = lives - 1;
            // Setting the bar to 1 lets the next drain empty it and cost a life.
            phone.set("healthBar", (byte) 1);
            phone.await("a life lost", () -> phone.is("lives", left), 5000);
            phone.await("the level to restart", () -> phone.is("playerMode", 0), 10000);
            // Each restart puts the player back at x 16 on level 2 with the bar refilled to at
            // least 25.
            assertEquals(16, phone.worldX());
            assertTrue(phone.num("healthBar") >= 25);
            assertEquals(2, phone.num("currentLevel"));
        }
        // With the last life, an empty bar leads to GAME_OVER and then the main menu at level 1.
        phone.set("healthBar", (byte) 1);
        phone.await("the fade", () -> phone.is("gameState", Phone.GAME_OVER), 10000);
        phone.await("the main menu", () -> phone.is("gameState", Phone.MENU) && phone.is("menuScreen", 0), 5000);
        assertEquals(1, phone.num("currentLevel"));
    }
}
