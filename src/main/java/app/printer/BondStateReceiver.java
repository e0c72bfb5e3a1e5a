package app.printer;

import B2.X_2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;

public final class BondStateReceiver
        extends BroadcastReceiver {
    public final int kind;
    public final Object callback;
    public Object dev;

    public BondStateReceiver(A.k_2 callback) {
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

                Object parcelableExtra = Build.VERSION.SDK_INT >= 33
                        ? DeviceIntents.getDevice(intent)
                        : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothDevice bl = (BluetoothDevice) parcelableExtra;
                if (bl == null) {
                    return;
                }
                if (A2.i.B0(bl.getAddress(), ((BluetoothDevice) this.dev).getAddress())) {
                    int state = bl.getBondState();
                    B2.e_2 continuation = (B2.e_2) this.callback;
                    // 10 = BOND_NONE, 12 = BOND_BONDED
                    if (state != 10) {
                        if (state == 12) {
                            ctx.getApplicationContext().unregisterReceiver(this);
                            if (B2.e_2.h.get(continuation) instanceof X_2) {
                                continuation.h(Boolean.TRUE);
                            }
                        }
                    } else {
                        ctx.getApplicationContext().unregisterReceiver(this);
                        if (B2.e_2.h.get(continuation) instanceof X_2) {
                            continuation.h(Boolean.FALSE);
                        }
                    }
                }
                return;
            }
            default: {
                // Google Play services package changed: reset state and close the dialog
                Uri data = intent.getData();
                if ("com.google.android.gms".equals(data != null ? data.getSchemeSpecificPart() : null)) {
                    A.k_2 updateCallback = (A.k_2) this.callback;
                    J0.l_2 manager = (J0.l_2) ((A.c_2) updateCallback.h).d;
                    manager.h.set(null);
                    Handler handler = manager.l.n;
                    handler.sendMessage(handler.obtainMessage(3));
                    Dialog dialog = (AlertDialog) updateCallback.g;
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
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

    public BondStateReceiver(BluetoothDevice dev, B2.e_2 continuation) {
        super();
        this.kind = 0;
        this.dev = dev;
        this.callback = continuation;
    }
}
