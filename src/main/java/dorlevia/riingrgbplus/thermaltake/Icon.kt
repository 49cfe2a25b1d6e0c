/*
 * Parcelable holder of three drawable resource ids for a fan's idle, active and empty states. The
 * private Parcel constructor reads the ints back in the same order writeToParcel writes them, so
 * CREATOR can rebuild an equal Icon.
 */
package dorlevia.riingrgbplus.thermaltake

import android.os.Parcel
import android.os.Parcelable
import dorlevia.riingrgbplus.R

data class Icon(
    var idle: Int = R.drawable.d_fan1,
    val active: Int = R.drawable.d_fan2,
    val empty: Int = R.drawable.d_fan3) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Icon> {
        override fun createFromParcel(parcel: Parcel): Icon {
            return Icon(parcel)
        }

        override fun newArray(size: Int): Array<Icon?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The read order must match writeToParcel (idle, active, empty), or the values land in the
     * wrong fields.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(idle)
        parcel.writeInt(active)
        parcel.writeInt(empty)
    }

    override fun describeContents(): Int = 0
}
