/*
 * A WebChromeClient that forwards WebView events to the activity. Page permission requests go to
 * the UI thread. Load progress drives the progress bar and ends the pull-to-refresh spinner. File
 * inputs open a system chooser whose result returns through activity.filePathCallback, which
 * MainCallbacks kind 7 answers after fileChooserLauncher finishes.
 */
package app.download;

import android.content.Intent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.id.lorrivik.wilkonter.MainActivity;
import co.id.lorrivik.wilkonter.R;

import kotlin.jvm.internal.Intrinsics;

import task.RunnableTask;

public final class ChromeClient extends WebChromeClient {
   public final MainActivity activity;

   public ChromeClient(MainActivity activity) {
      this.activity = activity;
   }

   @Override // android.webkit.WebChromeClient
   public final void onPermissionRequest(PermissionRequest request) {
      Intrinsics.checkNotNullParameter(request, "request");
      // The request is handed to a task that runs through runOnUiThread, which runs at once if
      // already on the UI thread and posts otherwise.
      this.activity.runOnUiThread(new RunnableTask(request, 10, this.activity));
   }

   @Override // android.webkit.WebChromeClient
   public final void onProgressChanged(WebView view, int i) {
      View view1 = this.activity.progressBar;
      if (view1 != null) {
         // The bar shows only for progress 1 to 99; 0 and 100 both hide it. For example, 45 shows
         // it at 45 and 100 hides it.
         int visibility = (i >= 1 && i < 100) ? View.VISIBLE : View.GONE;
         view1.setVisibility(visibility);

         ProgressBar progressBar = this.activity.progressBar;
         if (progressBar != null) {
            progressBar.setProgress(i);
         } else {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
         }

         // A full load also stops the refresh spinner started by a pull gesture.
         if (i == 100) {
            SwipeRefreshLayout swipeRefreshLayout = this.activity.swipeRefresh;
            if (swipeRefreshLayout != null) {
               swipeRefreshLayout.setRefreshing(false);
            } else {
               Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
               throw null;
            }
         }
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("progressBar");
         throw null;
      }
   }

   @Override // android.webkit.WebChromeClient
   public final boolean onShowFileChooser(WebView webView, android.webkit.ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
      MainActivity activity = this.activity;

      // An earlier chooser still waiting is answered with null as cancelled, so the WebView is not
      // left holding an unanswered request when it is replaced.
      ValueCallback previousCallback = activity.filePathCallback;
      if (previousCallback != null) {
         previousCallback.onReceiveValue(null);
      }

      // Stored before launching so the result handler can find and deliver to it.
      activity.filePathCallback = filePathCallback;

      // Without parameters or their intent, a fallback asks for any openable file of any MIME type
      // and allows several to be picked.
      Intent createIntent = fileChooserParams != null ? fileChooserParams.createIntent() : null;
      if (createIntent == null) {
         createIntent = new Intent(Intent.ACTION_GET_CONTENT);
         createIntent.setType("*/*");
         createIntent.addCategory(Intent.CATEGORY_OPENABLE);
         createIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      }

      String chooserTitle = activity.getString(R.string.file_chooser_title);
      Intent createChooser = Intent.createChooser(createIntent, chooserTitle);
      Intrinsics.checkNotNullExpressionValue(createChooser, "createChooser(...)");

      activity.fileChooserLauncher.launch(createChooser);
      // Returning true tells the WebView the chooser is shown and the callback will be answered
      // later.
      return true;
   }
}
