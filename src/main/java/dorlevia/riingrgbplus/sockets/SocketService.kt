/*
 * Android bound service that owns one SocketClient and forwards register, connect, output and
 * close calls to it. Clients reach the service object through the binder returned by onBind, and a
 * Command is sent as its payload string.
 */
package dorlevia.riingrgbplus.sockets

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class SocketService : Service() {
    private val binder = SocketBinder()
    private val socket = SocketClient()

    fun register(listener: SocketStateListener) = this.socket.register(listener)

    fun connect(ip: String, port: Int) {
        this.socket.connect(ip, port)
    }

    fun output(command: Command) = this.output(command.payload)

    fun output(command: String) = this.socket.output(command)

    fun shutdown() = this.socket.close()

    inner class SocketBinder : Binder() {
        val service: SocketService
            get() = this@SocketService
    }

    override fun onBind(intent: Intent): IBinder = this.binder

    /**
     * START_REDELIVER_INTENT asks the system to restart the service and redeliver the last intent
     * if the process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_REDELIVER_INTENT
}
