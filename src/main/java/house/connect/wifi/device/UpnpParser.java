/*
 * Names and types a device from its UPnP descriptions. The second-to-last colon-separated part of
 * each deviceType is looked up, the result goes through ServiceRecordParser.apply, and a missing
 * vendor is filled from the manufacturer.
 */
package house.connect.wifi.device;

import house.connect.wifi.Device;
import house.connect.wifi.upnp.UpnpDevice;

import java.util.HashMap;
import java.util.Map;

/** names and types a device from its UPnP device descriptions */
public class UpnpParser {
  private static final Map<String, DeviceType> deviceTypes = new HashMap<>();

  static {
    deviceTypes.put("InternetGatewayDevice", DeviceType.ROUTER);
    deviceTypes.put("WLANAccessPointDevice", DeviceType.WIFI);
    deviceTypes.put("MediaRenderer", DeviceType.MEDIA_PLAYER);
    deviceTypes.put("MediaServer", DeviceType.MEDIA_SERVER);
    deviceTypes.put("Printer", DeviceType.PRINTER);
  }

  // the type of "urn:schemas-upnp-org:device:MediaServer:1" is MediaServer
  private static DeviceType typeOf(String deviceType) {
    if (deviceType == null) {
      return null;
    }
    String[] parts = deviceType.split(":");
    // Types with fewer than two parts, or with a last-but-one part not in the table, give null.
    return parts.length < 2 ? null : deviceTypes.get(parts[parts.length - 2]);
  }

  public static void parse(Device device) {
    // A typed entry always wins over untyped ones, so with "Lab Router" (InternetGatewayDevice)
    // and "WAN" (not in the table) the name ends up "Lab Router" in either order.
    for (UpnpDevice upnp : device.wanServices) {
      ServiceRecordParser.apply(device, typeOf(upnp.deviceType), upnp.friendlyName);
      // The first entry supplies the vendor when it is still missing; a null manufacturer leaves
      // room for the next entry to fill it.
      if (device.vendor == null) {
        device.vendor = upnp.manufacturer;
      }
    }
  }
}
