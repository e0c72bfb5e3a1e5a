/*
 * A Runnable with two jobs chosen by kind. Kind 0 hides the splash overlay, and any other kind
 * starts the contact picker.
 */
package app.download;

import android.view.View;

import co.id.lorrivik.wilkonter.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SplashHider implements Runnable {
   public final int kind;
   public final MainActivity activity;

   public SplashHider(MainActivity activity, int i) {
      this.kind = i;
      this.activity = activity;
   }

   @Override // java.lang.Runnable
   public final void run() {
      switch(this.kind) {
         case 0:
            View view = this.activity.splashOverlay;
            if (view != null) {
               view.setVisibility(View.GONE);
               View view2 = this.activity.splashOverlay;
               if (view2 != null) {
                  // Alpha goes back to fully opaque after hiding, so the overlay is not left
                  // partly transparent if shown again.
                  view2.setAlpha(1.0F);
                  return;
               } else {
                  Intrinsics.throwUninitializedPropertyAccessException("splashOverlay");
                  throw null;
               }
            } else {
               Intrinsics.throwUninitializedPropertyAccessException("splashOverlay");
               throw null;
            }
         // Any kind other than 0 launches the activity's contact picker.
         default:
            // The picker's result reaches MainCallbacks kind 0, which stores it in pickedContact
            // and releases contactLatch.
            this.activity.contactLauncher.launch(null);
            break;
      }
   }
}
