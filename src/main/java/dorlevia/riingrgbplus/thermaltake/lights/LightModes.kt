/*
 * Bit flags that LightMode.hasColorParam and hasSpeedParam test against.
 */
package dorlevia.riingrgbplus.thermaltake.lights

// Lighting mode Names
const val speed_mode_off    = 0x01
const val speed_mode_normal = 0x02

const val color_mode_rgb           = 0x01
const val color_mode_single        = 0x02
/**
 * Equals rgb and single combined; 0x0A and 0x0B add the random bit 0x08 the same way.
 */
const val color_mode_normal        = 0x03
const val color_mode_off           = 0x04
const val color_mode_random        = 0x08
const val color_mode_single_random = 0x0A
const val color_mode_normal_random = 0x0B
