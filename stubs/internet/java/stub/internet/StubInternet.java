package stub.internet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the internet the app talks to: an HTTPS server on 127.0.0.1:443 and a plain HTTP
 * server on 127.0.0.1:80 that answer under the real host names (the JVM's hosts file points them
 * here) by handing each request to the renderer registered for its Host header. Every answer is
 * rendered from the catalog. start() makes the TLS key store first when it is missing.
 */
public final class StubInternet {
    /** One site's (or group of sites') renderer; null means 404. */
    public interface Site {
        Res serve(Req r) throws Exception;
    }

    /** An incoming request: host without port, path, query, form fields of a POST, raw body, headers. */
    public static final class Req {
        public String scheme, host, method, path, body = "";
        public Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        public Map<String, String> headers = new HashMap<>();

        public String q(String name) {
            String v = query.get(name);
            return v != null ? v : form.getOrDefault(name, "");
        }
        public String header(String name) { return headers.getOrDefault(name.toLowerCase(Locale.ROOT), ""); }
        /** scheme://host of this request, the base for links on the rendered page. */
        public String base() { return scheme + "://" + host; }
    }

    /** An answer. */
    public static final class Res {
        public int status = 200;
        public String type;
        public byte[] body;
        public Map<String, String> headers = new LinkedHashMap<>();

        public static Res of(String type, byte[] body) { Res r = new Res(); r.type = type; r.body = body; return r; }
        public static Res text(String type, String body) { return of(type, body.getBytes(StandardCharsets.UTF_8)); }
        public static Res html(String body) { return text("text/html; charset=utf-8", body); }
        public static Res json(Object value) { return text("application/json; charset=utf-8", Json.write(value)); }
        public static Res redirect(String url) { Res r = text("text/plain", ""); r.status = 302; r.headers.put("Location", url); return r; }
        public static Res status(int code) { Res r = text("text/plain", "status " + code); r.status = code; return r; }
        public Res with(String header, String value) { headers.put(header, value); return this; }
    }

    public static Catalog catalog;
    private static final Map<String, Site> sites = new HashMap<>();
    private static boolean started;

    /** Registers a renderer under one or more host names. */
    static void register(Site site, String... hosts) { for (String h : hosts) sites.put(h, site); }

    private static void registerAll() {
        Services.register();
        Media.register();
        AnimeHay.register();
        Vuighe.register();
        Anime47.register();
        AnimeTvn.register();
        MyAnimeList.register();
        OtherSites.register();
        VideoHosts.register();
    }

    /**
     * Starts both servers once per JVM. When this class was loaded again by another class loader
     * (Robolectric's sandbox), the call goes to the system class loader's copy, which owns the ports.
     */
    public static synchronized void start() throws Exception {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StubInternet.class.getClassLoader() != system) {
            try {
                Class<?> c = Class.forName(StubInternet.class.getName(), true, system);
                if (c != StubInternet.class) { c.getMethod("start").invoke(null); return; }
            } catch (ClassNotFoundException e) {
                // this loader's copy is the only one
            }
        }
        if (started) return;
        String catalogPath = System.getProperty("stub.internet.catalog", "stubs/internet/catalog.json");
        catalog = new Catalog(catalogPath);
        String hostsFile = System.getProperty("jdk.net.hosts.file", new File(new File(catalogPath).getParentFile(), "hosts").getPath());
        String store = System.getProperty("javax.net.ssl.trustStore", "build/stub-internet.p12");
        String pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass");
        makeKeyStore(hostsFile, store, pass);
        registerAll();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(store))) { ks.load(in, pass.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        // SunJSSE explicitly, and one engine made now: Robolectric later puts Conscrypt first
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine();

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
        for (HttpServer s : new HttpServer[]{https, http}) {
            String scheme = s == https ? "https" : "http";
            s.createContext("/", ex -> handle(ex, scheme));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-internet"); t.setDaemon(true); return t; }));
            s.start();
        }
        started = true;
    }

    /** Host names of the hosts file, the first line (localhost) included. */
    static List<String> hostNames(String hostsFile) throws Exception {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(hostsFile))) {
            String[] parts = line.trim().split("\\s+");
            for (int k = 1; k < parts.length && !parts[0].startsWith("#"); k++) names.add(parts[k]);
        }
        return names;
    }

    /** Makes the PKCS12 key store (one key, SAN for every host name and 127.0.0.1) with keytool when missing. */
    public static void makeKeyStore(String hostsFile, String store, String pass) throws Exception {
        File f = new File(store);
        if (f.exists()) return;
        if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : hostNames(hostsFile)) san.append("dns:").append(h).append(',');
        san.append("ip:127.0.0.1");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub-internet", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "36500", "-dname", "CN=stub-internet", "-ext", san.toString(),
                "-keystore", store, "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    private static void handle(HttpExchange ex, String scheme) {
        try {
            Req r = new Req();
            r.scheme = scheme;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath() == null ? "/" : decode(ex.getRequestURI().getRawPath().replace("+", "%2B"));
            parseQuery(ex.getRequestURI().getRawQuery(), r.query);
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
                r.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            r.host = r.header("host").replaceAll(":\\d+$", "");
            r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (r.header("content-type").startsWith("application/x-www-form-urlencoded")) parseQuery(r.body, r.form);
            Res res = null;
            Site site = r.path.startsWith("/media/") || r.path.startsWith("/img/") ? sites.get("*media") : sites.get(r.host);
            if (site != null) res = site.serve(r);
            if (res == null && site != null && r.path.equals("/") && SOURCE_HOSTS.contains(r.host)) res = home(r);
            if (res == null) res = Res.status(404);
            ex.getResponseHeaders().set("Content-Type", res.type);
            for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            boolean head = "HEAD".equals(r.method);
            ex.sendResponseHeaders(res.status, head ? -1 : res.body.length == 0 ? -1 : res.body.length);
            if (!head && res.body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(res.body); }
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) into.put(decode(part), "");
            else into.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    /** The sources' hosts (AnimeSource base URLs): each has a front page even where its renderer reads no "/". */
    private static final List<String> SOURCE_HOSTS = java.util.Arrays.asList("myanimelist.net", "animevietsub.tv", "ani4u.org", "animet.org",
            "animez.net", "motanime.com", "tv.zing.vn", "hayghes.com", "anivsub.org", "anivn.top", "admin.animechill.com", "ga-mobile-api.loklok.chat");

    /** A source's front page: the catalog's titles, newest first. */
    private static Res home(Req r) {
        StringBuilder b = new StringBuilder("<html><head><title>" + r.host + "</title></head><body><ul class=\"latest\">");
        List<Catalog.Title> titles = new ArrayList<>(catalog.titles);
        titles.sort((a, c) -> c.year - a.year);
        for (Catalog.Title t : titles)
            b.append("<li><img src=\"").append(Media.thumb(r.base(), t)).append("\"> ").append(esc(t.title)).append(" (").append(t.year).append(")</li>");
        return Res.html(b.append("</ul></body></html>").toString());
    }

    /** HTML-escapes text for pages. */
    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Runs the stub internet until killed (as root, for the ports): java stub.internet.StubInternet */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub internet: https on 127.0.0.1:443, http on 127.0.0.1:80");
        Thread.currentThread().join();
    }
}
