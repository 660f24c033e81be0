/*
 * Stand-in for the social site that the app shows and NotifiService polls: a small local server on
 * 127.0.0.1, not the real site. It keeps each user's unread messages and notifications in memory.
 *   /login?user=U                  signs U in: sets the cookie session=TOKEN
 *   /send?user=U                   sends U a message (unread count +1)
 *   /notify?user=U&text=T&href=H   posts U a notification with a new id
 *   /messages, /notifications.php  the pages NotifiService reads; a sign-in page without a session
 * Run alone: java stubs/site/StandInSite.java PORT
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInSite implements HttpHandler {

    // NotifiService sends the WebView's whole cookie string as the value of one cookie named after
    // the site, so the session is looked for anywhere in the header.
    private static final Pattern SESSION = Pattern.compile("session=([0-9a-f-]+)");
    private static final String SIGN_IN = "<form action=\"/login\">Sign in: <input name=\"user\"><button>OK</button></form>";

    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Integer> unread = new HashMap<>();
    private final Map<String, List<String>> notifications = new HashMap<>();
    private int lastNotificationId;
    /** Every request served, for the tests. */
    public final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    public static StandInSite start(int port) throws IOException {
        StandInSite site = new StandInSite();
        site.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        site.server.createContext("/", site);
        site.server.start();
        return site;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in site on " + start(Integer.parseInt(args[0])).address());
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String home(String user) {
        return "Signed in as " + user + ". <a href=\"/messages\">Messages</a> <a href=\"/notifications.php\">Notifications</a>";
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        String user = query.get("user");
        String body;
        if (path.equals("/login") && user != null) {
            String token = UUID.randomUUID().toString();
            sessions.put(token, user);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
            body = home(user);
        } else if (path.equals("/send") && user != null) {
            Integer count = unread.get(user);
            unread.put(user, count == null ? 1 : count + 1);
            body = "Unread: " + unread.get(user);
        } else if (path.equals("/notify") && user != null) {
            lastNotificationId++;
            if (!notifications.containsKey(user)) {
                notifications.put(user, new ArrayList<String>());
            }
            notifications.get(user).add(0, "<a class=\"touchable\" href=\"" + query.get("href")
                    + "\" data-store='{\"notif_id\":\"" + lastNotificationId + "\"}'>" + query.get("text") + "</a>");
            body = "Notification " + lastNotificationId;
        } else {
            Matcher session = SESSION.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            user = session.find() ? sessions.get(session.group(1)) : null;
            if (user == null) {
                body = SIGN_IN;
            } else if (path.equals("/messages")) {
                Integer count = unread.get(user);
                body = "<div id=\"viewport\"><div id=\"page\"><div class=\"_129-\"><a id=\"messages_jewel\" href=\"/messages\">"
                        + "<span class=\"_59tg\">" + (count == null ? "" : count) + "</span></a></div></div></div>";
            } else if (path.equals("/notifications.php")) {
                List<String> items = notifications.get(user);
                body = "<a class=\"touchable _19no\" href=\"/settings\">Settings</a>"
                        + "<a class=\"touchable button\" href=\"/notifications.php?more\">See more</a>"
                        + (items == null ? "" : String.join("", items));
            } else {
                body = home(user);
            }
        }
        byte[] page = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        OutputStream out = exchange.getResponseBody();
        out.write(page);
        out.close();
    }
}
