/*
 * Starts the game from scratch and waits through the logo, the intro and a fully faded-in main
 * menu. It then steps the menu with both right keys and both left keys, checking that six items
 * wrap round and each draws a different label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void showsLogoIntroThenMenuWhoseArrowsWrapOverSixItems() throws Exception {
        Phone phone = Phone.start();
        // The logo is recognised only by the colour of this one pixel.
        phone.await("the logo", () -> phone.pixel(64, 64) == 0x2060C0, 5000);
        phone.await("the intro", () -> phone.is("gameState", Phone.INTRO) && phone.num("introStep") > 50, 15000);
        phone.await("the main menu", () -> phone.is("gameState", Phone.MENU) && phone.is("fadeAlpha", 0), 10000);
        assertEquals(128, phone.game.getWidth());

        int[][] labels = new int[7][];
        labels[0] = phone.menuLabel();
        for (int i = 1; i <= 6; i++) {
            // Odd presses use KEY_NUM6 and even ones Phone.RIGHT, so both right keys are tried.
            // Item i % 6 means the sixth press wraps back to 0.
            phone.press(i % 2 == 0 ? Phone.RIGHT : Canvas.KEY_NUM6);
            assertEquals(i % 6, phone.num("menuItem"));
            labels[i] = phone.menuLabel();
        }
        assertTrue("back to the first item", Phone.same(labels[0], labels[6]));
        // Every pair among items 0 to 5 must differ, so no two items draw alike.
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 6; j++) {
                assertFalse("items " + i + " and " + j + " look alike", Phone.same(labels[i], labels[j]));
            }
        }
        // Left from item 0 wraps to the last item, 5.
        phone.press(Phone.LEFT);
        assertEquals(5, phone.num("menuItem"));
        assertTrue(Phone.same(labels[5], phone.menuLabel()));
        // KEY_NUM4 and LEFT each step back one, taking item 5 to 3.
        phone.press(Canvas.KEY_NUM4, Phone.LEFT);
        assertEquals(3, phone.num("menuItem"));
    }
}
