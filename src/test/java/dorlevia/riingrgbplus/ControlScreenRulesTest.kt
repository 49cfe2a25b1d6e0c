/*
 * Checks the pieces the control screen builds on, each apart from any screen: how Command encodes
 * its payload, how SocketClient frames messages at '&' and reports a lost connection over a real
 * loopback socket, how ControlBoxFactory reads the boxes reply, and the flags of EffectList and
 * LightMode. Each test builds its objects directly. effectFlags hands EffectList the Robolectric
 * application.
 */
package dorlevia.riingrgbplus

import dorlevia.riingrgbplus.sockets.Command
import dorlevia.riingrgbplus.sockets.SocketClient
import dorlevia.riingrgbplus.sockets.SocketStateListener
import dorlevia.riingrgbplus.thermaltake.ControlBoxFactory
import dorlevia.riingrgbplus.thermaltake.lights.EffectList
import dorlevia.riingrgbplus.thermaltake.lights.LightMode
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** The rules the control screen rests on: commands, socket framing, the boxes reply, the effects. */
@RunWith(RobolectricTestRunner::class)
class ControlScreenRulesTest {

    /**
     * A payload is Base64 of one JSON object followed by exactly one '&', the frame end; the
     * assertion fails if the '&' is missing or repeated.
     */
    private fun json(c: Command): JSONObject {
        assertTrue(c.payload.endsWith("&") && c.payload.count { it == '&' } == 1)
        return JSONObject(String(Base64.getDecoder().decode(c.payload.dropLast(1))))
    }

    @Test
    fun commandPayloads() {
        val bare = json(Command.Builder().setCommand(0).build())
        // A bare command carries only its number and "Ver":2.
        assertEquals("""{"command":0,"Ver":2}""", bare.toString())

        // Setting deviceType gives the other form: DeviceType at the top, no Ver, and the fields
        // nested in Data.
        val old = Command.Builder().apply { command = 9; deviceType = 0; profile = "3" }.build()
        json(old).run {
            assertFalse(has("Ver"))
            assertEquals(0, getInt("DeviceType"))
            assertEquals("3", getJSONObject("Data").getString("Profile"))
        }

        // FanType -1 and null colour modes are left out. The colour is split into channels with
        // alpha dropped: 0xFF102030 gives R 0x10 = 16, G 0x20 = 32 and B 0x30 = 48. Params are
        // applied after setProfile, so their "Profile" 4 replaces "1", and unknown keys pass
        // through.
        val fan = Command.Builder().setCommand(1).setFanType(-1).setLightModes(intArrayOf(1, 7, 7))
                .setColorModes(null).setColor(0xFF102030.toInt()).setProfile("1")
                .setParams(hashMapOf("Profile" to "4", "Extra" to 5)).build()
        json(fan).getJSONObject("Data").run {
            // M_Num is eight 1s when none is set.
            assertEquals("11111111", getString("M_Num"))
            assertFalse(has("FanType") || has("ColorMode"))
            assertEquals("1,7,7", getString("LightMode"))
            assertEquals(listOf(16, 32, 48), listOf(getInt("RColor"), getInt("GColor"), getInt("BColor")))
            assertEquals("4", getString("Profile"))
            assertEquals(5, getInt("Extra"))
        }
    }

    @Test
    fun socketClient_splitsAtAmpersand_capsPartialMessages_andReportsLossOnce() {
        // Port 0 lets the OS pick a free port on loopback.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val got = CopyOnWriteArrayList<String>()
        val lost = AtomicInteger()
        val client = SocketClient()
        client.register(object : SocketStateListener {
            override fun onConnectSuccess() {}
            override fun onReceiveTimeout() {}
            override fun onStreamReceived(message: String) {
                if (message == "bad&") throw JSONException(message)
                got += message
            }
            override fun onConnectionLost() { lost.incrementAndGet() }
        })
        client.connect("127.0.0.1", server.localPort)
        server.use {
            it.accept().use { s ->
                // A message the listener can't parse is dropped, and reading goes on.
                s.getOutputStream().write(("bad&ab&c&" + "x".repeat(3201) + "d&").toByteArray())
                // Each delivered message keeps its '&'. The 3201 'x's with no '&' are never
                // delivered, and reading resumes at "d&", so exactly three messages arrive.
                waitFor { got.size == 3 }
            }
        }
        assertEquals(listOf("ab&", "c&", "d&"), got)
        // Before the first heartbeat (3 s): the closed stream itself reports the loss.
        waitFor(2) { lost.get() > 0 }
        // Writing after the loss must not report it again: the count stays 1.
        client.output("&")
        client.output("&")
        assertEquals(1, lost.get())
    }

    @Test
    fun boxesReply_parse() {
        val factory = ControlBoxFactory()
        // Index 16 is outside the 16 slots and is dropped. Each box keeps only the device codes
        // its type accepts and nulls the rest: box 15 (BoxType 1) keeps 4 and drops 0, 18, 99 and
        // -1, while box 2 (BoxType 2) keeps 0.
        val boxes = factory.parse(JSONObject("""{"ResType":0,"Boxes":[
            {"Index":15,"BoxType":1,"Profile":3,"Devices":[4,0,18,99,-1]},
            {"Index":2,"BoxType":2,"Devices":[0,1,-1]},{"Index":16,"BoxType":1,"Devices":[1]}]}"""))
        assertEquals(16, boxes.size)
        assertEquals(listOf(2, 15), boxes.indices.filter { boxes[it] != null })
        assertEquals(listOf(4, null, null, null, null), boxes[15]!!.getDevices().map { it?.type })
        assertEquals(3, boxes[15]!!.getProfile())
        assertEquals(listOf(0, null, null), boxes[2]!!.getDevices().map { it?.type })
        assertTrue(boxes[2]!!.special() && !boxes[15]!!.special())
        // ToughRam stays null until a reply carries that key.
        assertNull(factory.getToughRam())

        // ToughRam's Devices follow the same filtering: 19 and 18 are kept, 4 is dropped and -1
        // becomes null.
        factory.parse(JSONObject("""{"Boxes":[],"ToughRam":{"Profile":1,"Devices":[19,-1,18,4,-1,-1,-1,-1]}}"""))
        val ram = factory.getToughRam()!!
        assertEquals(listOf(19, null, 18, null, null, null, null, null), ram.getDevices().map { it?.type })
        assertTrue(ram.on() && ram.contain(18) && !ram.contain(4))
    }

    @Test
    fun effectFlags() {
        val effects = EffectList(RuntimeEnvironment.getApplication())
        // Only commands 24 to 28 are lock effects, and each effect's command equals its list
        // position.
        assertEquals((24..28).toList(), effects.list.filter { it.lock }.map { it.command })
        assertEquals(effects.list.indices.toList(), effects.list.map { it.command })
        // voice shares entry 16's tag, but unlike entry 16 it is applicable, and its command is
        // -1.
        effects.voice.run {
            assertEquals(-1, command)
            assertEquals(effects.list[16].tag, tag)
            assertTrue(applicable() && !lock)
        }
        assertFalse(effects.list[16].applicable())

        val mode = LightMode(3, "m", "t", 0x0B, 0x01, 0)
        assertTrue(mode.hasColorParam(1) && mode.hasColorParam(2) && mode.hasColorParam(3) && mode.hasColorParam(8))
        assertFalse(mode.hasColorParam(4) || mode.hasSpeedParam(2) || mode.applicable())
        assertTrue(mode.hasSpeedParam(1))
    }
}
