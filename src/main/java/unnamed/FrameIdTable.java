/*
 * Sprite ids in slot order; SpriteLoader keeps each id's image and reference count at that id's
 * position here.
 */
package unnamed;

public interface FrameIdTable {
    public static final short[] frameIds = new short[]{53, 10, 19, 2, 9, 8, 7, 6, 5, 4, 3, 18, 17, 16, 15, 14, 13, 12, 11, 28, 20, 27, 26, 25, 24, 23, 22, 21, 37, 29, 36, 35, 34, 33, 32, 31, 30, 46, 38, 45, 44, 43, 42, 41, 40, 39, 48, 60, 50, 56, 57, 59};
}
