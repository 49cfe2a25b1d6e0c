package dorlevia.riingrgbplus.thermaltake.lights

import android.content.Context
import dorlevia.riingrgbplus.R

/**
 * @param    context    Context used to pull strings
 * @property list       List of effects for phone
 * @property voice      Voice light mode for Dorlevia devices.
 * @brief    List of effects for phone
 */

class EffectList (context : Context) {

    val list  = ArrayList<LightMode>()
    var voice : LightMode

    init {
        val nameList   = context.resources.getStringArray(R.array.def_effect_list)
        val tagList    = context.resources.getStringArray(R.array.fabric_count)
        val colorList  = context.resources.getIntArray(R.array.def_color_modes)
        val speedList  = context.resources.getIntArray(R.array.def_speed_modes)
        val applyList  = context.resources.getIntArray(R.array.def_mobile_apply)

        // The resource arrays must match the effect name list in length, or indexing them throws.
        for (i in nameList.indices)
            this.list.add(LightMode(
                i,
                nameList[i],
                tagList[i],
                colorList[i],
                speedList[i],
                applyList[i]
            ))
        // Entries 24 to 28 are lock effects. The list must therefore hold at least 29 entries.
        for (i in 24..28)
            this.list[i].lock = true
        // Voice uses command -1, which OptionsSelectListener handles separately, and apply value
        // 2, so applicable() returns true. It reuses the tag at index 16.
        this.voice = LightMode(
            -1,
            context.getString(R.string.def_effect_voice),
            tagList[16],
            color_mode_off,
            speed_mode_off,
            2
        )
    }

}
