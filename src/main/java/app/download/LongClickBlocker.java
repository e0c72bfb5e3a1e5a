/*
 * Consumes every long click by returning true, so no default long-press action runs.
 */
package app.download;

import android.view.View;

public final class LongClickBlocker implements View.OnLongClickListener {
   @Override // android.view.View.OnLongClickListener
   public final boolean onLongClick(View view) {
      return true;
   }
}
