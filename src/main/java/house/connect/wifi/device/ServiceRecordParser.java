/*
 * Names and types a device from its announced mDNS services, through a table of service types.
 * Apple's _device-info service is chosen by the prefix of its "model" TXT value. Services are
 * applied in order through apply(), which UpnpParser shares, so a later typed service overrides an
 * earlier one.
 */
package house.connect.wifi.device;

import house.connect.wifi.Device;
import house.connect.wifi.dns.ServiceRecord;

import java.util.HashMap;
import java.util.Map;

/** names and types a device from the mDNS services it announces */
public class ServiceRecordParser {
  /**
   * Both tables are filled once in the static block and only read after that.
   */
  private static final Map<String, DeviceType> serviceTypes = new HashMap<>();
  private static final Map<String, DeviceType> appleModels = new HashMap<>();

  static {
    serviceTypes.put("_ipp._tcp", DeviceType.PRINTER);
    serviceTypes.put("_printer._tcp", DeviceType.PRINTER);
    serviceTypes.put("_pdl-datastream._tcp", DeviceType.PRINTER);
    serviceTypes.put("_scanner._tcp", DeviceType.SCANNER);
    serviceTypes.put("_googlecast._tcp", DeviceType.STREAMING_DONGLE);
    serviceTypes.put("_airplay._tcp", DeviceType.APPLE_TV);
    serviceTypes.put("_raop._tcp", DeviceType.SOUND_SYSTEM);
    serviceTypes.put("_hap._tcp", DeviceType.SMART_HOME);
    // _device-info carries the model of Apple devices
    appleModels.put("MacBook", DeviceType.MACBOOK);
    appleModels.put("iMac", DeviceType.DESKTOP);
    appleModels.put("iPhone", DeviceType.IPHONE);
    appleModels.put("iPad", DeviceType.IPAD);
    appleModels.put("AppleTV", DeviceType.APPLE_TV);
  }

  public static void parse(Device device) {
    for (ServiceRecord service : device.mdnsServices) {
      // Unknown service types give null, and apply then leaves the type as it is.
      DeviceType type = serviceTypes.get(service.serviceType);
      if (service.serviceType.equals("_device-info._tcp")) {
        type = DeviceType.APPLE_DEVICE;
        String model = service.txt.get("model");
        // None of the keys begins another, so at most one matches; "MacBookPro18,1" yields
        // MACBOOK. A missing model leaves APPLE_DEVICE.
        for (Map.Entry<String, DeviceType> entry : appleModels.entrySet()) {
          if (model != null && model.startsWith(entry.getKey())) {
            type = entry.getValue();
          }
        }
      }
      // the instance name is the name the device gives itself
      apply(device, type, service.instanceName);
    }
  }

  // a known type names and types the device; another name only stands in for the MAC
  static void apply(Device device, DeviceType type, String name) {
    // A null type keeps the device's current type.
    if (type != null) {
      device.deviceType = type;
    }
    // A typed source always renames the device. An untyped one renames it only while its name is
    // missing or still equals its MAC, so a device already called "Office" keeps that name.
    if (name != null && (type != null || device.name == null || device.name.equals(device.macAddress))) {
      device.name = name;
    }
  }
}
