/*
 * Stand-in for the internet radio servers the screens play (they cannot be reached here): a small
 * HTTP server on localhost that serves, from a folder of audio files (each file is a station named
 * by its base name), an endless stream per station, .pls and .m3u playlist files naming those
 * streams, each file for download, and a SHOUTcast v1 status page per station computed from its
 * own state. The track arrays point at it (http://localhost:47806/...).
 *
 *   GET /<station>/        endless stream: the file's bytes repeated, chunked, at its bitrate
 *   GET /<station>/7.html  CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                          UNIQUELISTENERS,BITRATE,SONGTITLE
 *   GET /radio.pls, /radio.m3u   every station's stream, absolute URLs from the Host header
 *   GET /files/<name>      the audio file itself, with Content-Length
 *
 * Run: java stubs/localradio/LocalRadioServer.java [port] [folder]
 * Tests: LocalRadioServer.start(0, folder) ... getPort() ... stop().
 */
package localradio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LocalRadioServer implements HttpHandler {
    public static final int DEFAULT_PORT = 47806;
    public static final int MAX_LISTENERS = 32;

    static final class Station {
        final String name, title, type;
        final File file;
        final byte[] data;
        final int bitrate; // kbps
        int listeners, peak;
        final Set<String> seen = new HashSet<String>();

        Station(File file) throws IOException {
            this.file = file;
            String fileName = file.getName();
            name = fileName.substring(0, fileName.lastIndexOf('.'));
            title = Character.toUpperCase(name.charAt(0)) + name.substring(1) + " - " + fileName;
            type = "audio/wav";
            data = Files.readAllBytes(file.toPath());
            bitrate = wavBitrate(data);
        }
    }

    private final Map<String, Station> stations = new TreeMap<String, Station>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "local-radio");
            t.setDaemon(true);
            return t;
        }
    });

    private LocalRadioServer(int port, File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".wav")) {
                    Station s = new Station(f);
                    stations.put(s.name, s);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts serving the audio files of folder on localhost; port 0 takes any free port. */
    public static LocalRadioServer start(int port, File folder) throws IOException {
        return new LocalRadioServer(port, folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/radio.pls") || path.equals("/radio.m3u")) {
                playlist(ex, path.endsWith(".pls"));
                return;
            }
            if (path.startsWith("/files/")) {
                for (Station s : stations.values()) {
                    if (s.file.getName().equals(path.substring(7))) {
                        ex.getResponseHeaders().set("Content-Type", s.type);
                        ex.sendResponseHeaders(200, s.data.length);
                        ex.getResponseBody().write(s.data);
                        return;
                    }
                }
            }
            int slash = path.indexOf('/', 1);
            Station s = slash < 0 ? null : stations.get(path.substring(1, slash));
            String rest = slash < 0 ? null : path.substring(slash + 1);
            if (s != null && rest.isEmpty()) {
                stream(ex, s);
            } else if (s != null && rest.equals("7.html")) {
                String body;
                synchronized (s) {
                    // STREAMSTATUS is always 1 here, unlike a SHOUTcast v1 server, which reports 0
                    // while no source is connected. SONGTITLE is the fixed station title, not the
                    // title of the song now playing.
                    body = "<html><body>" + s.listeners + ",1," + s.peak + "," + MAX_LISTENERS + ","
                            + s.seen.size() + "," + s.bitrate + "," + s.title + "</body></html>";
                }
                send(ex, 200, "text/html", body);
            } else {
                send(ex, 404, "text/plain", "Not found: " + path + "\n");
            }
        } finally {
            ex.close();
        }
    }

    private void playlist(HttpExchange ex, boolean pls) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + getPort()) + "/";
        StringBuilder b = new StringBuilder(pls ? "[playlist]\n" : "#EXTM3U\n");
        int n = 0;
        for (Station s : stations.values()) {
            n++;
            if (pls) {
                b.append("File").append(n).append('=').append(base).append(s.name).append("/\n");
                b.append("Title").append(n).append('=').append(s.title).append('\n');
                b.append("Length").append(n).append("=-1\n");
            } else {
                b.append("#EXTINF:-1,").append(s.title).append('\n').append(base).append(s.name).append("/\n");
            }
        }
        if (pls) {
            b.append("NumberOfEntries=").append(n).append("\nVersion=2\n");
        }
        send(ex, 200, pls ? "audio/x-scpls" : "audio/x-mpegurl", b.toString());
    }

    private void stream(HttpExchange ex, Station s) throws IOException {
        synchronized (s) {
            if (s.listeners >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "Server full\n");
                return;
            }
            s.listeners++;
            s.peak = Math.max(s.peak, s.listeners);
            s.seen.add(ex.getRemoteAddress().getAddress().getHostAddress() + " "
                    + ex.getRequestHeaders().getFirst("User-Agent"));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", s.type);
            ex.getResponseHeaders().set("icy-name", s.title);
            ex.getResponseHeaders().set("icy-br", String.valueOf(s.bitrate));
            // The stream never carries inline ICY metadata: a client's Icy-MetaData request header
            // is ignored and no icy-metaint is sent. A SHOUTcast server, by contrast, interleaves
            // titles into the stream when a client asks for them.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            int step = Math.max(512, (s.bitrate > 0 ? s.bitrate : 128) * 125 / 4); // a quarter second
            for (int pos = 0; ; ) {
                int n = Math.min(step, s.data.length - pos);
                out.write(s.data, pos, n);
                out.flush();
                Thread.sleep(250L * n / step);
                pos = (pos + n) % s.data.length;
            }
        } catch (InterruptedException stopped) {
            // stop() ends the stream
        } catch (IOException gone) {
            // the listener hung up
        } finally {
            synchronized (s) {
                s.listeners--;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Bitrate in kbps from the byte rate of the WAV "fmt " chunk. */
    static int wavBitrate(byte[] b) {
        for (int i = 12; i + 20 <= b.length; i += 8 + ((le(b, i + 4) + 1) & ~1)) {
            if (b[i] == 'f' && b[i + 1] == 'm' && b[i + 2] == 't' && b[i + 3] == ' ') {
                return le(b, i + 16) * 8 / 1000;
            }
        }
        return 0;
    }

    private static int le(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/localradio/stations");
        LocalRadioServer radio = start(port, folder);
        System.out.println("Local radio on http://localhost:" + radio.getPort() + "/ with "
                + radio.stations.keySet() + " from " + folder);
    }
}
