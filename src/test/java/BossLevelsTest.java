/*
 * Plays the boss levels five and nine from a saved Continue with Phone.fightBoss. It first fights
 * until the boss has been hit, then checks that the painted boss bar matches bossHealth. It then
 * fights on until the next level is current.
 */
import org.junit.Test;

public class BossLevelsTest {
    @Test
    public void levelFiveBossFallsToShotsAndLevelSixLoads() throws Exception {
        Phone phone = Phone.atMenu(5);
        phone.continueAt(5);
        // Waiting for bossHealth below 28 makes sure the boss has taken damage before the painted
        // bar is compared with it.
        phone.fightBoss("the first hits", () -> phone.num("bossHealth") < 28, 60000);
        phone.await("the bar to show the boss's health", () -> phone.bossBar() == phone.num("bossHealth"), 2000);
        phone.fightBoss("level 6", () -> phone.is("currentLevel", 6), 120000);
    }

    @Test
    public void levelNineBossFallsToShotsAndLevelTenLoads() throws Exception {
        Phone phone = Phone.atMenu(9);
        phone.continueAt(9);
        phone.fightBoss("the first hits", () -> phone.num("bossHealth") < 38, 60000);
        phone.await("the bar to show the boss's health", () -> phone.bossBar() == phone.num("bossHealth"), 2000);
        phone.fightBoss("level 10", () -> phone.is("currentLevel", 10), 150000);
    }
}
