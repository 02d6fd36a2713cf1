/*
 * Stand-in for the app's diagnostic server: the four pages under /finderfap/ that Costanti names
 * (check.php, error_new_suite.php, find_error.php, last_protocol.php), for runs and tests on this
 * machine. Plain Java on the JDK's HTTP server, listening on 127.0.0.1; its data are the small
 * files beside it (vehicles.tsv, codes.tsv, sheets.tsv).
 *
 * Start it on its own from the project's root:  java stubs/server/DiagnosticServer.java [port]
 * and point the app at it with -Dcelestelab.server=http://127.0.0.1:PORT
 *
 * Every account is answered as one whose trial is used up ("DEMO":"0").
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DiagnosticServer {

    private static final String NO_INTERFACE = "NESSUNA INTERFACCIA COLLEGATA";

    private final HttpServer http;
    private final Map<String, List<String[]>> vehicles = new LinkedHashMap<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, List<String[]>> sheets = new LinkedHashMap<>();

    /** Each saved test: account, plate, selected vehicle, codes. */
    public final List<String> saved = Collections.synchronizedList(new ArrayList<>());
    /** The last protocol asked for, by account. */
    public final Map<String, String> lastProtocol = new ConcurrentHashMap<>();

    public DiagnosticServer(int port, Path data) throws IOException {
        for (String[] row : rows(data.resolve("vehicles.tsv"))) {
            vehicles.computeIfAbsent(row[0], k -> new ArrayList<>()).add(row);
        }
        for (String[] row : rows(data.resolve("codes.tsv"))) {
            codes.put(row[0], row[1]);
        }
        for (String[] row : rows(data.resolve("sheets.tsv"))) {
            sheets.computeIfAbsent(row[0], k -> new ArrayList<>()).add(row);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/finderfap/check.php", ex -> answer(ex, checkUser(query(ex))));
        http.createContext("/finderfap/error_new_suite.php", ex -> answer(ex, report(query(ex))));
        http.createContext("/finderfap/find_error.php", ex -> answer(ex, findError(query(ex))));
        http.createContext("/finderfap/last_protocol.php", ex -> answer(ex, lastProtocol(query(ex))));
    }

    public DiagnosticServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String address() {
        return "http://127.0.0.1:" + port();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        DiagnosticServer server = new DiagnosticServer(port, Paths.get("stubs", "server")).start();
        System.out.println("Diagnostic server stand-in on " + server.address());
    }

    private String checkUser(Map<String, String> q) {
        return Boolean.toString(!q.getOrDefault("seriale", "").trim().isEmpty());
    }

    private String report(Map<String, String> q) {
        String targa = q.getOrDefault("targa", "");
        String dtc = q.getOrDefault("dtc", "");
        List<String[]> autos = vehicles.getOrDefault(targa, Collections.emptyList());
        List<String> found = decode(dtc);
        if ("true".equals(q.get("send"))) {
            String line = q.get("seriale") + "\t" + targa + "\t" + q.get("select") + "\t" + String.join(",", found);
            saved.add(line);
            System.out.println("Saved test: " + line);
        }

        StringBuilder json = new StringBuilder("{\"n_motore\":").append(str(q.getOrDefault("n_motore", "")));
        json.append(",\"AUTO\":[");
        for (int i = 0; i < autos.size(); i++) {
            String[] v = autos.get(i);
            json.append(i > 0 ? "," : "").append("{\"targa\":").append(str(v[0]))
                    .append(",\"fabbrica\":").append(str(v[1])).append(",\"tipo\":").append(str(v[2]))
                    .append(",\"alimentazione\":").append(str(v[3])).append(",\"classeEuro\":").append(str(v[4]))
                    .append(",\"cilindrata\":").append(str(v[5])).append(",\"kw\":").append(str(v[6]))
                    .append(",\"dataPrimaImmatricolazione\":").append(str(v[7]))
                    .append(",\"ID_KSUITE\":").append(str(v[8])).append(",\"LAST_PRT\":").append(str(v[9]))
                    .append(",\"LAST_PRT_INS\":").append(str(v[10])).append("}");
        }
        json.append("]");

        Map<String, String> error = new LinkedHashMap<>();
        Map<String, List<String[]>> errorFull = new LinkedHashMap<>();
        if (!dtc.contains(">")) {
            error.put("OBD", NO_INTERFACE);
            errorFull.put("OBD", List.<String[]>of(new String[]{NO_INTERFACE,
                    "Lo strumento non ha ricevuto risposta dalla presa OBD.",
                    "Collegare lo strumento alla presa OBD, accendere il quadro e ripetere il test."}));
        }
        for (String code : found) {
            String description = codes.getOrDefault(code, "Descrizione non disponibile");
            error.put(code, description);
            List<String[]> list = new ArrayList<>();
            for (String[] s : sheets.getOrDefault(code, Collections.emptyList())) {
                list.add(new String[]{s[5], s[6], s[7]});
            }
            if (list.isEmpty()) {
                list.add(new String[]{description, "-", "-"});
            }
            errorFull.put(code, list);
        }
        if (!error.isEmpty()) {
            json.append(",\"ERROR\":{");
            String sep = "";
            for (Map.Entry<String, String> e : error.entrySet()) {
                json.append(sep).append(str(e.getKey())).append(":").append(str(e.getValue()));
                sep = ",";
            }
            json.append("},\"ERROR_FULL\":").append(sheetsJson(errorFull));
        }
        json.append(",\"DTC_LOG\":").append(str(dtc));
        json.append(",\"timestamp\":").append(str(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        json.append(",\"DEMO\":\"0\"}");
        return json.toString();
    }

    private String findError(Map<String, String> q) {
        String code = q.getOrDefault("dtc", "").trim().toUpperCase();
        List<String[]> rows = sheets.get(code);
        if (rows == null) {
            return "{}";
        }
        List<String[]> list = new ArrayList<>();
        for (String[] s : rows) {
            String specs = "<span>Marca</span>" + s[1] + "<span>Modello</span>" + s[2]
                    + "<span>Cilindrata</span>" + s[3] + "<span>Anno</span>" + s[4];
            list.add(new String[]{s[5], s[6], s[7], specs});
        }
        Map<String, List<String[]>> full = new LinkedHashMap<>();
        full.put(code, list);
        return "{\"ERROR_FULL\":" + sheetsJson(full) + "}";
    }

    private String lastProtocol(Map<String, String> q) {
        String protocol = q.getOrDefault("id_protocol", "") + (q.containsKey("tool") ? " " + q.get("tool") : "");
        lastProtocol.put(q.getOrDefault("seriale", ""), protocol);
        return "true";
    }

    /**
     * The codes in the replies to mode 03 (stored) and 07 (pending): "43"/"47", a count byte,
     * then two bytes a code, whose top two bits give the letter P, C, B or U.
     */
    static List<String> decode(String dtc) {
        List<String> found = new ArrayList<>();
        for (String line : dtc.split("[@>\\r\\n]")) {
            String[] b = line.trim().split("\\s+");
            if (b.length < 2 || !(b[0].equals("43") || b[0].equals("47"))) {
                continue;
            }
            try {
                int count = Integer.parseInt(b[1], 16);
                for (int i = 0; i < count && 3 + 2 * i < b.length; i++) {
                    int hi = Integer.parseInt(b[2 + 2 * i], 16);
                    int lo = Integer.parseInt(b[3 + 2 * i], 16);
                    String code = "PCBU".charAt(hi >> 6) + String.format("%d%X%02X", (hi >> 4) & 3, hi & 0xF, lo);
                    if (!found.contains(code)) {
                        found.add(code);
                    }
                }
            } catch (NumberFormatException notHex) {
                // not a reply line
            }
        }
        return found;
    }

    private static String sheetsJson(Map<String, List<String[]>> full) {
        StringBuilder json = new StringBuilder("{");
        String sep = "";
        for (Map.Entry<String, List<String[]>> e : full.entrySet()) {
            json.append(sep).append(str(e.getKey())).append(":[");
            for (int i = 0; i < e.getValue().size(); i++) {
                json.append(i > 0 ? "," : "").append("[");
                String[] sheet = e.getValue().get(i);
                for (int j = 0; j < sheet.length; j++) {
                    json.append(j > 0 ? "," : "").append(str(sheet[j]));
                }
                json.append("]");
            }
            json.append("]");
            sep = ",";
        }
        return json.append("}").toString();
    }

    private static String str(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }
}
