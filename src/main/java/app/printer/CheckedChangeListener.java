/*
 * Reacts to the Bluetooth switch on the printer settings screen. Turning it on asks the activity
 * to enable Bluetooth. Turning it off stops any scan, stores the disabled preference, disconnects
 * the printer and refreshes the UI, in that order.
 */
package app.printer;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import app.util.AppUtils;

import co.id.lorrivik.wilkonter.print.PrinterSettingsActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    /**
     * Cast to PrinterSettingsActivity for kinds 0 and 1, so it must be that activity whenever one
     * of those kinds is used.
     */
    public final KeyEvent.Callback activity;

    public CheckedChangeListener(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.activity = callback;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (kind) {
            // Kinds 0 and 1 share the same handling.
            case 0:
            case 1: {
                PrinterSettingsActivity printerSettingsActivity = (PrinterSettingsActivity) this.activity;
                if (isChecked) {
                    printerSettingsActivity.enableBluetooth();
                    return;
                }
                printerSettingsActivity.stopScan();
                AppUtils appUtils = printerSettingsActivity.preferences;
                appUtils.setBluetoothEnabled(false);
                BluetoothPrinter printManager = printerSettingsActivity.printManager;
                printManager.disconnect();
                printerSettingsActivity.updateUi();
                return;
            }
            default: {
                // forwarded the change to a Material chip's internal listener; no view of this app
                // is a chip
                return;
            }
        }
    }
}
