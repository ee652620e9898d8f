/*
 * Finds UPnP devices on the local network over SSDP and reads their descriptions. The constructor
 * opens a UDP socket that joins the SSDP multicast group and installs a reply handler; search then
 * multicasts an M-SEARCH request. Each reply with a new LOCATION triggers an HTTP GET of the
 * description XML, which pull-parser helpers turn into UpnpDevice sets filed under the replying
 * host. A WANIPConnection:1 service also triggers a SOAP GetExternalIPAddress call that fills
 * externalIp. Results arrive asynchronously, so getDevices returns only what has come in so far.
 */
package house.connect.wifi.upnp;

import android.util.Log;
import android.util.Xml;

import com.koushikdutta.async.AsyncDatagramSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.DataSink;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpnpDiscovery {
    /**
     * A null namespace makes every parser.require call skip the namespace check and match elements
     * by name only.
     */
    private static final String namespace = null;
    /**
     * The standard SSDP multicast group and port; search sends to it and the socket joins it.
     */
    private static final InetSocketAddress multicastAddress = new InetSocketAddress("239.255.255.250", 1900);

    /**
     * Guards devicesByHost, which the HTTP callback writes and getDevices reads.
     */
    private final Object lock = new Object();
    private AsyncDatagramSocket socket;
    /**
     * Keyed by the host address of the SSDP reply; guarded by lock, and getDevices hands out a
     * copy.
     */
    private HashMap<String, Set<UpnpDevice>> devicesByHost = new HashMap<>();
    /**
     * Set from a matching WANIPConnection:1 service exactly as written in the description, so it
     * may be relative; it is written from async callbacks without the lock and stays null until
     * one arrives.
     */
    public String controlUrl;
    public String externalIp;

    public UpnpDiscovery() {
        try {
            // Port 0 binds an ephemeral local port, and replies to the M-SEARCH come back to it.
            socket = AsyncServer.getDefault().openDatagram(new InetSocketAddress(0), true);
            // join the SSDP multicast group on the interface the system routes it to; any failure
            // here ends construction with a RuntimeException.
            ((DatagramSocket)socket.getSocket()).joinGroup(multicastAddress, null);
            ((DatagramSocket)socket.getSocket()).setBroadcast(true);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Locations already handled; because this set lives in the callback's closure, each
        // description URL is fetched at most once per UpnpDiscovery.
        final HashSet<String> seen = new HashSet<>();

        socket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList response) {
                // The sender's address becomes the key the parsed devices are filed under.
                String addr = socket.getRemoteAddress().getAddress().getHostAddress();
                String text = response.readString();
                SsdpResponse ssdpResponse = parseResponse(text);
                // A reply without LOCATION is still recorded as seen, but only a non-null location
                // starts a fetch.
                if (!seen.contains(ssdpResponse.getLocation()))
                {
                    seen.add(ssdpResponse.getLocation());
                    if (ssdpResponse.getLocation() != null)
                        fetchDescription(ssdpResponse.getLocation(), addr);
                }
                response.recycle();
            }
        });
    }

    /**
     * Fetches the description at location and parses it on the HTTP callback; devices gathers
     * every device element found, nested ones included, before they are merged into devicesByHost
     * under host.
     */
    private void fetchDescription(final String location, final String host) {
        final HashSet<UpnpDevice> devices = new HashSet<>();

        AsyncHttpGet request = new AsyncHttpGet(location);
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, String xml) {
                // A failed GET is only logged: nothing is filed, and because the location is
                // already in seen, this instance does not retry it.
                if (e != null)
                {
                    Log.e("UPNP", "failed to get device desc at " + location + ", error:" + e.getMessage());
                }
                else{
                    Log.d("UPNP", "got upnp device desc at: " + location);
                    try {
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        parser.setInput(new StringReader(xml));
                        parser.nextTag();
                        // The document must open with a root element; otherwise require throws and
                        // the catch below logs the XML.
                        parser.require(XmlPullParser.START_TAG, namespace, "root");
                        // Walks only the direct children of root: readDevice and skipElement each
                        // leave the parser on the end tag of what they consumed, so the loop stops
                        // at root's end tag.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG)
                                continue;
                            String name = parser.getName();
                            if (name.equals("device")) {
                                readDevice(parser, devices);
                                for(UpnpDevice device:devices)
                                {
                                    // Every device from this description, nested ones included,
                                    // records the description URL.
                                    device.location = location;
                                    for(final UpnpService service:device.services)
                                    {
                                        if("urn:schemas-upnp-org:service:WANIPConnection:1".equals(service.serviceType))
                                        {
                                            controlUrl = service.controlUrl;
                                            // A relative control URL resolves against the
                                            // description's URL.
                                            sendSoapAction(new URL(new URL(location), service.controlUrl).toString(), service.serviceType,
                                                    "GetExternalIPAddress", null, new AsyncHttpClient.StringCallback() {
                                                        @Override
                                                        public void onCompleted(Exception e, AsyncHttpResponse response, String xml) {
                                                            // The reply is scanned for a NewExternalIPAddress
                                                            // start tag at whatever depth it sits.
                                                            Log.d("UPNP", "got action response: " + xml);
                                                            XmlPullParser parser = Xml.newPullParser();
                                                            try {
                                                                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                                                                parser.setInput(new StringReader(xml));
                                                                while (parser.next() != XmlPullParser.END_TAG) {
                                                                    if (parser.getEventType() != XmlPullParser.START_TAG)
                                                                        continue;
                                                                    String name = parser.getName();
                                                                    if(name.equals("NewExternalIPAddress"))
                                                                    {
                                                                        externalIp = readText("NewExternalIPAddress", parser);
                                                                        Log.d("UPNP", "external addr: " + externalIp);
                                                                        break;
                                                                    }
                                                                }
                                                            }catch (Exception ex)
                                                            {Log.d("UPNP", "failed to parse xml: " + ex.getMessage());}
                                                        }
                                                    });
                                            // Stops at the first matching service of this device;
                                            // other devices in the set are still checked.
                                            break;
                                        }
                                    }
                                }
                                // The first description from a host stores a copy of devices;
                                // later ones from the same host merge in, and a device whose
                                // deviceType is already present there is dropped by the set.
                                synchronized (lock) {
                                    if(!devicesByHost.containsKey(host))
                                        devicesByHost.put(host, new HashSet<UpnpDevice>(devices));
                                    else
                                        devicesByHost.get(host).addAll(devices);
                                }
                            } else {
                                skipElement(parser);
                            }
                        }
                    }catch (Exception ex)
                    {Log.e("UPNP", "failed to parse xml: " + ex.getMessage() + "xml: " + xml);}
                }
            }
        });
    }

    /**
     * Reads the text of a simple element, trims it and leaves the parser on its end tag, so <name>
     * Box </name> gives "Box". An element holding a child element instead of text fails the final
     * require.
     */
    private static String readText(String tag, XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        result = result.trim();
        parser.require(XmlPullParser.END_TAG, namespace, tag);
        return result;
    }

    /**
     * Collects each service child of serviceList and skips every other child whole; because
     * UpnpService keeps identity equality, two services with the same type are both kept.
     */
    private static Set<UpnpService> readServiceList(XmlPullParser parser) throws IOException, XmlPullParserException {
        Set<UpnpService> result = new HashSet<>();
        parser.require(XmlPullParser.START_TAG, namespace, "serviceList");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            if(parser.getName().equals("service")) {
                UpnpService service = readService(parser);
                if (service != null)
                    result.add(service);
            }
            else
                skipElement(parser);
        }
        return result;
    }

    /**
     * Posts a SOAP request to url and hands the raw response text to responseCallback; for
     * GetExternalIPAddress the SOAPAction header is the quoted serviceType#GetExternalIPAddress
     * pair, and the body holds an empty action element in the service namespace.
     */
    private static void sendSoapAction(String url, String serviceType, String action, Map<String, String> params, AsyncHttpClient.StringCallback responseCallback) {
        String soapAction = "\"" + serviceType + "#" + action + "\"";
        final StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?>\r\n" +
                    "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                    "<SOAP-ENV:Body>" +
                    "<m:" + action + " xmlns:m=\"" + serviceType + "\">");
        if(params != null && params.size() > 0)
        {
            // Each param becomes <key>value</key> inside the action element, inserted as given, so
            // keys and values must already be valid XML.
            for(Map.Entry<String, String> param : params.entrySet())
                body.append("<" + param.getKey() + ">" + param.getValue() + "</" + param.getKey() + ">");
        }
        body.append("</m:" + action + ">")
                .append("</SOAP-ENV:Body>" +
                        "</SOAP-ENV:Envelope>");
        AsyncHttpPost request = new AsyncHttpPost(url);
        request.setHeader("SOAPAction", soapAction);
        request.setHeader("Connection", "Close");
        request.setBody(new AsyncHttpRequestBody() {
            @Override
            public String getContentType() {
                return "text/xml";
            }

            @Override
            public void write(AsyncHttpRequest request, DataSink sink, CompletedCallback completed) {
                // Writes the whole envelope in one piece, encoded with the platform default
                // charset.
                sink.write(new ByteBufferList(body.toString().getBytes()));
            }

            @Override
            public void parse(DataEmitter emitter, CompletedCallback completed) {
                throw new UnsupportedOperationException("a request body is only written");
            }

            @Override
            public boolean readFullyOnRequest() {
                return false;
            }

            @Override
            public Object get() {
                return body.toString();
            }

            @Override
            public int length() {
                return body.toString().length();
            }
        });
        AsyncHttpClient.getDefaultInstance().executeString(request, responseCallback);
    }


    /**
     * Reads one device element into a new UpnpDevice and adds it to devices; devices under
     * deviceList are read by recursion into the same set, so children are added before their
     * parent. Text fields missing from the element stay null, and services stays empty.
     */
    private static void readDevice(XmlPullParser parser, Set<UpnpDevice> devices) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "device");
        UpnpDevice device = new UpnpDevice();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name)
            {
                case "deviceType":
                    device.deviceType = readText(name, parser);
                    break;
                case "friendlyName":
                    device.friendlyName = readText(name, parser);
                    break;
                case "modelName":
                    device.modelName = readText(name, parser);
                    break;
                case "modelDescription":
                    device.modelDescription = readText(name, parser);
                    break;
                case "modelNumber":
                    device.modelNumber = readText(name, parser);
                    break;
                case "manufacturer":
                    device.manufacturer = readText(name, parser);
                    break;
                case "serviceList":
                    device.services = readServiceList(parser);
                    break;
                case "deviceList":
                {
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                            continue;
                        if(parser.getName().equals("device"))
                            readDevice(parser, devices);
                    }
                    break;
                }
                default:
                    skipElement(parser);
                    break;
            }
        }
        // Added only once its end tag is reached; a device whose deviceType equals one already in
        // the set is not added.
        devices.add(device);
    }

    /**
     * Reads serviceType, SCPDURL and controlURL from a service element and skips any other child;
     * fields that are absent stay null.
     */
    private static UpnpService readService(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "service");
        UpnpService result = new UpnpService();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName())
            {
                case "serviceType":
                    result.serviceType = readText("serviceType", parser);
                    break;
                case "SCPDURL":
                    result.scpdUrl = readText("SCPDURL", parser);
                    break;
                case "controlURL":
                    result.controlUrl = readText("controlURL", parser);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
        return result;
    }

    /**
     * Consumes an element and all its descendants by counting tags, and must be called on a start
     * tag; for <a><b/></a> depth goes 1, then 2 at <b>, 1 at </b> and 0 at </a>, leaving the
     * parser on </a>.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Closes the socket; description and SOAP requests already in flight are not cancelled by this
     * call and may still update the results.
     */
    public void close() {
        socket.close();
    }

    /**
     * Multicasts one M-SEARCH; a null st searches for ssdp:all, and any other value is sent as the
     * ST target unchanged. MX 3 lets responders delay their reply by up to 3 seconds, so results
     * keep arriving over that window.
     */
    public void search(String st)
    {
        String mx = "3";
        String req = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" + "MX: " + mx + "\r\n" + "ST: "+ ( st==null ? "ssdp:all" : st ) + "\r\n\r\n";
        ByteBuffer b = ByteBuffer.wrap(req.getBytes());
        socket.send(multicastAddress, b);
    }

    /**
     * Returns a copy, so callers can iterate it while replies are still being filed.
     */
    public HashMap<String, Set<UpnpDevice>> getDevices()
    {
        // Copies the map and each host's set under the lock; the UpnpDevice objects themselves are
        // shared with the live map.
        synchronized (lock) {
            HashMap<String, Set<UpnpDevice>> copy = new HashMap<>();
            for (Map.Entry<String, Set<UpnpDevice>> entry : devicesByHost.entrySet())
                copy.put(entry.getKey(), new HashSet<>(entry.getValue()));
            return copy;
        }
    }

    private class SsdpResponse {
        private String location;
        private String server;

        SsdpResponse(String l, String s)
        {
            location = l;
            server = s;
        }

        String getLocation()
        {
            return location;
        }
    }

    private SsdpResponse parseResponse(String text)
    {
        HashMap<String, String> dic = new HashMap<>();
        String[] lines = text.split("\r\n");
        for(String str:lines)
        {
            String[] arr = str.split(":", 2);
            if(arr.length >= 2)
                dic.put(arr[0].toUpperCase(), arr[1].trim());
        }
        return new SsdpResponse(dic.get("LOCATION"), dic.get("SERVER"));
    }
}
