/*
 * Placeholder screen that only inflates fragment_no_device and keeps no state or arguments.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import dorlevia.riingrgbplus.R

class DeviceNoneFragment : Fragment() {

	companion object {

		@JvmStatic
		fun newInstance(): DeviceNoneFragment {
			return DeviceNoneFragment()
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// With attachToRoot false, the fragment manager adds the view to container itself.
		return inflater.inflate(R.layout.fragment_no_device, container, false)
	}


}
