package house.connect.wifi;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;

/** IPv4 addresses as ints in DhcpInfo's form: the first octet in the low byte */
class NetUtils {
  static String intToIp(int ip) {
    // Uses an unsigned shift for the last octet, so an octet of 128 or more doesn't turn negative.
    return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
  }

  static InetAddress toInetAddress(int ip) {
    try {
      // Writes the bytes lowest first, restoring network order; each cast keeps only the low 8
      // bits.
      return InetAddress.getByAddress(new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
    } catch (UnknownHostException e) {
      return null;
    }
  }

  /**
   * The inverse of intToIp; input without four numeric parts throws.
   */
  static int hostToInt(String ip) {
    String[] parts = ip.split("\\.");
    int n = 0;
    for (int i = 0; i < 4; i++) {
      n |= Integer.parseInt(parts[i]) << (8 * i);
    }
    return n;
  }

  // compares the network part, as long as the interface's prefix
  static boolean isInSubnet(int ip, InterfaceAddress iface) {
    int prefix = iface.getNetworkPrefixLength();
    // The mask is built most-significant-first and then byte-reversed into the same low-first
    // form; for /24, -1 << 8 is 0xFFFFFF00, which becomes 0x00FFFFFF and keeps the first three
    // octets. Prefix 0 needs its own case because Java masks a shift of 32 to 0, leaving -1.
    int mask = Integer.reverseBytes(prefix == 0 ? 0 : -1 << (32 - prefix));
    return (ip & mask) == (hostToInt(iface.getAddress().getHostAddress()) & mask);
  }
}
