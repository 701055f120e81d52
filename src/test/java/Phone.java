/*
 * Starts the game in a headless MicroEmulator, drives it through the display's key events and
 * reads and writes the game canvas's fields by reflection. A repaint listener counts paints, and
 * that count is the clock the helpers wait on. press, hold and release pace each key against the
 * game's keyEvent and keyHeld flags, so one press is exactly one input. fightThrough, climb and
 * fightBoss loop one paint at a time, deciding each step from the live positions. enemyInReach,
 * groundAhead, solid and firstHit predict shots, ground and collisions from those positions and
 * the collision map.
 */
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game as the README starts it, in MicroEmulator's headless host, driven by key presses.
 * Each test class gets a JVM of its own (see pom.xml); its tests start one emulator after
 * another, each start ending the game the test before left running.
 */
final class Phone {
    /**
     * Negative codes for the arrows and the left soft key; number keys come from Canvas KEY_
     * constants.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6;
    /**
     * gameState values that the tests compare against.
     */
    static final int MENU = 20, LOAD = 30, PLAY = 40, GAME_OVER = 50, ENDING = 70, INTRO = 80, ERROR = 99;

    final MIDlet midlet;
    final Canvas game;
    /**
     * Incremented by the emulator's repaint listener on its own thread and read by waiting test
     * threads, hence volatile.
     */
    private volatile int paints;

    private Phone(MIDlet midlet, Canvas game) {
        this.midlet = midlet;
        this.game = game;
        // The display component sits behind the private context field of J2SEDeviceDisplay, so it
        // is reached by reflection to hook the paint counter.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        try {
            Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
            context.setAccessible(true);
            ((org.microemu.EmulatorContext) context.get(display)).getDisplayComponent()
                    .addDisplayRepaintListener(image -> paints++);
        } catch (ReflectiveOperationException e) {
            // Turns reflection failures into test failures instead of checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * The most recently started phone, which the next start ends if it is still the current
     * MIDlet.
     */
    private static Phone running;

    /** The emulator's record store: memory, or file to keep saves across starts. */
    static String rms = "memory";

    /**
     * Starts GameMIDlet with the README's arguments; saved progress, if given, is stored first.
     * A game that an earlier test left running is ended first with the phone's key -10, and 0 for
     * the error screen.
     */
    static Phone start(int... savedLevel) throws Exception {
        // The game is ended only when it is still running; a test that already exited it is left
        // alone.
        if (running != null && MIDletBridge.getCurrentMIDlet() == running.midlet) {
            running.display().keyPressed(-10);
            running.display().keyPressed(Canvas.KEY_NUM0);
            running.await("the last game to end", () -> MIDletBridge.getCurrentMIDlet() != running.midlet, 5000);
        }
        // The 128 by 128 screen matches the coordinates used below, such as the boss bar scan from
        // x 86 to 127 and the menu label at (30, 100).
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--resizableDevice", "128", "128", "GameMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (savedLevel.length > 0) {
            RecordStore rs = RecordStore.openRecordStore("guanka", true);
            // The saved level is a single byte; saved reads record 1 back.
            rs.addRecord(new byte[] {(byte) savedLevel[0]}, 0, 1);
        }
        // Polls every 5 ms, for up to five seconds, until the MIDlet has set a Displayable, which
        // is then taken to be the game canvas.
        long end = System.currentTimeMillis() + 5000;
        while (Display.getDisplay(midlet).getCurrent() == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        running = new Phone(midlet, (Canvas) Display.getDisplay(midlet).getCurrent());
        return running;
    }

    /** Starts the game and waits until the main menu has faded in. */
    static Phone atMenu(int... savedLevel) throws Exception {
        Phone phone = start(savedLevel);
        phone.await("the main menu", () -> phone.is("gameState", MENU) && phone.is("fadeAlpha", 0), 20000);
        return phone;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Holds the key until the game has read it, then lets go. */
    void press(int key) {
        hold(key);
        // keyEvent going false means the game has consumed the press. Releasing before that could
        // lose it, and waiting for keyHeld to clear keeps the next press from merging with this
        // one.
        await("key " + key + " read", () -> !(Boolean) get("keyEvent"), 3000);
        release(key);
        await("key " + key + " let go", () -> !(Boolean) get("keyHeld"), 3000);
    }

    void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** Presses the key and waits until the game has it. */
    void hold(int key) {
        display().keyPressed(key);
        // Waiting for keyCode as well as keyHeld makes sure the held key is this one and not one
        // left from before.
        await("key " + key + " down", () -> (Boolean) get("keyHeld") && is("keyCode", key), 3000);
    }

    void release(int key) {
        display().keyReleased(key);
    }

    /** Holds the key until the condition holds. */
    void holdUntil(int key, String what, BooleanSupplier done, long millis) {
        hold(key);
        try {
            await(what, done, millis);
        } finally {
            // Released in finally, so a timeout does not leave the key down for later steps.
            release(key);
        }
    }

    /** From the main menu, New game, until level 1 plays. */
    void newGame() {
        press(Canvas.KEY_NUM5);
        await("level 1", () -> is("gameState", PLAY), 10000);
    }

    /** From the main menu, Continue and start the saved level chosen with right presses. */
    void continueAt(int level) {
        // Continue opens with level 1 selected, so level - 1 presses right select it: four presses
        // for level 5.
        press(RIGHT, Canvas.KEY_NUM5);
        for (int i = 1; i < level; i++) {
            press(RIGHT);
        }
        press(Canvas.KEY_NUM5);
        await("level " + level + " to load", () -> is("gameState", PLAY) && is("currentLevel", level), 10000);
    }

    /**
     * Plays as a person would: walks with walkKey (0 on the sea, where the ride carries the player),
     * stopping to fire at any live enemy that a shot can reach, until done.
     */
    void fightThrough(int walkKey, String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        boolean walking = false;
        // Each turn acts once and then waits one paint, so decisions follow the game frame by
        // frame.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out playing to " + what + "; " + state());
            }
            // No shots are fired once levelComplete is 1.
            if (is("gameState", PLAY) && !is("levelComplete", 1) && enemyInReach()) {
                press(Canvas.KEY_NUM5);
                // Firing goes through press, and walking is cleared so the walk key is pressed
                // again on the next turn without a shot.
                walking = false;
            } else if (walkKey != 0 && !walking) {
                // The walk key is pressed directly, without hold's wait, and stays down across
                // turns until released at the end.
                display().keyPressed(walkKey);
                walking = true;
            }
            frames(1);
        }
        if (walking) {
            release(walkKey);
        }
    }

    /**
     * Climbs as a person would: walks with walkKey, stops and jumps forward (9) where a step
     * stops the walk, or with leap where the ground ends ahead, and fires from the ground at any enemy a shot
     * can reach (shots fly in screen space, so not while the view scrolls), until done.
     */
    void climb(int walkKey, boolean leap, String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        int lastX = Integer.MIN_VALUE;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out climbing to " + what + "; " + state());
            }
            boolean playing = is("gameState", PLAY) && !is("levelComplete", 1);
            // Player modes 0 and 1 count as on the ground; in other modes the loop only keeps the
            // walk key held.
            boolean standing = is("playerMode", 0) || is("playerMode", 1);
            if (playing && standing && enemyInReach()) {
                press(Canvas.KEY_NUM5);
            } else if (playing && standing && (worldX() == lastX && (Boolean) get("keyHeld") || leap && !groundAhead())) {
                release(walkKey);
                await("the player to stop", () -> is("playerMode", 0), 2000);
                press(Canvas.KEY_NUM9);
            } else if (!(Boolean) get("keyHeld")) {
                hold(walkKey);
            }
            // lastX is cleared while airborne, so the first grounded turn after a jump is never
            // taken for a blocked walk.
            lastX = standing ? worldX() : Integer.MIN_VALUE;
            frames(1);
        }
        release(walkKey);
    }

    /** Whether the row the player stands on goes on 4 px past its leading edge. */
    boolean groundAhead() {
        // Facing 0 probes 20 px right of worldX, otherwise 2 px right. For worldX 100 that is x
        // 120 or x 102, on the row 8 px above the feet.
        int x = is("facing", 0) ? worldX() + 20 : worldX() + 2;
        // Any x left of 0 counts as ground, so no leap is taken off the left edge.
        return x < 0 || solid(x, worldY() - 8);
    }

    /** Whether the object layer is solid at a world point; outside the map counts as its edge. */
    boolean solid(int x, int y) {
        int[][] map = (int[][]) get("collisionMap");
        // Cells are 16 px, indexed [x / 16][y / 16], with indexes clamped into the map. The point
        // (120, 92) reads map[7][5], and x 5000 reads the last column.
        int v = map[Math.max(0, Math.min(map.length - 1, x / 16))][Math.max(0, Math.min(map[0].length - 1, y / 16))];
        // Cell values 0 to 2 are solid; anything else, including -1, is not.
        return v >= 0 && v <= 2;
    }

    /** The rise and fall of a jump, in px above the ground after each frame. */
    private static final int[] JUMP = {28, 41, 47, 50, 52, 50, 47, 41, 28};

    /**
     * Fights a boss as a person would: faces it and fires, and jumps over the boss or its shots
     * when staying would be hit in the next frames, choosing the jump that clears them.
     */
    void fightBoss(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Copies of up to the first three objects from the previous turn, and seenAt is the frame
        // they were taken on; velocities come from the difference.
        int[][] seen = new int[3][];
        int seenAt = 0;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out fighting to " + what + "; " + state());
            }
            int[][] objects = (int[][]) get("levelObjects");
            int frame = num("frameCount");
            int mode = num("playerMode");
            // Decisions need a grounded player in PLAY and a sample from an earlier frame,
            // otherwise dt would be zero.
            if (objects != null && is("gameState", PLAY) && !is("levelComplete", 1) && (mode == 0 || mode == 1)
                    && frame > seenAt && seen[0] != null) {
                int[][] threats = new int[objects.length][];
                for (int i = 0; i < objects.length && i < seen.length; i++) {
                    int[] o = objects[i];
                    // Only objects with entries 7 and 8 both 1, and entry 0 not 11, count as
                    // threats.
                    if (o[7] == 1 && o[8] == 1 && o[0] != 11 && seen[i] != null) {
                        int dt = frame - seenAt;
                        // Entries 1 to 4 as firstHit uses them (left x, bottom y, width rightward,
                        // height upward), plus integer velocities per frame. x 200 to 188 over 2
                        // frames gives -6.
                        threats[i] = new int[] {o[1], o[2], o[3], o[4], (o[1] - seen[i][1]) / dt, (o[2] - seen[i][2]) / dt};
                    }
                }
                // Object 0's centre is compared with worldX + 11. Boss x 100, width 40 gives
                // centre 120; a player at worldX 115 gives 126, so toward is LEFT.
                int toward = threats[0] != null && threats[0][0] + threats[0][2] / 2 < worldX() + 11 ? LEFT : RIGHT;
                int dir = is("facing", 0) ? 1 : -1;
                // While releaseTimer runs, an up jump is assumed to drift 3 px a frame in the
                // facing direction.
                int drift = num("releaseTimer") > 0 ? 3 * dir : 0;
                // The four options are to stay, jump up after 1 frame, jump forward 3 px a frame,
                // or squat with 8 and jump with 3 after 2 frames at 5 px a frame.
                int stay = firstHit(threats, 0, 0, 1);
                int up = firstHit(threats, drift, 1, 1);
                int forward = firstHit(threats, 3 * dir, 1, 1);
                int squat = firstHit(threats, 5 * dir, 1, 2);
                int best = Math.max(up, Math.max(forward, squat));
                // A dodge happens when a hit comes within 8 frames and either some jump avoids
                // everything for 14 frames or the hit is 2 frames away or less. The jump whose
                // first hit comes latest wins, with ties going to squat, then forward, then up.
                if (stay <= 8 && (best == 99 || stay <= 2)) {
                    if (squat == best) {
                        press(Canvas.KEY_NUM8, Canvas.KEY_NUM3);
                    } else {
                        press(forward == best ? Canvas.KEY_NUM3 : UP);
                    }
                } else if (threats[0] != null && (toward == LEFT) != (dir < 0)) {
                    press(toward);
                } else if (enemyInReach()) {
                    press(Canvas.KEY_NUM5);
                }
            }
            for (int i = 0; objects != null && i < objects.length && i < seen.length; i++) {
                // Cloned because get hands back the game's live arrays, which change in place on
                // later frames.
                seen[i] = objects[i].clone();
            }
            seenAt = frame;
            frames(1);
        }
    }

    /**
     * The first of the next frames in which a threat, moving on as it moves now, touches the
     * player, who stays (dx 0, rise 0) or jumps after delay frames drifting dx a frame; 99 with none.
     */
    private int firstHit(int[][] threats, int dx, int rise, int delay) {
        int x = worldX();
        int y = worldY();
        // Looks 14 frames ahead; air counts frames since take-off and is negative while the jump
        // is still delayed.
        for (int k = 1; k <= 14; k++) {
            int air = k - delay - 1;
            // Horizontal drift stops after the nine jump frames. With delay 1 and k = 3, air is 1
            // and px is x + 2dx.
            int px = x + (rise == 0 || air < 0 ? 0 : dx * Math.min(air + 1, JUMP.length));
            // At k = 3 with delay 1, py is y - 41; from air 9 on, the player is back on the
            // ground.
            int py = y - (rise == 0 || air < 0 || air >= JUMP.length ? 0 : JUMP[air]);
            for (int[] t : threats) {
                if (t != null) {
                    int tx = t[0] + t[4] * k;
                    int ty = t[1] + t[5] * k;
                    // The player's box spans 6 to 16 px right of worldX and 2 to 24 px above the
                    // feet. The threat spans its width right of tx and its height above ty.
                    if (tx + t[2] >= px + 6 && tx <= px + 16 && ty >= py - 24 && ty - t[3] <= py - 2) {
                        return k;
                    }
                }
            }
        }
        return 99;
    }

    /**
     * A live enemy that a shot fired now would meet, following the shot's flight frame by frame;
     * a shot to the right ends in a solid cell, and none is spent on a pickup, which it would kill.
     */
    boolean enemyInReach() {
        int[][] objects = (int[][]) get("levelObjects");
        if (objects == null) {
            return false;
        }
        // The shot starts 20 px right of the player when facing 0, at the player's own x
        // otherwise, and 20 px above the player, stepping 7 px a frame.
        int step = is("facing", 0) ? 7 : -7;
        int x = num("cameraX") + num("playerX") + (step > 0 ? 20 : 0);
        int y = num("playerY") - 20;
        int rise = 2;
        int fall = 0;
        boolean landed = false;
        while (!landed) {
            int worldY = y + num("cameraY");
            for (int[] o : objects) {
                // An object matches when the shot point is within 8 px of its box. Entry 7 must be
                // 1 unless entry 0 is above 9; entry 8 must be 1, and entry 0 must not be 9.
                if ((o[7] == 1 || o[0] > 9) && o[8] == 1 && o[0] != 9 && o[1] <= x + 8 && o[1] + o[3] >= x - 8
                        && o[2] - o[4] <= worldY + 8 && o[2] >= worldY - 8) {
                    // The first object met decides, so an object with entry 0 above 9 in the way
                    // stops the shot being fired.
                    return o[0] < 9;
                }
            }
            // Only rightward shots stop at solid cells.
            if (step > 0 && solid(x, worldY)) {
                return false;
            }
            x += step;
            if (rise >= 0) {
                // The shot climbs 4, 2, then 1 px, and afterwards falls 1, 2, 4 and so on, never
                // below screen row 105.
                y -= 1 << rise--;
            } else {
                // landed is taken before the update, so a point on row 105 has already been
                // checked when the loop ends.
                landed = y >= 105;
                y = Math.min(105, y + (1 << fall++));
            }
        }
        return false;
    }

    Object get(String name) {
        try {
            // Only fields declared on the canvas's own class are found, not inherited ones.
            Field f = game.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            Field f = game.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int num(String name) {
        Object v = get(name);
        // Booleans read as 1 or 0, so is works for flags such as levelComplete.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    boolean is(String name, int value) {
        return num(name) == value;
    }

    /** The player's feet in world pixels. */
    int worldX() {
        return num("playerX") + num("cameraX");
    }

    /**
     * The same for height; it grows downward.
     */
    int worldY() {
        return num("playerY") + num("cameraY");
    }

    void await(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 5 ms; on timeout the failure message carries state, so a stalled test shows
        // where the game stood.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; " + state());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the screen has been painted n more times. */
    void frames(int n) {
        int target = paints + n;
        // The budget grows with n: 12 paints allow 7.4 seconds.
        await(n + " paints", () -> paints >= target, 5000 + 200L * n);
    }

    String state() {
        String s = "";
        // A one-line snapshot for failure messages: the listed fields, then every object whose
        // entry 7 is 1.
        for (String name : new String[] {"gameState", "menuScreen", "currentLevel", "playerMode", "playerX", "playerY",
                "cameraX", "cameraY", "healthBar", "lives", "bossHealth", "levelComplete"}) {
            s += name + "=" + get(name) + " ";
        }
        int[][] objects = (int[][]) get("levelObjects");
        for (int i = 0; objects != null && i < objects.length; i++) {
            if (objects[i][7] == 1) {
                s += "object" + Arrays.toString(objects[i]) + " ";
            }
        }
        return s;
    }

    BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage();
        return (BufferedImage) image.getImage();
    }

    /** The colour at a screen point, or -1 before the first paint. */
    int pixel(int x, int y) {
        // Alpha is masked off so tests compare plain RGB.
        return paints == 0 ? -1 : screen().getRGB(x, y) & 0xffffff;
    }

    /** The pixels of a screen area, to tell one picture from another. */
    int[] area(int x, int y, int w, int h) {
        // Returns ARGB values row by row; tests compare whole arrays or mask single pixels.
        return screen().getRGB(x, y, w, h, null, 0, w);
    }

    /** The menu's label area, after the next paints: it tells the items and levels apart. */
    int[] menuLabel() {
        // Two paints first, so the latest selection is on screen before the area is captured.
        frames(2);
        return area(30, 100, 68, 24);
    }

    static boolean same(int[] a, int[] b) {
        return Arrays.equals(a, b);
    }

    /** The shots in flight. */
    int shots() {
        int n = 0;
        for (int[] shot : (int[][]) get("bullets")) {
            // Sums entry 7 over every bullet slot, which tests treat as the number of shots in
            // flight.
            n += shot[7];
        }
        return n;
    }

    /** The length of the boss bar, the red run at the top right. */
    int bossBar() {
        int n = 0;
        // Counts pure red pixels on row 4 from x 86 rightward and stops at the first other colour,
        // at most 42.
        while (n < 42 && pixel(86 + n, 4) == 0xff0000) {
            n++;
        }
        return n;
    }

    /** The byte in the game's record store, or -1 with none. */
    static int saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("guanka", true);
        // Record ids start at 1. The byte is sign-extended, and -1 means nothing has been saved.
        return rs.getNumRecords() == 0 ? -1 : rs.getRecord(1)[0];
    }
}
