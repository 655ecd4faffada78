/*
 * Drives the game's menus through Host, with one key press per 50 ms frame, and checks the
 * resulting mode, cursors and stored state by reflection. It covers the car list, the options and
 * language screens with their saved settings record, the paged help and about texts, and the
 * more-games overlay under two JAD settings. It also covers exiting, including exiting while a
 * race is loading. Saved settings survive Host.stop and start because the restarted MIDlet keeps
 * the same in-memory record stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    /**
     * Opening with false does not create the store, so this only succeeds once the game has saved
     * its settings.
     */
    private static byte[] settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamesett", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void theCarListStepsBothWaysRoundEveryCarAndPicksTheLast() throws Exception {
        Host host = new Host();
        host.toMainMenu();
        host.press(Host.FIRE);
        assertEquals(28, host.mode());
        int cars = (Integer) Host.call(host.game, "countSelectableCars");
        assertEquals(4, cars);
        // Stepping left four times and then right three times must end at cars - 1 = 3. For that,
        // the left steps have to come back round to where the cursor started.
        for (int i = 0; i < cars; i++) {
            host.press(Host.LEFT);
        }
        for (int i = 1; i < cars; i++) {
            host.press(Host.RIGHT);
        }
        assertEquals(cars - 1, Host.field(host.game, "carCursor"));
        host.press(Host.FIRE);
        assertEquals(26, host.mode());
        assertEquals(cars - 1, Host.field(host.game, "selectedCar"));
        // with a car that may not be picked before the cursor, the race takes the car on show
        ((int[]) Host.field(host.game, "carFlags"))[0] &= ~1;
        // RIGHT_SOFT goes back from mode 26 to the car list, mode 28, so FIRE picks again with the
        // cleared flag in force.
        host.press(Host.RIGHT_SOFT);
        assertEquals(28, host.mode());
        host.press(Host.FIRE);
        assertEquals(1, Host.field(host.game, "selectedCar"));
    }

    @Test
    public void optionsToggleAndSaveTheSettingsAndTheLanguageListSwitchesTheTexts() throws Exception {
        Host host = new Host();
        host.toMainMenu();
        host.press(Host.DOWN, Host.FIRE);
        assertEquals(29, host.mode());
        // Two more DOWN, FIRE pairs act on the next two option items. Each change is written to
        // the settings record at once, before any restart.
        host.press(Host.DOWN, Host.FIRE, Host.DOWN, Host.FIRE);
        // The record is read in the order it is laid out: an int, then two booleans.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(settings()));
        assertEquals(166, saved.readInt());
        assertFalse(saved.readBoolean());
        assertFalse(saved.readBoolean());
        assertFalse((Boolean) Host.field(host.game, "effectsEnabled"));
        // The next item opens the language list, mode 31, while the texts are still in the first
        // language.
        host.press(Host.DOWN, Host.FIRE);
        assertEquals(31, host.mode());
        assertEquals("Options", host.text(14));
        // Picking the next language returns to options and switches text 14 at once. Byte 6 of the
        // record sits right after the 4-byte int and the two booleans (4 + 1 + 1 = 6), and it now
        // holds 1.
        host.press(Host.DOWN, Host.FIRE);
        assertEquals(29, host.mode());
        assertEquals("Optionen", host.text(14));
        assertEquals(1, settings()[6]);
        // A restart on the same stores shows that the language is read back from the saved record.
        host.stop();
        host.start();
        assertEquals("Optionen", host.text(14));
    }

    @Test
    public void helpPagesThroughItsTextAndAboutShowsTheVersion() throws Exception {
        Host host = new Host();
        host.toMainMenu();
        // The third main-menu item opens help, mode 50.
        host.press(Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals(50, host.mode());
        int pages = (Byte) Host.field(host.game, "pageCount");
        assertTrue(pages > 1);
        // LEFT on the first page stays on page 0, so paging back does not wrap.
        host.press(Host.LEFT);
        assertEquals(0, (byte) (Byte) Host.field(host.game, "page"));
        // RIGHT and LEFT_SOFT each move one page forward (0 to 1 to 2). pageText shows the page
        // counted from one, "3/", followed by the page count.
        host.press(Host.RIGHT, Host.LEFT_SOFT);
        assertEquals(2, (byte) (Byte) Host.field(host.game, "page"));
        assertEquals("3/" + pages, Host.field(host.game, "pageText").toString());
        // After leaving help, three more DOWNs reach the about screen, mode 51, whose wrapped text
        // starts with the version line.
        host.press(Host.RIGHT_SOFT, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        assertEquals(51, host.mode());
        assertTrue(Host.field(host.game, "wrappedText").toString().startsWith("Version 1.0.0|"));
    }

    @Test
    public void moreGamesListsTheProductsOfTheJadAndTheirTexts() throws Exception {
        Host host = new Host();
        host.toMainMenu();
        // The fifth main-menu item opens the more-games overlay and marks it for redraw.
        host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        Object layer = Host.field(host.game, "overlay");
        assertTrue((Boolean) Host.field(layer, "needsRedraw"));
        assertEquals(3, ((int[]) Host.field(layer, "productIndex")).length);
        assertEquals("Drift", Host.field(layer, "nameText").toString());
        // LEFT from the first product leaves selectedItem at -1. A further LEFT shows the "Puzzle"
        // product.
        host.press(Host.LEFT);
        assertEquals(-1, Host.field(layer, "selectedItem"));
        assertEquals("http://localhost/catalog", ((String[]) Host.field(layer, "catUris"))[2]);
        host.press(Host.LEFT);
        assertEquals("Puzzle", Host.field(layer, "nameText").toString());
        // FIRE moves the overlay to screenType 2. Each RIGHT_SOFT backs out one level: first to
        // screenType 0, then out of the overlay to mode 25 with the redraw flag cleared.
        host.press(Host.FIRE);
        assertEquals(2, Host.field(layer, "screenType"));
        host.press(Host.RIGHT_SOFT);
        assertEquals(0, Host.field(layer, "screenType"));
        host.press(Host.RIGHT_SOFT);
        assertFalse((Boolean) Host.field(layer, "needsRedraw"));
        assertEquals(25, host.mode());
        // MG_Impl wapstatic offers the buy button for a product with a buy URI
        java.nio.file.Path jad = java.nio.file.Paths.get("target", "wapstatic.jad");
        java.nio.file.Files.write(jad, new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("monkeyapp.jad")),
                "UTF-8").replace("MG_Impl: static", "MG_Impl: wapstatic").getBytes("UTF-8"));
        host = new Host(jad.toString());
        host.toMainMenu();
        host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
        layer = Host.field(host.game, "overlay");
        assertEquals(3, Host.field(layer, "mgMode"));
        assertTrue((Boolean) Host.field(layer, "showBuyButton"));
    }

    @Test
    public void confirmingExitEndsTheMidlet() throws Exception {
        Host host = new Host();
        host.toMainMenu();
        // RIGHT_SOFT on the main menu opens the exit prompt, mode 89; a second RIGHT_SOFT declines
        // and returns to mode 25.
        host.press(Host.RIGHT_SOFT);
        assertEquals(89, host.mode());
        host.press(Host.RIGHT_SOFT);
        assertEquals(25, host.mode());
        // Confirming only clears the running state. Host cancelled the real timer, so a
        // FrameTimerTask is built by reflection and run once to carry out the destroy.
        host.press(Host.RIGHT_SOFT, Host.LEFT_SOFT);
        assertFalse((Boolean) Host.call(host.type("FixedMath"), "runningState", host.game));
        java.lang.reflect.Constructor<?> make = host.type("FrameTimerTask").getDeclaredConstructors()[0];
        make.setAccessible(true);
        Object task = make.newInstance(host.game);
        Host.call(task, "run");
        assertTrue((Boolean) Host.field(host.midlet, "destroyed"));
        // ending the MIDlet while a race is loading waits for the loading, then releases it
        final Host racing = Host.inRace(0, 0, 0);
        Object race = Host.field(racing.game, "animator");
        // Marking the race as not loaded makes stop wait on it in the separate thread.
        Host.set(race, "loaded", false);
        Thread exit = new Thread() {
            public void run() {
                try {
                    racing.stop();
                } catch (Exception e) {
                }
            }
        };
        exit.start();
        exit.join(200);
        assertTrue(exit.isAlive());
        // Once loaded is set, the waiting stop finishes within a second. The race then reports not
        // completed, which shows it was released.
        Host.set(race, "loaded", true);
        exit.join(1000);
        assertFalse(exit.isAlive());
        assertFalse((Boolean) Host.call(race, "completed"));
    }
}
