/*
 * Picks car 2 in the first level of the first world and lets 40 frames of 100 ms pass. It then
 * drives with Host.drive and checks the results: four times in non-decreasing order, the player
 * first, and FIRE leading to mode 78.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void aRaceDrivenWithTheKeysEndsOnTheResultsWithPlacesAndTimes() throws Exception {
        Host host = new Host();
        host.toMainMenu();
        host.pickRace(2, 0, 0);
        assertEquals(0, host.mode());
        host.frames(40, 100);
        host.drive(3000);
        assertEquals(4, host.mode());
        int[] times = (int[]) Host.field(host.game, "raceTimes");
        assertEquals(4, times.length);
        assertEquals(0, Host.field(host.game, "playerPosition"));
        for (int i = 1; i < times.length; i++) {
            assertTrue(times[i - 1] <= times[i]);
        }
        host.press(Host.FIRE);
        assertEquals(78, host.mode());
    }
}
