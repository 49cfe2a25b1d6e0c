package dorlevia.riingrgbplus.thermaltake

import android.os.Parcel
import android.os.Parcelable

/**
 * One kind of lit device: its type code, its name (the picker text and fragment tag), the LED count
 * of each ring, its icons, its analytics strings and the layout that picks its fragment.
 *
 * Two devices of one type are equal, so a device list holds each kind once however many ports
 * hold it.
 */
class Device(
    val type: Int,
    val name: String,
    val led: IntArray,
    val icon: Icon = Icon(),
    val info: Info,
    val root: Int) : Parcelable {

    /**
     * Named CREATOR because Android looks up a static field of that name to rebuild a Device from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device {
            return Device(parcel)
        }

        override fun newArray(size: Int): Array<Device?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads in the order writeToParcel writes (type, name, led, icon, info, root); the icon and info
     * are written inline through their own creators.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.createIntArray() ?: IntArray(0),
        Icon.createFromParcel(parcel),
        Info.createFromParcel(parcel),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeString(name)
        // writeIntArray writes the length first, which createIntArray reads back.
        parcel.writeIntArray(led)
        // Any field added here must be read at the same position in the Parcel constructor.
        icon.writeToParcel(parcel, flags)
        info.writeToParcel(parcel, flags)
        parcel.writeInt(root)
    }

    /**
     * No file descriptors are written.
     */
    override fun describeContents(): Int = 0

    /**
     * Only type counts, so Devices with different names or LED counts but the same type compare
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is Device && other.type == type

    /**
     * Matches equals, which compares type alone.
     */
    override fun hashCode(): Int = type

    override fun toString(): String = name
}
