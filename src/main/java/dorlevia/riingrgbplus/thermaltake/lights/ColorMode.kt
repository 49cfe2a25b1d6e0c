/*
 * Allocates zeroed color and brightness arrays for a device, indexed like device.led, with each
 * array sized by that entry's value. The subclass picks the shape, and each constructor sets both
 * lateinit fields, so they are ready once construction ends.
 */
package dorlevia.riingrgbplus.thermaltake.lights

import dorlevia.riingrgbplus.thermaltake.Device

sealed class ColorMode(val device : Device) {

    lateinit var colors : Array<IntArray?>
    lateinit var bright : Array<FloatArray?>

    class RGB : ColorMode {
        constructor(device : Device) : super(device) {
            this.colors = arrayOfNulls(device.led.size)
            this.bright = arrayOfNulls(device.led.size)
            for (i in 0 until device.led.size) {
                this.colors[i] = IntArray (device.led[i]) { 0 }
                this.bright[i] = FloatArray(device.led[i]) { 0f }
            }
        }
    }

    class Single : ColorMode {
        constructor(device : Device) : super(device) {
            // Single keeps one slot only, sized from device.led[0].
            this.colors = arrayOfNulls(1)
            this.bright = arrayOfNulls(1)
            this.colors[0] = IntArray (device.led[0]) { 0 }
            this.bright[0] = FloatArray(device.led[0]) { 0f }
        }
    }

}
