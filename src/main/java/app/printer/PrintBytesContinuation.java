/*
 * Resume state for the suspending writeWithRetry call on BluetoothPrinter. It has public fields
 * for the printer, text, byte payload, a Ref holder, and the chunk index, length and offset.
 * Resuming saves the result, sets label's sign bit and re-enters writeWithRetry with itself as the
 * continuation.
 */
package app.printer;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class PrintBytesContinuation extends ContinuationImpl {
    public BluetoothPrinter printer;
    public String text;
    public byte[] payload;
    public Ref.ObjectRef ref;
    public int chunkIndex;
    public int length;
    public int offset;
    public Object result;
    public int label;
    public final BluetoothPrinter printManager;

    public PrintBytesContinuation(BluetoothPrinter printManager, ContinuationImpl continuation) {
        super(continuation);
        this.printManager = printManager;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks the call as resumed
        this.label |= Integer.MIN_VALUE;
        return printManager.writeWithRetry(null, null, this);
    }
}
