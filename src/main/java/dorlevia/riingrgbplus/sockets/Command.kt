/*
 * Builds one outgoing message: a JSON object with "command", plus "DeviceType" when the type is 0
 * or more and "Ver" otherwise, plus a "Data" object when any fields were set. The JSON text is
 * base64 encoded and ended with '&'. Each Builder property writes its key into the data map when
 * assigned, and build() hands that map to the constructor, so payload is fixed at construction.
 * Example: Builder().setCommand(0).build() gives {"command":0,"Ver":2} with no Data.
 */
package dorlevia.riingrgbplus.sockets

import android.graphics.Color
import idv.zijun.liao.zjlibrary.utility.Scheme
import idv.zijun.liao.zjlibrary.utility.encode
import org.json.JSONObject

class Command(command: Int, data: HashMap<String, Any>, version: Int, type: Int) {

    /**
     * obj can still be changed after construction, but payload was already computed in init and
     * does not follow those changes.
     */
    var obj = JSONObject()
    var payload: String = ""
        private set

    private constructor(builder: Builder) : this(builder.command, builder.data, builder.version, builder.deviceType)

    init {
        obj.put("command", command)
        if (type > -1) obj.put("DeviceType", type)
        else obj.put("Ver", version)
        // An empty data map adds no "Data" key at all, rather than an empty object.
        if (data.size > 0) {
            val j = JSONObject()
            for (entry in data.entries) {
                j.put(entry.key, entry.value)
            }
            obj.put("Data", j)
        }
        val json = obj.toString().encode(Scheme.BASE64)
        // '&' terminates each message
        payload = "$json&"
    }

    companion object {
        /**
         * Lets callers set properties in a block; for example, build { command = 1; speed = 50 }
         * puts FanSpeed 50 in Data.
         */
        fun build(block: Builder.() -> Unit): Command {
            val builder = Builder()
            builder.block()
            return builder.build()
        }
    }

    class Builder {
        var command: Int = 0
        /**
         * Keys shared by several properties, such as "LightMode", "Bright" and "M_Num", hold
         * whichever assignment came last.
         */
        var data = HashMap<String, Any>()
        var version: Int = 2
        var deviceType: Int = -1

        /**
         * Assigning params merges its entries into data and overwrites keys already set; later
         * property assignments can overwrite them again.
         */
        var params: HashMap<String, Any> = HashMap()
            set(value) {
                value.forEach { key, item ->
                    this.data[key] = item
                }
                field = value
            }

        var bright: Int = 0
            set(value) {
                field = value
                this.data["Bright"] = value
            }
        var brightF: Float = 0f
            set(value) {
                field = value
                this.data["Bright"] = value
            }
        var circle: Int = 0
            set(value) {
                field = value
                this.data["CircleIndex"] = value
            }
        /**
         * Splits an ARGB colour into its red, green and blue parts, and alpha is not sent.
         * Example: 0xFF102030 sets RColor 16, GColor 32 and BColor 48.
         */
        var color: Int = 0
            set(value) {
                field = value
                this.data["RColor"] = Color.red(value)
                this.data["GColor"] = Color.green(value)
                this.data["BColor"] = Color.blue(value)
            }
        /**
         * Mode arrays are sent as comma-joined text, so [1,2,2] becomes "1,2,2". Assigning null
         * leaves both data and the field unchanged.
         */
        var colorModes: IntArray? = null
            set(value) {
                if (value != null) {
                    val builder = StringBuilder()
                    var comma = ""
                    for (mode in value) {
                        builder.append(comma).append(mode)
                        comma = ","
                    }
                    this.data["ColorMode"] = builder.toString()
                    field = value
                }
            }
        var fanType: Int = 0
            set(value) {
                // A negative fan type sends M_Num "11111111" instead of a FanType key.
                if (value >= 0) this.data["FanType"] = value
                else this.data["M_Num"] = "11111111"
                field = value
            }
        var lightModes: IntArray? = null
            set(value) {
                if (value != null) {
                    val builder = StringBuilder()
                    var comma = ""
                    for (mode in value) {
                        builder.append(comma).append(mode)
                        comma = ","
                    }
                    this.data["LightMode"] = builder.toString()
                    field = value
                }
            }
        /**
         * mode writes a single LightMode number, replacing any joined list set through lightModes,
         * and lightModes likewise replaces it.
         */
        var mode: Int = 0
            set(value) {
                field = value
                this.data["LightMode"] = value
            }
        var speed: Int = 0
            set(value) {
                field = value
                this.data["FanSpeed"] = value
            }
        var speedModes: IntArray? = null
            set(value) {
                if (value != null) {
                    val builder = StringBuilder()
                    var comma = ""
                    for (mode in value) {
                        builder.append(comma).append(mode)
                        comma = ","
                    }
                    this.data["Speed"] = builder.toString()
                    field = value
                }
            }
        var status: Int = 0
            set(value) {
                field = value
                this.data["Status"] = value
            }
        var turn: Int = 0
            set(value) {
                field = value
                this.data["isTurnOff"] = value
            }
        var profile: String = ""
            set(value) {
                field = value
                this.data["Profile"] = value
            }
        var boxNum: String = ""
            set(value) {
                field = value
                this.data["BoxNum"] = value
            }
        var fanNum: String = ""
            set(value) {
                field = value
                this.data["FanNum"] = value
            }
        var memNum: String = ""
            set(value) {
                field = value
                this.data["M_Num"] = value
            }
        var led: String = ""
            set(value) {
                field = value
                this.data["LED1"] = value
            }
        var voice: String = ""
            set(value) {
                field = value
                this.data["Voice"] = value
            }

        /**
         * Chainable setters: each assigns its property, so the key lands in data as the property
         * setter writes it.
         */
        fun setCommand(v: Int): Builder { command = v; return this }
        fun setBoxNum(v: String): Builder { boxNum = v; return this }
        fun setFanNum(v: String): Builder { fanNum = v; return this }
        fun setFanType(v: Int): Builder { fanType = v; return this }
        fun setStatus(v: Int): Builder { status = v; return this }
        fun setLightModes(v: IntArray?): Builder { lightModes = v; return this }
        fun setColorModes(v: IntArray?): Builder { colorModes = v; return this }
        fun setSpeedModes(v: IntArray?): Builder { speedModes = v; return this }
        fun setColor(v: Int): Builder { color = v; return this }
        fun setLed(v: String): Builder { led = v; return this }
        fun setCircle(v: Int): Builder { circle = v; return this }
        fun setBright(v: Int): Builder { bright = v; return this }
        fun setProfile(v: String): Builder { profile = v; return this }
        fun setVoice(v: String): Builder { voice = v; return this }
        fun setParams(v: HashMap<String, Any>): Builder { params = v; return this }

        /**
         * Each call makes a new Command from the builder's current map; a reused builder keeps
         * every key set so far.
         */
        fun build(): Command {
            return Command(this)
        }
    }
}
