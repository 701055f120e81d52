/*
 * Built on an empty tone buffer, because the overriding play never calls the inherited one and
 * only increments plays.
 */
import com.nokia.mid.sound.Sound;

/** Counts what the game plays, put in place of its shot sound by a test. */
class CountingSound extends Sound {
    int plays;

    CountingSound() {
        super(new byte[0], FORMAT_TONE);
    }

    public void play(int loop) {
        plays++;
    }
}
