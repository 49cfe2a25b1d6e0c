/*
 * Base class for device screens. onCreate reads a Device from the arguments and builds RGB and
 * Single color modes for it, and onAttach takes the host as the interaction listener. Helpers pass
 * commands and lookups to MainActivity, turn selection flags into strings of 1s and 0s, and fill
 * default palettes. Subclasses supply the three update overloads.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import dorlevia.riingrgbplus.MainActivity
import dorlevia.riingrgbplus.R
import dorlevia.riingrgbplus.notify_analytics
import dorlevia.riingrgbplus.sockets.Command
import dorlevia.riingrgbplus.thermaltake.Device
import dorlevia.riingrgbplus.thermaltake.lights.ColorMode

const val ARG_DEVICE = "device"

abstract class DeviceFragment: Fragment() {

	abstract fun update(l: Int, c:Int, s: Int)
	abstract fun update(l: String, c:String, s: String)
	abstract fun update(action: Int, data:JSONObject?)
	interface OnInteractionListener {
		fun interact(action: Int, vararg params: Any?)
	}

	lateinit var device: Device
	lateinit var rgb: ColorMode.RGB
	lateinit var single: ColorMode.Single
	lateinit var colorModes: IntArray
	lateinit var lightModes: IntArray
	lateinit var speedModes: IntArray
	var status = 0
	var lock = false
	var copy = false
	var circle = 0
	lateinit var selectable: BooleanArray
	lateinit var selected: BooleanArray
	lateinit var listener: OnInteractionListener

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.apply {
			if (containsKey(ARG_DEVICE)) {
				// If the argument is missing or null, device, rgb and single stay unset and any later
				// use throws.
				getParcelable<Device>(ARG_DEVICE)?.apply {
					device = this
					rgb = ColorMode.RGB(device)
					single = ColorMode.Single(device)
				}
			}
		}
	}

	/**
	 * Throws if the fragment has no MainActivity host, including when it is detached and activity
	 * is null.
	 */
	fun output(command: Command) {
		(activity as MainActivity).output(command)
	}

	/**
	 * A host that doesn't implement the interface fails here, so listener is set for any attached
	 * fragment.
	 */
	override fun onAttach(context: Context) {
		super.onAttach(context)
		if (context is OnInteractionListener) {
			listener = context
		} else {
			throw RuntimeException("This context must implements OnInteractionListener")
		}
	}

	fun boxNum(): String {
		return (activity as MainActivity).boxNum(device.type)
	}

	/**
	 * Same MainActivity lookup as boxNum but without the device type.
	 */
	fun oldNum(): String {
		return (activity as MainActivity).boxNum()
	}

	/**
	 * One character per entry with no padding: for example, [true, false, true] gives "101".
	 */
	fun fanNum(): String {
		return buildString { selected.forEach { if (it) append("1") else append("0") } }
	}




	/**
	 * Pads with 0s to at least 18 characters, so [true, true] gives "11" followed by sixteen 0s.
	 * Longer arrays are kept whole, not cut.
	 */
	fun selection(arr: BooleanArray): String {
		return buildString {
			arr.forEach { if (it) append("1") else append("0")}
			while (this.length < 18) {
				append("0")
			}
		}
	}

	/**
	 * For each LED index, replaces a non-null rgb entry with the palette matching the old array's
	 * size. For example, a 9-entry array gets default_palette_hue_9, and unlisted sizes get the
	 * 12-colour palette.
	 */
	fun colour() {
		for (i in 0 until device.led.size) {
			rgb.colors[i]?.apply {
				rgb.colors[i] = resources.getIntArray(
					when (size) {
						5 -> R.array.default_palette_hue_5
						6 -> R.array.default_palette_hue_6
						8 -> R.array.default_palette_hue_8
						9 -> R.array.default_palette_hue_9
						12 -> R.array.default_palette_hue_12
						18 -> R.array.default_palette_hue_18
						else -> R.array.default_palette_hue_12
					}
				)
			}
			// Sets entry i of the first Single color array to red, one entry per LED of the device.
			single.colors[0]?.apply {
				this[i] = Color.RED
			}
		}
	}

	/**
	 * The length of selectable must already be set, since it decides how many slots MainActivity
	 * is asked about.
	 */
	open fun on() {
		for (i in selectable.indices) {
			selectable[i] = (activity as MainActivity).on(device.type, i)
		}
	}

	fun analytics(tag: String) {
		val bundle = Bundle()
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, tag)
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, tag)
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "effect")
		// analytics event action handled by the listener
		listener.interact(
			notify_analytics,
			bundle
		)
	}

	/**
	 * Chooses the palette by the first LED count. Unlike colour(), it has no 5 or 8 case, so those
	 * counts get the 12-colour palette.
	 */
	private fun setColorsByReference(): IntArray {
		return resources.getIntArray(
			when (device.led[0]) {
				6 -> R.array.default_palette_hue_6
				9 -> R.array.default_palette_hue_9
				12 -> R.array.default_palette_hue_12
				18 -> R.array.default_palette_hue_18
				else -> R.array.default_palette_hue_12
			}
		)
	}


}
