/*
 * Holds the fields read from one UPnP device description element, plus the URL it came from;
 * equality and hashing use deviceType alone, so a HashSet keeps one device per type.
 */
package house.connect.wifi.upnp;

import java.util.Collections;
import java.util.Set;

public class UpnpDevice {
    public String deviceType;
    public String friendlyName;
    public String modelName;
    public String modelDescription;
    public String modelNumber;
    public String manufacturer;
    /**
     * Starts as an empty set, so callers can iterate services even when no serviceList was read.
     */
    public Set<UpnpService> services = Collections.emptySet();
    public String location;

    UpnpDevice(){}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpnpDevice that = (UpnpDevice) o;

        return deviceType != null ? deviceType.equals(that.deviceType) : that.deviceType == null;

    }

    @Override
    public int hashCode() {
        return deviceType != null ? deviceType.hashCode() : 0;
    }
}
