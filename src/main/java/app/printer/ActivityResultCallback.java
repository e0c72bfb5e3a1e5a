/*
 * Routes the two activity results that the printer settings screen requests back into that screen,
 * with kind choosing the branch. Kind 0 handles the answer to the Bluetooth enable request, and
 * any other kind handles the map of runtime permission grants. Both branches read and write the
 * activity's own fields (preferences, bluetoothSwitch, enableRequested, scanPending) and call back
 * into updateUi, startScan and enableBluetooth. The activity's flags therefore decide whether a
 * granted request goes on to start a scan.
 */
package app.printer;

import android.app.Activity;
import android.os.Build;
import android.widget.Toast;

import app.util.AppUtils;

import co.id.lorrivik.wilkonter.R;
import co.id.lorrivik.wilkonter.print.PrinterSettingsActivity;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import android.widget.Switch;

import androidx.activity.result.ActivityResult;

public final class ActivityResultCallback implements androidx.activity.result.ActivityResultCallback {
    /**
     * Selects the branch in onActivityResult. Kind 0 expects an ActivityResult, and any other
     * value expects a Map of permission names to Boolean grants, so the kind must match the
     * launcher it is registered with or the cast throws.
     */
    public final int kind;
    public final PrinterSettingsActivity activity;

    public ActivityResultCallback(PrinterSettingsActivity printerSettingsActivity, int kind) {
        this.kind = kind;
        this.activity = printerSettingsActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        PrinterSettingsActivity printerSettingsActivity = this.activity;
        switch (kind) {
            case 0: {
                // result of the request to turn Bluetooth on
                ActivityResult activityResult = (ActivityResult) result;
                // On RESULT_OK the saved preference, the UI and any pending scan are updated. Any
                // other code, such as the user cancelling, turns the switch back off and stores
                // false.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    AppUtils appUtils = printerSettingsActivity.preferences;
                    appUtils.setBluetoothEnabled(true);
                    printerSettingsActivity.updateUi();
                    // enableRequested is cleared before startScan, so a scan follows only the one
                    // enable request that set the flag.
                    if (printerSettingsActivity.enableRequested) {
                        printerSettingsActivity.enableRequested = false;
                        printerSettingsActivity.startScan();
                    }
                    return;
                }
                Switch bluetoothSwitch = printerSettingsActivity.bluetoothSwitch;
                bluetoothSwitch.setChecked(false);
                AppUtils appUtils2 = printerSettingsActivity.preferences;
                appUtils2.setBluetoothEnabled(false);
                Toast.makeText(printerSettingsActivity, R.string.bluetooth_required, Toast.LENGTH_SHORT).show();
                return;
            }
            default: {
                // results of the runtime permission request
                Map map = (Map) result;
                String[] permissions;
                // From API 31 the Bluetooth connect and scan permissions are checked along with
                // fine location; earlier versions check fine location only.
                if (Build.VERSION.SDK_INT >= 31) {
                    permissions = new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN",
                            "android.permission.ACCESS_FINE_LOCATION"};
                } else {
                    permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
                }
                for (String permission : permissions) {
                    // Only an explicit FALSE counts as denied, so a permission missing from the
                    // map (null) is passed over. The first denial unchecks the switch and returns,
                    // so neither a scan nor an enable runs.
                    if (Intrinsics.areEqual(map.get(permission), Boolean.FALSE)) {
                        Switch bluetoothSwitch = printerSettingsActivity.bluetoothSwitch;
                        bluetoothSwitch.setChecked(false);
                        Toast.makeText(printerSettingsActivity, R.string.bluetooth_permission_denied, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // With every checked permission granted, a waiting scan takes priority over
                // turning Bluetooth on.
                if (printerSettingsActivity.scanPending) {
                    printerSettingsActivity.scanPending = false;
                    printerSettingsActivity.startScan();
                } else {
                    printerSettingsActivity.enableBluetooth();
                }
                return;
            }
        }
    }
}
