/*
 * Finds devices on the Wi-Fi network, lists them, and takes the user from a tapped device to
 * MainActivity with its IP. onCreate builds the dialogs, registers a Wi-Fi callback, wires the
 * list and buttons and starts SocketService; onDestroy stops the service and unregisters the
 * callback. The callback keeps connectable current and calls scan(), which empties the shared
 * devices list and starts the scanner on the UI thread. A tap calls login, which shows the
 * PC-update dialog when the device's version is below pcVersion and otherwise runs ConfirmTask on
 * a new thread; ConfirmResult then calls next, scan or showPwdDialog.
 */
package dorlevia.riingrgbplus

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import idv.zijun.liao.zjlibrary.utility.alert
import idv.zijun.liao.zjlibrary.utility.dismiss
import dorlevia.riingrgbplus.sockets.SocketService
import dorlevia.riingrgbplus.tool.IpScanner

class ScanActivity: AppCompatActivity() {

    val tag = "ScanActivity"
    /**
     * While true, scan() returns without clearing the list or starting the scanner.
     */
    var scanning = false
    private lateinit var serviceIntent: Intent
    /**
     * Set by the network callback: true once a Wi-Fi network is available, false when one is lost.
     * While it is false, scan() shows the network-error dialog instead of scanning.
     */
    private var connectable = false
    private lateinit var dialogNetError: AlertDialog

    private val connectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    /**
     * Shared with adapter as its backing list; every path through scan() clears it and notifies
     * the adapter.
     */
    internal val devices = ArrayList<ScannedDevice>()
    internal val adapter = DeviceAdapter(devices)
    lateinit var scanner: IpScanner

    lateinit var dialogProgress: AlertDialog
    lateinit var dialogApUpdate: AlertDialog
    lateinit var pwdHint: TextInputLayout
    lateinit var pwdEdit: EditText
    lateinit var dialogPassword: AlertDialog
    lateinit var dialogPcUpdate: AlertDialog
    internal val preferences by lazy { getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE) }

    /**
     * Reference for version(ver); a device reporting a lower dotted version gets the PC-update
     * dialog instead of connecting.
     */
    var pcVersion = "1.3.905"
    val apVersion = 17
    val projectID = "Ttapp001"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        supportActionBar?.hide()
        version()
        // dialogs() must run before registerNetworkCallback(), which shows dialogNetError at once
        // and whose callbacks show or dismiss it.
        dialogs()
        registerNetworkCallback()

        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.setHasFixedSize(false)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        scanner = ScanListener(this)
        findViewById<View>(R.id.rescan).setOnClickListener {
            scan()
        }

        // Fills the address field with the last saved IP, or leaves it blank when none is stored.
        val ip = preferences.getString("saved_ip", "")
        findViewById<EditText>(R.id.address).setText(ip)
        findViewById<View>(R.id.connect).setOnClickListener(ConnectListener(this))

        serviceIntent = Intent(this, SocketService::class.java)
        startService(serviceIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopService(serviceIntent)
        // Unregisters the same callback instance that registerNetworkCallback stored.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    private fun version() = Thread(VersionRunnable(this)).start()

    internal fun confirm(scannedDevice: ScannedDevice) {
        // ConfirmTask runs on its own thread, so the UI thread is not blocked while the device is
        // checked.
        Thread(ConfirmTask(this, scannedDevice)).start()
    }

    internal fun next(ipString: String) {
        // The password dialog is dismissed first, so it does not stay on screen over the activity
        // when the connection goes ahead after a password.
        dismiss(this, dialogPassword)
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("ip", ipString)
        startActivity(intent)
    }

    /**
     * Returns true when the device's version is below pcVersion. Parts are compared as numbers,
     * from the first; the first part that differs decides.
     */
    private fun version(ver: String): Boolean {
        try {
            /*check central communication version*/
            val cvCheck = ver.split(".").map { it.toInt() }
            val cvRef = pcVersion.split(".").map { it.toInt() }
            // With pcVersion "1.3.905": "1.2.999" returns true at the second part, and "1.4.0"
            // returns false there.
            if (cvCheck[0] != cvRef[0]) return cvCheck[0] < cvRef[0]
            if (cvCheck[1] != cvRef[1]) return cvCheck[1] < cvRef[1]
            // The third part is compared only when the device sends one, so "1.3" counts as
            // current, while "1.3.900" is older than 905.
            if (cvCheck.size > 2) if (cvCheck[2] < cvRef[2]) return true
        } catch (e: IndexOutOfBoundsException) {
            /*when communication version not exists*/
        } catch (e: NumberFormatException) {
            // A part that is not a number counts as no version.
        }
        // Reached on equal versions and on parse failures. An empty version (the ScannedDevice
        // default) fails toInt, and "1" has no second part, so both give false.
        return false
    }

    /* before password access */
    fun login(scannedDevice: ScannedDevice) {

        /*if need update pc software, do not connect even device need no password*/
        if (version(scannedDevice.version)) showPcVersion(scannedDevice)
        else confirm(scannedDevice)
    }

    private fun showPcVersion(scannedDevice: ScannedDevice) {
        runOnUiThread(ShowPcVersionRunnable(this, scannedDevice))
    }

    internal fun showPwdDialog(scannedDevice: ScannedDevice) {
        // Posts to the UI thread, so showPwdDialog can be called from a non-UI thread.
        runOnUiThread(ShowPwdDialogRunnable(this, scannedDevice))
    }

    private fun dialogs() {
        dialogNetError = alert(this, R.string.str_t31, R.string.str_t47)
        val pView = View.inflate(this, R.layout.layout_dlg_progress, null)
        dialogProgress = alert(this, R.string.str_t3, ProgressCallback(pView))

        dialogApUpdate = alert(this, R.string.str_s16,
            R.string.str_s17, ApUpdateCallback(this))

        val dView = View.inflate(this, R.layout.layout_dlg_password, null)
        pwdEdit = dView.findViewById(R.id.et_password)
        pwdEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // The confirm button is enabled only at exactly four characters. getButton can
                    // be null before the dialog is shown, hence the safe call.
                    dialogPassword.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = (s.length == 4)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int){}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        pwdName = dView.findViewById(R.id.deviceName)
        pwdHint = dView.findViewById(R.id.til_hint)
        // setCancelable(false) means back or an outside tap cannot close the dialog; only its
        // buttons can.
        dialogPassword = AlertDialog.Builder(this).setView(dView).setCancelable(false)
            .setPositiveButton(R.string.str_t20, null)
            .setNegativeButton(R.string.str_t21, PasswordCancelListener)
            .create()
        dialogPcUpdate = alert(this, R.string.str_s15, PcUpdateCallback)
    }

    internal fun scan() {
        runOnUiThread(object : Runnable {
            override fun run() {
                // This check runs inside the posted Runnable, so it sees the state at the moment
                // the scan would start, not when scan() was called.
                if (isFinishing || isDestroyed || scanning) return
                if (connectable) {
                    devices.clear()
                    adapter.notifyDataSetChanged()
                    scanner.scan(5489)
                } else {
                    // Without a network, the list is still emptied, so devices from an earlier
                    // scan cannot be tapped.
                    alert(this@ScanActivity, dialogNetError)
                    devices.clear()
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }

    internal lateinit var pwdName: TextView

    /** Registered in onCreate and unregistered in onDestroy. */
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    private fun registerNetworkCallback() {
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                connectable = true
                dismiss(this@ScanActivity, dialogNetError)
                scan()
            }

            override fun onLost(network: Network) {
                connectable = false
                alert(this@ScanActivity, dialogNetError)
            }
        }
        // The error dialog is shown before registration and stays until onAvailable dismisses it,
        // so the user sees it at once when no Wi-Fi is up.
        alert(this, dialogNetError)
        // Only networks with Wi-Fi transport trigger the callbacks; other networks leave
        // connectable unchanged.
        connectivityManager.registerNetworkCallback(NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            networkCallback)
    }

    /**
     * password and version default to empty. An empty version makes version(ver) return false, so
     * such a device goes straight to confirm.
     */
    data class ScannedDevice(val ip: String, val name: String, val password: String = "", val version: String = "")

    /**
     * The adapter is an inner class, so row clicks can reach the activity's login.
     */
    inner class DeviceAdapter(private val results: ArrayList<ScannedDevice>) :
        RecyclerView.Adapter<DeviceAdapter.ScannedDeviceViewHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScannedDeviceViewHolder {
            val viewHolder = ScannedDeviceViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_rv_item, parent, false))
            // Child views are looked up once per holder and cached, so binding a row does no view
            // search.
            viewHolder.name = viewHolder.itemView.findViewById(R.id.name)
            viewHolder.ip = viewHolder.itemView.findViewById(R.id.ip)
            return viewHolder
        }

        override fun getItemCount() = results.size

        /**
         * A click reads the row's position at click time; a row that a rescan has removed or not
         * yet rebound has none, and the click does nothing.
         */
        override fun onBindViewHolder(holder: ScannedDeviceViewHolder, position: Int) {
            try {
                holder.ip.text = results[position].ip
                holder.name.text = results[position].name
                holder.itemView.setOnClickListener { results.getOrNull(holder.adapterPosition)?.let { login(it) } }
            } catch (e: ArrayIndexOutOfBoundsException) {
                adapter.notifyDataSetChanged()
            }
        }

        /**
         * Both fields are set in onCreateViewHolder before the holder is ever bound.
         */
        inner class ScannedDeviceViewHolder(item: View): RecyclerView.ViewHolder(item) {
            lateinit var name: TextView
            lateinit var ip: TextView
        }
    }

}
