/*
 * Saves a printer choice only after a name lookup for its MAC succeeds. A failed lookup saves
 * nothing and only shows the error.
 */
package app.printer

import android.view.View
import android.widget.Toast
import co.id.lorrivik.wilkonter.R
import co.id.lorrivik.wilkonter.print.PrinterSettingsActivity

internal suspend fun PrinterSettingsActivity.savePrinterJob(mac: String, name: String) {
    val verify = printManager.lookupName(mac)
    searchProgress.visibility = View.GONE
    verify.onSuccess {
        preferences.sharedPreferences.edit()
            .putString("printer_mac", mac)
            .putString("printer_name", name)
            .putBoolean("printer_locked", true)
            .apply()
        preferences.setSetupLocked(true)
        Toast.makeText(this@savePrinterJob, getString(R.string.save_printer_success, name), Toast.LENGTH_SHORT).show()
        // The uppercased MAC is the key removed, so entries stored under another letter case stay
        // in foundDevices.
        foundDevices.remove(mac.uppercase())
        updateUi()
    }.onFailure {
        Toast.makeText(this@savePrinterJob, it.message ?: getString(R.string.print_failed), Toast.LENGTH_LONG).show()
    }
}
