/*
 * Holds a fixed table of packaged resources. resourcePaths lists 74 absolute names covering car
 * images, binary data files, screen images and .ott sound files. resourceSizes holds 74 numbers in
 * the same order, so one index addresses both arrays. Being interface fields, both arrays are
 * constants that any class can read without an instance.
 */
package unnamed;

public interface ResourceTable {
	/**
	 * One value per path at the same index: index 0 pairs 5136 with /animdata.bin, and index 73
	 * pairs 15 with /tracks.bin.
	 */
	int resourceSizes[] = {
		5136, 451, 822, 329, 297, 257, 233, 195, 163, 119, 
		1874, 954, 331, 316, 273, 247, 205, 158, 120, 1206, 
		846, 93, 94, 94, 93, 93, 92, 92, 1897, 940, 
		374, 344, 284, 258, 209, 157, 126, 1964, 941, 94, 
		94, 94, 93, 93, 92, 92, 2646, 111, 3744, 47, 
		12353, 347, 981, 3198, 63, 1, 4599, 2585, 1631, 315, 
		660, 1, 154, 106, 122, 90, 114, 138, 130, 23, 
		28, 14, 20, 15
	};
	/**
	 * Indices 62 to 68 hold the seven downtown and outskirts .bin entries, 69 to 72 the four .ott
	 * files, and 73 /tracks.bin.
	 */
	String resourcePaths[] = {
		"/animdata.bin", "/cars.bin", "/car_bmw_e92_m3_00.png", "/car_bmw_e92_m3_00_02.png", "/car_bmw_e92_m3_00_03.png", "/car_bmw_e92_m3_00_04.png", "/car_bmw_e92_m3_00_05.png", "/car_bmw_e92_m3_00_06.png", "/car_bmw_e92_m3_00_07.png", "/car_bmw_e92_m3_00_08.png", 
		"/car_bmw_e92_m3_angles.png", "/car_cop_standard_00.png", "/car_cop_standard_00_02.png", "/car_cop_standard_00_03.png", "/car_cop_standard_00_04.png", "/car_cop_standard_00_05.png", "/car_cop_standard_00_06.png", "/car_cop_standard_00_07.png", "/car_cop_standard_00_08.png", "/car_crashed_generic.png", 
		"/car_nissan_gtr_r35_00.png", "/car_nissan_gtr_r35_00_02.png", "/car_nissan_gtr_r35_00_03.png", "/car_nissan_gtr_r35_00_04.png", "/car_nissan_gtr_r35_00_05.png", "/car_nissan_gtr_r35_00_06.png", "/car_nissan_gtr_r35_00_07.png", "/car_nissan_gtr_r35_00_08.png", "/car_nissan_gtr_r35_angles.png", "/car_porsche_911_turbo_00.png", 
		"/car_porsche_911_turbo_00_02.png", "/car_porsche_911_turbo_00_03.png", "/car_porsche_911_turbo_00_04.png", "/car_porsche_911_turbo_00_05.png", "/car_porsche_911_turbo_00_06.png", "/car_porsche_911_turbo_00_07.png", "/car_porsche_911_turbo_00_08.png", "/car_porsche_911_turbo_angles.png", "/car_shelby_gt500kr_00.png", "/car_shelby_gt500kr_00_02.png", 
		"/car_shelby_gt500kr_00_03.png", "/car_shelby_gt500kr_00_04.png", "/car_shelby_gt500kr_00_05.png", "/car_shelby_gt500kr_00_06.png", "/car_shelby_gt500kr_00_07.png", "/car_shelby_gt500kr_00_08.png", "/car_shelby_gt500kr_angles.png", "/color.bin", "/ea_logo.png", "/events.bin", 
		"/game_title.png", "/icon.png", "/image.bin", "/misc.png", "/moregames", "/objects.bin", "/skyline_downtown.png", "/skyline_outskirts.png", "/splines.bin", "/tacho.png", 
		"/title.png", "/tunershop.bin", "/downtown_01.bin", "/downtown_02.bin", "/downtown_03.bin", "/outskirts_01.bin", "/outskirts_02.bin", "/outskirts_03.bin", "/outskirts_04.bin", "/double_beep.ott", 
		"/fast_melody.ott", "/high_beep.ott", "/ringtone.ott", "/tracks.bin"
	};
}
