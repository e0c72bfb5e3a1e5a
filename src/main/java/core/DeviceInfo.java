package core;

/** The saved printer: its MAC address and its display name. */
public final class DeviceInfo {
    public final String address;
    public final String name;

    public DeviceInfo(String address, String name) {
        this.address = address;
        this.name = name;
    }
}
