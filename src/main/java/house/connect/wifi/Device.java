/*
 * Holds one discovered LAN host. HostDiscovery builds it from an ARP entry with its IP, MAC, type
 * and router flag, attaches the mDNS, UPnP, NBNS and reverse DNS results it collected, then calls
 * enrich to fill the display fields. The parcel methods write and read a fixed subset of fields in
 * the same order. The service sets and SMB info are transient and never parceled, so a Device
 * rebuilt from a parcel has null sets.
 */
package house.connect.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import house.connect.wifi.bluetooth.NbnsResponse;
import house.connect.wifi.device.DeviceType;
import house.connect.wifi.device.ServiceRecordParser;
import house.connect.wifi.device.UpnpParser;
import house.connect.wifi.dns.ServiceRecord;
import house.connect.wifi.upnp.UpnpDevice;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** describes a discovered device */
public class Device implements Parcelable, Serializable {
  public String ipAddress;
  public String macAddress;
  public String vendor;
  public String reverseDnsName;
  public String name;
  public String hostname;
  public int priority;
  public DeviceType deviceType;

  public boolean isSelf;
  public boolean isRouter;
  public boolean isActive;

  /**
   * Transient: left out of Java serialization and the parcel; filled by HostDiscovery only when a
   * scan finishes.
   */
  public transient Set<ServiceRecord> mdnsServices;
  public transient Set<UpnpDevice> wanServices;
  public transient NbnsResponse smbInfo;

  /**
   * Must read in exactly the order writeToParcel writes: three booleans as ints, five strings,
   * then the type name. reverseDnsName, priority and the service data are not carried.
   */
  private Device(Parcel in) {
    isRouter = in.readInt() != 0;
    isSelf = in.readInt() != 0;
    isActive = in.readInt() != 0;
    ipAddress = in.readString();
    macAddress = in.readString();
    hostname = in.readString();
    vendor = in.readString();
    name = in.readString();
    deviceType = DeviceType.fromName(in.readString());
  }

  Device(String address, String mac, DeviceType devtype, boolean self, boolean router) {
    macAddress = mac;
    name = mac;  // may be overwritten
    ipAddress = address;
    mdnsServices = new HashSet<>();
    wanServices = new HashSet<>();
    deviceType = devtype;
    hostname = "";
    isSelf = self;
    isRouter = router;
    isActive = true;
  }

  /**
   * Must run after the service sets and reverseDnsName are assigned. A reverse DNS name replaces
   * hostname, each parser runs only when its set has entries, and name falls back to the MAC if a
   * parser left it null.
   */
  void enrich() {
    if (reverseDnsName != null) {
      hostname = reverseDnsName;
    }
    if (!mdnsServices.isEmpty()) {
      ServiceRecordParser.parse(this);
    }
    if (!wanServices.isEmpty()) {
      UpnpParser.parse(this);
    }
    if (name == null) {
      name = macAddress;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  // TODO: move parcelable and serializable methods to separate classes?
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(isRouter ? 1 : 0);
    dest.writeInt(isSelf ? 1 : 0);
    dest.writeInt(isActive ? 1 : 0);
    dest.writeString(ipAddress);
    dest.writeString(macAddress);
    dest.writeString(hostname);
    dest.writeString(vendor);
    dest.writeString(name);
    // deviceType must be non-null here, or name() throws; the parcel constructor turns the name
    // back with DeviceType.fromName.
    dest.writeString(deviceType.name());
  }

  public static final Parcelable.Creator<Device> CREATOR
                                              = new Parcelable.Creator<Device>() {
    public Device createFromParcel(Parcel in) {
      return new Device(in);
    }

    public Device[] newArray(int size) {
      return new Device[size];
    }
  };
}
