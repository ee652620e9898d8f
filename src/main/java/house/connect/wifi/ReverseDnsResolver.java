/*
 * Resolves IPv4 addresses to host names by sending one DNS PTR query per address over UDP port 53
 * to the configured server with the AndroidAsync library. lookup returns at once. A matching reply
 * is parsed on the async server's thread, and the first label of its first PTR answer is stored
 * under the hostnames lock. getHostnames hands out a copy. Each socket closes on a matching reply
 * or after five seconds.
 */
package house.connect.wifi;

import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.AsyncDatagramSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

public class ReverseDnsResolver {
  /**
   * Random transaction IDs let a reply be matched to its query.
   */
  private static final SecureRandom random = new SecureRandom();
  private final Map<String, String> hostnames = new HashMap<>();
  private String dnsServer;

  public ReverseDnsResolver(String dns) {
    dnsServer = dns;
  }

  private static int plainFlags(int in) {
    return packBits(in, 0, 0);
  }


  // NB: notes reverse dns happens through PTR on an address
  // it may be served though mdns, llmnr, nbns (smb) independently,
  // or through standard DNS server
  private static int packBits(int in, int flag, int offset) {
    // Only ORs bits in and never clears them: recursionFlag(plainFlags(0)) is 1 << 8, 0x0100, the
    // recursion-desired bit of the DNS flags field.
    return in | (flag << offset);
  }

  /**
   * Reads length-prefixed labels until a zero byte. A byte with its top two bits set starts a
   * 14-bit pointer, e.g. 0xC0 0x0C means offset 12, the end of the header. The rest of the name is
   * then read from a copy of raw advanced by that offset, and the name ends there.
   */
  private static String readName(ByteBufferList buf, ByteBuffer raw) {
    String ret = "";

    buf.order(ByteOrder.BIG_ENDIAN);

    while (true) {
      int count = buf.get() & 0xff;

      if (count == 0) {
        break;
      }

      // handle compression pointers
      if ((count & 0xc0) == 0xc0) {
        int second = buf.get() & 0xff;
        int offset = (count & 0x3f) << 8 | second;
        if (ret.length() > 0) {
          ret += ".";
        }
        ByteBufferList next = new ByteBufferList();
        ByteBuffer nraw = raw.duplicate();
        // advance to the pointer offset
        byte[] dummy = new byte[offset];
        nraw.get(dummy);
        next.add(nraw);
        ret += readName(next, raw);
        break;
      }

      byte[] chunk = new byte[count];
      buf.get(chunk);
      if (ret.length() > 0) {
        ret += ".";
      }
      // Labels are decoded with the platform default charset.
      ret += new String(chunk);
    }

    return ret;
  }

  /**
   * Each dot-separated label is written as a length byte plus its bytes, then a zero byte ends the
   * name, e.g. "arpa" becomes 0x04 'a' 'r' 'p' 'a' 0x00.
   */
  private static void writeName(ByteBuffer buffer, String str) {
    for (String chunk : str.split("\\.")) {
      buffer.put((byte) chunk.length());
      buffer.put(chunk.getBytes());
    }

    buffer.put((byte) 0);
  }

  private static int recursionFlag(int flags) {
    return packBits(flags, 1, 8);
  }

  // note: ignores all sections except answers
  // returns the name of the first PTR answer, or null if there is none
  private static String readAnswerName(final ByteBufferList bbuf) {
    // Skips the 12-byte header fields except the question and answer counts, skips every question,
    // then walks the answers, skipping the data of non-PTR records by their length.
    String name = null;
    int idx;
    // getAll drains bbuf into one buffer, so a duplicate is added back for sequential reads while
    // raw stays available for pointer jumps.
    ByteBuffer raw = bbuf.getAll();
    bbuf.add(raw.duplicate());
    bbuf.order(ByteOrder.BIG_ENDIAN);

    bbuf.getShort();  // skip id
    bbuf.getShort();  // skip flags
    short qCount = bbuf.getShort();
    short anCount = bbuf.getShort();
    bbuf.getShort();  // skip authority
    bbuf.getShort();  // skip additional

    for (idx = 0; idx < qCount; idx++) {
      readName(bbuf, raw);
      bbuf.getShort(); // skip question type
      bbuf.getShort(); // skip question class
    }

    for (idx = 0; idx < anCount; idx++) {
      readName(bbuf, raw);
      int type = bbuf.getShort();
      bbuf.getShort(); // skip class
      bbuf.getInt(); // 4 bytes of ttl
      // The length is masked to read as unsigned, so data over 32767 bytes is not negative.
      int length = bbuf.getShort() & 0xffff;
      // Type 12 is PTR.
      if (type == 12) {
        name = readName(bbuf, raw);
        break;
      }
      bbuf.skip(length); // another record's data
    }

    return name;
  }

  /**
   * A copy taken under the lock lets callers iterate while late replies are still being stored.
   */
  public Map<String, String> getHostnames() {
    synchronized (hostnames) {
      return new HashMap<>(hostnames);
    }
  }

  protected void lookup(final String ip) {
    String arpa = ip;
    List<String> parts = Arrays.asList(arpa.split("\\."));

    // reverse ip address
    Collections.reverse(parts);
    arpa = TextUtils.join(".", parts);
    arpa += ".in-addr.arpa";

    ByteBuffer mbuf = ByteBufferList.obtain(1024).order(ByteOrder.BIG_ENDIAN);
    // The cast keeps only the low 16 bits, the size of the DNS ID field.
    final short transId = (short) random.nextInt();
    short flags = (short) recursionFlag(plainFlags(0));
    mbuf.putShort(transId);
    mbuf.putShort(flags);
    mbuf.putShort((short) 1); // questions
    mbuf.putShort((short) 0); // answers
    mbuf.putShort((short) 0); // authority
    mbuf.putShort((short) 0); // additional
    writeName(mbuf, arpa);
    mbuf.putShort((short) 12); // query type is PTR
    mbuf.putShort((short) 1); // query class IN
    ((Buffer) mbuf).flip();

    // The buffer was flipped above so the write sends only the bytes that were put.
    try {
      final AsyncDatagramSocket client = AsyncServer.getDefault()
          .connectDatagram(new InetSocketAddress(dnsServer, 53));
      client.setDataCallback(new DataCallback() {
        @Override
        public void onDataAvailable(DataEmitter emitter, ByteBufferList buffers) {
          // Same drain and add-back as in readAnswerName, so the ID peek leaves the full message
          // for parsing.
          ByteBuffer head = buffers.getAll();
          buffers.add(head.duplicate());
          // Replies shorter than two bytes or with another ID leave the socket open for the right
          // reply or the timeout.
          if (head.remaining() < 2
              || head.order(ByteOrder.BIG_ENDIAN).getShort(head.position()) != transId) {
            // reply does not belong to this query
            buffers.recycle();
            return;
          }
          String hostname = readAnswerName(buffers);
          client.close();
          if (hostname != null) {
            // Only the first label is kept, e.g. "printer.lan" becomes "printer".
            int idx = hostname.indexOf('.');
            if (idx != -1) {
              hostname = hostname.substring(0, idx);
            }
            Log.d("ReverseDNS", hostname);
            synchronized (hostnames) {
              hostnames.put(ip, hostname);
            }
          }
          buffers.recycle();
        }
      });

      client.write(new ByteBufferList(mbuf));
      // a lookup without a matching reply gives up after five seconds
      AsyncServer.getDefault().postDelayed(new Runnable() {
        @Override
        public void run() {
          client.close();
        }
      }, 5000);
    } catch (Exception e) {
      Log.d("ReverseDNS", "lookup failed: " + e);
    }
  }
}
