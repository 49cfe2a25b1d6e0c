/*
 * Keeps one TCP connection to the controller. connect() opens it on a new thread, a scheduled task
 * writes a bare "&" every 3 seconds, and a read thread splits incoming bytes into '&'-ended
 * messages for the listener. register() must be called first, because connect() does nothing
 * without a listener. The volatile isConnecting flag, shared by these threads, turns true once the
 * streams exist; clearing it stops the read loop and makes disconnect() report a loss only once.
 */
package dorlevia.riingrgbplus.sockets

import android.util.Log
import org.json.JSONException
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class SocketClient {

    private lateinit var listener: SocketStateListener
    private lateinit var heartbeat: ScheduledExecutorService
    private lateinit var oStream: PrintWriter
    /** Shared by the caller, the read loop and the heartbeat thread. */
    @Volatile
    private var isConnecting: Boolean = false
    private lateinit var iStream: InputStream
    private lateinit var socket: Socket
    private var read = 0
    private val buffer = StringBuilder()

    fun register(listener: SocketStateListener) {
        this.listener = listener
    }

    /**
     * Writes only through a stream that exists and has no error so far. Otherwise it calls
     * disconnect(), which notifies the listener only while connected.
     */
    fun output(command: String) {
        Log.d("output", command)
        if (::oStream.isInitialized) {
            if (!oStream.checkError()) {
                oStream.write(command)
                oStream.flush()
                return
            }
        }
        disconnect()
    }

    /**
     * Stops reading and the heartbeat without notifying the listener. The read thread leaves its
     * loop after the current read returns or times out, then closes the socket.
     */
    fun close() {
        isConnecting = false
        if (::heartbeat.isInitialized) {
            heartbeat.shutdown()
            heartbeat.shutdownNow()
        }
    }

    fun connect(ip: String, port: Int) {
        if (::listener.isInitialized) {
            Thread(Runnable {
                try {
                    socket = Socket(ip, port)
                    socket.tcpNoDelay = true
                    socket.keepAlive = true
                    // With a 2 second read timeout, read() throws SocketTimeoutException; the read
                    // loop reports it as onReceiveTimeout and keeps reading.
                    socket.soTimeout = 2000
                    iStream = socket.getInputStream()
                    oStream = PrintWriter(
                        BufferedWriter(
                            OutputStreamWriter(socket.getOutputStream())
                        ), true
                    )
                    // Set after both streams are built, so the read loop started below sees the
                    // connection as open.
                    isConnecting = true
                    listener.onConnectSuccess()
                    createHeartbeats()
                    readInputStreams()
                } catch (e: IOException) {
                    // Any IOException here, including an unresolvable host, is reported as a lost
                    // connection.
                    listener.onConnectionLost()
                }
            }).start()
        }
    }

    private fun disconnect() {
        if (isConnecting) {
            isConnecting = false
            heartbeat.shutdown()
            heartbeat.shutdownNow()
            listener.onConnectionLost()
        }
    }

    // Sends a bare "&" every 3 seconds to keep the connection alive
    private fun createHeartbeats() {
        heartbeat = Executors.newScheduledThreadPool(1)
        heartbeat.scheduleAtFixedRate({
            if (!oStream.checkError()) {
                oStream.write("&")
                oStream.flush()
            } else {
                disconnect()
            }
        }, 3L, 3L, TimeUnit.SECONDS)
    }

    private fun readInputStreams() {
        buffer.setLength(0)
        Thread(Runnable {
            while (isConnecting) {
                try {
                    // Reads one byte at a time and appends it as a char, which keeps ASCII text
                    // such as base64 intact.
                    read = iStream.read()
                    if (read > -1) {
                        buffer.append(read.toChar())
                        // '&' ends a message
                        if (read == 38) {
                            // The '&' stays in the text passed to the listener, so the receiver
                            // must strip it.
                            listener.onStreamReceived(buffer.toString())
                            buffer.setLength(0)
                        }
                        // Caps an unterminated message at 3200 chars (200 * 16): the partial text
                        // is dropped and reading continues.
                        if (buffer.length > 200 * 16) {
                            buffer.setLength(0)
                        }
                    } else {
                        // The PC closed the connection: end of the stream.
                        disconnect()
                    }
                } catch (e: SocketTimeoutException) {
                    Log.d(this@SocketClient::class.java.simpleName, e.toString())
                    // No reply within the read timeout.
                    listener.onReceiveTimeout()
                } catch (e: JSONException) {
                    // A message the listener cannot parse is dropped; reading goes on.
                    buffer.setLength(0)
                } catch (e: IOException) {
                    disconnect()
                    break
                }
            }
            // Reached once isConnecting is false or after an IOException; the streams and the
            // socket are closed on the read thread.
            oStream.close()
            iStream.close()
            socket.close()
        }).start()
    }
}
