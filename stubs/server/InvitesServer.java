/*
 * Stand-in for the invites REST server that EMRestService posts to, which can't be had here.
 * It answers the form POST of create_invites, read_invites and update_invites with the envelope
 * {"result":1,"message":...,"data":[invites]} that EMInviteActivity reads, keeping each user's
 * invites in memory. Run alone: InvitesServer PORT [invites.json] [dailySendLimit] [expirationInDays]
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class InvitesServer implements HttpHandler {

    public static final String EXCEEDS_DAILY_SEND_LIMIT = "EXCEEDS DAILY SEND LIMIT";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Map<String, List<JsonObject>> invitesByUser = new HashMap<String, List<JsonObject>>();
    private final int dailySendLimit;
    private final int expirationInDays;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private long nextInviteId = 1;
    private HttpServer http;

    public InvitesServer(int dailySendLimit, int expirationInDays) {
        this.dailySendLimit = dailySendLimit;
        this.expirationInDays = expirationInDays;
        // the time zone EMInviteUtils reads server dates in
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
    }

    public static void main(String[] args) throws IOException {
        InvitesServer server = new InvitesServer(args.length > 2 ? Integer.parseInt(args[2]) : 10,
                args.length > 3 ? Integer.parseInt(args[3]) : 30);
        if (args.length > 1) {
            server.load(new FileReader(args[1]));
        }
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Invites server at http://127.0.0.1:" + port + "/");
    }

    /** Listens on loopback; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds the invites of {"username": [invite, ...], ...}. */
    public synchronized void load(Reader json) {
        for (Map.Entry<String, JsonElement> user : JsonParser.parseReader(json).getAsJsonObject().entrySet()) {
            for (JsonElement invite : user.getValue().getAsJsonArray()) {
                JsonObject stored = invite.getAsJsonObject();
                nextInviteId = Math.max(nextInviteId, stored.get("userInviteId").getAsLong() + 1);
                invites(user.getKey()).add(stored);
            }
        }
    }

    public synchronized List<JsonObject> invites(String username) {
        List<JsonObject> invites = invitesByUser.get(username);
        if (invites == null) {
            invites = new ArrayList<JsonObject>();
            invitesByUser.put(username, invites);
        }
        return invites;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply = reply(readForm(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        // EMRestService's UrlEncodedFormEntity encodes as ISO-8859-1
        for (String pair : body.toString("ISO-8859-1").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
                        URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        return form;
    }

    synchronized String reply(Map<String, String> form) {
        String method = form.get("method");
        List<JsonObject> mine = invites(form.get("username"));
        long now = System.currentTimeMillis();
        String nowText = dateFormat.format(new Date(now));
        JsonArray data = new JsonArray();

        if ("read_invites".equals(method)) {
            for (JsonObject invite : mine) {
                if ("SENT".equals(status(invite)) && millis(invite, "dateExpires") < now) {
                    invite.addProperty("inviteStatusName", "EXPIRED");
                }
                data.add(invite);
            }
        } else if ("create_invites".equals(method)) {
            List<JsonObject> created = new ArrayList<JsonObject>();
            for (JsonElement element : JsonParser.parseString(form.get("invites")).getAsJsonArray()) {
                JsonObject invite = element.getAsJsonObject();
                String phone = invite.get("inviteePhoneNumber").getAsString();
                JsonObject stored = find(mine, phone);
                if (stored != null) {
                    data.add(stored);
                } else if (sentByAnother(mine, phone, now)) {
                    invite.addProperty("inviteStatusName", "NOT ELIGIBLE");
                    data.add(invite);
                } else {
                    created.add(invite);
                    data.add(invite);
                }
            }
            String today = nowText.substring(0, 10);
            int createdToday = created.size();
            for (JsonObject invite : mine) {
                if (invite.has("dateCreated") && invite.get("dateCreated").getAsString().startsWith(today)) {
                    createdToday++;
                }
            }
            if (createdToday > dailySendLimit) {
                return envelope(0, EXCEEDS_DAILY_SEND_LIMIT, null);
            }
            for (JsonObject invite : created) {
                invite.addProperty("userInviteId", nextInviteId++);
                invite.addProperty("referralCode", UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US));
                invite.addProperty("inviteStatusName", "ELIGIBLE");
                invite.addProperty("dateCreated", nowText);
                mine.add(invite);
            }
        } else if ("update_invites".equals(method)) {
            for (JsonElement element : JsonParser.parseString(form.get("invites")).getAsJsonArray()) {
                JsonObject invite = element.getAsJsonObject();
                for (JsonObject stored : mine) {
                    if ("SENT".equals(status(invite))
                            && stored.get("userInviteId").getAsLong() == invite.get("userInviteId").getAsLong()) {
                        stored.addProperty("inviteStatusName", "SENT");
                        stored.addProperty("dateSent", nowText);
                        stored.addProperty("dateExpires", dateFormat.format(new Date(now + expirationInDays * DAY_MILLIS)));
                        data.add(stored);
                    }
                }
            }
        } else {
            return envelope(0, "unknown method " + method, null);
        }
        return envelope(1, "OK", data);
    }

    private boolean sentByAnother(List<JsonObject> mine, String phone, long now) {
        for (List<JsonObject> theirs : invitesByUser.values()) {
            JsonObject invite = theirs == mine ? null : find(theirs, phone);
            if (invite != null && "SENT".equals(status(invite)) && millis(invite, "dateExpires") > now) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject find(List<JsonObject> invites, String phone) {
        for (JsonObject invite : invites) {
            if (phone.equals(invite.get("inviteePhoneNumber").getAsString())) {
                return invite;
            }
        }
        return null;
    }

    private static String status(JsonObject invite) {
        return invite.has("inviteStatusName") ? invite.get("inviteStatusName").getAsString() : null;
    }

    private long millis(JsonObject invite, String key) {
        try {
            return dateFormat.parse(invite.get(key).getAsString()).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    private static String envelope(int result, String message, JsonArray data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", result);
        reply.addProperty("message", message);
        if (data != null) {
            reply.add("data", data);
        }
        return reply.toString();
    }
}
