/*
 * Checks that the game, started through Host, has loaded its data files into the resource loader,
 * the game object and its overlay. It reads private fields and calls methods by reflection and
 * compares them with fixed expected values. The second test has the loader acquire two images and
 * checks the sizes of the scaled car pictures left in other slots of its image array.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The loaders on the shipped data files, and the smaller car pictures built from a base one. */
public class DataTest {
    @Test
    public void theLoadersReadTheShippedFiles() throws Exception {
        Host host = new Host();
        Object game = host.game;
        Object sprites = Host.field(game, "resources");
        assertEquals(72, ((short[][]) Host.field(sprites, "frameDurations")).length);
        assertEquals(109, ((short[][]) Host.field(sprites, "imageRegions")).length);
        assertEquals(11, Host.call(sprites, "getFrameHeight", 68, 0));
        assertEquals(11, Host.call(sprites, "getAnchorY", 66, 1));
        assertArrayEquals(new short[] {73, 74, 75, 76, 77}, (short[]) Host.field(game, "carNameIds"));
        assertEquals(4, Host.call(game, "countSelectableCars"));
        int[] power = (int[]) Host.field(game, "carPower");
        // Each of the first four powers is compared only with the next one, matching the four
        // selectable cars counted just above.
        assertTrue(power[0] != power[1] && power[1] != power[2] && power[2] != power[3]);
        // worldCount comes back as a boxed Byte, so it is unboxed and kept as a byte to make
        // assertEquals compare numbers. Passing an Integer and a Byte object would call the Object
        // overload, and that never compares equal.
        assertEquals(2, (byte) (Byte) Host.field(game, "worldCount"));
        assertArrayEquals(new short[] {32, 33}, (short[]) Host.field(game, "worldNameIds"));
        short[][] types = (short[][]) Host.field(game, "levelTypes");
        assertArrayEquals(new short[] {0, 2, 1}, types[0]);
        assertArrayEquals(new short[] {0, 1, 2}, types[1]);
        assertArrayEquals(new short[] {62, 63, 64, 65, 66, 67}, (short[]) Host.field(game, "slotIds"));
        assertArrayEquals(new short[] {3, 1, 2, 3, 2, 1}, (short[]) Host.field(game, "slotValues"));
        Object overlay = Host.field(game, "overlay");
        assertArrayEquals(new String[] {"DRIFT", "PUZZLE"}, (String[]) Host.field(overlay, "itemNames"));
        assertEquals(110, ((short[]) Host.field(overlay, "textIds"))[10]);
    }

    @Test
    public void theSmallerSizesOfACarPictureAreScaledFromItsBasePicture() throws Exception {
        Host host = new Host();
        Object sprites = Host.field(host.game, "resources");
        // The loader is passed as its own first argument. Host.call matches methods by name and
        // argument count only, so these two arguments select the two-parameter acquireImage.
        assertTrue((Boolean) Host.call(sprites, "acquireImage", sprites, 12));
        assertTrue((Boolean) Host.call(sprites, "acquireImage", sprites, 18));
        Image[] images = (Image[]) Host.field(sprites, "images");
        // the police car's 32x20 base at 7/8 (slot 17) and at 1/8 (slot 11)
        assertEquals(28, images[17].getWidth());
        // 20·7/8 is 17.5 and 20/8 is 2.5, so the expected 18 and 3 mean a half size rounds up,
        // while 32·7/8 = 28 and 32/8 = 4 come out exact.
        assertEquals(18, images[17].getHeight());
        assertEquals(4, images[11].getWidth());
        assertEquals(3, images[11].getHeight());
    }
}
