/*
 * Cleanup callback that unregisters a bond-state receiver from the printer's application context
 * whenever it is invoked, ignoring the cause argument. An IllegalArgumentException from a receiver
 * already removed is swallowed, so running it after the receiver has unregistered itself does no
 * harm.
 */
package app.printer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UnregisterReceiverOnFailure implements Function1 {
    public final BluetoothPrinter printManager;
    public final BondStateReceiver receiver;

    public UnregisterReceiverOnFailure(BluetoothPrinter printManager, BondStateReceiver bondStateReceiver) {
        this.printManager = printManager;
        this.receiver = bondStateReceiver;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object cause) {
        try {
            // Uses the application context, the same one the receiver unregisters itself from on a
            // final bond state, so both paths target a single registration.
            this.printManager.context.getApplicationContext().unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException unused) {
            // receiver was already unregistered
        }
        return Unit.INSTANCE;
    }
}
