/*
 * Drives one Host from first start, through a down-then-fire choice and a fire press, then three
 * 3100-frame advances, checking the mode after each step. After stop and start it must land
 * straight on the sound question, so the first choice has to outlive the restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenSplashesToMenuAndLaterStartsSkipTheLanguage() throws Exception {
        Host host = new Host();
        assertEquals(30, host.mode());
        host.press(Host.DOWN, Host.FIRE);
        assertEquals(75, host.mode());
        assertEquals("Ton einschalten?", host.text(45));
        host.press(Host.FIRE);
        assertEquals(1, host.mode());
        // Each 3100-frame advance moves exactly one mode onward.
        host.frame(3100);
        assertEquals(2, host.mode());
        host.frame(3100);
        assertEquals(3, host.mode());
        host.frame(3100);
        assertEquals(25, host.mode());
        host.stop();
        host.start();
        assertEquals(75, host.mode());
        assertEquals("Ton einschalten?", host.text(45));
    }
}
