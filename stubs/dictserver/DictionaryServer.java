/*
 * Stand-in for the dictionary download server that com.sp.ispeecher.Network.NetManager fetches
 * from (the author's server, which cannot be had): a small HTTP server on this machine's loopback
 * address, built on the JDK's com.sun.net.httpserver. It serves the files under a folder by their
 * paths, laid out as the server's were (iSpirit/data/stardict/stardict.idx,
 * iSpirit/data/stardict/<name>.zip); a "Range: bytes=a-b" request gets that part. The app is
 * pointed at it by the dictionary server setting, DataStore.SetNetAddr(getAddress()).
 */
package dictserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class DictionaryServer {
    private final HttpServer server;
    private final File root;

    /** Starts serving root on a free port of the loopback address. */
    public DictionaryServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, the form the setting takes. */
    public String getAddress() {
        InetSocketAddress a = server.getAddress();
        return a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] ends = range.substring(6).split("-", -1);
                int from = Integer.parseInt(ends[0]);
                int to = ends[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(ends[1]), data.length - 1);
                if (from <= to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                    data = Arrays.copyOfRange(data, from, to + 1);
                    status = 206;
                }
            }
            exchange.sendResponseHeaders(status, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } catch (IOException e) {
            // The client may hang up after reading the headers (NetManager asks for the size first).
        } finally {
            exchange.close();
        }
    }
}
