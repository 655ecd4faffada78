package unnamed;

/**
 * Resource and sequence ids used by the game configuration.
 */
public interface ConfigIdTable {
    public static final int[] hudIds = new int[]{32, 2, 33};
    public static final int[] indexSequence = new int[]{0, 1, 2, 3, 4, 5};
}
