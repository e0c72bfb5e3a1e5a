/*
 * Coroutine body that opens an RFCOMM connection from the shared BluetoothPrinter to the device at
 * a given address. It first drops any existing connection, then checks that an adapter exists and
 * is enabled, and builds a socket for the printer's serial UUID. Only after the connect succeeds
 * does it store the socket and address on the printer. Any throwable is caught and returned as a
 * failed result rather than thrown, so callers must unwrap the boxed value.
 */
package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ConnectDeviceContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final BluetoothPrinter printManager;
    public final String address;
    public Object scope;

    /**
     * create makes a fresh copy bound to the scope and completion, and the copy is run at once.
     * The body has no suspension point, so its boxed result is returned directly.
     */
    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object coroutineScope, Object continuation) {
        final ConnectDeviceContinuation continuation2 = (ConnectDeviceContinuation) create(coroutineScope, (Continuation) continuation);
        return continuation2.invokeSuspend(Unit.INSTANCE);
    }

    public ConnectDeviceContinuation(BluetoothPrinter printManager, String str, Continuation continuation) {
        super(2, continuation);
        this.printManager = printManager;
        this.address = str;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        ConnectDeviceContinuation continuation = this;
        Object outcome;
        try {
            // Disconnecting first means a failed attempt leaves the printer with no connection
            // rather than the old one.
            continuation.printManager.disconnect();
            BluetoothAdapter adapter = continuation.printManager.getBluetoothAdapter();
            if (adapter == null) {
                throw new IllegalStateException("Bluetooth tidak tersedia di perangkat ini.");
            }
            if (!adapter.isEnabled()) {
                throw new IllegalStateException("Bluetooth belum aktif. Nyalakan Bluetooth terlebih dahulu.");
            }
            String str = continuation.address;
            BluetoothPrinter printManager = continuation.printManager;

            // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
            // catch below turns that into a failure.
            BluetoothDevice device = adapter.getRemoteDevice(str);
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(printManager.serialUuid);
            // Discovery is cancelled before connecting because an ongoing scan slows down or
            // disrupts RFCOMM connects.
            adapter.cancelDiscovery();
            printManager.connectOrClose(socket);
            // socket and connectedAddress are set only after connectOrClose returns, so a failed
            // connect leaves them as disconnect left them.
            printManager.socket = socket;
            printManager.connectedAddress = str;
            outcome = Unit.INSTANCE;
        } catch (Throwable th) {
            outcome = ResultKt.createFailure(th);
        }
        return results.Result.box(outcome);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation completion) {
        final ConnectDeviceContinuation continuation = new ConnectDeviceContinuation(printManager, this.address, completion);
        continuation.scope = obj;
        return continuation;
    }
}
