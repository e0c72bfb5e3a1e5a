package app.printer

import android.view.View
import android.widget.Toast
import co.id.lorrivik.wilkonter.R
import co.id.lorrivik.wilkonter.print.PrinterSettingsActivity

internal suspend fun PrinterSettingsActivity.resetPrinterJob() {
    // Despite the name, this only prints a test page and reports whether it was sent.
    val result = printManager.printTestPage()
    searchProgress.visibility = View.GONE
    result.onSuccess {
        Toast.makeText(this@resetPrinterJob, R.string.print_sent, Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(this@resetPrinterJob, it.message ?: getString(R.string.print_failed), Toast.LENGTH_LONG).show()
    }
}
