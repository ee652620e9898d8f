/*
 * Holds one service entry from a device description; it hashes by serviceType but keeps identity
 * equality.
 */
package house.connect.wifi.upnp;

public class UpnpService {
    // e.g. urn:schemas-upnp-org:service:WANIPConnection:1
    public String serviceType;
    public String controlUrl;
    public String scpdUrl;

    @Override
    public int hashCode() {
        return serviceType != null ? serviceType.hashCode() : 0;
    }
}
