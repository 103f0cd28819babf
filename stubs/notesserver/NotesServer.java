/*
 * Stand-in for the app's account and file server (notes-server.example/ttsnote/*.php), its
 * settings file (settings-host.example/ttsnote/settings) and the quote server (hq.sinajs.cn/mList=
 * <codes>, as the stock list asks), none of which can be had: a small HTTP server on this machine's
 * loopback address, built on the JDK's com.sun.net.httpserver. The app is pointed at it by the
 * server setting (HttpTools.PREF_SERVER_ADDRESS = getAddress()). Everything lives in one folder:
 *   accounts.txt  one account a line: email TAB password TAB username TAB user_id TAB login_count
 *   mail.txt      the mail codes sent, one a line: email TAB code
 *   files/<dir>/  each user's files, <dir> being the user_id
 *   settings.txt  served as it is (key=value lines)
 *   quotes.txt    one quote a line: code=fields, e.g. sz000002=万科A,10.00,9.90,10.20,...
 * Requests and replies are those HttpTools sends and reads (JSON bodies, "status" 0 for success).
 */
package notesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotesServer {
    private final HttpServer server;
    private final File root;

    /** Starts serving root on the given port of the loopback address (0: a free one). */
    public NotesServer(File root, int port) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public NotesServer(File root) throws IOException {
        this(root, 0);
    }

    /** host:port, the form the setting takes. */
    public String getAddress() {
        InetSocketAddress a = server.getAddress();
        return a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** java -cp target/classes notesserver.NotesServer FOLDER [PORT] */
    public static void main(String[] args) throws IOException {
        NotesServer s = new NotesServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.getAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply;
            if (path.startsWith("/mList=")) {
                reply = quotes(path.substring(7).split(","));
            } else if (path.equals("/ttsnote/settings")) {
                reply = read(new File(root, "settings.txt"));
            } else if (path.equals("/ttsnote/upload_file.php")) {
                reply = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (path.equals("/ttsnote/getfile.php")) {
                Map<String, Object> req = Json.parse(new String(body, StandardCharsets.UTF_8));
                reply = read(new File(folder(req), new File((String) req.get("file")).getName()));
            } else if (path.startsWith("/ttsnote/")) {
                reply = json(path.substring(9), Json.parse(new String(body, StandardCharsets.UTF_8)));
            } else {
                reply = null;
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    /** The calls with a JSON request and a JSON reply. */
    @SuppressWarnings("unchecked")
    private byte[] json(String call, Map<String, Object> req) throws IOException {
        String reply;
        switch (call) {
            case "register.php":
                reply = "{\"status\":" + register((String) req.get("email"), (String) req.get("password"),
                        (String) req.get("username")) + "}";
                break;
            case "login.php":
                reply = login((String) req.get("email"), (String) req.get("password"));
                break;
            case "mail/sendmail.php":
                append(new File(root, "mail.txt"), req.get("email") + "\t" + req.get("code"));
                reply = "{\"status\":0}";
                break;
            case "listfiles.php":
                String[] names = folder(req).list();
                names = names == null ? new String[0] : names;
                Arrays.sort(names);
                reply = "{\"status\":0,\"filelist\":" + Json.array(names) + "}";
                break;
            case "deletefiles.php":
                for (Object name : (List<Object>) req.get("filelist")) {
                    new File(folder(req), new File((String) name).getName()).delete();
                }
                reply = "{\"status\":0}";
                break;
            case "deletedir.php":
                File dir = folder(req);
                String[] files = dir.list();
                for (int i = 0; files != null && i < files.length; i++) {
                    new File(dir, files[i]).delete();
                }
                dir.delete();
                reply = "{\"status\":0}";
                break;
            default:
                return null;
        }
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    /** 0 registered, 1 already registered, 2 no email or password. */
    private int register(String email, String password, String username) throws IOException {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return 2;
        }
        List<String[]> accounts = accounts();
        for (String[] a : accounts) {
            if (a[0].equals(email)) {
                return 1;
            }
        }
        append(new File(root, "accounts.txt"), email + "\t" + password + "\t" + (username == null ? "" : username)
                + "\t" + (accounts.size() + 1) + "\t0");
        return 0;
    }

    /** Status 0 with the user's id and number of logins when the password matches, else 1. */
    private String login(String email, String password) throws IOException {
        List<String[]> accounts = accounts();
        for (String[] a : accounts) {
            if (a[0].equals(email) && a[1].equals(password)) {
                a[4] = String.valueOf(Integer.parseInt(a[4]) + 1);
                StringBuilder all = new StringBuilder();
                for (String[] b : accounts) {
                    all.append(String.join("\t", b)).append('\n');
                }
                Files.write(new File(root, "accounts.txt").toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
                return "{\"status\":0,\"user_id\":" + Json.string(a[3]) + ",\"login_count\":" + a[4] + "}";
            }
        }
        return "{\"status\":1}";
    }

    private List<String[]> accounts() throws IOException {
        List<String[]> accounts = new ArrayList<>();
        byte[] data = read(new File(root, "accounts.txt"));
        for (String line : data == null ? new String[0] : new String(data, StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty()) {
                accounts.add(line.split("\t", -1));
            }
        }
        return accounts;
    }

    /** The multipart field's file is named "<dir>_<name>" (HttpTools.uploadFile). */
    private byte[] upload(String contentType, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int nameAt = text.indexOf("filename=\"") + 10;
        String name = new String(text.substring(nameAt, text.indexOf('"', nameAt)).getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8);
        int from = text.indexOf("\r\n\r\n", nameAt) + 4;
        int to = text.lastIndexOf("\r\n" + boundary);
        int cut = name.indexOf('_');
        File dir = new File(new File(root, "files"), new File(name.substring(0, cut)).getName());
        dir.mkdirs();
        Files.write(new File(dir, new File(name.substring(cut + 1)).getName()).toPath(), Arrays.copyOfRange(body, from, to));
        return "{\"status\":0}".getBytes(StandardCharsets.UTF_8);
    }

    /** One Sina line for each code asked; an unknown code gets an empty quote, as Sina gives. */
    private byte[] quotes(String[] codes) throws IOException {
        Map<String, String> known = new HashMap<>();
        byte[] data = read(new File(root, "quotes.txt"));
        for (String line : data == null ? new String[0] : new String(data, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                known.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        StringBuilder reply = new StringBuilder();
        for (String code : codes) {
            reply.append("var hq_str_").append(code).append("=\"").append(known.getOrDefault(code, "")).append("\";\n");
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    private File folder(Map<String, Object> req) {
        return new File(new File(root, "files"), new File(String.valueOf(req.get("dir"))).getName());
    }

    private static byte[] read(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static void append(File file, String line) throws IOException {
        Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The JSON the app sends: one object of strings, numbers and arrays of strings. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Map<String, Object> parse(String s) {
            Map<String, Object> map = new HashMap<>();
            Json p = new Json(s);
            p.skip('{');
            while (p.peek() == '"') {
                String key = p.string();
                p.skip(':');
                map.put(key, p.value());
                if (p.peek() == ',') {
                    p.i++;
                }
            }
            return map;
        }

        private Object value() {
            char c = peek();
            if (c == '"') {
                return string();
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (peek() != ']') {
                    list.add(value());
                    if (peek() == ',') {
                        i++;
                    }
                }
                i++;
                return list;
            }
            int start = i;
            while (i < s.length() && ",}]".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            return s.substring(start, i).trim();
        }

        private String string() {
            skip('"');
            StringBuilder out = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private char peek() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }

        private void skip(char c) {
            if (peek() == c) {
                i++;
            }
        }

        static String string(String v) {
            return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }

        static String array(String[] values) {
            StringBuilder out = new StringBuilder("[");
            for (String v : values) {
                out.append(out.length() > 1 ? "," : "").append(string(v));
            }
            return out.append(']').toString();
        }
    }
}
