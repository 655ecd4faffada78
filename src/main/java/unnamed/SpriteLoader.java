/*
 * Loads and serves graphics and sounds from resources under a base path: a palette, a table of
 * image regions, 72 frame sequences made of typed drawing commands, per-slot images and Nokia
 * Sound objects. The constructor sets the shared path and CRC table; loadPalette, loadImageRegions
 * and loadFrames must run before drawFrame or the size and anchor queries read their arrays.
 * Images are reference-counted through acquireImage and releaseImage, and some ids are built at
 * load time by rewriting a base PNG into a smaller one. Sound state, paths, regions, sequences and
 * images are static and shared by all instances.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLoader
implements CodeTable, SoundIdTable, FrameIdTable, ConfigIdTable, SlotConstants, ResourceTable {
    /**
     * Prefix put before each resource path; the constructor sets it, so the last instance built
     * decides it for every instance.
     */
    private static String basePath;
    /**
     * Reused by loadImage and openResource, which clear it before assembling each path so no
     * earlier path remains.
     */
    private static StringBuffer pathBuffer;
    /**
     * 256-entry lookup for the reflected CRC-32 (polynomial 0xEDB88320) that PNG chunks carry.
     */
    private int[] crcTable;
    private static boolean soundEnabled;
    /**
     * Index of the sound last started, or -1 when none is marked as playing.
     */
    private static int playingSound;
    /**
     * One slot per soundIds entry after initSounds; a slot stays null until loaded, and after a
     * failed load.
     */
    private static Sound[] sounds;
    /**
     * RGB triples, three bytes per color index.
     */
    private byte[] palette;
    /**
     * Per sequence, the duration of each frame, in the order loadFrames read them.
     */
    private short[][] frameDurations;
    /**
     * Indexed [sequence][frame][command][field]; field 0 of each command is its type.
     */
    private static short[][][][] frameCommands;
    /**
     * 109 records of five values: image slot, x and y of the region on its sheet, width and
     * height.
     */
    private static short[][] imageRegions;
    /**
     * Indexed by position in frameIds, not by id; a slot is null while its count is zero.
     */
    private static Image[] images;
    /**
     * Number of acquireImage calls not yet matched by releaseImage for each slot; the image is
     * loaded when a count goes from 0 to 1 and dropped when it returns to 0.
     */
    private short[] imageRefCounts;
    // Sprite ids that are built by scaling down a base image, ordered from largest to smallest
    private static final short[] SCALED_FROM_29;
    private static final short[] SCALED_FROM_11;
    private static final short[] SCALED_FROM_20;
    private static final short[] SCALED_FROM_38;
    private static final short[] SCALED_FROM_2;

    /**
     * Sets the shared path, builds the CRC table and gives every frameIds entry an empty image
     * slot with a zero count; assigning the static images array here replaces the slots of any
     * earlier instance.
     */
    public SpriteLoader(String path) {
        basePath = path;
        this.initCrcTable();
        Image[] imageArray = new Image[FrameIdTable.frameIds.length];
        short[] counts = new short[FrameIdTable.frameIds.length];
        int i = 0;
        while (i < FrameIdTable.frameIds.length) {
            imageArray[i] = null;
            counts[i++] = 0;
        }
        images = imageArray;
        this.imageRefCounts = counts;
    }

    /**
     * Builds the full path in the shared buffer and creates an image from it, returning null on
     * any failure, including a missing resource.
     */
    private static Image loadImage(int resource) {
        try {
            pathBuffer.delete(0, pathBuffer.length());
            pathBuffer.append(basePath);
            pathBuffer.append(ResourceTable.resourcePaths[resource]);
            return Image.createImage(pathBuffer.toString());
        }
        catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Returns the stream for the path at this index of resourcePaths; getResourceAsStream gives
     * null when no such resource exists.
     */
    public final InputStream openResource(int resource) {
        pathBuffer.delete(0, pathBuffer.length());
        pathBuffer.append(basePath);
        pathBuffer.append(ResourceTable.resourcePaths[resource]);
        return this.getClass().getResourceAsStream(pathBuffer.toString());
    }

    /**
     * Allocates the size recorded in resourceSizes and fills it with a single read call; returns
     * null when the resource is missing or the read throws.
     */
    public final byte[] readResource(int resource) {
        byte[] data = new byte[ResourceTable.resourceSizes[resource]];
        try {
            InputStream inputStream;
            if ((inputStream = this.openResource(resource)) == null) {
                return null;
            }
            inputStream.read(data);
            inputStream.close();
            return data;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Table generation for each byte value: eight right shifts, XORing in the polynomial whenever
     * the bit shifted out was set.
     */
    private void initCrcTable() {
        this.crcTable = new int[256];
        int n = 0;
        while (n <= 255) {
            int value = n;
            int bit = 8;
            while (bit > 0) {
                if ((value & 1) == 1) {
                    value = value >>> 1 ^ 0xEDB88320;
                } else {
                    value >>>= 1;
                }
                --bit;
            }
            this.crcTable[n] = value;
            ++n;
        }
    }

    /**
     * Starts from all ones and inverts at the end, so given a chunk's type and data it yields the
     * value PNG stores after that chunk.
     */
    private int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        int pos = offset;
        while (pos < offset + length) {
            // Java binds & tighter than ^, so this is the input byte XOR the low byte of the
            // running CRC, selecting the table entry.
            int index = 255 & data[pos++] ^ crc & 0xFF;
            crc = crc >>> 8 ^ this.crcTable[index];
        }
        return ~crc;
    }

    /**
     * Big-endian, the order PNG uses for chunk lengths, types and image dimensions.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte)(value >> 24);
        data[offset + 1] = (byte)(value >> 16);
        data[offset + 2] = (byte)(value >> 8);
        data[offset + 3] = (byte)value;
    }

    /**
     * Little-endian, the order deflate uses for a stored block's LEN and NLEN fields.
     */
    private static void writeShortLittleEndian(short value, byte[] data, int offset) {
        data[offset] = (byte)value;
        data[offset + 1] = (byte)(value >> 8);
    }

    public static final boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * stopSound acts only while sound is enabled, so it has to run before the flag is cleared or a
     * playing sound would keep going.
     */
    public static final void setSoundEnabled(boolean enabled) {
        if (!enabled) {
            stopSound();
        }
        soundEnabled = enabled;
    }

    public static final int getSoundCount() {
        return sounds.length;
    }

    /**
     * Must be called before loadSound or playSound, which index this array; every slot starts
     * empty.
     */
    public static final void initSounds() {
        int count;
        sounds = new Sound[count = SoundIdTable.soundIds.length];
        int i = 0;
        while (i != count) {
            sounds[i] = null;
            ++i;
        }
    }

    /**
     * Does nothing if the slot is already loaded. Reads at most 64 bytes of the resource into a
     * fixed 64-byte buffer and builds a Sound from it; any exception, such as reading from a
     * missing resource, leaves the slot null.
     */
    public static void loadSound(int index, SpriteLoader loader) {
        if (sounds[index] == null) {
            Sound sound = null;
            try {
                DataInputStream dataInputStream = new DataInputStream(loader.openResource(SoundIdTable.soundIds[index]));
                byte[] data = new byte[64];
                dataInputStream.read(data, 0, 64);
                dataInputStream.close();
                sound = new Sound(data, 1);
                sounds[index] = sound;
            }
            catch (Exception exception) {
                sounds[index] = null;
            }
        }
    }

    /**
     * Skips quietly when sound is off or the slot failed to load; records the index so stopSound
     * knows which sound to stop.
     */
    public static void playSound(int index) {
        if (soundEnabled && sounds[index] != null) {
            sounds[index].play(1);
            playingSound = index;
        }
    }

    /**
     * Resetting the marker to -1 makes a second call do nothing.
     */
    public static void stopSound() {
        if (soundEnabled && playingSound != -1) {
            sounds[playingSound].stop();
            playingSound = -1;
        }
    }

    /**
     * Fills the palette from resource 47 at its recorded size; read errors are caught and true is
     * returned in every case.
     */
    public final boolean loadPalette() {
        DataInputStream dataInputStream = new DataInputStream(this.openResource(47));
        this.palette = new byte[ResourceTable.resourceSizes[47]];
        try {
            dataInputStream.read(this.palette);
            dataInputStream.close();
        }
        catch (Throwable throwable) {
        }
        return true;
    }

    public final void setPaletteColor(Graphics graphics, int color) {
        // Three bytes per entry: color 5 reads bytes 15, 16 and 17 as red, green and blue, each
        // masked to 0 to 255.
        int offset = color * 3;
        graphics.setColor(this.palette[offset] & 255, this.palette[offset + 1] & 255, this.palette[offset + 2] & 255);
    }

    /**
     * Reads 109 fixed-size records, one unsigned byte then four shorts, from resource 52; on a
     * read error imageRegions becomes null and false is returned.
     */
    public final boolean loadImageRegions() {
        try {
            short[] region;
            DataInputStream dataInputStream;
            short[][] regions = new short[109][5];
            dataInputStream = new DataInputStream(this.openResource(52));
            int i = 0;
            while (i < 109) {
                region = regions[i];
                region[0] = (short)dataInputStream.readUnsignedByte();
                region[1] = dataInputStream.readShort();
                region[2] = dataInputStream.readShort();
                region[3] = dataInputStream.readShort();
                region[4] = dataInputStream.readShort();
                ++i;
            }
            dataInputStream.close();
            imageRegions = regions;
            return true;
        }
        catch (IOException e) {
            imageRegions = null;
            return false;
        }
    }

    /**
     * Reads 72 sequences. Each one has a frame count, then for each frame its duration in ms and a
     * command count, then typed commands. Element 0 of each command holds its type.
     */
    public final boolean loadFrames() {
        try {
            short[][] commands;
            DataInputStream dataInputStream;
            int frame;
            int commandIndex;
            short[][] durations = new short[72][];
            short[][][][] sequences = new short[72][][][];
            dataInputStream = new DataInputStream(this.openResource(0));
            int sequence = 0;
            while (sequence != 72) {
                // Frame and command counts are signed bytes; a negative count makes the array
                // allocation throw, which the catch turns into false.
                byte frameCount = dataInputStream.readByte();
                short[] times = new short[frameCount];
                durations[sequence] = times;
                short[][][] frames = new short[frameCount][][];
                sequences[sequence] = frames;
                frame = 0;
                while (frame != frameCount) {
                    times[frame] = dataInputStream.readShort();
                    byte commandCount = dataInputStream.readByte();
                    commands = new short[commandCount][];
                    frames[frame] = commands;
                    commandIndex = 0;
                    while (commandIndex != commandCount) {
                        short[] command;
                        byte type = dataInputStream.readByte();
                        switch (type) {
                            case 0: 
                            case 11: {
                                // Image commands keep the region index in field 3 but store it
                                // first in the stream, before x and y.
                                command = new short[4];
                                command[3] = dataInputStream.readShort();
                                command[1] = dataInputStream.readShort();
                                command[2] = dataInputStream.readShort();
                                break;
                            }
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 8: {
                                command = new short[5];
                                command[1] = dataInputStream.readShort();
                                command[2] = dataInputStream.readShort();
                                command[3] = dataInputStream.readShort();
                                command[4] = dataInputStream.readShort();
                                break;
                            }
                            case 1: 
                            case 2: {
                                command = new short[5];
                                command[1] = dataInputStream.readShort();
                                command[2] = dataInputStream.readShort();
                                command[3] = dataInputStream.readShort();
                                command[4] = dataInputStream.readShort();
                                break;
                            }
                            // Anchor point, read by findAnchor and the size queries; drawFrame has
                            // no case for it.
                            case 7: {
                                command = new short[3];
                                command[1] = dataInputStream.readShort();
                                command[2] = dataInputStream.readShort();
                                break;
                            }
                            // Palette color index, read as a signed byte.
                            case 10: {
                                command = new short[2];
                                command[1] = (short)dataInputStream.readByte();
                                break;
                            }
                            // An unknown type leaves command null, so the next assignment throws
                            // and the whole load returns false.
                            default: {
                                command = null;
                            }
                        }
                        command[0] = type;
                        commands[commandIndex] = command;
                        ++commandIndex;
                    }
                    ++frame;
                }
                ++sequence;
            }
            dataInputStream.close();
            // Tables are assigned only after every sequence has parsed, so a failed load leaves
            // the previous tables in place.
            this.frameDurations = durations;
            frameCommands = sequences;
            return true;
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Position of the first match, or -1; acquireImage uses it as the scale step, 0 meaning the
     * largest copy.
     */
    private static final int indexOf(int value, short[] values) {
        int length = values.length;
        int i = 0;
        while (i != length) {
            if (value == values[i]) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    private static boolean contains(int value, short[] values) {
        int i = 0;
        while (i < values.length) {
            if (values[i] == value) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Finds the slot of id in frameIds; an unknown id returns false. On the first acquire the
     * image is loaded, either directly with id as a resource index or, for ids in a SCALED_FROM
     * list, by shrinking that list's base PNG with the given loader's readResource and crc32. Each
     * success adds one to the slot's count, to be matched by releaseImage.
     */
    public final boolean acquireImage(SpriteLoader loader, int id) {
        int index = 0;
        while (index < FrameIdTable.frameIds.length && id != FrameIdTable.frameIds[index]) {
            ++index;
        }
        if (FrameIdTable.frameIds.length == index) {
            return false;
        }
        if (this.imageRefCounts[index] == 0) {
            int baseResource = -1;
            int scaleStep = -1;
            // Example: id 14 is at position 2 of SCALED_FROM_11, so the base is resource 11 at
            // scale step 2.
            if (contains(id, SCALED_FROM_11)) {
                baseResource = 11;
                scaleStep = indexOf(id, SCALED_FROM_11);
            } else if (contains(id, SCALED_FROM_29)) {
                baseResource = 29;
                scaleStep = indexOf(id, SCALED_FROM_29);
            } else if (contains(id, SCALED_FROM_20)) {
                baseResource = 20;
                scaleStep = indexOf(id, SCALED_FROM_20);
            } else if (contains(id, SCALED_FROM_38)) {
                baseResource = 38;
                scaleStep = indexOf(id, SCALED_FROM_38);
            } else if (contains(id, SCALED_FROM_2)) {
                baseResource = 2;
                scaleStep = indexOf(id, SCALED_FROM_2);
            }
            Image image;
            if (baseResource == -1) {
                image = loadImage(id);
            } else {
                image = null;
                // 16.16 fixed-point scale, from 7/8 down to 1/8
                int scale = 7 - scaleStep << 13;
                // For step 2, scale is (7 - 2) << 13 = 40960, which is 5/8 of 65536.
                byte[] png = loader.readResource(baseResource);
                // Only a buffer that begins with the eight-byte PNG signature is rewritten;
                // otherwise image stays null and the acquire fails.
                if (png != null && (255 & png[0]) == 137 && (255 & png[1]) == 80 && (255 & png[2]) == 78 && (255 & png[3]) == 71 && (255 & png[4]) == 13 && (255 & png[5]) == 10 && (255 & png[6]) == 26 && (255 & png[7]) == 10) {
                    int ihdrOffset = 0;
                    int ihdrLength = 0;
                    int plteOffset = 0;
                    int plteLength = 0;
                    int trnsOffset = 0;
                    int trnsLength = 0;
                    int idatOffset = 0;
                    int iendOffset = 0;
                    int iendLength = 0;
                    // Walks the chunks after the signature, keeping the offset of the header,
                    // palette, transparency, data and end chunks by their four-byte type codes;
                    // each chunk takes its data length plus 12 bytes of length, type and CRC.
                    int pos = 8;
                    while (pos < png.length) {
                        int chunkLength = SpriteLoader.readInt(png, pos);
                        int chunkType = SpriteLoader.readInt(png, pos + 4);
                        if (chunkType == 1229472850) {
                            ihdrOffset = pos;
                            ihdrLength = chunkLength;
                        } else if (chunkType == 1347179589) {
                            plteOffset = pos;
                            plteLength = chunkLength;
                        } else if (chunkType == 1951551059) {
                            trnsOffset = pos;
                            trnsLength = chunkLength;
                        } else if (chunkType == 1229209940) {
                            idatOffset = pos;
                        } else if (chunkType == 1229278788) {
                            iendOffset = pos;
                            iendLength = chunkLength;
                        }
                        pos += chunkLength + 12;
                    }
                    // Width and height are the first two fields of the header data, 8 bytes past
                    // the chunk start.
                    int srcWidth = SpriteLoader.readInt(png, ihdrOffset + 8);
                    int srcHeight = SpriteLoader.readInt(png, ihdrOffset + 8 + 4);
                    // Adding 32768 before the shift rounds the scaled size to the nearest pixel.
                    int dstWidth = FixedMath.mul(srcWidth << 16, scale) + 32768 >> 16;
                    int dstHeight = FixedMath.mul(srcHeight << 16, scale) + 32768 >> 16;
                    // A size that rounds to 0 is raised to 1 so a tiny source still yields a valid
                    // image.
                    if (dstWidth <= 0) {
                        dstWidth = 1;
                    }
                    if (dstHeight <= 0) {
                        dstHeight = 1;
                    }
                    // zlib and stored-block headers, one filter byte per row, Adler-32
                    int idatLength = 7 + (dstWidth * dstHeight + dstHeight) + 4;
                    // Header, palette, data and end chunks, plus transparency when the source has
                    // one; each chunk adds 12 bytes of framing and the 8-byte signature is added
                    // once. Example: a 25 by 10 result has 260 raw bytes and a 271-byte data
                    // chunk.
                    int chunkCount = 4;
                    int totalLength = ihdrLength + plteLength + idatLength + iendLength;
                    if (trnsLength > 0) {
                        ++chunkCount;
                        totalLength += trnsLength;
                    }
                    totalLength += 8;
                    byte[] out = new byte[totalLength + chunkCount * 12];
                    // Copies signature, header length, type and data as they are, then overwrites
                    // width at 16 and height at 20, so bit depth and color type carry over from
                    // the source.
                    System.arraycopy(png, 0, out, 0, ihdrLength + 8 + 8);
                    int outPos = ihdrLength + 8 + 8;
                    SpriteLoader.writeInt(dstWidth, out, 16);
                    SpriteLoader.writeInt(dstHeight, out, 20);
                    // The header CRC covers its type and data, starting at 12, and has to be
                    // recomputed after the size change or decoders reject the image.
                    SpriteLoader.writeInt(loader.crc32(out, 12, ihdrLength + 4), out, outPos);
                    outPos += 4;
                    // Palette and transparency chunks are copied whole, CRC included, since their
                    // contents do not change.
                    System.arraycopy(png, plteOffset, out, outPos, plteLength + 12);
                    outPos += plteLength + 12;
                    if (trnsLength > 0) {
                        System.arraycopy(png, trnsOffset, out, outPos, trnsLength + 12);
                        outPos += trnsLength + 12;
                    }
                    // Length and type of the new data chunk; its payload starts at outPos.
                    SpriteLoader.writeInt(idatLength, out, outPos);
                    outPos += 4;
                    SpriteLoader.writeInt(1229209940, out, outPos);
                    outPos += 4;
                    // the source IDAT is read as a single stored deflate block
                    int dataPos = outPos;
                    int srcPos = idatOffset + 8;
                    // Takes the two zlib header bytes and the block header byte from the source;
                    // LEN and NLEN are then written for the new row data, NLEN being the one's
                    // complement of LEN, so the raw length has to fit in 16 bits.
                    System.arraycopy(png, srcPos, out, dataPos, 3);
                    dataPos += 3;
                    int rawLength = dstWidth * dstHeight + dstHeight;
                    SpriteLoader.writeShortLittleEndian((short)rawLength, out, dataPos);
                    dataPos += 2;
                    SpriteLoader.writeShortLittleEndian((short)~rawLength, out, dataPos);
                    dataPos += 2;
                    // Skips the same seven header bytes in the source so srcPos points at its
                    // first row's filter byte.
                    srcPos += 7;
                    int srcWidth2 = srcWidth << 1;
                    int srcHeight2 = srcHeight << 1;
                    int srcRow = 0;
                    // Each row is a filter byte and one byte per pixel, so strides are width + 1
                    // and the +1 in the copy skips the filter byte. Destination filter bytes stay
                    // zero from the allocation, meaning no filter, which only matches if source
                    // rows are also unfiltered single-byte indices.
                    int srcStride = srcWidth + 1;
                    int dstWidth2 = dstWidth << 1;
                    int dstHeight2 = dstHeight << 1;
                    int dstRow = 0;
                    int dstStride = dstWidth + 1;
                    // nearest-neighbour resampling of the palette indices
                    int yError = srcHeight;
                    boolean done = false;
                    while (!done) {
                        yError += dstHeight2;
                        while (yError > srcHeight2) {
                            yError -= srcHeight2;
                            int srcCol = 0;
                            int dstCol = 0;
                            // Same scheme across columns. With srcWidth 8 and dstWidth 4 the error
                            // starts at 8, reaches 24 at source column 1 and drops back to 8, so
                            // columns 1, 3, 5 and 7 are kept.
                            int xError = srcWidth;
                            boolean rowDone = false;
                            while (!rowDone) {
                                xError += dstWidth2;
                                while (xError > srcWidth2) {
                                    xError -= srcWidth2;
                                    out[dataPos + dstCol + dstRow * dstStride + 1] = png[srcPos + srcCol + srcRow * srcStride + 1];
                                    // Ends the row once every destination column is written, so
                                    // the source scan does not run past the row.
                                    if (++dstCol >= dstWidth) {
                                        rowDone = true;
                                        break;
                                    }
                                }
                                ++srcCol;
                            }
                            // Ends the whole resample after the last destination row.
                            if (++dstRow >= dstHeight) {
                                done = true;
                                break;
                            }
                        }
                        ++srcRow;
                    }
                    // Adler-32 of the uncompressed row data, both sums modulo 65521, written
                    // big-endian right after it as the zlib trailer.
                    int adlerPos = dataPos + rawLength;
                    int remaining = rawLength;
                    int readPos = outPos + 7;
                    int sum1 = 1;
                    int sum2 = 0;
                    while (remaining-- > 0) {
                        sum1 = (sum1 + (out[readPos++] & 255)) % 65521;
                        sum2 = (sum2 + sum1) % 65521;
                    }
                    SpriteLoader.writeInt(sum2 << 16 | sum1, out, adlerPos);
                    // The data chunk's CRC covers its type, four bytes before outPos, and its
                    // payload.
                    int idatCrc = loader.crc32(out, outPos - 4, idatLength + 4);
                    int endPos = outPos + idatLength;
                    SpriteLoader.writeInt(idatCrc, out, endPos);
                    endPos += 4;
                    // The end chunk is copied whole, which fills out exactly.
                    System.arraycopy(png, iendOffset, out, endPos, iendLength + 12);
                    image = Image.createImage(out, 0, out.length);
                }
            }
            // A null image from either path leaves the count at zero, so the next acquire tries
            // again.
            images[index] = image;
            if (images[index] == null) {
                return false;
            }
        }
        ++this.imageRefCounts[index];
        return true;
    }

    /**
     * Unknown ids return false. A count already at zero is left alone and still returns true; when
     * a count reaches zero the slot's image is dropped so the next acquire reloads it.
     */
    public final boolean releaseImage(int id) {
        int index = 0;
        while (index < FrameIdTable.frameIds.length && id != FrameIdTable.frameIds[index]) {
            ++index;
        }
        if (FrameIdTable.frameIds.length == index) {
            return false;
        }
        short count = this.imageRefCounts[index];
        if (count > 0) {
            this.imageRefCounts[index] = (short)(this.imageRefCounts[index] - 1);
            if (0 == this.imageRefCounts[index]) {
                images[index] = null;
            }
        }
        return true;
    }

    public final SequencePlayer createPlayer() {
        return new SequencePlayer(this);
    }

    /**
     * Draws each command of one frame offset by x and y, saving the clip first; a negative
     * sequence draws nothing. Types not in the switch, such as anchors, are skipped.
     */
    public final void drawFrame(Graphics graphics, int sequence, int frame, int x, int y) {
        if (sequence < 0) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        short[][] regions = imageRegions;
        Image[] imageArray = images;
        short[][] commands = frameCommands[sequence][frame];
        int count = commands.length;
        int i = 0;
        while (i != count) {
            short[] command = commands[i];
            switch (command[0]) {
                case 0: 
                case 11: {
                    short[] region;
                    Image image;
                    int drawX = x + command[1];
                    int drawY = y + command[2];
                    // Region field 0 names the image slot; a slot with no image loaded is skipped.
                    if ((image = imageArray[(region = regions[command[3]])[0] & 65535]) == null) break;
                    graphics.clipRect(drawX, drawY, region[3], region[4]);
                    // Offsetting by the region origin inside the clip shows only that
                    // sub-rectangle of the sheet.
                    graphics.drawImage(image, drawX - region[1], drawY - region[2], Graphics.TOP | Graphics.LEFT);
                    // Restoring after each image also undoes any clip a type 1 command set earlier
                    // in the frame.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
                case 10: {
                    // Sets the color used by the shape commands that follow.
                    this.setPaletteColor(graphics, command[1]);
                    break;
                }
                case 1: {
                    // Narrows the clip for later commands until an image command or the end of the
                    // frame restores it.
                    graphics.clipRect(x + command[1], y + command[2], command[3], command[4]);
                    break;
                }
                case 3: {
                    // drawRect and drawArc cover width + 1 pixels, so 1 is taken off to match the
                    // filled size.
                    graphics.drawRect(x + command[1], y + command[2], command[3] - 1, command[4] - 1);
                    break;
                }
                case 4: {
                    graphics.fillRect(x + command[1], y + command[2], command[3], command[4]);
                    break;
                }
                case 5: {
                    graphics.drawArc(x + command[1], y + command[2], command[3] - 1, command[4] - 1, 0, 360);
                    break;
                }
                case 6: {
                    graphics.fillArc(x + command[1], y + command[2], command[3], command[4], 0, 360);
                    break;
                }
                case 8: {
                    // Both end points are offsets from x and y, unlike the width and height of the
                    // other shapes.
                    graphics.drawLine(x + command[1], y + command[2], x + command[3], y + command[4]);
                    break;
                }
            }
            ++i;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int getFrameCount(int sequence) {
        return this.frameDurations[sequence].length;
    }

    public final short getFrameDuration(int sequence, int frame) {
        return this.frameDurations[sequence][frame];
    }

    /**
     * Horizontal extent of the commands of frame 0 of the sequence: each command gives a left edge
     * and a width, and the result is the rightmost edge minus the leftmost; color commands are
     * ignored and an empty frame gives 0. Example: an image at x -4 with a region 10 wide and a
     * rectangle at x 2, 12 wide, give min -4 and max 14, so 18.
     */
    public final int getFrameWidth(int sequence, int frame) {
        short[][] commands;
        int count;
        if ((count = (commands = frameCommands[sequence][0]).length) == 0) {
            return 0;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int i = 0;
        while (i != count) {
            short start;
            int extent;
            if (commands[i][0] != 10) {
                switch (commands[i][0]) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: 
                    case 9: 
                    case 11: {
                        start = commands[i][1];
                        break;
                    }
                    case 8: {
                        // Lines start at their smaller x and span the absolute difference of their
                        // end points.
                        start = commands[i][1] < commands[i][3] ? commands[i][1] : commands[i][3];
                        break;
                    }
                    default: {
                        start = 0;
                    }
                }
                int left = start;
                switch (commands[i][0]) {
                    case 0: 
                    case 11: {
                        // Image commands take their width from field 3 of the region record.
                        extent = imageRegions[commands[i][3] & 65535][3];
                        break;
                    }
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: {
                        extent = commands[i][3];
                        break;
                    }
                    case 8: {
                        int difference = commands[i][1] - commands[i][3];
                        extent = difference < 0 ? -difference : difference;
                        break;
                    }
                    // Types 7 and 9 add only their position, widening the bounds by a point.
                    case 9: {
                        extent = 0;
                        break;
                    }
                    default: {
                        extent = 0;
                    }
                }
                int right = start + extent;
                if (left < min) {
                    min = left;
                }
                if (right > max) {
                    max = right;
                }
            }
            ++i;
        }
        return max - min;
    }

    /**
     * Same measure as getFrameWidth on the vertical fields and region heights, but for the given
     * frame.
     */
    public final int getFrameHeight(int sequence, int frame) {
        short[][] commands;
        int count;
        if ((count = (commands = frameCommands[sequence][frame]).length) == 0) {
            return 0;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int i = 0;
        while (i != count) {
            short start;
            int extent;
            if (commands[i][0] != 10) {
                switch (commands[i][0]) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: 
                    case 7: 
                    case 9: 
                    case 11: {
                        start = commands[i][2];
                        break;
                    }
                    case 8: {
                        start = commands[i][2] < commands[i][4] ? commands[i][2] : commands[i][4];
                        break;
                    }
                    default: {
                        start = 0;
                    }
                }
                int top = start;
                switch (commands[i][0]) {
                    case 0: 
                    case 11: {
                        extent = imageRegions[commands[i][3] & 65535][4];
                        break;
                    }
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: {
                        extent = commands[i][4];
                        break;
                    }
                    case 8: {
                        int difference = commands[i][2] - commands[i][4];
                        extent = difference < 0 ? -difference : difference;
                        break;
                    }
                    case 9: {
                        extent = 0;
                        break;
                    }
                    default: {
                        extent = 0;
                    }
                }
                int bottom = start + extent;
                if (top < min) {
                    min = top;
                }
                if (bottom > max) {
                    max = bottom;
                }
            }
            ++i;
        }
        return max - min;
    }

    /**
     * Scans frame 0 from its last command backward, so anchorIndex 0 is the last type-7 command;
     * fills result with its x and y, or with 0, 0 and returns false when the frame has too few
     * anchors.
     */
    private static boolean findAnchor(int[] result, int sequence, int frame, int anchorIndex) {
        short[][] commands = frameCommands[sequence][0];
        int found = 0;
        int i = commands.length - 1;
        while (i != -1) {
            if (commands[i][0] == 7) {
                if (found == anchorIndex) {
                    result[0] = commands[i][1];
                    result[1] = commands[i][2];
                    return true;
                }
                ++found;
            }
            --i;
        }
        result[0] = 0;
        result[1] = 0;
        return false;
    }

    /**
     * Returns 0 when the anchor does not exist.
     */
    public final int getAnchorX(int sequence, int anchorIndex) {
        int[] result = new int[2];
        SpriteLoader.findAnchor(result, sequence, 0, anchorIndex);
        return result[0];
    }

    public final int getAnchorY(int sequence, int anchorIndex) {
        int[] result = new int[2];
        SpriteLoader.findAnchor(result, sequence, 0, anchorIndex);
        return result[1];
    }

    static {
        SCALED_FROM_29 = new short[]{30, 31, 32, 33, 34, 35, 36};
        SCALED_FROM_11 = new short[]{12, 13, 14, 15, 16, 17, 18};
        SCALED_FROM_20 = new short[]{21, 22, 23, 24, 25, 26, 27};
        SCALED_FROM_38 = new short[]{39, 40, 41, 42, 43, 44, 45};
        SCALED_FROM_2 = new short[]{3, 4, 5, 6, 7, 8, 9};
        // Initial capacity only; longer paths make the buffer grow.
        pathBuffer = new StringBuffer(80);
        sounds = null;
        // No sound is marked playing, and sound stays off until setSoundEnabled(true).
        playingSound = -1;
        soundEnabled = false;
    }
}
