/*
 * Selects the printer by MAC through printManager and connects to it only if that succeeds. A
 * failed selection hides the search progress and shows the error message, or the print_failed text
 * when there is none.
 */
package app.printer

import android.view.View
import android.widget.Toast
import co.id.lorrivik.wilkonter.R
import co.id.lorrivik.wilkonter.print.PrinterSettingsActivity

internal suspend fun PrinterSettingsActivity.connectPrinterJob(mac: String, name: String) {
    val selectResult = printManager.selectPrinter(mac)
    if (selectResult.isFailure) {
        searchProgress.visibility = View.GONE
        Toast.makeText(this@connectPrinterJob, selectResult.exceptionOrNull()?.message ?: getString(R.string.print_failed), Toast.LENGTH_LONG).show()
        return
    }

    connectDevice(mac, name, false)
}
