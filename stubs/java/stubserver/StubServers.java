/*
 * Stand-in for the app's servers: the account backend (api.backend.example:8081, HTTPS), the ad server
 * (ads.example:8080), the news feed (rss.gem.is:80), the store page (play.google.com:443, HTTPS)
 * and the VPN servers' ports (serverN.example:11940/11941). All listen on 127.0.0.1; the JVM finds
 * them through -Djdk.net.hosts.file=stubs/hosts. Run from the repository root.
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {

    static final String DATA = "stubs/data/";
    static final String KEY_STORE = "stubs/stubservers.p12";
    static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    /** A new account's free data, in K (500M). */
    static final long FREE_QUOTA = 500 * 1024;
    /** What /share/ adds, in K (10M). */
    static final long SHARE_REWARD = 10 * 1024;
    static final long DAY = 24L * 60 * 60 * 1000;

    /** Bodies received by /speedtest/ and /fail/, by path, oldest first. */
    static final Map<String, List<String>> received = new HashMap<>();

    static final Map<String, Account> accounts = new HashMap<>();
    static final Gson gson = new Gson();
    static final List<HttpServer> servers = new ArrayList<>();
    static final List<ServerSocket> vpnSockets = new ArrayList<>();
    static boolean started;

    static class Account {
        long dataRemain = FREE_QUOTA;
        long dataMaxLimit = FREE_QUOTA;
        long expiredDate;
        int checkInCount;
        long checkInDay = -1;
        long offset;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub servers listening on 127.0.0.1");
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        if (started) return;
        try {
            HttpsServer backend = (HttpsServer) listen(HttpsServer.create(local(8081), 0));
            backend.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (String path : new String[]{"/regist/", "/checkin/", "/share/", "/subscribe/"}) {
                backend.createContext(path, ex -> answer(ex, 200, "application/json",
                        account(path, form(ex))));
            }
            backend.createContext("/speedtest/", StubServers::record);
            backend.createContext("/fail/", StubServers::record);
            HttpServer ads = listen(HttpServer.create(local(8080), 0));
            ads.createContext("/service/toolSearch.do", file("search.json", "application/json"));
            ads.createContext("/icon.png", file("icon.png", "image/png"));
            HttpServer rss = listen(HttpServer.create(local(80), 0));
            rss.createContext("/partner/idtMaster.xml", file("rss.xml", "application/rss+xml"));
            rss.createContext("/icon.png", file("icon.png", "image/png"));
            HttpsServer store = (HttpsServer) listen(HttpsServer.create(local(443), 0));
            store.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            store.createContext("/store/apps/details", ex -> answer(ex, 200, "text/html",
                    "<html><body><div itemprop=\"softwareVersion\">"
                            + System.getProperty("stubserver.storeVersion", "1.0.0")
                            + "</div></body></html>"));
            for (HttpServer s : servers) s.start();
            for (int port : new int[]{11940, 11941}) {
                ServerSocket socket = new ServerSocket();
                vpnSockets.add(socket);
                socket.bind(local(port));
                Thread t = new Thread(() -> acceptAndClose(socket), "vpn-" + port);
                t.setDaemon(true);
                t.start();
            }
            started = true;
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stub servers did not start", e);
        }
    }

    static InetSocketAddress local(int port) throws IOException {
        return new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
    }

    static HttpServer listen(HttpServer server) {
        servers.add(server);
        return server;
    }

    public static synchronized void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        for (ServerSocket s : vpnSockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        vpnSockets.clear();
        started = false;
    }

    /** The bodies received on a path ("/speedtest/" or "/fail/"), oldest first. */
    public static synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /** Takes traffic used through the VPN servers off an account's data, in K. */
    public static synchronized void useData(String username, long kilobytes) {
        Account a = accounts.computeIfAbsent(username, k -> new Account());
        a.dataRemain = Math.max(0, a.dataRemain - kilobytes);
    }

    static synchronized String account(String path, Map<String, String> form) {
        String username = form.getOrDefault("username", "");
        if (username.isEmpty()) return refuse(400, "No username given");
        if ("/regist/".equals(path) && olderThan(form.getOrDefault("version", "0"),
                System.getProperty("stubserver.minVersion", "0"))) {
            return refuse(9001, "This version is no longer supported, please update the app");
        }
        Account a = accounts.computeIfAbsent(username, k -> new Account());
        if (form.containsKey("offset")) a.offset = Long.parseLong(form.get("offset"));
        long now = System.currentTimeMillis();
        long today = Math.floorDiv(now + a.offset, DAY);
        if ("/checkin/".equals(path) && a.checkInDay != today) {
            a.checkInDay = today;
            a.checkInCount++;
            long[] tickets = {5, 10, 20, 30};
            addData(a, tickets[Math.min(a.checkInCount, 4) - 1] * 1024);
        } else if ("/share/".equals(path)) {
            addData(a, SHARE_REWARD);
        } else if ("/subscribe/".equals(path)) {
            String type = form.getOrDefault("subscribetype", "");
            if (!type.equals("VIP2") && !type.equals("VIP3")) {
                return refuse(400, "Unknown subscription type");
            }
            ZonedDateTime from = ZonedDateTime.ofInstant(
                    Instant.ofEpochMilli(Math.max(now, a.expiredDate)), ZoneOffset.UTC);
            a.expiredDate = (type.equals("VIP2") ? from.plusMonths(1) : from.plusYears(1))
                    .toInstant().toEpochMilli();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("isPro", a.expiredDate > now ? 1 : 0);
        data.put("checkInCount", a.checkInCount);
        data.put("isCheckedInToday", a.checkInDay == today ? 1 : 0);
        data.put("dataRemain", a.dataRemain);
        data.put("dataMaxLimit", a.dataMaxLimit);
        data.put("expiredDate", a.expiredDate);
        return result(200, data);
    }

    static void addData(Account a, long kilobytes) {
        a.dataRemain += kilobytes;
        a.dataMaxLimit += kilobytes;
    }

    static String refuse(int status, String error) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("error", error);
        return result(status, data);
    }

    static String result(int status, Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", status);
        result.put("data", data);
        return gson.toJson(result);
    }

    /** Dotted versions compared part by part as numbers; a part that is not a number counts as 0. */
    static boolean olderThan(String version, String minimum) {
        String[] v = version.split("\\."), m = minimum.split("\\.");
        for (int i = 0; i < Math.max(v.length, m.length); i++) {
            int a = i < v.length ? number(v[i]) : 0, b = i < m.length ? number(m[i]) : 0;
            if (a != b) return a < b;
        }
        return false;
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void record(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (StubServers.class) {
            received.computeIfAbsent(ex.getHttpContext().getPath(), k -> new ArrayList<>()).add(body);
        }
        answer(ex, 200, "application/json", "{\"status\":200}");
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static HttpHandler file(String name, String type) {
        return ex -> answer(ex, 200, type, Files.readAllBytes(Paths.get(DATA + name)));
    }

    static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
        answer(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void acceptAndClose(ServerSocket socket) {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                // a connect is all a VPN server answers here
            } catch (IOException ignored) {
            }
        }
    }
}
