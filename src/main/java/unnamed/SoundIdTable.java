package unnamed;

/**
 * Maps a sound index to its resource index. Entries may repeat.
 */
public interface SoundIdTable {
    // Set directly: MicroEmulator's rewriting of MIDlet classes breaks calls to a static method of
    // an interface, so the table has no initialize method to call.
    public static final boolean initialized = true;
    public static final int[] soundIds = new int[]{71, 69, 70, 72, 69, 71};
}
