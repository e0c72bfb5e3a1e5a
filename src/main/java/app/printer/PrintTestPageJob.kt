/*
 * Runs the test print through printManager and hides the search progress whichever way it ends.
 */
package app.printer

import android.view.View
import android.widget.Toast
import co.id.lorrivik.wilkonter.R
import co.id.lorrivik.wilkonter.print.PrinterSettingsActivity

/** Prints the test page and reports whether it was sent. */
internal suspend fun PrinterSettingsActivity.printTestPageJob() {
    val result = printManager.printTestPage()
    // The progress is hidden before either toast; failures show the exception message, or
    // print_failed when it has none.
    searchProgress.visibility = View.GONE
    result.onSuccess {
        Toast.makeText(this@printTestPageJob, R.string.print_sent, Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(this@printTestPageJob, it.message ?: getString(R.string.print_failed), Toast.LENGTH_LONG).show()
    }
}
