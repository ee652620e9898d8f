/*
 * Describes the scanned network in one object that is parcelled for the details screen and
 * serialized inside a saved ScanResults.
 */
package house.connect.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** describes the scanned Wi-Fi network */
public class ScanInfo implements Parcelable, Serializable {
  public String ssid;
  public String networkId;  // the access point's BSSID
  public int frequency;  // MHz
  public int signalLevel;  // dBm
  public String wanIp;
  public String security;
  public String externalIp;
  public String gateway;
  public String dns;

  ScanInfo() {
  }

  /**
   * Reads the fields in exactly the order writeToParcel writes them; a new field must be added to
   * both places in the same position.
   */
  private ScanInfo(Parcel in) {
    ssid = in.readString();
    networkId = in.readString();
    frequency = in.readInt();
    signalLevel = in.readInt();
    wanIp = in.readString();
    security = in.readString();
    externalIp = in.readString();
    gateway = in.readString();
    dns = in.readString();
  }

  public static boolean isFiveGhz(int freq) {
    // Frequencies above 4900 MHz count as the 5 GHz band.
    return freq > 4900;
  }

  public static int frequencyToChannel(int freq) {
    if (freq == 2484) {
      return 14;
    }
    // 2412 MHz gives (2412-2407)/5 = 1 and 5180 MHz gives 36; 2484 needs its own case, since the
    // formula would yield 15.
    return isFiveGhz(freq) ? (freq - 5000) / 5 : (freq - 2407) / 5;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(ssid);
    dest.writeString(networkId);
    dest.writeInt(frequency);
    dest.writeInt(signalLevel);
    dest.writeString(wanIp);
    dest.writeString(security);
    dest.writeString(externalIp);
    dest.writeString(gateway);
    dest.writeString(dns);
  }

  /**
   * Android rebuilds a ScanInfo from a parcel through this creator.
   */
  public static final Parcelable.Creator<ScanInfo> CREATOR = new Parcelable.Creator<ScanInfo>() {
    public ScanInfo createFromParcel(Parcel in) {
      return new ScanInfo(in);
    }

    public ScanInfo[] newArray(int size) {
      return new ScanInfo[size];
    }
  };
}
