package dorlevia.riingrgbplus.thermaltake

/** Box type of a fan box (5 ports). */
const val BOX_FAN = 1

/** Box type of a box of old fans (3 ports). */
const val BOX_OLD = 2

/** Box type given to the memory box (8 slots); the PC reports it apart, as "ToughRam". */
const val BOX_MEMORY = 3

/**
 * One controller box: its type, its current profile (0..4 for p1..p5) and the device on each of its
 * ports (null where none), as [ControlBoxFactory] builds it. A box starts selected.
 */
class ControlBox(private val boxType: Int, private val profile: Int, private val devices: Array<Device?>) {

    private var state = true

    /**
     * True when the box is connected, i.e. of a kind the app knows; a slot reported with another
     * box type is shown as not connected.
     */
    fun on(): Boolean = boxType == BOX_FAN || boxType == BOX_OLD || boxType == BOX_MEMORY

    /** True when a device sits on that port. */
    fun on(port: Int): Boolean = port in devices.indices && devices[port] != null

    /** Toggles the selection. */
    fun select() {
        // Each call flips the selection, so two calls in a row leave it as it was.
        state = !state
    }

    fun getState(): Boolean = state

    /** True when one of its ports holds a device of that type; -1 matches any device. */
    fun contain(type: Int): Boolean = devices.any { it != null && (type == -1 || it.type == type) }

    /** True for a box of old fans. */
    fun special(): Boolean = boxType == BOX_OLD

    /**
     * Returns the array itself, so changes made to it change this box.
     */
    fun getDevices(): Array<Device?> = devices

    fun getBoxType(): Int = boxType

    /** The port count: 5 for a fan box, 3 for a box of old fans, 8 memory slots. */
    fun getChannel(): Int = devices.size

    /**
     * 0 when the reply gave no Profile.
     */
    fun getProfile(): Int = profile
}
