/*
 * Stand-in for the app's update server (runs on a plain JVM, no android.* classes).
 *
 * Request:  GET /version?project=<projectID>
 * Reply:    200, application/json: {"ap":<newest app version, int>,"pc":"<newest PC program version>"}
 *           with the versions the stand-in was started with (the same for every project).
 * The app reaches it through the string resource update_server = http://127.0.0.1:8765/version.
 *
 * Run: main(port apVersion pcVersion), defaults 8765 17 1.3.905.
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateStandIn(private val port: Int, private val apVersion: Int, private val pcVersion: String) {

    private var server: HttpServer? = null

    fun start() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/version") { exchange ->
            val body = if (exchange.requestMethod == "GET") {
                "{\"ap\":$apVersion,\"pc\":\"$pcVersion\"}".toByteArray()
            } else null
            if (body == null) {
                exchange.sendResponseHeaders(405, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        this.server = server
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8765
    val apVersion = args.getOrNull(1)?.toInt() ?: 17
    val pcVersion = args.getOrNull(2) ?: "1.3.905"
    UpdateStandIn(port, apVersion, pcVersion).start()
    println("update stand-in on 127.0.0.1:$port: ap=$apVersion pc=$pcVersion")
}
