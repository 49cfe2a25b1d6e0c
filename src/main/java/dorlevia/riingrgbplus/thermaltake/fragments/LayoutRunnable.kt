/*
 * Builds the zone buttons and places them over the RAM image. It creates one BlurButton for each
 * slot in fragment.blurs, hooks each one to a BlurButtonClickListener and colors it from the
 * current circle's rgb colors. It then scales the 174 by 62 unit artwork to the width of frameRam.
 * The value of led[0] picks the arrangement: five zones in one row, or eight zones, which also
 * swaps the image and gives some buttons polygon outlines. Any other value creates buttons but
 * adds none to the frame. It reads frameRam's measured width and height, so it has to run after
 * layout or the sizes come out zero or negative.
 */
package dorlevia.riingrgbplus.thermaltake.fragments

import android.graphics.PointF
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import idv.zijun.liao.zjlibrary.utility.dp2px
import kotlin.math.min
import kotlin.math.roundToInt
import dorlevia.riingrgbplus.R
import dorlevia.riingrgbplus.thermaltake.BlurButton

class LayoutRunnable(val fragment: RamCtrlFragment, private val view: View) : Runnable {

    override fun run() {
        // Without a context, for example when the fragment is detached, nothing is created or laid
        // out.
        fragment.context?.let { context ->
            for (i in fragment.blurs.indices) {
                fragment.blurs[i] = BlurButton(context)

                fragment.blurs[i]?.setOnClickListener(BlurButtonClickListener(i, this))

                // Colors are indexed by zone i in the current circle's array; when that array is
                // null, the buttons keep their default color.
                fragment.rgb.colors[fragment.circle]?.let { fragment.blurs[i]?.color(it[i]) }
            }

            // Each button is padded by dp8 on every side. So widths add dp8 * 2, margins subtract
            // dp8, and polygon points are offset by dp8.
            val dp8 = dp2px(fragment.view!!.findViewById<FrameLayout>(R.id.frameRam), 8).toFloat()

            // Four dp8 of horizontal margin are kept. Example: a frame 1000 px wide with dp8 = 24
            // gives w = 904 and h ≈ 322.1.
            val w = fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).width - dp8 * 4

            // the RAM artwork spans 174 x 62 units
            val h = w * (62f / 174)

            // Centers the artwork vertically, then moves up by dp8 so the padded buttons' content
            // lines up with the art's top. Example: a frame 400 px high gives (400 - 322.1) / 2 -
            // 24 ≈ 14.95.
            val vMgn = (fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).height - h) / 2 - dp8

            // This is pixels per artwork unit. Because h comes from w, both ratios are equal, and
            // 904 / 174 ≈ 5.195.
            val unit = min(h / 62, w / 174)

            var blur: FrameLayout.LayoutParams

            when (fragment.device.led[0]) {
                // Five zones sit in one row, placed left to right from blurs[4] at the frame edge
                // down to blurs[0].
                5 -> {
                    val rowH = 13.94f * unit + dp8 * 2

                    blur = FrameLayout.LayoutParams((22.94f * unit + dp8 * 2).roundToInt(), rowH.roundToInt()).apply { setMargins(dp8.roundToInt(), vMgn.roundToInt(), 0, 0) }

                    fragment.blurs[4]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[4])

                    var left = 40.76f * unit + dp8

                    var span = 17.81f * unit + dp8 * 2

                    blur = FrameLayout.LayoutParams(span.roundToInt(), rowH.roundToInt()).apply { setMargins(left.roundToInt(), vMgn.roundToInt(), 0, 0) }

                    fragment.blurs[3]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[3])

                    // The next left edge is the previous button's content edge (left + span - 2 *
                    // dp8) plus a gap of 17.77 units.
                    left = left + span - dp8 * 2 + 17.77f * unit

                    span = 32.586666f * unit + dp8 * 2

                    blur = FrameLayout.LayoutParams(span.roundToInt(), rowH.roundToInt()).apply { setMargins(left.roundToInt(), vMgn.roundToInt(), 0, 0) }

                    fragment.blurs[2]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[2])

                    // The step is the content width, so blurs[2], [1] and [0] abut. With unit
                    // 5.195 and dp8 24, span ≈ 217.3 and step ≈ 169.3.
                    val step = span - dp8 * 2

                    left += step

                    blur = FrameLayout.LayoutParams(span.roundToInt(), rowH.roundToInt()).apply { setMargins(left.roundToInt(), vMgn.roundToInt(), 0, 0) }

                    fragment.blurs[1]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[1])

                    left += step

                    blur = FrameLayout.LayoutParams(span.roundToInt(), rowH.roundToInt()).apply { setMargins(left.roundToInt(), vMgn.roundToInt(), 0, 0) }

                    fragment.blurs[0]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[0])
                }

                // Eight zones: a top row of blurs[7], [6], [5], [2], [1], [0] from left to right,
                // and a lower pair, blurs[4] and [3].
                8 -> {
                    view.findViewById<ImageView>(R.id.iv_ram).setImageResource(R.drawable.bg_toughram_xg)

                    val rowH = 14.6f * unit + dp8 * 2

                    val tailW = 29.03f * unit + dp8 * 2

                    blur = FrameLayout.LayoutParams(tailW.roundToInt(), rowH.roundToInt()).apply { setMargins(dp8.roundToInt(), vMgn.roundToInt(), 0, 0) }

                    fragment.blurs[7]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[7])

                    // The outline points are in the button's own pixels, each shifted by dp8 past
                    // the padding.
                    fragment.blurs[7]?.coordinates(
                        arrayOf<PointF>(
                            PointF(dp8, 5.11f * unit + dp8),
                            PointF(dp8, 14.6f * unit + dp8),
                            PointF(6.7f * unit + dp8, 7.9f * unit + dp8),
                            PointF(29.03f * unit + dp8, 7.9f * unit + dp8),
                            PointF(29.03f * unit + dp8, dp8),
                            PointF(5.11f * unit + dp8, dp8)
                        )
                    )

                    // The left margin is dp8 plus the end piece's 29.03-unit content width, so the
                    // first bar starts where blurs[7] ends.
                    var left = tailW - dp8

                    val barW = 28f * unit + dp8 * 2

                    val barH = 7.9f * unit + dp8 * 2

                    // The step equals the bar's 28-unit content width, so adjacent bars touch.
                    val step = barW - dp8 - dp8

                    blur = FrameLayout.LayoutParams(barW.roundToInt(), barH.roundToInt()).apply { setMargins(left.roundToInt(), vMgn.roundToInt(), 0, 0) }

                    fragment.blurs[6]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[6])

                    left += step

                    blur = FrameLayout.LayoutParams(barW.roundToInt(), barH.roundToInt()).apply { setMargins(left.roundToInt(), vMgn.roundToInt(), 0, 0) }

                    fragment.blurs[5]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[5])

                    // There is a 4-unit gap between blurs[5] and blurs[2].
                    left += 4f * unit + step

                    blur = FrameLayout.LayoutParams(barW.roundToInt(), barH.roundToInt()).apply { setMargins(left.roundToInt(), vMgn.roundToInt(), 0, 0) }

                    fragment.blurs[2]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[2])

                    left += step

                    blur = FrameLayout.LayoutParams(barW.roundToInt(), barH.roundToInt()).apply { setMargins(left.roundToInt(), vMgn.roundToInt(), 0, 0) }

                    fragment.blurs[1]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[1])

                    left += step

                    // The right end piece mirrors blurs[7]: its polygon reaches down 14.6 units.
                    blur = FrameLayout.LayoutParams(tailW.roundToInt(), rowH.roundToInt()).apply { setMargins(left.roundToInt(), vMgn.roundToInt(), 0, 0) }

                    fragment.blurs[0]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[0])

                    fragment.blurs[0]?.coordinates(arrayOf<PointF>(
                        PointF(dp8, dp8),
                        PointF(dp8, 7.9f * unit + dp8),
                        PointF(22.330002f * unit + dp8, 7.9f * unit + dp8),
                        PointF(29.03f * unit + dp8, 14.6f * unit + dp8),
                        PointF(29.03f * unit + dp8, 5.11f * unit + dp8),
                        PointF(23.92f * unit + dp8, dp8)
                    ))

                    // The lower pair starts at a fixed 71 units, not at a position carried over
                    // from the top row.
                    left = 71f * unit + dp8

                    // The lower row sits 17.7 units below the top row's margin.
                    val top = vMgn + 17.7f * unit

                    // Cells are 16 units wide plus padding. Their height reuses rowH (14.6 units),
                    // while their outlines reach only 10.9 units.
                    val cellW = dp8 * 2 + 16f * unit

                    blur = FrameLayout.LayoutParams(cellW.roundToInt(), rowH.roundToInt()).apply { setMargins(left.roundToInt(), top.roundToInt(), 0, 0) }

                    fragment.blurs[4]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[4])

                    fragment.blurs[4]?.coordinates(arrayOf(
                        PointF(dp8, 3.9f * unit + dp8),
                        PointF(dp8, 10.9f * unit + dp8),
                        PointF(dp8 + 16f * unit, 10.9f * unit + dp8),
                        PointF(dp8 + 16f * unit, dp8),
                        PointF(14f * unit + dp8, dp8)
                    ))

                    // The left edge moves on by one cell's content width, so blurs[3] directly
                    // follows blurs[4].
                    left += 16f * unit

                    blur = FrameLayout.LayoutParams(cellW.roundToInt(), rowH.roundToInt()).apply { setMargins(left.roundToInt(), top.roundToInt(), 0, 0) }

                    fragment.blurs[3]?.layoutParams = blur

                    fragment.view!!.findViewById<FrameLayout>(R.id.frameRam).addView(fragment.blurs[3])

                    fragment.blurs[3]?.coordinates(arrayOf(
                        PointF(dp8, dp8),
                        PointF(dp8, 10.9f * unit + dp8),
                        PointF(16f * unit + dp8, 10.9f * unit + dp8),
                        PointF(16f * unit + dp8, 3.9f * unit + dp8),
                        PointF(2f * unit + dp8, dp8)
                    ))
                }
                else -> {}
            }
        }
    }
}
