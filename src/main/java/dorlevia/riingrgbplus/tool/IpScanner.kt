/*
 * Probes nearby hosts for a TCP service and reads a short reply from each. scan(port) takes the
 * device's site-local IPv4 address, submits one probe per host .1 to .255 sharing its first three
 * octets to a cached thread pool, and passes each reply to result(). start() runs before the
 * probes, and finish() runs once a one-second poll sees the pool terminated. scan(ip, port) reads
 * one host synchronously and returns the reply.
 */
package dorlevia.riingrgbplus.tool

import android.os.Handler
import android.util.Log

import idv.zijun.liao.zjlibrary.utility.Scheme
import idv.zijun.liao.zjlibrary.utility.validate

import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class IpScanner {

    /**
     * With no local IPv4 address nothing is probed, and start(), result() and finish() are never
     * called.
     */
    fun scan(port: Int) {
        val localIp = getIpV4()
        if (localIp != "") {
            val ipPre = localIp.substring(0, localIp.lastIndexOf(".") + 1)
            val pool = Executors.newCachedThreadPool()
            start()
            for (i in 1..255) {
                val ip = "$ipPre$i"
                connect(pool, ip, port)
            }
            // Lets submitted probes finish while refusing new ones; check() then waits without
            // blocking this thread.
            pool.shutdown()
            check(pool)
        }
    }

    /**
     * Blocks for up to 2 s to connect plus 1 s per read, and returns "" for a non-IPv4 address or
     * any exception.
     */
    fun scan(ip: String, port: Int): String {
        if (ip.validate(Scheme.IPV4)) {
            val socket = Socket()
            try {
                socket.connect(
                    InetSocketAddress(ip, port),
                    2000
                )
                socket.soTimeout = 1000
                var read: Int
                val stream = socket.getInputStream()
                val data = StringBuilder()
                // Read until the '&' terminator (38), end of stream or 3200 chars
                do {
                    read = 38
                    if (!socket.isClosed) {
                        read = stream.read()
                        if (read == -1) read = 38
                        else data.append(read.toChar())
                    }
                } while (read != 38 && data.length < 3200)
                stream.close()
                socket.close()
                return data.toString()
            } catch (e: Exception) {
                Log.d("IpScanner", "$e")
            } finally {
                // Also closes the socket when the connect or a read failed or timed out.
                socket.close()
            }
        }
        return ""
    }

    abstract fun start()

    abstract fun result(ip: String, data: String)

    abstract fun finish()

    /**
     * Reposts itself every 1000 ms until the pool terminates, then calls finish() once; Handler()
     * needs a Looper on the calling thread, which also runs finish().
     */
    private fun check(pool: ExecutorService) {
        Handler().postDelayed({
            when (pool.isTerminated) {
                true -> {
                    finish()
                }

                false -> {
                    check(pool)
                }
            }
        }, 1000)
    }

    /**
     * result() runs on pool threads, possibly concurrently; a host that refuses or times out gets
     * no call.
     */
    private fun connect(pool: ExecutorService, ip: String, port: Int) {
        pool.submit {
            val socket = Socket()
            try {
                var read: Int
                socket.connect(
                    InetSocketAddress(ip, port),
                    800
                )
                socket.soTimeout = 800
                val stream = socket.getInputStream()
                val data = StringBuilder()
                // Read until the '&' terminator (38), end of stream or 3200 chars
                do {
                    read = 38
                    if (!socket.isClosed) {
                        read = stream.read()
                        // End of stream is treated as the terminator; a '&' read is kept at the
                        // end of the data.
                        if (read == -1) read = 38
                        else data.append(read.toChar())
                    }
                } while (read != 38 && data.length < 3200)
                stream.close()
                socket.close()
                result(ip, "$data")
            } catch (e: SocketException) {
                Log.d("IpScanner", "$e")
            } finally {
                // A read that timed out is not a SocketException, so the socket is closed here.
                socket.close()
            }
        }
    }

    /**
     * Returns the first site-local, non-loopback address without a colon, so interface order
     * decides between several; "" means none.
     */
    private fun getIpV4(): String {
        val nis = NetworkInterface.getNetworkInterfaces()
        while (nis.hasMoreElements()) {
            val ni = nis.nextElement()
            val addresses = ni.inetAddresses
            while (addresses.hasMoreElements()) {
                val address = addresses.nextElement()
                if (!address.isSiteLocalAddress || address.isLoopbackAddress) continue
                val ip = address.hostAddress
                val isIPv4 = !ip.contains(":")
                if (isIPv4) return ip
            }
        }
        return ""
    }
}
