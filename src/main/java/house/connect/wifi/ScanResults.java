/*
 * Saves a scanned network and its devices together with Java serialization, one file per network,
 * and loads them back. Everything reachable from it, including each Device, is written with it.
 */
package house.connect.wifi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/** one saved scan: the network and its devices, in a file named by the network id */
public class ScanResults implements Serializable {
  private final ScanInfo info;
  private final ArrayList<Device> devices;

  ScanResults(ScanInfo info, ArrayList<Device> devices) {
    this.info = info;
    this.devices = devices;
  }

  /**
   * Reads a single object and casts it; a missing file throws IOException, and an unknown class
   * throws ClassNotFoundException.
   */
  public static ScanResults load(File file) throws IOException, ClassNotFoundException {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
      return (ScanResults) in.readObject();
    }
  }

  void save(File dir) throws IOException {
    // The file name is the network id, so saving into the same directory twice replaces the
    // earlier file.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, info.networkId)))) {
      out.writeObject(this);
    }
  }

  public ScanInfo getInfo() {
    return info;
  }

  public ArrayList<Device> getDevices() {
    return devices;
  }
}
