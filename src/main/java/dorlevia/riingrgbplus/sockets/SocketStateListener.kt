/*
 * Callbacks through which the socket client reports connection, timeout, incoming-stream and
 * lost-connection events.
 */
package dorlevia.riingrgbplus.sockets

import org.json.JSONException

interface SocketStateListener {
    fun onConnectSuccess()

    fun onReceiveTimeout()

    @Throws(JSONException::class)
    fun onStreamReceived(message: String)

    fun onConnectionLost()
}
