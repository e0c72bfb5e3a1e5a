/*
 * Orders Bluetooth devices by name, case-insensitively under the root locale. A device with no
 * name compares as the empty string, so it sorts ahead of every named device, and equal names
 * compare as 0.
 */
package app.printer;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;
import java.util.Locale;

// For sorting by name
public final class DeviceComparator implements Comparator<BluetoothDevice> {
    @Override
    public final int compare(BluetoothDevice d1, BluetoothDevice d2) {
        String name1 = d1.getName();
        String n1 = name1 != null ? name1.toLowerCase(Locale.ROOT) : "";
        String name2 = d2.getName();
        String n2 = name2 != null ? name2.toLowerCase(Locale.ROOT) : "";
        return n1.compareTo(n2);
    }
}
