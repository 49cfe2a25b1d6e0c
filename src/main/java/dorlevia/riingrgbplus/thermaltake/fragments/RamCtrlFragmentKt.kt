@file:JvmName("RamCtrlFragmentKt")

package dorlevia.riingrgbplus.thermaltake.fragments

/**
 * These command values count as normal effects when a random choice is made.
 */
val normal_random_command = intArrayOf(
    0, 1, 3
)
