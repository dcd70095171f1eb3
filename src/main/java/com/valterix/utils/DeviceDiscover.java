/*
 * run blocks the calling thread for up to five seconds plus the time of any description fetches.
 * One socket sends the search and receives the answers. Each LOCATION is deduplicated in a set for
 * this run, and a new one is fetched and parsed before the next answer is read. A failed
 * description is logged and skipped, while a socket error ends the whole run.
 */
package com.valterix.utils;

import android.util.Xml;

import com.valterix.log.L;
import com.melrozo.xjzshou.app.MyApplication;
import com.valterix.tools.SPUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds cameras by SSDP: sends an M-SEARCH to the discovery target, listens 5 s for answers, and
 * for each new LOCATION fetches that UPnP description and hands its device properties
 * (friendlyName, modelName, modelNumber, serialNumber, UDN, URLBase, controlURL, presentationURL;
 * "" when missing) to MyMessage.onMessage, on the thread that runs it.
 * The target is "discoveryTarget" (host:port) in the "atli" store, default the SSDP group.
 */
public class DeviceDiscover implements Runnable {
    /**
     * Matched as XML element names, so their order does not matter; every map has all eight keys.
     */
    private static final String[] PROPERTIES = {"friendlyName", "modelName", "modelNumber",
            "serialNumber", "UDN", "URLBase", "controlURL", "presentationURL"};
    /**
     * Milliseconds.
     */
    private static final int LISTEN_TIME = 5000;

    private final MyMessage myMessage;

    public interface MyMessage {
        void onMessage(Map<String, String> deviceProperties);
    }

    public DeviceDiscover(MyMessage myMessage) {
        this.myMessage = myMessage;
    }

    @Override
    public void run() {
        // Must have the form host:port; the port is whatever follows the last colon.
        String target = SPUtil.getString(MyApplication.getInstance(), "discoveryTarget", "239.255.255.250:1900", "atli");
        int colon = target.lastIndexOf(':');
        // MX 3 asks devices to answer within 3 seconds, inside the 5-second window; ST
        // upnp:rootdevice limits answers to root devices. The empty line after the CRLF-terminated
        // headers ends the request.
        String search = "M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: upnp:rootdevice\r\n\r\n";
        Set<String> locations = new HashSet<>();
        // Unbound, so the system picks a local port; answers come back unicast to it.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] out = search.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(out, out.length, InetAddress.getByName(target.substring(0, colon)),
                    Integer.parseInt(target.substring(colon + 1))));
            long end = System.currentTimeMillis() + LISTEN_TIME;
            // Reused for every answer; an answer longer than 2,048 bytes is cut, and a LOCATION
            // header beyond that length is lost.
            byte[] buffer = new byte[2048];
            // left is recomputed each round from the fixed end, so an answer at 1,200 ms leaves
            // about 3,800 ms. The loop stops at left <= 0, which matters because setSoTimeout(0)
            // would wait forever.
            for (long left = LISTEN_TIME; left > 0; left = end - System.currentTimeMillis()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // A timeout means the window is over.
                    break;
                }
                // getLength limits the text to this answer, so bytes left over in the buffer from
                // a longer earlier answer are not read.
                String location = location(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                // add returns false for a location already seen, so each description is fetched
                // once per run.
                if (location != null && locations.add(location)) {
                    try {
                        // The fetch runs inside the loop, so its time counts against the same
                        // 5-second window.
                        myMessage.onMessage(describe(location));
                    } catch (IOException | XmlPullParserException e) {
                        L.v("description " + location + " failed: " + e);
                    }
                }
            }
        } catch (IOException e) {
            // Also covers a failed send or an unknown host.
            L.v("discovery failed: " + e);
        }
    }

    /** The LOCATION header of an SSDP answer, or null. */
    private static String location(String answer) {
        for (String line : answer.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("LOCATION")) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** The first value of each device property in the description at location. */
    private static Map<String, String> describe(String location) throws IOException, XmlPullParserException {
        // Preset to "" so that missing properties stay "" and the check below knows which ones are
        // still unfilled.
        Map<String, String> properties = new HashMap<>();
        for (String name : PROPERTIES) {
            properties.put(name, "");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(in, null);
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // getName is null for text events, and a null key gives null from the map rather
                // than "".
                String name = parser.getName();
                // Fills only the listed names, and only while a name is still "", so a later
                // element of the same name, such as a nested device's friendlyName, is ignored.
                if (type == XmlPullParser.START_TAG && "".equals(properties.get(name))) {
                    // nextText moves the parser to the element's end tag, and the loop's next()
                    // continues from there.
                    properties.put(name, parser.nextText().trim());
                }
            }
        } finally {
            connection.disconnect();
        }
        return properties;
    }

}
