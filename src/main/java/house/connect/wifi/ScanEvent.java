/*
 * Codes sent as Message.what to the main handler; fromCode maps a code back and returns null for
 * unknown values.
 */
package house.connect.wifi;

public enum ScanEvent {
  INC_Progress(0),
  UPDATE_DEVICE_LIST(1),
  SCAN_DONE(2),
  WAN_IP(3),
  SERVER_REPLY(4),
  PROTOBUF_ERROR(5);

  private int code;

  ScanEvent(int code) {
    this.code = code;
  }

  public int code() {
    return code;
  }

  public static ScanEvent fromCode(int code) {
    for (ScanEvent v : values()) {
      if (v.code() == code) {
        return v;
      }
    }

    return null;
  }
}
