/*
 * Suspends until Android's bond-state broadcast reports that the given device has finished
 * bonding, returning true for BOND_BONDED and false for BOND_NONE. The receiver is registered on
 * the application context before createBond is called, so a state change that arrives right after
 * the request is still seen. The receiver is removed on a final state, on coroutine cancellation,
 * or when createBond refuses to start.
 */
package app.printer

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun BluetoothPrinter.bondDevice(device: BluetoothDevice): Boolean = suspendCancellableCoroutine { cont ->
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                val changedDevice = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
                // Only broadcasts for this device count, and addresses match regardless of letter
                // case.
                if (!changedDevice.address.equals(device.address, ignoreCase = true)) return

                // A missing state extra becomes ERROR, which matches neither final state and is
                // ignored.
                val newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)

                // Intermediate states such as BOND_BONDING keep the receiver waiting; for example,
                // BONDING followed by BONDED resumes with true.
                if (newState == BluetoothDevice.BOND_BONDED || newState == BluetoothDevice.BOND_NONE) {
                    context?.applicationContext?.unregisterReceiver(this)
                    if (cont.isActive) {
                        cont.resume(newState == BluetoothDevice.BOND_BONDED)
                    }
                }
            }
        }

        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(context.applicationContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } else {
            context.applicationContext.registerReceiver(receiver, filter)
        }

        cont.invokeOnCancellation {
            try {
                context.applicationContext.unregisterReceiver(receiver)
            } catch (_: Throwable) {
            }
        }

        val started = device.createBond()
        if (!started) {
            // Bonding could not be started; report the device's current bond state instead
            try {
                context.applicationContext.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
            }
            if (cont.isActive) {
                // A device that was already bonded still yields true here.
                cont.resume(device.bondState == BluetoothDevice.BOND_BONDED)
            }
        }
    }
