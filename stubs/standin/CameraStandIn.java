// Stand-in for the Wi-Fi camera, for runs and tests (not part of the app): see the class comment.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Wi-Fi camera, for runs and tests (not part of the app). It listens on 127.0.0.1:
 * HTTP on any free port, SSDP (UDP) on the port given (0 = any). The app finds it when the
 * "discoveryTarget" string in the "atli" store is set to {@link #getDiscoveryTarget()}.
 *
 * Protocol (the app's DeviceDiscover and DeviceHTTPUtil speak it; change both together):
 * <pre>
 * SSDP: any datagram starting "M-SEARCH" is answered with
 *       HTTP/1.1 200 OK ... LOCATION: http://127.0.0.1:PORT/description.xml
 * GET /description.xml      UPnP description: friendlyName = the SSID, presentationURL = http://127.0.0.1:PORT/
 * GET / (and any NAME.html) the camera's page: its controls call the app's bridge valterixControl
 * POST /upload?access_token=T  multipart part "file" (the firmware) kept in the folder under its file name; "ok"
 * GET /token?key=K          {"access_token":"T"} for the camera's key K; 401 {"error":"invalid_key"} for any other
 * every other path needs ?access_token=T (401 {"error":"invalid_token"} without it):
 * GET /ka?access_token=T    "ok" (the heartbeat)
 * GET /media/NAME?access_token=T  the file NAME of the folder; "Range: bytes=N-" gets 206 with the rest and
 *                           Content-Range: bytes N-LAST/SIZE (416 when N is not inside the file)
 * anything else             404
 * </pre>
 *
 * Run: java -cp classes standin.CameraStandIn SSID KEY FOLDER [SSDP_PORT]
 */
public class CameraStandIn {
    private final String ssid;
    private final String key;
    /** The camera's files, for the endpoints that serve them. */
    private final File folder;
    /** The same for the same SSID and key, as the app keeps a camera's token while it runs. */
    private final String token;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final DatagramSocket ssdp;
    private final Thread responder;
    /** Paths asked for over HTTP, in order (e.g. "/token", "/ka"). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Range headers of /media/ requests, in order ("" for none). */
    public final List<String> mediaRanges = Collections.synchronizedList(new ArrayList<>());
    /** When set, a /media/ answer stops after half its bytes until this is counted down (a slow camera). */
    public volatile CountDownLatch mediaHold;

    public CameraStandIn(String ssid, String key, File folder, int ssdpPort) throws IOException {
        this.ssid = ssid;
        this.key = key;
        this.folder = folder;
        token = UUID.nameUUIDFromBytes((ssid + "/" + key).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        InetAddress local = InetAddress.getByName("127.0.0.1");
        server = HttpServer.create(new InetSocketAddress(local, 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        ssdp = new DatagramSocket(new InetSocketAddress(local, ssdpPort));
        responder = new Thread(this::answerSearches, "ssdp-" + ssid);
        responder.setDaemon(true);
        responder.start();
    }

    public int getHttpPort() {
        return server.getAddress().getPort();
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    /** The presentationURL, e.g. http://127.0.0.1:40123/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getHttpPort() + "/";
    }

    /** The value for the app's "discoveryTarget" setting, e.g. 127.0.0.1:40124 */
    public String getDiscoveryTarget() {
        return "127.0.0.1:" + getSsdpPort();
    }

    /** Returns once the SSDP port is free again: a closed socket keeps it until its receive has ended. */
    public void stop() {
        ssdp.close();
        try {
            responder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "LOCATION: " + getBaseUrl() + "description.xml\r\nSERVER: CameraStandIn UPnP/1.0\r\n"
                            + "ST: upnp:rootdevice\r\nUSN: " + udn() + "::upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    /** The page's controls, each a call of the bridge the app gives the page (videos: the folder's .mp4 files). */
    private String page() {
        String t = "?access_token=" + token, c = "valterixControl.";
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + ssid
                + "</title><script>function uploadDone(code){document.getElementById('state').textContent='upload '+code}"
                + "function showCTL(show){}</script></head><body onload=\"" + c + "putValue('CurrentFirmware','1.0.0');"
                + c + "notify('Discovery')\"><h1>" + ssid + "</h1><p id=\"state\"></p><input id=\"pwd\">");
        String[][] controls = {{"Change password", "updatePwd('" + ssid + "',document.getElementById('pwd').value,'" + key + "')"},
                {"Upgrade firmware", "upFirmware(location.origin+'/upload" + t + "','firmware.bin')"},
                {"Album", "startPage('CameraAlbum')"}, {"Cameras", "startPage('CameraList')"}, {"Reconnect",
                "connectFacility('" + ssid + "'," + c + "getValue('PASSWORD',''))"}, {"Delete", "deleteFacility('" + ssid + "')"}};
        for (String[] control : controls) {
            html.append("<button onclick=\"").append(c).append(control[1]).append("\">").append(control[0]).append("</button>");
        }
        for (String name : folder.list((dir, name) -> name.endsWith(".mp4"))) {
            html.append("<button onclick=\"").append(c).append("downloadVideo('/media/").append(name).append(t).append("')\">")
                    .append(name).append("</button>");
        }
        return html.append("</body></html>").toString();
    }

    /** Keeps the multipart part "file" of an upload in the folder; false without one. */
    private boolean upload(HttpExchange ex) throws IOException {
        String boundary = "--" + ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"file\"; filename=\"([^\"]+)\"").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (name.find() && start > 0) {
                java.nio.file.Files.write(new File(folder, name.group(1)).toPath(),
                        part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                return true;
            }
        }
        return false;
    }

    /** Every HTTP request comes here; new endpoints are further branches (those without a token before its check). */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        requests.add(path);
        if (path.equals("/description.xml")) {
            send(ex, 200, "text/xml; charset=utf-8", description());
        } else if (path.equals("/") || path.endsWith(".html")) {
            send(ex, 200, "text/html; charset=utf-8", page());
        } else if (path.equals("/token")) {
            if (key.equals(query.get("key"))) {
                send(ex, 200, "application/json", "{\"access_token\":\"" + token + "\"}");
            } else {
                send(ex, 401, "application/json", "{\"error\":\"invalid_key\"}");
            }
        } else if (!token.equals(query.get("access_token"))) {
            send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
        } else if (path.equals("/upload") && ex.getRequestMethod().equals("POST")) {
            boolean kept = upload(ex);
            send(ex, kept ? 200 : 400, "text/plain", kept ? "ok" : "no part \"file\"");
        } else if (path.equals("/ka")) {
            send(ex, 200, "text/plain", "ok");
        } else if (path.equals("/medialist") || path.startsWith("/media/thumb/") || path.startsWith("/delete/")
                || path.matches("/media/[^/]+/TLS_\\d+\\.jpg")) {
            album(ex, path);
        } else if (path.startsWith("/media/") && new File(folder, path.substring(7)).isFile()) {
            sendMedia(ex, new File(folder, path.substring(7)));
        } else {
            ex.sendResponseHeaders(404, -1);
        }
        ex.close();
    }

    /** A media file, or from "Range: bytes=N-" on its rest. */
    private void sendMedia(HttpExchange ex, File file) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        mediaRanges.add(range == null ? "" : range);
        long size = file.length();
        long start = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (start >= size && start > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        byte[] body = new byte[(int) (size - start)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(body);
        }
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, body.length == 0 ? -1 : body.length);
        CountDownLatch hold = mediaHold;
        ex.getResponseBody().write(body, 0, body.length / 2);
        ex.getResponseBody().flush();
        try {
            if (hold != null) hold.await();
        } catch (InterruptedException e) {
            return;
        }
        ex.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private String udn() {
        return "uuid:" + UUID.nameUUIDFromBytes(ssid.getBytes(StandardCharsets.UTF_8));
    }

    private String description() {
        String name = ssid.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<URLBase>" + getBaseUrl() + "</URLBase>\n<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n"
                + "<friendlyName>" + name + "</friendlyName>\n<manufacturer>stand-in</manufacturer>\n"
                + "<modelName>CameraStandIn</modelName>\n<modelNumber>1</modelNumber>\n"
                + "<serialNumber>SN-" + name + "</serialNumber>\n<UDN>" + udn() + "</UDN>\n"
                + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:Basic:1</serviceType>"
                + "<controlURL>/control</controlURL></service></serviceList>\n"
                + "<presentationURL>" + getBaseUrl() + "</presentationURL>\n</device>\n</root>\n";
    }

    // Camera album: GET /medialist, /media/thumb/NAME (also /media/thumb/FOLDER/TLS_n.jpg),
    // /media/FOLDER/TLS_n.jpg (a time-lapse folder's frame) and /delete/NAME, on the files of the folder:
    // photos (jpg, jpeg, png), videos (mp4, mov) and time-lapse folders (sub-folders of TLS_%09d.jpg frames).
    private void album(HttpExchange ex, String path) throws IOException {
        if (path.equals("/medialist")) {
            StringBuilder json = new StringBuilder();
            File[] files = folder.listFiles();
            Arrays.sort(files);
            for (File f : files) {
                int type = mediaType(f);
                long size = f.isFile() ? f.length() : 0;
                for (File frame : frames(f)) size += frame.length();
                if (type == 0) continue;
                json.append(json.length() == 0 ? "" : ",").append("{\"name\":\"").append(f.getName())
                        .append("\",\"type\":").append(type).append(",\"date\":\"")
                        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(f.lastModified())))
                        .append("\",\"size\":").append(size).append(",\"duration\":").append(type == 2 ? videoSeconds(f) : 0)
                        .append(",\"frames\":").append(frames(f).length).append("}");
            }
            send(ex, 200, "application/json", "{\"files\":[" + json + "]}");
            return;
        }
        boolean thumb = path.startsWith("/media/thumb/");
        File f = new File(folder, path.substring(thumb ? 13 : path.startsWith("/delete/") ? 8 : 7));
        if (!f.exists()) {
            ex.sendResponseHeaders(404, -1);
        } else if (path.startsWith("/delete/")) {
            for (File frame : frames(f)) frame.delete();
            send(ex, f.delete() ? 200 : 500, "text/plain", "ok");
        } else {
            byte[] body;
            if (thumb) {
                // A video's first frame can't be read here: a grey picture stands in for it.
                BufferedImage image = mediaType(f) == 2 ? new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
                        : ImageIO.read(mediaType(f) == 3 ? frames(f)[0] : f);
                if (mediaType(f) == 2) image.getGraphics().fillRect(0, 0, 160, 90);
                double scale = Math.min(1, 160.0 / Math.max(image.getWidth(), image.getHeight()));
                BufferedImage small = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                        Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
                small.getGraphics().drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(small, "jpg", out);
                body = out.toByteArray();
            } else {
                body = Files.readAllBytes(f.toPath());
            }
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    /** 1 photo, 2 video, 3 time-lapse folder, 0 anything else. */
    private static int mediaType(File f) {
        String name = f.getName().toLowerCase(Locale.US);
        if (f.isDirectory()) return frames(f).length > 0 ? 3 : 0;
        return name.matches(".*\\.(jpg|jpeg|png)") ? 1 : name.matches(".*\\.(mp4|mov)") ? 2 : 0;
    }

    /** A time-lapse folder's frames in order (none for a file). */
    private static File[] frames(File f) {
        File[] frames = f.listFiles((dir, name) -> name.matches("TLS_\\d{9}\\.jpg"));
        Arrays.sort(frames == null ? frames = new File[0] : frames);
        return frames;
    }

    /** A video's length from its movie header ("mvhd": time scale and duration), 0 when there is none. */
    private static long videoSeconds(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        for (int i = 0; i + 24 <= b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                ByteBuffer box = ByteBuffer.wrap(b, i + 4, b.length - i - 4);
                boolean v1 = box.get() == 1;
                box.position(box.position() + 3 + (v1 ? 16 : 8));
                long scale = box.getInt() & 0xffffffffL;
                long duration = v1 ? box.getLong() : box.getInt() & 0xffffffffL;
                return scale == 0 ? 0 : duration / scale;
            }
        }
        return 0;
    }

    public static void main(String[] args) throws IOException {
        CameraStandIn s = new CameraStandIn(args[0], args[1], new File(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("camera stand-in " + args[0] + ": " + s.getBaseUrl()
                + " (set \"discoveryTarget\" in the \"atli\" store to " + s.getDiscoveryTarget() + ")");
    }
}
