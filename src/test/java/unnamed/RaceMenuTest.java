/*
 * Checks the in-race menu through Host. Opening it stops raceTime; FIRE resumes the race, and
 * further entries restart or quit it. A platform pause during a race brings the game back at this
 * menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceMenuTest {
    private static int raceTime(Host host) throws Exception {
        return (Integer) Host.field(Host.field(host.game, "animator"), "raceTime");
    }

    @Test
    public void theRaceMenuResumesRestartsAndQuitsTheRace() throws Exception {
        Host host = Host.inRace(0, 0, 0);
        host.press(Host.LEFT_SOFT);
        assertEquals(25, host.mode());
        // The first menu item is 6 in the race menu and 43 after quitting, which tells the race
        // menu from the main menu.
        assertEquals(6, ((short[]) Host.field(host.game, "menuItems"))[0]);
        int paused = raceTime(host);
        host.frames(5, 100);
        assertEquals(paused, raceTime(host));
        host.press(Host.FIRE);
        assertEquals(0, host.mode());
        host.press(Host.LEFT_SOFT, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals(81, host.mode());
        host.press(Host.LEFT_SOFT);
        assertEquals(0, host.mode());
        host.awaitLoad();
        // Right after a restart loads, raceTime is below zero, before the countdown frames that
        // inRace lets pass.
        assertTrue(raceTime(host) < 0);
        host.press(Host.LEFT_SOFT, Host.UP, Host.FIRE);
        assertEquals(88, host.mode());
        host.press(Host.LEFT_SOFT);
        assertEquals(25, host.mode());
        assertFalse((Boolean) Host.field(host.game, "inGame"));
        assertEquals(43, ((short[]) Host.field(host.game, "menuItems"))[0]);
    }

    @Test
    public void aPausedRaceComesBackAtItsRaceMenu() throws Exception {
        Host host = Host.inRace(0, 0, 0);
        // Pause and resume are sent as the platform would send them. settle waits for the
        // display's queued events, since the resume is carried out through them.
        MIDletBridge.getMIDletAccess((MIDlet) host.midlet).pauseApp();
        assertTrue((Boolean) Host.call(host.game, "isPaused"));
        MIDletBridge.getMIDletAccess((MIDlet) host.midlet).startApp();
        host.settle();
        assertFalse((Boolean) Host.call(host.game, "isPaused"));
        assertEquals(25, host.mode());
        host.press(Host.RIGHT_SOFT);
        assertEquals(0, host.mode());
    }
}
