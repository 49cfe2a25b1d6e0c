/*
 * Parcelable pair of integer ids, tag and title, written as two ints and read back in the same
 * order by CREATOR through the private constructor.
 */
package dorlevia.riingrgbplus.thermaltake

import android.os.Parcel
import android.os.Parcelable

data class Info(val tag : Int, val title : Int) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Info> {
        override fun createFromParcel(parcel: Parcel): Info {
            return Info(parcel)
        }

        override fun newArray(size: Int): Array<Info?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads tag then title, the order writeToParcel uses.
     */
    private constructor(parcel: Parcel): this(
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(tag)
        parcel.writeInt(title)
    }

    override fun describeContents(): Int = 0
}
