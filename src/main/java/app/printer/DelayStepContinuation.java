/*
 * Resume state for the suspending ensureBonded call. On resume it saves the result, sets the sign
 * bit of label and re-enters ensureBonded with itself as the continuation, returning whatever that
 * call returns, suspension marker included.
 */
package app.printer;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class DelayStepContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final BluetoothPrinter printManager;

    public DelayStepContinuation(BluetoothPrinter printManager, ContinuationImpl continuation) {
        super(continuation);
        this.printManager = printManager;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks the call as resumed
        this.label |= Integer.MIN_VALUE;
        return printManager.ensureBonded(null, 0L, this);
    }
}
