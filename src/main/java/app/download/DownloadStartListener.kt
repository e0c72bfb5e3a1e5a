/*
 * Turns a download request from web content into a system DownloadManager job saved to the public
 * Downloads folder. The request carries the page's user agent and any stored cookies. On success
 * an info message is shown; any exception shows a short toast instead.
 */
package app.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast
import app.util.AppUtils
import co.id.lorrivik.wilkonter.MainActivity
import co.id.lorrivik.wilkonter.R

/** Handles file downloads requested from web content. */
class DownloadStartListener(private val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long,
    ) {
        val context: Context = activity
        try {
            // The name is guessed from the URL, the Content-Disposition header and the MIME type,
            // and is then reused as title, description and saved file name.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request =
                DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimeType)
                    addRequestHeader("User-Agent", userAgent)
                    // Passes on the WebView's cookies for this URL so a download that needs the
                    // page's session gets it; no header is added when none are stored.
                    val cookie = CookieManager.getInstance().getCookie(url)
                    if (cookie != null) {
                        addRequestHeader("cookie", cookie)
                    }
                    setDescription(fileName)
                    setTitle(fileName)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(true)
                }
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            AppUtils.showMessage(
                context,
                context.getString(R.string.download_title),
                context.getString(R.string.download_success),
                "info",
                null,
            )
        } catch (e: Exception) {
            // Any exception from building or enqueueing the request lands here, so the success
            // message is never shown for a failed download.
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
