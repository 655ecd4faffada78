/*
 * Lists seven consecutive indices, 62 to 68, matching ResourceTable's downtown and outskirts .bin
 * entries.
 */
package unnamed;

public interface SlotConstants {
	int slotIndices[] = {
		62, 63, 64, 65, 66, 67, 68
	};
}
