/*
 * Each query is built and sent on one shared socket; an optional receiver thread parses replies on
 * that same socket and files names by sender address. getResponses hands out copies, and stop
 * closes the socket, which also ends the receiver.
 */
package house.connect.wifi.bluetooth;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends NetBIOS node-status queries (NBSTAT) to UDP port 137. The query is always sent, as it makes
 * the kernel resolve each address into the ARP table; with smb set the replies are read for the
 * hosts' names.
 */
public class NbnsScanner {
  private static final int PORT = 137;
  /**
   * Written by the receiver thread and read by callers, always under its own lock.
   */
  private final Map<String, NbnsResponse> responses = new HashMap<>();
  private DatagramSocket socket;
  private Thread thread;
  /**
   * Goes up by one per query and wraps at the short range; replies are not matched against it.
   */
  private short transactionId;

  public NbnsScanner(boolean smb) throws SocketException {
    socket = new DatagramSocket();
    if (smb) {
      thread = new Thread(new Runnable() {
        @Override
        public void run() {
          byte[] buf = new byte[1024];
          // After stop closes the socket, receive throws, and this check then ends the loop.
          while (!socket.isClosed()) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
              socket.receive(dp);
              // Only the received length is parsed; a reply too short for the reads throws, and
              // the catch logs it without ending the loop.
              String name = parseName(ByteBuffer.wrap(dp.getData(), 0, dp.getLength()));
              if (name != null) {
                synchronized (responses) {
                  responses.put(dp.getAddress().getHostAddress(), new NbnsResponse(name));
                }
              }
            } catch (Exception e) {
              Log.d("NBNS", "receive: " + e.getMessage());
            }
          }
        }
      });
      thread.start();
    }
  }

  // the first unique name of the node status answer, or null if there is none
  static String parseName(ByteBuffer reply) {
    // Offset 6 of the header holds the answer count.
    reply.position(6);
    if (reply.getShort() == 0) {
      return null;  // no answer
    }
    // The 12-byte header ends here, and the answer's name begins.
    reply.position(12);
    int len = reply.get() & 0xff;
    // the answer's name is either a label sequence or a compression pointer
    if ((len & 0xc0) == 0xc0) {
      // A compression pointer takes two bytes, so the second byte is skipped.
      reply.get();
    } else {
      while (len != 0) {
        // Skips each label by its length until the zero byte that ends the name.
        reply.position(reply.position() + len);
        len = reply.get() & 0xff;
      }
    }
    if (reply.getShort() != 0x21) {
      return null;  // not NBSTAT
    }
    // The class takes 2 bytes, the TTL 4 and the data length 2, for 8 in all.
    reply.position(reply.position() + 8);  // class, ttl, data length
    // Each following entry has 15 name bytes, a suffix byte and a 2-byte flag word, 18 bytes in
    // all.
    int count = reply.get() & 0xff;
    String first = null;
    for (int i = 0; i < count; i++) {
      byte[] entry = new byte[15];
      reply.get(entry);
      int suffix = reply.get() & 0xff;
      // getShort sign-extends, but the 0x8000 test still reads the group bit. In the test reply,
      // WORKGROUP (0x8400) is a group name, and LABPI (0x0400, suffix 0) is returned.
      int flags = reply.getShort();
      // trim removes the space padding of the 15-byte field.
      String name = new String(entry).trim();
      if (suffix == 0 && (flags & 0x8000) == 0) {
        return name;  // the workstation name
      }
      if (first == null) {
        first = name;
      }
    }
    // Falls back to the first listed name when no unique name has suffix 0, and returns null when
    // the count is 0.
    return first;
  }

  public void sendQuery(InetAddress host) throws IOException {
    // 12 header bytes, plus 1 + 32 + 1 name bytes, plus 2 type and 2 class bytes, give exactly 50.
    ByteBuffer query = ByteBuffer.allocate(50);
    query.putShort(transactionId++);
    query.putShort((short) 0);  // flags: a plain query
    query.putShort((short) 1);  // questions
    query.putShort((short) 0);
    query.putShort((short) 0);
    query.putShort((short) 0);
    // the wildcard name "*" padded with zeros to 16 bytes, each half byte encoded as a letter
    query.put((byte) 32);
    for (int i = 0; i < 16; i++) {
      // '*' (0x2A) becomes "CK", and each zero pad byte becomes "AA".
      int c = i == 0 ? '*' : 0;
      query.put((byte) ('A' + (c >> 4)));
      query.put((byte) ('A' + (c & 0xf)));
    }
    query.put((byte) 0);
    query.putShort((short) 0x21);  // NBSTAT
    query.putShort((short) 1);  // class IN
    // Sends only the bytes written, not the whole buffer.
    socket.send(new DatagramPacket(query.array(), query.position(), host, PORT));
  }

  public Map<String, NbnsResponse> getResponses() {
    synchronized (responses) {
      // Copies the map so a caller can iterate it while the receiver adds new names.
      return new HashMap<>(responses);
    }
  }

  public void stop() {
    // Closing the socket also ends the receiver thread.
    socket.close();
  }
}
