package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The key queue, the soft-key actions and the frame-time average of processFrame. */
public class FrameRulesTest {
    @Test
    public void theQueueTakesEightKeyEventsAFrameAndAMenuTakesAHeldSoftKeyOnce() throws Exception {
        Host host = new Host();
        host.toMainMenu();
        // eight events of the 0 key fill the queue, so the press of DOWN is lost
        for (int i = 0; i < 4; i++) {
            host.hold('0', true);
            host.hold('0', false);
        }
        host.hold(Host.DOWN, true);
        host.frame(50);
        assertEquals(0, Host.field(host.game, "selection"));
        host.hold(Host.DOWN, false);
        // The release of DOWN fills one place, so this press and release both fit in the frame and
        // move the selection once.
        host.press(Host.DOWN);
        assertEquals(1, Host.field(host.game, "selection"));
        // a menu takes a held soft key once: the second frame does not toggle the sound
        host.hold(Host.LEFT_SOFT, true);
        host.frame(50);
        assertEquals(29, host.mode());
        // LEFT_SOFT is still held here, and this second frame must not act on it again.
        host.frame(50);
        assertEquals(0, Host.field(host.type("FixedMath"), "pressedSoftKey"));
        // The sound was turned off on the way to the main menu, so false means the held key
        // toggled nothing more.
        assertFalse((Boolean) Host.call(host.type("SpriteLoader"), "isSoundEnabled"));
        host.hold(Host.LEFT_SOFT, false);
    }

    @Test
    public void aLongFrameCountsAs250msInTheAverageButInFullForTheSplash() throws Exception {
        Host host = new Host();
        host.press(Host.FIRE, Host.RIGHT_SOFT);
        assertEquals(1, host.mode());
        // A 1000 ms frame is passed whole to the splash timer, while the frame-time average
        // records at most 250.
        host.frame(1000);
        assertEquals(2000, Host.field(host.game, "splashTimer"));
        int[] times = (int[]) Host.field(host.game, "frameTimes");
        int index = (Integer) Host.field(host.game, "frameTimeIndex");
        // The slot just written in the eight-entry ring: (index + 7) % 8 is index − 1 without
        // going below zero, so index 0 reads slot 7.
        assertEquals(250, times[(index + 7) % 8]);
    }

    @Test
    public void pausingDropsTheQueuedKeys() throws Exception {
        Host host = new Host();
        host.toMainMenu();
        host.hold(Host.DOWN, true);
        // No frame runs between pausing and unpausing, so only pausing can have dropped the queued
        // DOWN.
        Host.call(host.game, "pauseGame");
        Host.call(host.game, "unpauseGame");
        host.frame(50);
        assertEquals(0, Host.field(host.game, "selection"));
        assertFalse((Boolean) Host.call(host.game, "isPaused"));
    }
}
