/*
 * Makes sure the device at the given address is bonded and wraps every failure in a Result.
 * Bluetooth must exist and be switched on, discovery is cancelled first, and a device that is
 * already bonded skips ensureBonded entirely.
 */
package app.printer

import android.bluetooth.BluetoothDevice

internal suspend fun BluetoothPrinter.pairDevice(address: String): Result<Unit> = runCatching {
        val adapter = getBluetoothAdapter() ?: throw IllegalStateException("Bluetooth tidak tersedia di perangkat ini.")
        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth belum aktif. Nyalakan Bluetooth terlebih dahulu.")

        adapter.cancelDiscovery()

        val device = adapter.getRemoteDevice(address)
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            val bonded = ensureBonded(device, 45_000L)
            if (!bonded) {
                throw IllegalStateException("Pairing gagal atau dibatalkan.")
            }
        }
    }
