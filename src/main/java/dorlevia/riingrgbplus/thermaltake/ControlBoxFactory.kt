package dorlevia.riingrgbplus.thermaltake

import org.json.JSONArray
import org.json.JSONObject
import dorlevia.riingrgbplus.R

/**
 * Turns the PC's reply to command 0 into the controller boxes. The reply (ResType 0) is:
 *
 * ```
 * {"ResType":0,
 *  "Boxes":[{"Index":0,"BoxType":1,"Profile":0,"Devices":[1,1,-1,-1,4]},
 *           {"Index":3,"BoxType":2,"Profile":1,"Devices":[0,0,-1]}],
 *  "ToughRam":{"Profile":0,"Devices":[18,18,-1,-1,-1,-1,-1,-1]}}
 * ```
 *
 * - `Index` 0..15: the box slot (its button in the drawer); slots not listed hold no box.
 * - `BoxType` 1: fan box, 5 ports (device types 1..6); 2: box of old fans, 3 ports (type 0).
 * - `Profile` 0..4: the box's current profile p1..p5.
 * - `Devices`: the device type on each port (see [DeviceFactory]), -1 for an empty port.
 * - `ToughRam`: the memory box, 8 slots of types 18 or 19; absent when there is none.
 *
 * A type the box can't hold, or one not in the catalogue, leaves that port empty.
 */
class ControlBoxFactory {

    private var toughRam: ControlBox? = null

    /**
     * The 16 box slots of the reply (null where no box); also keeps its memory box for
     * [getToughRam].
     */
    fun parse(json: JSONObject): Array<ControlBox?> {
        // Always 16 slots. An Index outside 0..15 is skipped instead of growing the array.
        val boxes = arrayOfNulls<ControlBox>(16)

        json.optJSONArray("Boxes")?.let { list ->
            for (i in 0 until list.length()) {
                val box = list.getJSONObject(i)
                // getInt throws JSONException when Index or BoxType is missing, so one bad entry
                // fails the whole parse.
                val index = box.getInt("Index")
                if (index in boxes.indices) {
                    boxes[index] = box(box.getInt("BoxType"), box)
                }
            }
        }

        // Replaced on every parse, so a reply without the memory box clears the previous one.
        toughRam = json.optJSONObject("ToughRam")?.let { box(BOX_MEMORY, it) }

        return boxes
    }

    /** The memory box of the last reply parsed, null when it had none. */
    fun getToughRam(): ControlBox? = toughRam

    private fun box(boxType: Int, box: JSONObject): ControlBox {
        // With no Devices array, every port is empty.
        val types = box.optJSONArray("Devices") ?: JSONArray()
        // The port count of each box type, and the layout of the devices it can hold; an unknown
        // box type gets no ports.
        val (channel, root) = when (boxType) {
            BOX_FAN -> 5 to R.layout.fragment_fan
            BOX_OLD -> 3 to R.layout.fragment_old
            BOX_MEMORY -> 8 to R.layout.fragment_ram
            else -> 0 to 0
        }
        // Example: a fan box with [1,1,-1,-1,0] gives two Fan 12 LED devices and three empty
        // ports. The last port is empty because type 0 belongs to fragment_old.
        val devices = Array(channel) { port ->
            types.optInt(port, -1)
                .takeIf { it != -1 }
                ?.let { DeviceFactory.create(it) }
                ?.takeIf { it.root == root }
        }
        return ControlBox(boxType, box.optInt("Profile", 0), devices)
    }
}
