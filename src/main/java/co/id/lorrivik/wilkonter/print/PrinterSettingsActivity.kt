package co.id.lorrivik.wilkonter.print

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import app.printer.ActivityResultCallback
import app.printer.BluetoothPrinter
import app.printer.CheckedChangeListener
import app.printer.DeviceComparator
import app.printer.connectPrinterJob
import app.printer.printTestPageJob
import app.printer.savePrinterJob
import app.util.AppUtils
import co.id.lorrivik.wilkonter.R
import kotlinx.coroutines.launch

/**
 * "Printer Saya": the saved printer, the Bluetooth printing switch, the scan for printers, and the
 * connect and test-print buttons. Its jobs live in app.printer as extension functions.
 */
class PrinterSettingsActivity : ComponentActivity() {
    lateinit var printManager: BluetoothPrinter
    lateinit var preferences: AppUtils
    lateinit var searchProgress: View
    lateinit var bluetoothSwitch: Switch

    /** Scanned and bonded devices, keyed by upper-case MAC. */
    val foundDevices = LinkedHashMap<String, BluetoothDevice>()

    @JvmField
    var enableRequested = false

    @JvmField
    var scanPending = false

    private val enableLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultCallback(this, 0)::onActivityResult)
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ActivityResultCallback(this, 1)::onActivityResult)

    private val discoveryReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == BluetoothAdapter.ACTION_DISCOVERY_FINISHED) {
                    searchProgress.visibility = View.GONE
                    return
                }
                val device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
                foundDevices[device.address.uppercase()] = device
                updateUi()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_settings)
        printManager = BluetoothPrinter(this)
        preferences = AppUtils(this)
        searchProgress = requireViewById(R.id.searchProgress)
        bluetoothSwitch = requireViewById(R.id.bluetoothSwitch)
        bluetoothSwitch.isChecked =
            preferences.sharedPreferences.getBoolean("bluetooth_printer_enabled", false) && printManager.getBluetoothAdapter()?.isEnabled == true
        bluetoothSwitch.setOnCheckedChangeListener(CheckedChangeListener(this, 0))
        requireViewById<View>(R.id.connectButton).setOnClickListener {
            val (mac, name) = savedPrinter()
            searchProgress.visibility = View.VISIBLE
            lifecycleScope.launch { connectPrinterJob(mac, name) }
        }
        requireViewById<View>(R.id.testPrintButton).setOnClickListener {
            searchProgress.visibility = View.VISIBLE
            lifecycleScope.launch { printTestPageJob() }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply { addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) }
        ContextCompat.registerReceiver(this, discoveryReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        updateUi()
    }

    override fun onDestroy() {
        unregisterReceiver(discoveryReceiver)
        printManager.disconnect()
        super.onDestroy()
    }

    /** Shows the saved printer and the listed devices, sorted by name; a tap saves one. */
    fun updateUi() {
        val (mac, name) = savedPrinter()
        requireViewById<TextView>(R.id.printerName).text = name.ifBlank { "Belum ada printer" }
        requireViewById<TextView>(R.id.printerMac).text = mac
        requireViewById<TextView>(R.id.printerStatus).text =
            if (mac.isNotBlank() && printManager.isConnectedTo(mac)) "Terhubung" else "Tidak Terhubung"
        val list = requireViewById<LinearLayout>(R.id.deviceList)
        list.removeAllViews()
        foundDevices.values.sortedWith(DeviceComparator()).forEach { device ->
            val label = device.name ?: device.address
            list.addView(
                TextView(this).apply {
                    text = "$label\n${device.address}"
                    setPadding(0, 24, 0, 24)
                    setOnClickListener {
                        searchProgress.visibility = View.VISIBLE
                        lifecycleScope.launch { savePrinterJob(device.address, label) }
                    }
                },
            )
        }
    }

    /** Lists the bonded devices and starts discovery; asks for the permissions first. */
    fun startScan() {
        val missing = missingPermissions()
        if (missing.isNotEmpty()) {
            scanPending = true
            permissionLauncher.launch(missing)
            return
        }
        val adapter = printManager.getBluetoothAdapter() ?: return
        adapter.bondedDevices?.forEach { foundDevices[it.address.uppercase()] = it }
        updateUi()
        searchProgress.visibility = if (adapter.startDiscovery()) View.VISIBLE else View.GONE
    }

    fun stopScan() {
        if (missingPermissions().isEmpty()) printManager.getBluetoothAdapter()?.cancelDiscovery()
        searchProgress.visibility = View.GONE
    }

    /** Permissions first, then the adapter turned on, then printing is enabled and the scan starts. */
    fun enableBluetooth() {
        val missing = missingPermissions()
        if (missing.isNotEmpty()) {
            permissionLauncher.launch(missing)
            return
        }
        if (printManager.getBluetoothAdapter()?.isEnabled != true) {
            enableRequested = true
            enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }
        preferences.setBluetoothEnabled(true)
        updateUi()
        startScan()
    }

    /** Connects the printer; quiet leaves the result untold. */
    suspend fun connectDevice(mac: String, name: String, quiet: Boolean) {
        val result = printManager.connect(mac)
        searchProgress.visibility = View.GONE
        if (!quiet) {
            val message = result.exceptionOrNull()?.message ?: "Terhubung ke $name."
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
        updateUi()
    }

    private fun savedPrinter(): Pair<String, String> {
        val prefs = preferences.sharedPreferences
        val mac = prefs.getString("printer_mac", null)?.trim().orEmpty()
        return mac to prefs.getString("printer_name", null)?.trim().orEmpty().ifBlank { mac }
    }

    private fun missingPermissions(): Array<String> {
        val needed =
            if (Build.VERSION.SDK_INT >= 31) {
                arrayOf("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION")
            } else {
                arrayOf("android.permission.ACCESS_FINE_LOCATION")
            }
        return needed.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
    }
}
