/*
 * Holds the host name found in a node-status reply, filed by address in NbnsScanner.
 */
package house.connect.wifi.bluetooth;

/** what a NetBIOS node-status reply tells of a host */
public class NbnsResponse {
  public final String name;

  NbnsResponse(String name) {
    this.name = name;
  }
}
