/*
 * Holds one discovered DNS-SD service: the parts of its full name, its SRV target and port, TXT
 * keys and values, and addresses. MdnsClient's receive thread creates and updates records, and two
 * records are equal when their full names match.
 */
package house.connect.wifi.dns;

import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a SRV record. Created when a TXT or SRV is received.
 */
public class ServiceRecord {
    public String instanceName;
    public String serviceType;
    public String domain;
    private String fullName;
    public String target;
    public int port;

    public Map<String, String> txt;

    public Inet4Address ipv4Address;
    public Inet6Address ipv6Address;

    // seconds
    int ttl;
    private InetAddress address;

    /**
     * Create a new record.
     *
     * @param fullName fqdn
     */
    ServiceRecord(String fullName) {
        // Splits at unescaped dots; "My Printer._ipp._tcp.local" gives instanceName "My Printer",
        // serviceType "_ipp._tcp" and domain "local", and any extra leading labels are joined back
        // into the instance name.
        String[] qNameSegments = fullName.split("(?<!\\\\)\\.");
        int segmentCount = qNameSegments.length;
        if (segmentCount < 4) {
            throw new IllegalArgumentException("illegal mdns service name");
        }
        this.instanceName = TextUtils.join(".", Arrays.copyOfRange(qNameSegments, 0, segmentCount - 3));
        this.serviceType = qNameSegments[segmentCount - 3] + '.' + qNameSegments[segmentCount - 2];
        this.domain = qNameSegments[segmentCount - 1];
        this.fullName = fullName;
        this.txt = new HashMap<String, String>();
    }

    /**
     * The first IPv4 and first IPv6 address seen are kept, while address always holds the latest
     * source.
     */
    void setAddress(InetAddress address) {
        if (address instanceof Inet4Address) {
            if (this.ipv4Address == null) {
                this.ipv4Address = (Inet4Address) address;
            }
        } else if (address instanceof Inet6Address) {
            if (this.ipv6Address == null) {
                this.ipv6Address = (Inet6Address) address;
            }
        }
        this.address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ServiceRecord that = (ServiceRecord) o;
        // Equality and hashCode both use only fullName, so they stay consistent when other fields
        // change.
        return fullName.equals(that.fullName);
    }

    @Override
    public int hashCode() {
        return fullName.hashCode();
    }

    @Override
    public String toString() {
        String txtKeysValues = "";

        // Each TXT entry is printed as key:value on its own line; a null value prints as "null".
        if (!this.txt.isEmpty()) {
            StringBuilder sb = new StringBuilder() ;
            for (Map.Entry<String, String> entry : this.txt.entrySet()) {
                sb.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
            }
            txtKeysValues = sb.toString();
        }
        return "SRV: " + this.fullName +
                ", ipv4: " + ((this.ipv4Address != null) ? this.ipv4Address.getHostAddress() : "") +
                ", ipv6: " + ((this.ipv6Address != null) ? this.ipv6Address.getHostAddress() : "") +
                ", port:" + this.port +
                ", target: " + this.target +
                ", TTL: " + ttl +
                ", TXT: " + txtKeysValues;
    }
}
