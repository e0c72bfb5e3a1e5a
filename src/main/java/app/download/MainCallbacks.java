/*
 * One callback object serves several activity hooks, with kind chosen at construction selecting
 * the branch of onActivityResult. The branches cover a printer-sync notice (1), file chooser
 * results (7), a picked contact (0), camera permission results (5 and 6), and scan results for
 * every other kind. The same class also handles pull-to-refresh, the scroll-up check and window
 * insets, none of which read kind. Results go back through activity fields: filePathCallback,
 * pendingPermissionRequest, and the pickedContact and scanResult holders, whose latches wake a
 * waiting thread.
 */
package app.download;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import co.id.lorrivik.wilkonter.MainActivity;
import co.id.lorrivik.wilkonter.R;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Intrinsics;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.journeyapps.barcodescanner.ScanIntentResult;

public final class MainCallbacks implements ActivityResultCallback, OnApplyWindowInsetsListener, SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback {
   /**
    * Kind selects which branch of onActivityResult runs; the other interface methods ignore it.
    */
   public final int kind;
   public final MainActivity activity;

   public MainCallbacks(MainActivity activity, int i) {
      this.kind = i;
      this.activity = activity;
   }

   @Override // androidx.activity.result.ActivityResultCallback
   public void onActivityResult(Object obj) {
      switch(this.kind) {
         case 1:
            ActivityResult activityResult = (ActivityResult) obj;
            Intrinsics.checkNotNullParameter(activityResult, "it");
            WebView webView = this.activity.webView;
            if (webView != null) {
               // The result itself is ignored. Whatever the launched screen returns, the page is
               // told to resync, and no script result is needed.
               webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('wilkonter-native-printer-sync'));", null);
            }
            break;
         case 7:
            ActivityResult activityResult2 = (ActivityResult) obj;
            Intrinsics.checkNotNullParameter(activityResult2, "result");
            ValueCallback valueCallback = this.activity.filePathCallback;
            // The field is cleared before delivery so a later chooser in ChromeClient cannot
            // answer the same callback a second time.
            this.activity.filePathCallback = null;
            if (valueCallback != null) {
               // Minus one is Activity.RESULT_OK. Any other code, cancel included, delivers null.
               if (activityResult2.getResultCode() == -1) {
                  Uri[] uriArr = null;
                  Intent intent = activityResult2.getData();
                  if (intent != null) {
                     // A multiple pick arrives as ClipData; for example, three files give a
                     // three-element array. A single pick arrives as the intent data. With
                     // neither, the array stays null.
                     if (intent.getClipData() != null) {
                        ClipData clipData = intent.getClipData();
                        Intrinsics.checkNotNull(clipData);
                        int size = clipData.getItemCount();
                        Uri[] uriArr2 = new Uri[size];
                        for(int index = 0; index < size; ++index) {
                           ClipData clipData2 = intent.getClipData();
                           Intrinsics.checkNotNull(clipData2);
                           uriArr2[index] = clipData2.getItemAt(index).getUri();
                        }
                        uriArr = uriArr2;
                     } else if (intent.getData() != null) {
                        Uri data = intent.getData();
                        Intrinsics.checkNotNull(data);
                        uriArr = new Uri[]{data};
                     }
                  }
                  // The array may still be null when OK came back without data.
                  valueCallback.onReceiveValue(uriArr);
               } else {
                  valueCallback.onReceiveValue(null);
               }
            }
            break;
         case 0:
            // The value is stored as received, null included.
            Uri uri = (Uri) obj;
            // The value is stored before the latch is released, so a thread waiting on
            // contactLatch always sees it set.
            this.activity.pickedContact.set(uri);
            CountDownLatch countDownLatch = this.activity.contactLatch;
            if (countDownLatch != null) {
               // The latch is null when no thread is waiting, and then nothing is released.
               countDownLatch.countDown();
            }
            break;
         case 5:
            Map results = (Map) obj;
            Intrinsics.checkNotNullParameter(results, "results");
            // Only the CAMERA entry decides the outcome. A missing entry reads as null, which is
            // not TRUE, so it counts as a denial.
            if (Intrinsics.areEqual(results.get("android.permission.CAMERA"), Boolean.TRUE)) {
               PermissionRequest permissionRequest = this.activity.pendingPermissionRequest;
               if (permissionRequest != null) {
                  // Every resource the page asked for is granted, not only the camera. The pending
                  // request is then cleared so it is answered once.
                  permissionRequest.grant(permissionRequest.getResources());
                  this.activity.pendingPermissionRequest = null;
                  return;
               }
               return;
            }
            PermissionRequest permissionRequest2 = this.activity.pendingPermissionRequest;
            if (permissionRequest2 != null) {
               permissionRequest2.deny();
               this.activity.pendingPermissionRequest = null;
               break;
            }
            break;
         case 6:
            // A single-permission result: true grants the page request, false denies it and shows
            // a short toast.
            boolean booleanValue = ((Boolean) obj).booleanValue();
            PermissionRequest permissionRequest3 = this.activity.pendingPermissionRequest;
            if (permissionRequest3 != null) {
               if (booleanValue) {
                  permissionRequest3.grant(permissionRequest3.getResources());
               } else {
                  permissionRequest3.deny();
                  Toast.makeText(this.activity, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
               }
               this.activity.pendingPermissionRequest = null;
               return;
            }
            return;
         // Every kind not listed above, such as 2, 3 or 4, lands here and is cast to the scan result.
         default:
            ScanIntentResult scanIntentResult = (ScanIntentResult) obj;
            // The scanned contents are stored as given, null included, before the latch wakes the
            // waiting thread.
            this.activity.scanResult.set(scanIntentResult.getContents());
            CountDownLatch countDownLatch2 = this.activity.scanLatch;
            if (countDownLatch2 != null) {
               countDownLatch2.countDown();
            }
            break;
      }
   }

   /** Kind 3: pull to refresh reloads the page. */
   @Override
   public void onRefresh() {
      WebView webView = this.activity.webView;
      if (webView != null) {
         // The spinner this starts is stopped later, by onPageFinished or by progress reaching
         // 100.
         webView.reload();
      }
   }

   /** Kind 4: the refresh gesture only starts while the page is at its top. */
   @Override
   public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
      WebView webView = this.activity.webView;
      // Any scroll offset above 0 returns true, which blocks the refresh gesture. With no webView
      // this returns false, so the gesture is allowed.
      return webView != null && webView.getScrollY() > 0;
   }

   @Override // androidx.core.view.OnApplyWindowInsetsListener
   public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
      Intrinsics.checkNotNullParameter(view, "<unused var>");
      // Masks 1, 128 and 2 are WindowInsetsCompat.Type statusBars, displayCutout and
      // navigationBars.
      Insets statusBarInsets = windowInsetsCompat.getInsets(1);
      Intrinsics.checkNotNullExpressionValue(statusBarInsets, "getInsets(...)");
      Insets cutoutInsets = windowInsetsCompat.getInsets(128);
      Intrinsics.checkNotNullExpressionValue(cutoutInsets, "getInsets(...)");
      Insets navigationBarInsets = windowInsetsCompat.getInsets(2);
      Intrinsics.checkNotNullExpressionValue(navigationBarInsets, "getInsets(...)");
      // The top inset is the larger of status bar and cutout. For example, a 24 px status bar with
      // an 80 px cutout gives 80.
      this.activity.safeAreaTop = Math.max(statusBarInsets.top, cutoutInsets.top);
      this.activity.safeAreaBottom = navigationBarInsets.bottom;
      ProgressBar progressBar = this.activity.progressBar;
      if (progressBar != null) {
         // Only the top padding changes, so the progress bar sits below the status bar or cutout.
         progressBar.setPadding(progressBar.getPaddingLeft(), this.activity.safeAreaTop, progressBar.getPaddingRight(), progressBar.getPaddingBottom());
         // Injection waits until the webView exists; later inset changes repeat it.
         if (this.activity.webView != null) {
            this.activity.injectSafeAreaInsets(false);
         }
         // Insets are returned unchanged rather than consumed.
         return windowInsetsCompat;
      }
      Intrinsics.throwUninitializedPropertyAccessException("progressBar");
      throw null;
   }
}
