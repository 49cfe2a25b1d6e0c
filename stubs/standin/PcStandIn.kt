package standin

import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A plain stand-in for the PC program the app controls the lights through (not a rebuild of it):
 * it keeps the state the app's commands set and answers in the shapes the app parses. No
 * android.* classes, so it also runs on a plain JVM through [main].
 *
 * Protocol (TCP, default port 5489): on each connection it sends the plain text
 * `TtRainbowFan#Ver.<version>!<name>!<key>&`. The app then sends `&`-terminated pieces: a bare `&`
 * is a heartbeat; anything else is Base64 of a JSON command `{"command":n, "Ver":2 | "DeviceType":t,
 * "Data":{...}}` (or of the text "07 n", a music level). Replies are Base64 of JSON followed by `&`:
 * - 0 → `{"ResType":0,"Boxes":[{"Index","BoxType","Profile","Devices":[type per port, -1 empty]}],
 *   "ToughRam":{"Profile","Devices":[8 slots]}}` (the boxes file, with the current profiles);
 * - 3 / 5 (5 first switches the flagged boxes to Data.Profile, 1-based) → `{"ResType":3|5,
 *   "Fan<n>" | "TOUGHRAM<n>":{RColor,GColor,BColor,Bright: comma-joined per LED across rings;
 *   SingleRColor,SingleGColor,SingleBColor,SingleBright,lightMode,colorMode,lightSpeed: per ring;
 *   isTurnOffLed: boolean for Fan, 0/1 for TOUGHRAM}}` for the first flagged port of the first
 *   flagged box (Data.BoxNum / FanNum), or of the memory (Data.M_Num without BoxNum);
 * - 15 (old fans, "DeviceType") → `{"ResType":15,"Fan1".."Fan3":{RColor,GColor,BColor,lightMode,
 *   fanSpeed: ints; Bright: float string; isTurnOffLed,isOpenFan: booleans}}`;
 * - 1, 2, 4 (reset; old fans: on/off), 6 (old fans: speed), 9 (old fans: profile) update the state
 *   of the flagged boxes and ports and get no reply; voice commands (6/7 with "Ver") and music
 *   levels are only recorded.
 */
class PcStandIn(
        val host: String = "127.0.0.1",
        val port: Int = 5489,
        val name: String = "PC",
        val key: String = "",
        val version: String = "1.3.905",
        val boxes: JSONObject = JSONObject(DEFAULT_BOXES)
) {

    /** Decoded command texts in arrival order (JSON text, or e.g. "07 42"); heartbeats are not kept. */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val state = JSONObject(boxes.toString())
    private val ports = HashMap<String, Port>()
    private val clients = CopyOnWriteArrayList<Socket>()
    private var server: ServerSocket? = null

    /** Binds and accepts connections on a daemon thread; returns once listening. */
    fun start() {
        val s = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(host, port)) }
        server = s
        Thread({
            while (!s.isClosed) {
                val c = try { s.accept() } catch (e: IOException) { break }
                clients += c
                Thread { serve(c) }.apply { isDaemon = true }.start()
            }
        }, "pc-stand-in").apply { isDaemon = true }.start()
    }

    fun stop() {
        server?.close()
        closeClients()
    }

    /** Drops every open connection (the app then sees the connection lost). */
    fun closeClients() = clients.forEach { it.close() }

    /** The received JSON commands whose "command" is [n]. */
    fun commands(n: Int): List<JSONObject> = synchronized(received) { received.toList() }
            .mapNotNull { try { JSONObject(it) } catch (e: JSONException) { null } }
            .filter { it.optInt("command", -1) == n }

    private fun serve(c: Socket) {
        try {
            val out = c.getOutputStream()
            send(out, "TtRainbowFan#Ver.$version!$name!$key&")
            val input = c.getInputStream()
            val piece = StringBuilder()
            while (true) {
                val b = input.read()
                if (b < 0) break
                if (b != '&'.code) { piece.append(b.toChar()); continue }
                val p = piece.trim().toString()
                piece.setLength(0)
                if (p.isEmpty()) continue
                val text = try { String(Base64.getDecoder().decode(p)) } catch (e: IllegalArgumentException) { p }
                println("[pc] $text")
                received += text
                val reply = synchronized(this) { handle(text) } ?: continue
                send(out, Base64.getEncoder().encodeToString(reply.toString().toByteArray()) + "&")
            }
        } catch (e: IOException) {
        } finally {
            clients -= c
            c.close()
        }
    }

    private fun send(out: OutputStream, text: String) = synchronized(out) {
        out.write(text.toByteArray())
        out.flush()
    }

    private fun handle(text: String): JSONObject? {
        val o = try { JSONObject(text) } catch (e: JSONException) { return null }
        val n = o.optInt("command", -1)
        val d = o.optJSONObject("Data") ?: JSONObject()
        if (o.has("DeviceType")) when (n) {
            15 -> return oldStatus(d)
            9 -> profile(d)
            else -> targets(d, o.getInt("DeviceType")).forEach { (k, t) -> port(k, t).old(d) }
        } else when (n) {
            0 -> return JSONObject(state.toString()).put("ResType", 0)
            3 -> return status(3, d)
            5 -> { profile(d); return status(5, d) }
            4 -> targets(d, d.optInt("FanType", -1)).forEach { (k, t) -> ports[k] = Port(t) }
            1, 2 -> targets(d, d.optInt("FanType", -1)).forEach { (k, t) -> port(k, t).set(n, d) }
        }
        return null
    }

    /** Box objects flagged by Data.BoxNum (by Index), or the memory box for M_Num without BoxNum. */
    private fun flagged(d: JSONObject): List<JSONObject> = when {
        d.has("BoxNum") -> state.optJSONArray("Boxes")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                .orEmpty().filter { d.getString("BoxNum").getOrNull(it.getInt("Index")) == '1' }
        d.has("M_Num") -> listOfNotNull(state.optJSONObject("ToughRam"))
        else -> emptyList()
    }

    private fun key(box: JSONObject, i: Int) = "${box.optInt("Index", -1)}:${box.optInt("Profile")}:$i"

    /** (state key, device type) of every flagged port holding a device of [type] (any for -1). */
    private fun targets(d: JSONObject, type: Int): List<Pair<String, Int>> {
        val mask = d.optString(if (d.has("BoxNum")) "FanNum" else "M_Num")
        return flagged(d).flatMap { b ->
            val devs = b.getJSONArray("Devices")
            (0 until devs.length()).filter { mask.getOrNull(it) == '1' && devs.getInt(it) >= 0 && (type < 0 || devs.getInt(it) == type) }
                    .map { key(b, it) to devs.getInt(it) }
        }
    }

    private fun port(k: String, type: Int) = ports.getOrPut(k) { Port(type) }

    private fun profile(d: JSONObject) {
        val p = d.optString("Profile").toIntOrNull() ?: return
        flagged(d).forEach { it.put("Profile", p - 1) }
    }

    private fun status(n: Int, d: JSONObject): JSONObject {
        val res = JSONObject().put("ResType", n)
        val ram = !d.has("BoxNum")
        val i = d.optString(if (ram) "M_Num" else "FanNum").indexOf('1')
        val b = flagged(d).firstOrNull { it.getJSONArray("Devices").optInt(i, -1) >= 0 } ?: return res
        val p = port(key(b, i), b.getJSONArray("Devices").getInt(i))
        return res.put((if (ram) "TOUGHRAM" else "Fan") + (i + 1), p.json(ram))
    }

    private fun oldStatus(d: JSONObject): JSONObject {
        val res = JSONObject().put("ResType", 15)
        val b = flagged(d).firstOrNull() ?: return res
        val devs = b.getJSONArray("Devices")
        for (i in 0..2) {
            val t = devs.optInt(i, -1)
            val p = port(key(b, i), maxOf(t, 0))
            res.put("Fan${i + 1}", JSONObject().put("RColor", p.single[0] shr 16 and 255)
                    .put("GColor", p.single[0] shr 8 and 255).put("BColor", p.single[0] and 255)
                    .put("lightMode", p.light[0]).put("fanSpeed", p.speed[0]).put("Bright", p.singleBright[0].toString())
                    .put("isTurnOffLed", p.off).put("isOpenFan", d.optString("FanNum").getOrNull(i) == '1' || t >= 0))
        }
        return res
    }

    /** One port (or memory slot): per ring modes and single colour, per LED colour and brightness. */
    private class Port(type: Int) {
        val led = LEDS[type] ?: intArrayOf(12)
        val rgb = IntArray(led.sum()).also { a -> var n = 0; led.forEach { c -> repeat(c) { a[n++] = hue(it * 360f / c) } } }
        val bright = FloatArray(led.sum()) { 1f }
        val single = IntArray(led.size) { 0xFF0000 }
        val singleBright = FloatArray(led.size) { 1f }
        val light = IntArray(led.size)
        val color = IntArray(led.size)
        val speed = IntArray(led.size) { if (type == 0) 5 else 2 }
        var off = false

        /** Commands 1 and 2: status and modes, then (2) a colour or a 0..10 brightness for the LED1 mask of CircleIndex. */
        fun set(n: Int, d: JSONObject) {
            if (d.has("Status")) off = d.getInt("Status") == 1
            ints(light, d.optString("LightMode"))
            ints(color, d.optString("ColorMode"))
            ints(speed, d.optString("Speed"))
            if (n != 2) return
            val c = d.optInt("CircleIndex").coerceIn(0, led.size - 1)
            val start = led.take(c).sum()
            val mask = d.optString("LED1")
            val rgbNew = if (d.has("RColor")) rgb(d) else null
            val b = if (d.has("Bright")) d.getDouble("Bright").toFloat() / 10 else null
            when (color[c]) {
                0 -> for (j in 0 until led[c]) if (mask.getOrNull(j) == '1') {
                    rgbNew?.let { rgb[start + j] = it }
                    b?.let { bright[start + j] = it }
                }
                1 -> { rgbNew?.let { single[c] = it }; b?.let { singleBright[c] = it } }
            }
        }

        /** Old fans (commands 1, 2, 4, 6): whichever of the keys is present. */
        fun old(d: JSONObject) {
            if (d.has("LightMode")) light[0] = d.getInt("LightMode")
            if (d.has("isTurnOff")) off = d.getInt("isTurnOff") == 1
            if (d.has("RColor")) single[0] = rgb(d)
            if (d.has("Bright")) singleBright[0] = d.getDouble("Bright").toFloat()
            if (d.has("FanSpeed")) speed[0] = d.getInt("FanSpeed")
        }

        fun json(ram: Boolean): JSONObject = JSONObject()
                .put("RColor", rgb.joinToString(",") { "${it shr 16 and 255}" })
                .put("GColor", rgb.joinToString(",") { "${it shr 8 and 255}" })
                .put("BColor", rgb.joinToString(",") { "${it and 255}" })
                .put("Bright", bright.joinToString(","))
                .put("SingleRColor", single.joinToString(",") { "${it shr 16 and 255}" })
                .put("SingleGColor", single.joinToString(",") { "${it shr 8 and 255}" })
                .put("SingleBColor", single.joinToString(",") { "${it and 255}" })
                .put("SingleBright", singleBright.joinToString(","))
                .put("lightMode", light.joinToString(","))
                .put("colorMode", color.joinToString(","))
                .put("lightSpeed", speed.joinToString(","))
                .put("isTurnOffLed", if (ram) (if (off) 1 else 0) else off)

        private fun ints(a: IntArray, s: String) =
                s.split(",").forEachIndexed { i, v -> if (i < a.size) v.trim().toIntOrNull()?.let { a[i] = it } }

        private fun rgb(d: JSONObject) = (d.optInt("RColor") shl 16) or (d.optInt("GColor") shl 8) or d.optInt("BColor")

        /** Full-saturation colour of hue [h] (degrees) as 0xRRGGBB. */
        private fun hue(h: Float) = intArrayOf(5, 3, 1).fold(0) { acc, n ->
            val k = (n + h / 60) % 6
            (acc shl 8) or (255 * (1 - maxOf(0f, minOf(k, 4 - k, 1f)))).toInt()
        }
    }

    companion object {
        /** LEDs per ring by device type (0 = old fan, 18/19 = memory). */
        private val LEDS = mapOf(0 to intArrayOf(1), 1 to intArrayOf(12), 2 to intArrayOf(6), 3 to intArrayOf(9),
                4 to intArrayOf(18, 12), 5 to intArrayOf(12, 9, 6), 6 to intArrayOf(18, 12, 9, 6),
                18 to intArrayOf(5), 19 to intArrayOf(8))

        /** Same as stubs/standin/boxes.json. */
        const val DEFAULT_BOXES = """{"Boxes":[{"Index":0,"BoxType":1,"Profile":0,"Devices":[1,1,-1,-1,4]},
            {"Index":1,"BoxType":2,"Profile":0,"Devices":[0,0,-1]}],
            "ToughRam":{"Profile":0,"Devices":[18,18,-1,-1,-1,-1,-1,-1]}}"""
    }
}

/** `--host 127.0.0.1 --port 5489 --name PC --key "" --version 1.3.905 --boxes stubs/standin/boxes.json` */
fun main(args: Array<String>) {
    val o = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0].removePrefix("--") to it[1] }
    val file = File(o["boxes"] ?: "stubs/standin/boxes.json")
    val pc = PcStandIn(o["host"] ?: "127.0.0.1", o["port"]?.toInt() ?: 5489, o["name"] ?: "PC", o["key"] ?: "",
            o["version"] ?: "1.3.905", if (file.exists()) JSONObject(file.readText()) else JSONObject(PcStandIn.DEFAULT_BOXES))
    pc.start()
    println("[pc] listening on ${pc.host}:${pc.port} as ${pc.name}")
    Thread.currentThread().join()
}
