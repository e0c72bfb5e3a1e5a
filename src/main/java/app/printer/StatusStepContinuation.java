/*
 * Resume state for the suspending printTestPage call on BluetoothPrinter. Resuming saves the
 * result, sets the sign bit of label and calls printTestPage again with itself. A suspension
 * marker passes through unchanged, and any other value is wrapped by results.Result.box.
 */
package app.printer;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StatusStepContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final BluetoothPrinter printManager;

    public StatusStepContinuation(BluetoothPrinter printManager, ContinuationImpl continuation) {
        super(continuation);
        this.printManager = printManager;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks the call as resumed
        this.label |= Integer.MIN_VALUE;
        Object objPrintTestPage = printManager.printTestPage(this);
        return objPrintTestPage == CoroutineSingletons.COROUTINE_SUSPENDED ? objPrintTestPage : results.Result.box(objPrintTestPage);
    }
}
