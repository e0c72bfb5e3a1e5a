/*
 * Resume state for the suspending selectPrinter call on BluetoothPrinter. Resuming saves the
 * result, sets the sign bit of label and re-enters selectPrinter with itself as the continuation.
 * A suspension marker passes through unchanged, and any other value is wrapped by
 * results.Result.box.
 */
package app.printer;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ScanStepContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final BluetoothPrinter printManager;

    public ScanStepContinuation(BluetoothPrinter printManager, ContinuationImpl continuation) {
        super(continuation);
        this.printManager = printManager;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks the call as resumed
        this.label |= Integer.MIN_VALUE;
        Object objSelectPrinter = printManager.selectPrinter(null, this);
        return objSelectPrinter == CoroutineSingletons.COROUTINE_SUSPENDED ? objSelectPrinter : results.Result.box(objSelectPrinter);
    }
}
