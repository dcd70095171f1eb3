// Stand-in for the update server, for runs and tests (not part of the app): see the class comment.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the update server, for runs and tests (not part of the app). It listens on 127.0.0.1
 * (port 0 = any free port) and answers from the files in the folder it is given, read anew on each
 * request, so changing the folder changes the answer. The app reaches it when the "updateServer"
 * string in the "atli" store is set to {@link #getBaseUrl()}.
 *
 * <pre>
 * GET /versionCheck   {"appVersion":     {"appVerID":15,"appVerCode":"1.4.0","size":"123","URL":"..","ChangeLog_CN":"..","ChangeLog_EN":".."},
 *                      "deviceFirmware": {"firmware":"1.0.8","size":"456","URL":"..","ChangeLog_CN":"..","ChangeLog_EN":".."},
 *                      "course_cn":      {"version":"v3","archive":".."}}
 * GET /versionCheck2  the same, from the sub-folder "versionCheck2" if there is one (the test channel), else from the folder
 * GET /files/NAME     the file NAME of the folder (/files/versionCheck2/NAME for the sub-folder)
 * </pre>
 *
 * File-name conventions (one file of each kind; with several, the last in name order wins):
 * <ul>
 * <li>{@code app_<versionName>_<versionCode>.apk}, e.g. app_1.4.0_15.apk: appVersion, appVerCode = versionName,
 *     appVerID = versionCode;</li>
 * <li>{@code firmware_<version>.<ext>} (any extension but .txt), e.g. firmware_1.0.8.bin: deviceFirmware, firmware = version;</li>
 * <li>{@code course_cn_<version>.zip}, e.g. course_cn_v3.zip: course_cn, version = version;</li>
 * <li>{@code <file name>.CN.txt} and {@code <file name>.EN.txt} (UTF-8), e.g. app_1.4.0_15.apk.EN.txt: that entry's
 *     ChangeLog_CN / ChangeLog_EN ("" when missing).</li>
 * </ul>
 * Each URL points at the file on this stand-in and size is the file's real length (as a string, as the app reads it).
 * A kind with no file is left out of the answer (the app then reports FailedToParseData). No spaces in names.
 *
 * Run: java -cp gson.jar:classes standin.UpdateServerStandIn FOLDER [PORT]
 */
public class UpdateServerStandIn {
    private static final Pattern APP = Pattern.compile("app_(.+)_(\\d+)\\.apk");
    private static final Pattern FIRMWARE = Pattern.compile("firmware_(.+)\\.[^.]+");
    private static final Pattern COURSE = Pattern.compile("course_cn_(.+)\\.zip");

    private final File folder;
    private final HttpServer server;
    /** Paths asked for, in order (e.g. "/versionCheck2", "/files/app_1.4.0_15.apk"). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public UpdateServerStandIn(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's "updateServer" setting, e.g. http://127.0.0.1:40123 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        File file = new File(folder, path.startsWith("/files/") ? path.substring(7) : "");
        if (path.equals("/versionCheck") || path.equals("/versionCheck2")) {
            String sub = path.equals("/versionCheck2") && new File(folder, "versionCheck2").isDirectory() ? "versionCheck2/" : "";
            byte[] body = versionCheck(sub).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } else if (path.startsWith("/files/") && file.isFile()) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } else {
            ex.sendResponseHeaders(404, -1);
        }
        ex.close();
    }

    /** The versionCheck answer computed from the files in folder/sub. */
    String versionCheck(String sub) throws IOException {
        String[] names = new File(folder, sub).list();
        Arrays.sort(names);
        JsonObject answer = new JsonObject();
        for (String name : names) {
            File f = new File(new File(folder, sub), name);
            Matcher m;
            if (!f.isFile() || name.endsWith(".txt")) {
                continue;
            } else if ((m = APP.matcher(name)).matches()) {
                JsonObject o = entry(f, sub + name);
                o.addProperty("appVerID", Integer.parseInt(m.group(2)));
                o.addProperty("appVerCode", m.group(1));
                answer.add("appVersion", o);
            } else if ((m = FIRMWARE.matcher(name)).matches()) {
                JsonObject o = entry(f, sub + name);
                o.addProperty("firmware", m.group(1));
                answer.add("deviceFirmware", o);
            } else if ((m = COURSE.matcher(name)).matches()) {
                JsonObject o = new JsonObject();
                o.addProperty("version", m.group(1));
                o.addProperty("archive", getBaseUrl() + "/files/" + sub + name);
                answer.add("course_cn", o);
            }
        }
        return answer.toString();
    }

    private JsonObject entry(File f, String rel) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("size", String.valueOf(f.length()));
        o.addProperty("URL", getBaseUrl() + "/files/" + rel);
        o.addProperty("ChangeLog_CN", changeLog(new File(f.getPath() + ".CN.txt")));
        o.addProperty("ChangeLog_EN", changeLog(new File(f.getPath() + ".EN.txt")));
        return o;
    }

    private static String changeLog(File f) throws IOException {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    public static void main(String[] args) throws IOException {
        UpdateServerStandIn s = new UpdateServerStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("update server stand-in: " + s.getBaseUrl() + " (set \"updateServer\" in the \"atli\" store to it)");
    }
}
