package dorlevia.riingrgbplus.thermaltake

import dorlevia.riingrgbplus.R

/**
 * The device catalogue, by the type code the PC reports for each port:
 *
 * | type | name            | LEDs per ring  | layout        |
 * |------|-----------------|----------------|---------------|
 * | -1   | ALL             | 12             | fragment_fan  |
 * | 0    | Dorlevia        | 1              | fragment_old  |
 * | 1    | Fan 12 LED      | 12             | fragment_fan  |
 * | 2    | Fan 6 LED       | 6              | fragment_fan  |
 * | 3    | Fan 9 LED       | 9              | fragment_fan  |
 * | 4    | Dual Ring Fan   | 18, 12         | fragment_fan  |
 * | 5    | Triple Ring Fan | 12, 9, 6       | fragment_fan  |
 * | 6    | Quad Ring Fan   | 18, 12, 9, 6   | fragment_fan  |
 * | 18   | TOUGHRAM        | 5              | fragment_ram  |
 * | 19   | TOUGHRAM XG     | 8              | fragment_ram  |
 *
 * "ALL" is the synthetic entry that drives every fan at once; "Dorlevia" are the old fans of box
 * type 2.
 */
object DeviceFactory {

    /**
     * A new Device of that type, or null for a type not in the catalogue.
     */
    fun create(type: Int): Device? = when (type) {
        -1 -> Device(type, "ALL", intArrayOf(12),
            info = Info(R.string.device_tag_all, R.string.device_title_all), root = R.layout.fragment_fan)
        // Each call builds a new Device. The only fragment_old type, so only a box of old fans
        // accepts it.
        0 -> Device(type, "Dorlevia", intArrayOf(1),
            info = Info(R.string.device_tag_dorlevia, R.string.device_title_dorlevia), root = R.layout.fragment_old)
        // Types 1 to 6 share fragment_fan, so a fan box accepts any of them.
        1 -> Device(type, "Fan 12 LED", intArrayOf(12),
            info = Info(R.string.device_tag_fan_12, R.string.device_title_fan_12), root = R.layout.fragment_fan)
        2 -> Device(type, "Fan 6 LED", intArrayOf(6),
            info = Info(R.string.device_tag_fan_6, R.string.device_title_fan_6), root = R.layout.fragment_fan)
        3 -> Device(type, "Fan 9 LED", intArrayOf(9),
            info = Info(R.string.device_tag_fan_9, R.string.device_title_fan_9), root = R.layout.fragment_fan)
        // Multi-ring fans give one LED count per ring: 18 + 12 makes 30 LEDs in all.
        4 -> Device(type, "Dual Ring Fan", intArrayOf(18, 12),
            info = Info(R.string.device_tag_fan_dual, R.string.device_title_fan_dual), root = R.layout.fragment_fan)
        5 -> Device(type, "Triple Ring Fan", intArrayOf(12, 9, 6),
            info = Info(R.string.device_tag_fan_triple, R.string.device_title_fan_triple), root = R.layout.fragment_fan)
        // Four rings: 18 + 12 + 9 + 6 makes 45 LEDs.
        6 -> Device(type, "Quad Ring Fan", intArrayOf(18, 12, 9, 6),
            info = Info(R.string.device_tag_fan_quad, R.string.device_title_fan_quad), root = R.layout.fragment_fan)
        // 18 and 19 are the only fragment_ram types. The memory box requires them, and a fan box
        // drops them.
        18 -> Device(type, "TOUGHRAM", intArrayOf(5),
            info = Info(R.string.device_tag_toughram, R.string.device_title_toughram), root = R.layout.fragment_ram)
        19 -> Device(type, "TOUGHRAM XG", intArrayOf(8),
            info = Info(R.string.device_tag_toughram_xg, R.string.device_title_toughram_xg), root = R.layout.fragment_ram)
        else -> null
    }
}
