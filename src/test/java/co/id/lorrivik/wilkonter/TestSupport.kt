package co.id.lorrivik.wilkonter

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import app.printer2.WebAppBridge
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import java.util.concurrent.FutureTask

/** Keeps every script and every URL the app hands a WebView (Robolectric's shadow keeps only the last). */
@Implements(WebView::class)
class WebViewLog : ShadowWebView() {
    /**
     * Each script is kept with its callback, which may be null.
     */
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()
    val loads = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
        // Still calls super so Robolectric's own lastEvaluatedJavascript keeps working for tests
        // that read it.
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    public override fun loadUrl(url: String) {
        loads += url
        super.loadUrl(url)
    }
}

/**
 * A null intent starts the activity without extras.
 */
fun start(intent: Intent? = null): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * The cast fails unless Robolectric is set to use WebViewLog as the WebView shadow.
 */
val MainActivity.log get() = Shadow.extract<WebViewLog>(webView)
val MainActivity.scripts get() = log.scripts.map { it.first }
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("WilKonterAndroid") as WebAppBridge

/** Answers the activity's pending runtime-permission request as the system dialog does; gives the names asked. */
fun Activity.answerPermissions(grant: Boolean): List<String> {
    // Drains every started activity and keeps the last permission request; last throws
    // NoSuchElementException if none was asked.
    val asked = generateSequence { shadowOf(this).nextStartedActivityForResult?.intent }.last { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
    val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    val results = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (grant) 0 else -1 })
    shadowOf(this).receiveResult(asked, Activity.RESULT_OK, results)
    return names.toList()
}

/**
 * With millis 0 it still runs every task already due on the main looper.
 */
fun idleMain(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs block on another thread, as the page's bridge calls arrive, while the main looper and meanwhile run. */
fun <T> onJsThread(block: () -> T, meanwhile: () -> Unit = {}): T {
    val task = FutureTask(block)
    Thread(task).start()
    // Polls every 5 ms; a block that never returns hangs the test.
    while (!task.isDone) {
        idleMain()
        meanwhile()
        Thread.sleep(5)
    }
    idleMain() // what the call posted to the main thread
    meanwhile()
    // get rethrows any exception from block wrapped in ExecutionException.
    return task.get()
}
