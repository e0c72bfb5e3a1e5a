/*
 * Resume state for the suspending printText call on BluetoothPrinter. When resumed, it stores the
 * incoming result, sets the sign bit of label, and calls printText again with itself as the
 * continuation, so printText can continue from the step recorded in label.
 */
package app.printer;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectStepContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final BluetoothPrinter printManager;

    public ConnectStepContinuation(BluetoothPrinter printManager, ContinuationImpl continuation) {
        super(continuation);
        this.printManager = printManager;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // marks the call as resumed
        this.label |= Integer.MIN_VALUE;
        Object objPrintText = printManager.printText(null, null, this);
        // The suspension marker is passed back unchanged; any other value is wrapped by
        // results.Result.box.
        return objPrintText == CoroutineSingletons.COROUTINE_SUSPENDED ? objPrintText : results.Result.box(objPrintText);
    }
}
