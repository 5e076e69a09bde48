// Stand-in for the app's file server (Triple.FILE_SERVER_HOST:8080), which cannot be had. It is a small
// working replacement, not the original: POST /FileUploadServlet/upload takes multipart/form-data with
// the parts "file" (the bytes, with a filename) and "fileName" (text) and keeps the bytes under that
// name; GET /FileUploadServlet/download?id=NAME gives them back (404 when missing). FileTransferApi
// (Retrofit), Glide and the players use these two URLs. Files are kept in memory, on loopback.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileServer {
    private final int requestedPort;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger failing = new java.util.concurrent.atomic.AtomicInteger();
    private HttpServer http;
    private ExecutorService pool;

    public FileServer(int port) { requestedPort = port; }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("triple.host", "127.0.0.1")), requestedPort), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "file-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/FileUploadServlet/upload", this::upload);
        http.createContext("/FileUploadServlet/download", this::download);
        http.start();
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public byte[] getFile(String name) { return files.get(name); }

    public void putFile(String name, byte[] data) { files.put(name, data); }

    /** The next n uploads are answered 500, as a server in trouble would (for the app's retry). */
    public void failNextUploads(int n) { failing.set(n); }

    private void upload(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { answer(ex, 405, "POST only"); return; }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (bm == null || !type.startsWith("multipart/form-data") || !bm.find()) { answer(ex, 400, "multipart/form-data expected"); return; }
        byte[] body = ex.getRequestBody().readAllBytes();
        if (failing.getAndUpdate(n -> Math.max(0, n - 1)) > 0) { answer(ex, 500, "upload failed"); return; }
        byte[] delimiter = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = null;
        String fileName = null, partFileName = null;
        // the body starts with "--boundary"; a leading CRLF makes every delimiter look alike
        byte[] all = new byte[body.length + 2];
        all[0] = '\r'; all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int pos = indexOf(all, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') break; // closing delimiter
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(all, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(all, headersEnd + 4, next);
            String name = param(headers, "name"), filename = param(headers, "filename");
            if ("file".equals(name)) { data = content; partFileName = filename; }
            else if ("fileName".equals(name)) fileName = new String(content, StandardCharsets.UTF_8).trim();
            pos = next;
        }
        if (fileName == null || fileName.isEmpty()) fileName = partFileName;
        if (data == null || fileName == null || fileName.isEmpty()) { answer(ex, 400, "parts file and fileName expected"); return; }
        files.put(fileName, data);
        answer(ex, 200, "OK");
    }

    private void download(HttpExchange ex) throws IOException {
        String id = null, query = ex.getRequestURI().getRawQuery();
        if (query != null)
            for (String kv : query.split("&"))
                if (kv.startsWith("id=")) id = URLDecoder.decode(kv.substring(3), StandardCharsets.UTF_8);
        byte[] data = id == null ? null : files.get(id);
        if (data == null) { answer(ex, 404, "no such file"); return; }
        String lower = id.toLowerCase();
        String type = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".mp4") ? "video/mp4" : lower.endsWith(".3gpp") || lower.endsWith(".3gp") ? "audio/3gpp" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : data.length);
        try (OutputStream o = ex.getResponseBody()) { if (!head) o.write(data); }
    }

    private static String param(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    public static void main(String[] args) throws Exception {
        FileServer s = new FileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println("file server stand-in on " + s.http.getAddress().getAddress().getHostAddress() + ":" + s.getPort());
        Thread.currentThread().join(); // its threads are daemons
    }
}
