/*
 * Performs one action on the bridge's MainActivity, picked by taskType. Types 0 and 2 open the
 * printer settings screen through the activity's printerSettingsLauncher. Type 1 runs a script in
 * the WebView that sets up audio, and any other value opens the system Bluetooth settings.
 */
package app.printer2;

import android.content.Intent;
import android.webkit.WebView;

import co.id.lorrivik.wilkonter.MainActivity;
import co.id.lorrivik.wilkonter.print.PrinterSettingsActivity;

public final class MainActionTask implements Runnable {

    public final int taskType;
    public final WebAppBridge bridge;

    public MainActionTask(WebAppBridge bridge, int taskType) {
        this.taskType = taskType;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        if (this.taskType == 0 || this.taskType == 2) {
            MainActivity activity = this.bridge.activity;
            Intent printerSettings = new Intent(activity, PrinterSettingsActivity.class);
            activity.printerSettingsLauncher.launch(printerSettings);
        } else {
            int taskType = this.taskType;
            if (taskType == 1) {
                WebView webView = this.bridge.activity.webView;
                // A null webView skips the script silently.
                if (webView != null) {
                    // Creates or resumes the page's shared Web Audio context
                    String script = "(function() {\n  try {\n    var Ctx = window.AudioContext || window.webkitAudioContext;\n    if (!Ctx) {\n      return false;\n    }\n    if (!window.__wilkonterAudioCtx) {\n      window.__wilkonterAudioCtx = new Ctx();\n    }\n    var ctx = window.__wilkonterAudioCtx;\n    if (ctx.state === 'suspended' && ctx.resume) {\n      ctx.resume();\n    }\n    window.__wilkonterAudioUnlocked = ctx.state === 'running';\n    return window.__wilkonterAudioUnlocked;\n  } catch (e) {\n    return false;\n  }\n})();";
                    // No callback is passed, so the script's boolean result is dropped. The window
                    // flags it sets stay readable by the page's own code.
                    webView.evaluateJavascript(script, null);
                }
            } else {
                // The Bluetooth screen is opened with a plain startActivity, unlike the printer
                // settings path above.
                Intent bluetoothSettings = new Intent("android.settings.BLUETOOTH_SETTINGS");
                this.bridge.activity.startActivity(bluetoothSettings);
            }
        }
    }
}
