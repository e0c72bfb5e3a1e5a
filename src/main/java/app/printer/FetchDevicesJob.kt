/*
 * Disconnects first, then returns the name lookup result for the address unchanged.
 */
package app.printer

internal suspend fun BluetoothPrinter.fetchDevices(address: String): Result<String?> {
        disconnect()
        return lookupName(address)
    }
