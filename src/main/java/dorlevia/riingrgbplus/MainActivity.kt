/*
 * Runs the main control screen. It binds SocketService, asks for the controller state with command
 * 0, and turns each ResType 0 reply into control boxes, a device list and a device fragment. The
 * side drawer holds 16 box buttons, a RAM button and five profile buttons; toggling a box rebuilds
 * deviceList through update(), which picks the shown fragment through transaction(). Effect
 * choices from effectPicker are written into the current fragment's per-LED mode arrays and sent
 * as command 1, while audio and voice effects open their own windows instead. Outgoing messages
 * pass through a single-thread executor, so they leave in submission order and off the UI thread.
 */
package dorlevia.riingrgbplus

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics

import idv.zijun.liao.zjlibrary.utility.Scheme
import idv.zijun.liao.zjlibrary.utility.alert
import idv.zijun.liao.zjlibrary.utility.decode
import idv.zijun.liao.zjlibrary.utility.dismiss
import idv.zijun.liao.zjlibrary.utility.encode
import idv.zijun.liao.zjlibrary.utility.validate

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

import dorlevia.riingrgbplus.sockets.Command
import dorlevia.riingrgbplus.sockets.SocketService
import dorlevia.riingrgbplus.sockets.SocketStateListener
import dorlevia.riingrgbplus.thermaltake.AudioWindow
import dorlevia.riingrgbplus.thermaltake.ControlBox
import dorlevia.riingrgbplus.thermaltake.ControlBoxFactory
import dorlevia.riingrgbplus.thermaltake.Device
import dorlevia.riingrgbplus.thermaltake.DeviceFactory
import dorlevia.riingrgbplus.thermaltake.VoiceFragment
import dorlevia.riingrgbplus.thermaltake.fragments.DeviceFragment
import dorlevia.riingrgbplus.thermaltake.fragments.DeviceNoneFragment
import dorlevia.riingrgbplus.thermaltake.fragments.FanCtrlFragment
import dorlevia.riingrgbplus.thermaltake.fragments.OldCtrlFragment
import dorlevia.riingrgbplus.thermaltake.fragments.RamCtrlFragment
import dorlevia.riingrgbplus.thermaltake.lights.EffectList
import dorlevia.riingrgbplus.thermaltake.lights.LightMode
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_normal
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_normal_random
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_off
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_rgb
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_single
import dorlevia.riingrgbplus.thermaltake.lights.color_mode_single_random
import dorlevia.riingrgbplus.thermaltake.lights.speed_mode_normal
import dorlevia.riingrgbplus.thermaltake.lights.speed_mode_off

/**
 * Holds the single entry "Dorlevia".
 */
val remove_list = arrayOf("Dorlevia")

/**
 * Acts as the socket listener, the drawer's navigation listener and the target that device
 * fragments call back through interact().
 */
class MainActivity : AppCompatActivity(), SocketStateListener, NavigationView.OnNavigationItemSelectedListener, DeviceFragment.OnInteractionListener {

    // The same preferences file InitActivity writes; the pickers read "opv_height" and "nav" from
    // it when they build their layout.
    val preferences: SharedPreferences by lazy { getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE) }

    private lateinit var dialogProgress: androidx.appcompat.app.AlertDialog
    private lateinit var dialogNetError: androidx.appcompat.app.AlertDialog

    // Holds the parsed boxes between replies. parse() replaces controlBoxes, and getToughRam()
    // supplies the separate RAM box used by the RAM button, update() and on(fanType, port).
    private val factory = ControlBoxFactory()

    private lateinit var uriProfileIdle: String
    private lateinit var uriProfileWork: String

    private lateinit var uriControlIdle: String
    private lateinit var uriControlWork: String
    private lateinit var uriControlNull: String

    private lateinit var uriRamIconIdle: String
    private lateinit var uriRamIconWork: String
    private lateinit var uriRamIconNull: String

    // Filled in drawer order by setProfiles and setControlBoxes, so index i of each list matches
    // profile i or controlBoxes[i].
    private val profileButtons = ArrayList<SimpleDraweeView>()
    private val controlButtons = ArrayList<SimpleDraweeView>()
    private val controlTexts = ArrayList<TextView>()

    // One slot per drawer box button; a null slot reads as '0' in both boxNum() masks and is
    // skipped everywhere else.
    private var controlBoxes = arrayOfNulls<ControlBox>(16)

    // True only when bindService accepted the request; onDestroy unbinds only in that case.
    private var bound = false

    // Controller address from the launching intent; when it is absent, the service is bound but no
    // connection is opened.
    private var ip: String? = null

    private val deviceList = ArrayList<Device>()

    // Index into profileButtons of the highlighted profile; profile clicks and update() move the
    // highlight from this index to the new one.
    private var curProfile = 0

    // Position in deviceList of the shown device; it starts at -2, which no list index can equal,
    // and only transaction() sets it, when it shows a real device.
    private var curDevice = -2

    private lateinit var service: SocketService

    private val connection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {

            // A null binder leaves service uninitialised, so the check below skips both
            // registration and connecting.
            binder?.run { this@MainActivity.service = (this as SocketService.SocketBinder).service }

            if (this@MainActivity::service.isInitialized) {

                service.run {

                    this.register(this@MainActivity)

                    // Connects to port 5489 only when the launching intent carried an ip.
                    ip?.run { service.connect(this, 5489) }
                }
            }
        }

        // Shows the non-cancelable error dialog whose button finishes the activity.
        override fun onServiceDisconnected(name: ComponentName?) = alert(this@MainActivity, dialogNetError)
    }

    // One thread means commands reach the service one at a time, in the order output() was called.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // Tag of the shown fragment; every later lookup of the current fragment goes through this tag.
    private var curDeviceTag = ""

    // indexes[p] holds the command of the effect at wheel 1 position p, and a stored -1 is read as
    // the voice effect. The picker callback and notify_check_option translate between positions
    // and commands through it.
    private val indexes = ArrayList<Int>()

    // Kept for the activity's lifetime so onRequestPermissionsResult can forward results to it.
    private val voice = VoiceFragment.newInstance()

    private val audio by lazy { AudioWindow(this) }

    private val analytics by lazy { FirebaseAnalytics.getInstance(this) }

    private lateinit var devicePicker: OptionsPickerView<Device>
    private lateinit var effectPicker: OptionsPickerView<String>

    val effects by lazy { EffectList(this) }

    // The dialogs and both pickers are built before bindService, so the listener callbacks find
    // them ready; setupUI's device name click and update() both use devicePicker from options().
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        dialogs()

        drawers()

        options()

        setupUI()

        ip = intent.getStringExtra("ip")

        bound = bindService(Intent(this, SocketService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    private fun setupUI() {

        findViewById<TextView>(R.id.deviceName).setOnClickListener { devicePicker.show() }

        setProfiles()

        setControlBoxes()

        findViewById<ImageView>(R.id.refreshButton).setOnClickListener {

            // Command 0 asks for the box state again; the progress dialog stays up until
            // onStreamReceived or onReceiveTimeout dismisses it.
            output(Command.Builder().setCommand(0).build())

            alert(this, dialogProgress)

            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
        }

        findViewById<Button>(R.id.closeButton).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
        }

        // Audio light and colour changes reach the shown fragment as notify_music_change with a
        // one-key JSON: "l" for light mode, "c" for colour mode. For example, i = 2 gives {"l":2}.
        audio.setLightModeListener { i ->
            (supportFragmentManager.findFragmentByTag(curDeviceTag) as DeviceFragment)
                    .update(notify_music_change, JSONObject("{\"l\":$i}"))
        }

        audio.setColorModeListener { i ->
            (supportFragmentManager.findFragmentByTag(curDeviceTag) as DeviceFragment)
                    .update(notify_music_change, JSONObject("{\"c\":$i}"))
        }

        // Waveform values bypass the Command builder: the text "07 " plus the value is base64
        // encoded and ended with '&', the same framing Command uses.
        audio.setWaveformsListener { i ->
            output(("07 $i").encode(Scheme.BASE64) + "&")
        }

        audio.setExceptionListener { i ->
            Log.d("audio", "error code: $i")
        }
    }

    // Shows the fragment for deviceList[index], or DeviceNoneFragment when index is outside 0
    // until size, as with the -1 that update() passes for an empty list. The fragment kind follows
    // device.root: fan, old and RAM layouts get their own fragment, and any other layout falls
    // back to FanCtrlFragment. commitAllowingStateLoss lets the swap run even after the activity
    // state has been saved.
    private fun transaction(index: Int) {

        val size = deviceList.size

        if (index < 0 || size <= index) {

            // Neither curDevice nor the device name text changes here, so both keep their last
            // values.
            curDeviceTag = "device_none"

            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment, DeviceNoneFragment.newInstance(), curDeviceTag)
                    .commitAllowingStateLoss()

            return
        }

        (findViewById<TextView>(R.id.deviceName)).text = deviceList[index].name

        val fragment: DeviceFragment =
            when (deviceList[index].root) {
                R.layout.fragment_fan -> FanCtrlFragment.newInstance(deviceList[index])
                R.layout.fragment_old -> OldCtrlFragment.newInstance(deviceList[index])
                R.layout.fragment_ram -> RamCtrlFragment.newInstance(deviceList[index])
                else                  -> FanCtrlFragment.newInstance(deviceList[index])
            }

        // curDeviceTag must equal the tag given to replace(), so later findFragmentByTag calls
        // reach this fragment.
        curDeviceTag = deviceList[index].toString()

        curDevice = index

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment, fragment, curDeviceTag)
                .commitAllowingStateLoss()

        // For the combined "ALL" entry, one device event is logged for each listed device except
        // "ALL", "Dorlevia" and the two TOUGHRAM names. Any other device logs one device event and
        // one screen view.
        if (curDeviceTag == "ALL") {

            deviceList
                    .filter {
                        !(it.name == "ALL" ||
                                it.name == "Dorlevia" ||
                                it.name == "TOUGHRAM" ||
                                it.name == "TOUGHRAM XG")
                    }
                    .forEach { analyticsDevice(getString(it.info.title)) }
        }
        else {

            analyticsDevice(getString(deviceList[index].info.title))

            analyticsScreen(getString(deviceList[index].info.tag))
        }
    }

    // Builds both pickers once. The effect picker has three linked wheels: effect names, then each
    // effect's colour labels, then each colour label's speed labels, so options2Items[a][b] and
    // options3Items[a][b][c] line up with effect a. Only effects whose applicable() is true are
    // listed, and their commands are appended to indexes in the same order.
    private fun options() {

        // The selected wheel position i indexes deviceList, the list update() passes to setPicker.
        devicePicker = OptionsPickerBuilder(this, OnOptionsSelectListener { i, _, _, _ -> transaction(i) })
                .setSubCalSize(18)                              //确定和取消文字大小
                .setTitleSize(20)                               //标题文字大小
                .setOutSideCancelable(false)                    //点击屏幕，点在控件外部范围时，是否取消显示
                .setContentTextSize(18)                         //滚轮文字大小
                .setLayoutRes(R.layout.layout_opv_devices, CustomListener { v ->

                    val fly = FrameLayout
                            .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, preferences.getInt("opv_height", 300))

                    // The panel height comes from InitActivity's "opv_height" (300 px if missing),
                    // and its bottom margin from "nav", which keeps the panel above the navigation
                    // bar.
                    fly.setMargins(0, 0, 0, preferences.getInt("nav", 0))

                    v.findViewById<LinearLayout>(R.id.panel_opv).layoutParams = fly

                    v.findViewById<TextView>(R.id.tv_ok).run {
                        setOnClickListener {
                            // returnData() fires the select listener, so skipping it on an empty
                            // list keeps transaction() from running with no devices.
                            if (deviceList.size > 0) devicePicker.returnData()
                            devicePicker.dismiss()
                        }
                    }

                    v.findViewById<TextView>(R.id.tv_cancel).run {
                        setOnClickListener { devicePicker.dismiss() }
                    }
                })
                .build<Device>()


        val options1Items = ArrayList<String>()
        val options2Items = ArrayList<ArrayList<String>>()
        val options3Items = ArrayList<ArrayList<ArrayList<String>>>()

        // A copy is made so inserting the voice effect at position 16 does not alter
        // effects.list; this assumes that list holds at least 16 entries.
        val lights = ArrayList(effects.list)

        lights.add(16, effects.voice)


        lights.forEach {

            if (it.applicable()) {

                options1Items.add(it.name)

                val items2 = ArrayList<String>()
                val items3 = ArrayList<ArrayList<String>>()

                // An effect that allows colour off gets one "off" colour label. Otherwise it gets
                // an RGB label, a single-colour label, both, or none, depending on its colour
                // params.
                if (it.hasColorParam(color_mode_off)){

                    val item = getString(R.string.str_t51)

                    options(items2, item, it, items3)

                }else{

                    if (it.hasColorParam(color_mode_rgb)){
                        val item = getString(R.string.str_t22)
                        options(items2, item, it, items3)
                    }
                    if (it.hasColorParam(color_mode_single)){
                        val item = getString(R.string.str_t23)
                        options(items2, item, it, items3)
                    }
                }

                options2Items.add(items2)
                options3Items.add(items3)

                // Only listed effects add an entry here, which keeps indexes positions equal to
                // wheel 1 positions.
                indexes.add(it.command)
            }
        }

        // On OK, the chosen effect and its converted colour and speed options are written into the
        // shown fragment's per-LED arrays. The result is then sent as command 1, or handed to the
        // audio or voice window.
        effectPicker =
                OptionsPickerBuilder(this, OnOptionsSelectListener { i1, i2, i3, _ ->

                    val l = if (indexes[i1] != -1) effects.list[indexes[i1]] else effects.voice

                    // The picker is shown from interact(notify_light_option), the DeviceFragment
                    // callback, and the cast relies on a DeviceFragment being under curDeviceTag.
                    val fragment = supportFragmentManager.findFragmentByTag(curDeviceTag) as DeviceFragment

                    val id = l.command

                    val option2 = convertOptionC(l, i2)

                    val option3 = convertOptionS(l, i3)

                    with(l) {

                        // A locked effect sets LEDs 1 and up to light mode 7 and colour mode 2
                        // with the chosen speed. It also resets circle to 0, so index 0 is the one
                        // written below.
                        if (lock) {

                            for (k in 1 until fragment.device.led.size) {

                                fragment.lightModes[k] = 7
                                fragment.colorModes[k] = 2
                                fragment.speedModes[k] = option3
                            }

                            fragment.circle = 0
                        }
                        else if (fragment.lock) {

                            for (k in 1 until fragment.device.led.size) {

                                fragment.lightModes[k] = command
                                fragment.colorModes[k] = option2
                                fragment.speedModes[k] = option3
                            }

                            fragment.circle = 0
                        }

                        // The LED at fragment.circle takes the effect's command with the converted
                        // options; id equals l.command.
                        fragment.lightModes[fragment.circle] = id
                        fragment.colorModes[fragment.circle] = option2
                        fragment.speedModes[fragment.circle] = option3

                        when(command) {
                            // Commands 11 to 13 open the audio window with mode 0 to 2 (command
                            // minus 11); this branch sends nothing itself.
                            11, 12, 13 -> {
                                audio.show(findViewById<ConstraintLayout>(R.id.rootView))
                                audio.mode(l.command - 11, option2)
                            }
                            -1 -> {
                                // Opens the voice dialog with the device type, fan number and
                                // speed; show() is skipped when the dialog is already added, so it
                                // is not added twice.
                                voice.from(fragment.device.type, fragment.fanNum(), option3)
                                if (!voice.isAdded) voice.show(supportFragmentManager, "voice")
                            }
                            else -> {

                                // This local lock shadows the effect's lock and ends true only
                                // when every LED, index 0 included, is in light mode 2. Example:
                                // [2,2,2] sets colour 2 on LEDs 1 and 2, while [2,5,2] sets colour
                                // 1 on LEDs 0 and 2.
                                var lock = true

                                (0 until fragment.device.led.size).forEach { m ->
                                    lock = lock && fragment.lightModes[m] == 2
                                }

                                if (lock) {
                                    for (k in 1 until fragment.device.led.size) {
                                        fragment.colorModes[k] = 2
                                    }
                                }
                                else {

                                    for (k in 0 until fragment.device.led.size) {
                                        if (fragment.lightModes[k] == 2)
                                            fragment.colorModes[k] = 1
                                    }

                                }

                                // Command 1 carries the box mask for this device type, the fan
                                // number and type, the status, and the three mode arrays as
                                // comma-joined text.
                                output(Command.Builder()
                                        .setCommand(1)
                                        .setBoxNum(boxNum(fragment.device.type))
                                        .setFanNum(fragment.fanNum())
                                        .setFanType(fragment.device.type)
                                        .setStatus(fragment.status)
                                        .setLightModes(fragment.lightModes)
                                        .setColorModes(fragment.colorModes)
                                        .setSpeedModes(fragment.speedModes)
                                        .build()
                                )
                            }
                        }

                        // Analytics and the fragment update run after every branch, including the
                        // audio and voice ones.
                        analyticsEffect(l.tag)

                        fragment.update(id, option2, option3)
                    }

                })
                .setSubCalSize(18)                              //确定和取消文字大小
                .setTitleSize(20)                               //标题文字大小
                .setOutSideCancelable(false)                    //点击屏幕，点在控件外部范围时，是否取消显示
                .setContentTextSize(18)                         //滚轮文字大小
                .setLayoutRes(R.layout.layout_opv_lights, CustomListener { v: View ->

                    val fly = FrameLayout
                            .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, preferences.getInt("opv_height", 300))

                    fly.setMargins(0, 0, 0, preferences.getInt("nav", 0))

                    v.findViewById<LinearLayout>(R.id.panel_opv).layoutParams = fly

                    v.findViewById<TextView>(R.id.tv_ok).run {
                        setOnClickListener {
                            if (effects.list.size > 0) effectPicker.returnData()
                            effectPicker.dismiss()
                        }
                    }

                    v.findViewById<TextView>(R.id.tv_cancel).run {
                        setOnClickListener { effectPicker.dismiss() }
                    }
                })
                .build<String>()

        effectPicker.setPicker(options1Items, options2Items, options3Items)
    }

    // All three analytics helpers send the same string as both the id and the name (or as the
    // screen name and class); they differ only in the event and the content type.
    private fun analyticsEffect(id: String) {

        analytics.logEvent(
                FirebaseAnalytics.Event.SELECT_CONTENT,
                Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, id)
                    putString(FirebaseAnalytics.Param.ITEM_NAME, id)
                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, "effect")
                }
        )
    }

    private fun analyticsDevice(id: String) {

        analytics.logEvent(
                FirebaseAnalytics.Event.SELECT_CONTENT,
                Bundle().apply {
                    putString(FirebaseAnalytics.Param.ITEM_ID, id)
                    putString(FirebaseAnalytics.Param.ITEM_NAME, id)
                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Device")
                }
        )
    }

    private fun analyticsScreen(id: String) {

        analytics.logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW,
                Bundle().apply {
                    putString(FirebaseAnalytics.Param.SCREEN_NAME, id)
                    putString(FirebaseAnalytics.Param.SCREEN_CLASS, id)
                }
        )
    }

    // Turns the effect's colour param into the colour mode sent to the box. RGB gives 0, single or
    // single random gives 1, normal or normal random keeps the colour wheel position, and anything
    // else gives 2. Example: a normal-colour effect with the second colour label chosen (option 1)
    // yields 1.
    private fun convertOptionC(mode: LightMode, option: Int): Int {

        return when(mode.colorParam) {
            color_mode_rgb -> 0
            color_mode_single, color_mode_single_random -> 1
            color_mode_normal, color_mode_normal_random -> option
            else -> 2
        }
    }


    // The speed wheel position counts only for speed_mode_normal effects; every other speed param
    // sends 2. Example: option 3 on a normal-speed effect stays 3.
    private fun convertOptionS(mode: LightMode, option: Int): Int {

        return if(mode.speedParam == speed_mode_normal) option else 2
    }

    // Adds one colour label to items1 and, at the same position in items2, its speed labels. An
    // effect that allows speed off gets a single "off" label; any other gets the whole light_speed
    // array. Pairing the two adds keeps wheels 2 and 3 aligned.
    private fun options(
            items1: ArrayList<String>,
            item1: String,
            mode: LightMode,
            items2: ArrayList<ArrayList<String>>) {

        items1.add(item1)

        if(mode.hasSpeedParam(speed_mode_off)) {

            val item = ArrayList<String>()

            item.add(getString(R.string.str_t52))

            items2.add(item)
        }
        else {

            items2.add(ArrayList(resources.getStringArray(R.array.light_speed).toList()))
        }
    }

    private fun drawers() {

        val drawerToggle = ActionBarDrawerToggle(
                this, findViewById(R.id.drawerLayout),
                findViewById(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)

        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(drawerToggle)

        // syncState draws the toolbar icon to match the drawer's current open or closed state.
        drawerToggle.syncState()

        findViewById<NavigationView>(R.id.navView).setNavigationItemSelectedListener(this)
    }

    // Creates both dialogs once; the other methods pass these same instances to alert and dismiss.
    private fun dialogs() {

        val viewProgress = View.inflate(this, R.layout.layout_dlg_progress, null)

        dialogProgress = alert(this, R.string.str_t3) {

            setView(viewProgress)
        }

        dialogNetError = alert(this, R.string.str_t31, R.string.str_t30) {

            // With cancelling off, the button that finishes the activity is the only way out of
            // the network error dialog.
            setCancelable(false)

            setPositiveButton(R.string.str_t20) { dialog, _ ->

                dialog.dismiss()

                finish()
            }
        }
    }

    // Rebuilds deviceList from every box that is on and selected, then from the RAM box under the
    // same conditions, adding each connected device only if it is not already listed. When more
    // than one device remains after removed() subtracts the remove_list names, an extra entry from
    // DeviceFactory.create(-1) is added. The list is then sorted by type, handed to devicePicker,
    // and the first device is shown, or DeviceNoneFragment when the list is empty.
    private fun update() {

        deviceList.clear()

        // set once the first valid box profile has been selected
        var profileShown = false

        controlBoxes.forEach {

            if (it != null && it.on() && it.getState() ) {

                (0 until it.getChannel())
                        .forEach { i ->

                            val device = it.getDevices()[i]

                            // contains() skips a device already added from an earlier box or
                            // channel.
                            if (device != null &&
                                    it.on(i) &&
                                    !deviceList.contains(device)) {
                                deviceList.add(device)
                            }

                            // The profile highlight is taken from the first box whose profile
                            // index falls within profileButtons; an out-of-range profile resets
                            // curProfile to 0 without marking profileShown, so the next channel or
                            // box is tried.
                            if (!profileShown) {

                                var j = it.getProfile()

                                if (j < 0 || profileButtons.size <= j) {
                                    j = 0
                                }
                                else {
                                    profileButtons[curProfile].setImageURI(uriProfileIdle)
                                    profileButtons[j].setImageURI(uriProfileWork)
                                    profileShown = true
                                }

                                curProfile = j
                            }
                        }
            }
        }

        // The RAM box goes through the same steps, so it supplies the profile highlight only when
        // no box before it did.
        factory.getToughRam()
                ?.takeIf { it.on() && it.getState() }
                ?.let {

                    (0 until it.getChannel())
                            .forEach { i ->

                                val device = it.getDevices()[i]

                                if (device != null &&
                                        it.on(i) &&
                                        !deviceList.contains(device)) {
                                    deviceList.add(device)
                                }

                                if (!profileShown) {

                                    var j = it.getProfile()

                                    if (j < 0 || profileButtons.size <= j) {
                                        j = 0
                                    }
                                    else {
                                        profileButtons[curProfile].setImageURI(uriProfileIdle)
                                        profileButtons[j].setImageURI(uriProfileWork)
                                        profileShown = true
                                    }

                                    curProfile = j
                                }
                            }
                }

        // Example: two fans and a "Dorlevia" entry give 3 - 1 = 2, so the extra entry is added;
        // one fan plus "Dorlevia" gives 1, so it is not.
        if(removed() > 1) {

            DeviceFactory.create(-1)?.run { deviceList.add(this) }
        }

        // sortBy is stable, so devices of equal type keep the order they were found in.
        if (deviceList.size > 1) deviceList.sortBy { it.type }

        devicePicker.setPicker(deviceList)

        // Every rebuild shows the first entry, whichever device was shown before.
        if (deviceList.size > 0) transaction(0) else transaction(-1)
    }

    // Returns deviceList.size minus one for each remove_list name that appears at least once;
    // repeats of a name count only once. Example: [A, B, Dorlevia, Dorlevia] gives 4 - 1 = 3.
    private fun removed():Int {

        var count = deviceList.size

        remove_list
                .forEach { name ->

                    val items = deviceList.filter { device -> device.name == name }

                    if(items.isNotEmpty()) count--
                }

        return count
    }

    private fun setProfiles() {

        // res: URIs built from drawable ids let SimpleDraweeView load local drawables through
        // Fresco.
        uriProfileIdle = Uri.Builder().scheme("res").path(R.drawable.bg_p1.toString()).build().toString()

        uriProfileWork = Uri.Builder().scheme("res").path(R.drawable.bg_p2.toString()).build().toString()

        intArrayOf(R.id.p1, R.id.p2, R.id.p3, R.id.p4, R.id.p5)
                .forEachIndexed { i, button ->

                    findViewById<SimpleDraweeView>(button)
                            .apply { setImageURI(uriProfileIdle) }
                            .apply {
                                // A tap does nothing unless a DeviceFragment is shown and a
                                // different profile is picked. Then the highlight moves and the
                                // fragment receives notify_profile_change with the 1-based
                                // profile, so the second button (i = 1) sends p = 2.
                                setOnClickListener {

                                    (supportFragmentManager.findFragmentByTag(curDeviceTag))
                                            .takeIf { it is DeviceFragment && i != curProfile }
                                            ?.run {
                                                profileButtons[i].setImageURI(uriProfileWork)
                                                profileButtons[curProfile].setImageURI(uriProfileIdle)
                                                curProfile = i
                                                (this as DeviceFragment).update(notify_profile_change, JSONObject("{\"p\"=${i + 1}}"))

                                                this@MainActivity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
                                            }
                                }
                            }
                            .run { profileButtons.add(this) }
                }
    }

    // service.shutdown() runs before unbinding; if the binder never arrived, only the unbind
    // happens.
    override fun onDestroy() {

        super.onDestroy()

        if (bound) {

            if (::service.isInitialized) service.shutdown()

            unbindService(connection)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {

            // Only the audio request is handled, and a null data intent is ignored.
            request_code_audios -> data?.run { audio.data(this) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode) {

            request_code_voices -> {

                // Results for request_code_voices are forwarded to the voice fragment; other codes
                // are left to the superclass.
                voice.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    // Sets up 16 box buttons paired by position with 16 labels, plus the RAM button. All of them
    // start with the empty-slot image until a ResType 0 reply arrives.
    private fun setControlBoxes() {

        uriControlIdle = Uri.Builder().scheme("res").path(R.drawable.controller.toString()).build().toString()

        uriControlWork = Uri.Builder().scheme("res").path(R.drawable.controller2.toString()).build().toString()

        uriControlNull = Uri.Builder().scheme("res").path(R.drawable.controller3.toString()).build().toString()

        intArrayOf(R.id.c1, R.id.c2, R.id.c3, R.id.c4, R.id.c5, R.id.c6, R.id.c7, R.id.c8, R.id.c9, R.id.c10, R.id.c11, R.id.c12, R.id.c13, R.id.c14, R.id.c15, R.id.c16)
                .zip(intArrayOf(R.id.t1, R.id.t2, R.id.t3, R.id.t4, R.id.t5, R.id.t6, R.id.t7, R.id.t8, R.id.t9, R.id.t10, R.id.t11, R.id.t12, R.id.t13, R.id.t14, R.id.t15, R.id.t16))
                .forEachIndexed { index, pair ->

                    val button = findViewById<SimpleDraweeView>(pair.first).apply { setImageURI(uriControlNull) }

                    val text = findViewById<TextView>(pair.second)

                    button.run {

                        // Tapping a box toggles its selection only when it is on, then always
                        // rebuilds the device list; the current fragment is told first through
                        // notify_boxes_change.
                        setOnClickListener {

                            // controlBoxes is read at tap time, so a tap uses the array from the
                            // latest reply; a tap on an empty slot does nothing.
                            controlBoxes[index]?.run {

                                if(this.on()) {

                                    this.select()

                                    controlButtons[index].setImageURI(if (this.getState()) uriControlWork else uriControlIdle)

                                    controlTexts[index].setTextColor(if (this.getState()) Color.WHITE else Color.BLACK)
                                }

                                if (deviceList.size > 0) {

                                    (supportFragmentManager.findFragmentByTag(curDeviceTag) as DeviceFragment)
                                            .run { this.update(notify_boxes_change, null) }
                                }

                                update()
                            }
                        }
                    }

                    // Adding the label and button in loop order keeps both lists in c1..c16 order,
                    // matching the controlBoxes indexes.
                    controlTexts.add(text)

                    controlButtons.add(button)
                }

        uriRamIconIdle = Uri.Builder().scheme("res").path(R.drawable.tough_ram3.toString()).build().toString()

        uriRamIconWork = Uri.Builder().scheme("res").path(R.drawable.tough_ram2.toString()).build().toString()

        uriRamIconNull = Uri.Builder().scheme("res").path(R.drawable.tough_ram1.toString()).build().toString()

        findViewById<SimpleDraweeView>(R.id.ramButton).apply { setImageURI(uriRamIconNull) }

        findViewById<SimpleDraweeView>(R.id.ramButton).setOnClickListener {

            // Toggles the RAM box only while it is on, then rebuilds the lists as a box tap does,
            // but without notifying the current fragment first.
            factory.getToughRam()
                    ?.takeIf { it.on() }
                    ?.run {

                        this.select()

                        findViewById<SimpleDraweeView>(R.id.ramButton).setImageURI(if (this.getState()) uriRamIconWork else uriRamIconIdle)

                        findViewById<TextView>(R.id.ramText)
                                .setTextColor(if (this.getState()) Color.WHITE else Color.BLACK)

                        update()
                    }
        }
    }

    // Both output overloads queue the send on the executor. A command that runs before the service
    // is bound is dropped, not held back for later.
    fun output(command: Command) {

        executor.execute { if (::service.isInitialized) service.output(command) }
    }

    fun output(command: String) {

        executor.execute { if (::service.isInitialized) service.output(command) }
    }

    // Builds one character per controlBoxes slot: '1' when the box is on, selected and contains
    // fanType, otherwise '0'. Example: with only boxes 0 and 2 matching, the result is
    // "1010000000000000".
    fun boxNum(fanType: Int): String {

        StringBuilder().run {

            controlBoxes.forEach {

                this.append(if(it != null) {
                    if (it.on() && it.getState() && it.contain(fanType)) "1" else "0"
                }
                else "0")
            }

            return toString()
        }
    }

    // Builds the same mask, but a box counts when special() is true instead of when it holds a
    // given type.
    fun boxNum(): String {

        StringBuilder().run {

            controlBoxes.forEach {

                this.append(if(it != null) {
                    if (it.on() && it.getState() && it.special()) "1" else "0"
                }
                else "0")
            }

            return toString()
        }
    }

    // True when some selected box with this port on has a type 0 device at that port and a box
    // type of 2.
    fun on(port: Int): Boolean {

        controlBoxes.forEach {

            if (it != null && it.getState() && it.on(port)) {

                if(it.getDevices()[port]?.takeIf { device ->
                            device.type == 0 &&
                                    it.getBoxType() == 2
                        } != null) return true
            }
        }

        return false
    }

    // Checks whether a port is active for a device type, looking only at boxes whose box type is
    // not 2. For -1, any box with the port on qualifies. For 18 and 19, only the RAM box is
    // consulted, and its device at the port must match the type. Any other type needs a
    // controlBoxes device of that type at the port.
    fun on(fanType: Int, port: Int): Boolean {

        when(fanType) {

            -1 -> controlBoxes.forEach { if (it != null && it.getBoxType() != 2 && it.getState() && it.on(port)) return true }

            18, 19 -> factory.getToughRam()
                    ?.takeIf {
                        it.getBoxType() != 2 &&
                                it.getState() &&
                                it.on(port) &&
                                it.getDevices()[port]?.type == fanType
                    }
                    ?.run { return true }

            else -> controlBoxes.forEach { if (it != null && it.getBoxType() != 2 && it.getState() && it.on(port)) if(it.getDevices()[port]?.takeIf { device -> device.type == fanType } != null) return true }
        }

        return false
    }

    // Returning true without inflating anything leaves the toolbar with no menu items.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        return true
    }

    // Handles one '&'-terminated message: the terminator is stripped, the base64 is checked, and
    // the decoded JSON is dispatched by ResType. A JSON parse error is not caught here and
    // propagates to the caller. Invalid base64 shows the progress dialog and asks for the state
    // again with command 0.
    override fun onStreamReceived(message: String) {

        Log.d("onStreamReceived ${message.length}", message)

        val m = message.replace("&", "")

        if (m.validate(Scheme.BASE64)) {

            JSONObject(m.decode(Scheme.BASE64)).apply {

                when (this.getInt("ResType")) {

                    // ResType 0 carries the box state. It is applied on the UI thread because it
                    // replaces controlBoxes and changes views.
                    0 -> runOnUiThread {

                        controlBoxes = factory.parse(this)

                        for (i in 0 until controlBoxes.size) {

                            controlBoxes[i]?.run {

                                // Boxes that are on get the selected image and boxes that are off
                                // get the empty-slot image; both keep white text.
                                if (this.on()) {

                                    controlButtons[i].setImageURI(uriControlWork)

                                    controlTexts[i].setTextColor(Color.WHITE)
                                }
                                else {

                                    controlButtons[i].setImageURI(uriControlNull)

                                    controlTexts[i].setTextColor(Color.WHITE)
                                }
                            }
                        }

                        factory.getToughRam().run {

                            // Without a RAM box, the RAM button and its label are hidden.
                            if (this == null) {
                                findViewById<SimpleDraweeView>(R.id.ramButton).visibility = View.GONE
                                findViewById<TextView>(R.id.ramText).visibility = View.GONE
                            } else {
                                findViewById<SimpleDraweeView>(R.id.ramButton).setImageURI(uriRamIconWork)
                            }
                        }

                        update()


                    }

                    // ResTypes 3 and 5 reach the current fragment as notify_color_change, and 15
                    // as notify_color_change_dorlevia, each with the whole JSON; other ResTypes
                    // are ignored. These branches run on the calling thread.
                    3, 5 -> (supportFragmentManager.findFragmentByTag(curDeviceTag))
                            .takeIf { it is DeviceFragment }
                            ?.run { (this as DeviceFragment).update(notify_color_change, this@apply) }

                    15 -> (supportFragmentManager.findFragmentByTag(curDeviceTag))
                            .takeIf { it is DeviceFragment }
                            ?.run { (this as DeviceFragment).update(notify_color_change_dorlevia, this@apply) }
                }
            }
        }
        else {

            alert(this, dialogProgress)

            output(Command.Builder().setCommand(0).build())
        }



        // Reached for every message, so any reply closes the progress dialog that a refresh
        // opened.
        dismiss(this, dialogProgress)
    }

    // A read timeout also closes the progress dialog, so a refresh with no reply does not leave it
    // open.
    override fun onReceiveTimeout() {

        dismiss(this, dialogProgress)
    }

    override fun onConnectionLost() {

        // Shows the same non-cancelable dialog as a lost service binding; its button ends the
        // activity.
        alert(this, dialogNetError)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)

        return true
    }

    override fun onBackPressed() {

        when {
            findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.START) ->
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.START)
            else -> super.onBackPressed()
        }
    }

    // Dispatches fragment requests by action code. params are read by position and parsed through
    // toString(), so a fragment must pass them in the order each branch reads them.
    override fun interact(action: Int, vararg params: Any?) {

        when(action) {

            notify_light_option -> effectPicker.show()

            notify_voice_change -> {

                voice.from(params[0].toString().toInt(), params[1].toString(), params[2].toString().toInt())
                voice.show(supportFragmentManager, "voice")
            }

            notify_music_change -> {

                audio.show(findViewById<ConstraintLayout>(R.id.rootView))
                audio.mode(params[0].toString().toInt(), params[1].toString().toInt())
            }

            // Player actions go straight to the audio window's player.
            notify_music_reco -> audio.player.record()

            notify_music_play -> audio.player.play()

            notify_music_list -> audio.player.file()

            notify_music_next -> audio.player.next()

            notify_music_prev -> audio.player.prev()

            notify_music_stop -> audio.player.stop()

            // Moves the effect picker to the effect, colour and speed the fragment currently uses.
            // Colour and speed positions count only for normal params and reset to 0 otherwise.
            // indexes.indexOf turns the effect command into a wheel 1 position, and an unlisted
            // effect (-1) leaves the picker as it is; positions out of range for the wheels fall
            // back to 0, 0, 0.
            notify_check_option -> {

                val i = params[0].toString().toInt()
                var j = params[1].toString().toInt()
                var k = params[2].toString().toInt()

                val mode = if (i > -1) effects.list[i] else effects.voice

                if (mode.colorParam != color_mode_normal) j=0
                if (mode.speedParam != speed_mode_normal) k=0

                val index = indexes.indexOf(i)

                if (index > -1 ) try{
                    effectPicker.setSelectOptions(index, j, k)
                }catch (e: IndexOutOfBoundsException){
                    if (index > -1 ) effectPicker.setSelectOptions(0, 0, 0)
                }
            }

            // The fragment builds the analytics Bundle itself; this branch only logs it as
            // SELECT_CONTENT.
            notify_analytics -> analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params[0] as Bundle)
        }
    }

    override fun onConnectSuccess() {

    }
}
