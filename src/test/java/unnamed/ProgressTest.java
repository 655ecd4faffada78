/*
 * Wins the three levels of the first world in turn through Host and checks world progress and the
 * per-world, per-level completion table. Both must be kept across restarts until the reset in
 * options clears them, and stay cleared after the next restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {
    /**
     * Indexed as [world][level].
     */
    private static boolean[][] done(Host host) throws Exception {
        return (boolean[][]) Host.field(host.game, "levelCompleted");
    }

    private static int progress(Host host) throws Exception {
        return (Byte) Host.field(host.game, "worldProgress");
    }

    /** Wins the level from the level list and goes on from the results. */
    private static void win(Host host, int level) throws Exception {
        host.startLevel(level);
        // drive stops once the mode leaves 0. Mode 4 with position 0 is the won results screen.
        host.drive(3000);
        assertEquals(4, host.mode());
        assertEquals(0, Host.field(host.game, "playerPosition"));
        assertTrue((Boolean) Host.field(host.game, "raceWon"));
        host.press(Host.FIRE);
        assertEquals(78, host.mode());
        host.press(Host.LEFT_SOFT);
    }

    @Test
    public void winningEveryLevelOpensTheNextWorldAndIsKeptUntilReset() throws Exception {
        Host host = new Host();
        host.toMainMenu();
        host.pickRace(2, 0, 0);
        host.press(Host.RIGHT_SOFT);
        win(host, 0);
        assertEquals(27, host.mode());
        win(host, 1);
        assertEquals(0, progress(host));
        win(host, 2);
        // Winning the last level of the world gives mode 79 rather than the level list, and
        // progress rises from 0 to 1.
        assertEquals(79, host.mode());
        assertEquals(1, progress(host));
        host.press(Host.LEFT_SOFT);
        assertEquals(26, host.mode());
        // a level of the first world raced again marks nothing in the second
        host.press(Host.FIRE);
        // Racing level 0 of the first world again must leave level 0 of the second world unmarked.
        host.startLevel(0);
        host.drive(3000);
        host.press(Host.FIRE);
        assertEquals(82, host.mode());
        assertFalse(done(host)[1][0]);
        host.stop();
        host.start();
        assertEquals(1, progress(host));
        assertTrue(done(host)[0][2]);
        host.toMainMenu();
        // From the options item, two UPs reach the reset entry, and FIRE opens its prompt, mode
        // 76.
        host.press(Host.DOWN, Host.FIRE, Host.UP, Host.UP, Host.FIRE);
        assertEquals(76, host.mode());
        host.press(Host.LEFT_SOFT);
        assertEquals(0, progress(host));
        assertFalse(done(host)[0][0]);
        host.stop();
        host.start();
        assertEquals(0, progress(host));
    }
}
