package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class ConnectDeviceContinuation extends m2.g_2 implements Function2 {
    public final BluetoothPrinter printManager;
    public final String address;
    public Object scope;

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object coroutineScope, Object continuation) {
        final ConnectDeviceContinuation continuation2 = (ConnectDeviceContinuation) create(coroutineScope, (Continuation) continuation);
        return continuation2.invokeSuspend(Unit.INSTANCE);
    }

    public ConnectDeviceContinuation(BluetoothPrinter printManager, String str, Continuation continuation) {
        super(continuation);
        this.printManager = printManager;
        this.address = str;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        i2.e_2.b0(result);
        ConnectDeviceContinuation continuation = this;
        Object outcome;
        try {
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

            BluetoothDevice device = adapter.getRemoteDevice(str);
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(printManager.serialUuid);
            adapter.cancelDiscovery();
            socket.connect();
            printManager.socket = socket;
            printManager.connectedAddress = str;
            outcome = Unit.INSTANCE;
        } catch (Throwable th) {
            outcome = i2.e_2.k(th);
        }
        return new i2.d_2(outcome);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation completion) {
        final ConnectDeviceContinuation continuation = new ConnectDeviceContinuation(printManager, this.address, completion);
        continuation.scope = obj;
        return continuation;
    }
}
