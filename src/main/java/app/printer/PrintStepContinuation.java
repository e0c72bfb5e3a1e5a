/*
 * Resume state for the suspending connect call on BluetoothPrinter. Resuming stores the result,
 * sets label's sign bit and re-enters connect with itself as the continuation. A suspension marker
 * is returned as is, and any other value is wrapped by results.Result.box.
 */
package app.printer;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PrintStepContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final BluetoothPrinter printManager;

    public PrintStepContinuation(BluetoothPrinter printManager, ContinuationImpl continuation) {
        super(continuation);
        this.printManager = printManager;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks the call as resumed
        this.label |= Integer.MIN_VALUE;
        Object objConnect = printManager.connect(null, this);
        return objConnect == CoroutineSingletons.COROUTINE_SUSPENDED ? objConnect : results.Result.box(objConnect);
    }
}
