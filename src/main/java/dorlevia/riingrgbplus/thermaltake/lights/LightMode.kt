package dorlevia.riingrgbplus.thermaltake.lights

/**
 * @brief Light effect with its command, name, tag, color and speed parameters,
 * apply flag and lock state.
 */

data class LightMode(
    val command    : Int,
    val name       : String,
    val tag        : String,
    val colorParam : Int,
    val speedParam : Int,
    val apply      : Int,
    var lock       : Boolean = false
) {

    override fun toString(): String {
        return name
    }

    fun applicable(): Boolean {
        return apply == 2
    }

    /**
     * This is a bitmask test, true only when every bit of mode is set. For example, 0x0B contains
     * 0x03 but does not contain 0x04.
     */
    fun hasColorParam(mode: Int) =
        colorParam and mode == mode

    fun hasSpeedParam(mode: Int) =
        speedParam and mode == mode

}
