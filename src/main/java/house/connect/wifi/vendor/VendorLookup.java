/*
 * Maps a MAC address's first three octets to a maker, using a table loaded from the app's assets.
 */
package house.connect.wifi.vendor;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/** names the maker of a network card from the first three octets of its MAC (the OUI) */
public class VendorLookup {
  private final Map<String, String> vendors = new HashMap<>();

  // reads assets/oui.txt: one "AABBCC vendor" line per OUI
  public void initialize(Context context) throws IOException {
    // initialize must run before any lookup; until then every lookup returns null.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("oui.txt")))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // A limit of 2 splits only at the first whitespace run, so spaces inside vendor names
        // survive, and lines without whitespace are skipped.
        String[] parts = line.split("\\s+", 2);
        if (parts.length == 2) {
          // Keys are upper-cased to match lookupVendor's form; when an OUI appears twice, the
          // later line wins.
          vendors.put(parts[0].toUpperCase(), parts[1].trim());
        }
      }
    }
  }

  public String lookupVendor(String mac) {
    // "b8:27:eb:1a:b0:20" becomes "B827EB1AB020", so the key is "B827EB".
    String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    // Fewer than six hex digits give null.
    return hex.length() < 6 ? null : vendors.get(hex.substring(0, 6));
  }
}
