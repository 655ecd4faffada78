package unnamed;

/**
 * Maps a sound index to its resource index. Entries may repeat.
 */
public interface SoundIdTable {
    public static final boolean initialized = SoundIdTable.initialize();
    public static final int[] soundIds = new int[]{71, 69, 70, 72, 69, 71};

    public static boolean initialize() {
        int[] values = new int[]{0, 0, 0, 0, 0, 0};
        return true;
    }
}
