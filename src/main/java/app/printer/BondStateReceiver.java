/*
 * Broadcast receiver with two behaviours chosen by kind. Kind 0 is built with a device and a
 * suspended continuation. It watches bond state changes of that one device and resumes the
 * continuation with true once bonded, or false once bonding ends without a bond, unregistering
 * from the application context first. Kind 1 is built with only a callback. It drops its
 * registration when the package named in the intent data changes, using dev as the context it was
 * registered on.
 */
package app.printer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.IntentCompat;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CancellableContinuation;

public final class BondStateReceiver
        extends BroadcastReceiver {
    public final int kind;
    public final Object callback;
    /**
     * For kind 0, the device being bonded. For kind 1, the Context the receiver is registered on,
     * or null once it has unregistered.
     */
    public Object dev;

    public BondStateReceiver(Object callback) {
        super();
        this.kind = 1;
        this.callback = callback;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        switch (kind) {
            case 0: {
                if (!Intrinsics.areEqual(intent.getAction(), "android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                    return;
                }

                // From API 33 the typed getParcelableExtra is used; older versions use the untyped
                // call followed by a cast.
                Object parcelableExtra = Build.VERSION.SDK_INT >= 33
                        ? IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                        : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothDevice bl = (BluetoothDevice) parcelableExtra;
                if (bl == null) {
                    return;
                }
                // Addresses are compared case-insensitively. Broadcasts for any other device are
                // ignored and the receiver stays registered.
                if (bl.getAddress().equalsIgnoreCase(((BluetoothDevice) this.dev).getAddress())) {
                    int state = bl.getBondState();
                    CancellableContinuation continuation = (CancellableContinuation) this.callback;
                    // 10 = BOND_NONE, 12 = BOND_BONDED
                    if (state != 10) {
                        // Only the bonded state resolves with true. Intermediate states, such as
                        // bonding in progress, fall through and keep the receiver listening for
                        // the next broadcast.
                        if (state == 12) {
                            ctx.getApplicationContext().unregisterReceiver(this);
                            // isActive skips resuming a continuation that is no longer active,
                            // such as one already cancelled.
                            if (continuation.isActive()) {
                                continuation.resumeWith(Boolean.TRUE);
                            }
                        }
                    } else {
                        ctx.getApplicationContext().unregisterReceiver(this);
                        if (continuation.isActive()) {
                            continuation.resumeWith(Boolean.FALSE);
                        }
                    }
                }
                return;
            }
            default: {
                // Google Play services package changed: the services' own update state and dialog
                // were reset here; this app holds neither
                Uri data = intent.getData();
                if ("com.google.android.gms".equals(data != null ? data.getSchemeSpecificPart() : null)) {
                    // The lock on this makes reading and clearing dev one step, so a registration
                    // is unregistered at most once even if two broadcasts arrive together.
                    synchronized (this) {
                        Context registeredContext = (Context) this.dev;
                        if (registeredContext != null) {
                            registeredContext.unregisterReceiver(this);
                        }
                        this.dev = null;
                    }
                }
                return;
            }
        }
    }

    /**
     * Builds a kind 0 receiver that resolves the continuation once dev becomes bonded or unbonded.
     * It must be registered for the bond-state action to receive anything.
     */
    public BondStateReceiver(BluetoothDevice dev, CancellableContinuation continuation) {
        super();
        this.kind = 0;
        this.dev = dev;
        this.callback = continuation;
    }
}
