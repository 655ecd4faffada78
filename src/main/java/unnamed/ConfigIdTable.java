package unnamed;

/**
 * Text ids and slot indices used by the world table.
 */
public interface ConfigIdTable {
    public static final int[] textIds = new int[]{32, 2, 33};
    public static final int[] indexSequence = new int[]{0, 1, 2, 3, 4, 5};
}
