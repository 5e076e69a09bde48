// Stand-in for the app's chat server (Triple.SERVER_HOST:15150), which cannot be had. It is a small
// working replacement, not the original: it speaks the app's protocol (4-byte big-endian length, then
// one UTF-8 JSON object; PacketEncoder writes what the client sends, IncomingPacketHandler reads what
// it answers) and keeps users, pairs and relayed messages in memory, on loopback.
//
// Account blocking rule (follows from what the app sends): a message of type 8 ("block with claim")
// from A to B is a claim of A against B; type 9 (its unblock) withdraws it. When CLAIMS_TO_BLOCK
// different users have a claim standing against B, B is blocked for BLOCK_HOURS: B gets command 16
// (message_time = blocked-until in ms, message_type = price UNBLOCK_PRICE) at once and again after
// every login while blocked, and a blocked user is not paired in the random search. The unblock
// purchase (command 14) is accepted as it reaches the server (the billing stand-in is the check): the
// block and its claims are cleared and command 17 answers with unblockAccountStatus 1.
package server;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ChatServer {
    public static final int CLAIMS_TO_BLOCK = 3;
    public static final int BLOCK_HOURS = 24;
    public static final int UNBLOCK_PRICE = 1;
    private static final int SEARCHING = -1;

    /** One registered user, as the server keeps it. */
    public static class User {
        public int id, age, gender, appVersion;
        public String login = "", name = "", lang = "";
        public byte[] avatar;
        // search settings (command 7); before them the user looks for anyone
        public String searchLang = "";
        public int searchGender = 2, searchAgeFrom, searchAgeTo;
        public boolean useGeo, notVulgar;
        public double latitude, longitude;
        public final Set<Integer> friends = new HashSet<>();
        /** page (slot) -> partner id, or -1 while searching */
        public final Map<Integer, Integer> slots = new TreeMap<>();
        public final Set<Integer> blocked = new HashSet<>(), claimsFrom = new HashSet<>();
        public long blockedUntil, lastSeen, searchSince;
        Conn conn;
        public boolean isOnline() { return conn != null; }
        /** Online and its app has told its pages (command 13) on this connection. */
        public boolean isSynced() { return conn != null && conn.synced; }
    }

    private static class Message {
        long id; int from, to, type, online, mediaSource; String text;
        boolean delivered;
    }

    private final JsonFactory json = new JsonFactory();
    private final int requestedPort;
    private ServerSocket serverSocket;
    private volatile boolean running;
    private final Map<Integer, User> users = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Long> relayed = new HashMap<>(); // from:clientId:clientTime -> server id
    private final Set<Conn> conns = new HashSet<>();
    private int nextId = 1;
    private long lastMessageId;
    private int minAppVersion;
    private String updateAddress;
    private volatile long pingMillis = 10000;

    public ChatServer(int port) { requestedPort = port; }

    /** Clients whose appVersion is below version get command 10 with address (null: their store page). */
    public void setMinAppVersion(int version, String address) { minAppVersion = version; updateAddress = address; }

    public void setPingMillis(long ms) { pingMillis = ms; }

    public void start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName(System.getProperty("triple.host", "127.0.0.1")));
        running = true;
        Thread accept = new Thread(() -> {
            while (running) {
                try {
                    Socket s = serverSocket.accept();
                    Conn c = new Conn(s);
                    synchronized (this) { conns.add(c); }
                    c.start();
                } catch (IOException e) { /* closed */ }
            }
        }, "chat-accept");
        accept.setDaemon(true);
        accept.start();
        Thread pinger = new Thread(() -> {
            long last = System.currentTimeMillis();
            while (running) {
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                if (System.currentTimeMillis() - last < pingMillis) continue; // a new period counts at once
                last = System.currentTimeMillis();
                synchronized (this) {
                    int online = onlineCount();
                    for (User u : users.values()) if (u.conn != null) u.conn.send(map("packet_type", 3, "online", online));
                }
            }
        }, "chat-ping");
        pinger.setDaemon(true);
        pinger.start();
    }

    public int getPort() { return serverSocket.getLocalPort(); }

    public void stop() {
        running = false;
        try { serverSocket.close(); } catch (IOException e) { }
        synchronized (this) { for (Conn c : new ArrayList<>(conns)) c.close(); }
    }

    public synchronized int getUserCount() { return users.size(); }
    public synchronized int onlineCount() { int n = 0; for (User u : users.values()) if (u.conn != null) n++; return n; }
    public synchronized User getUser(int id) { return users.get(id); }
    public synchronized int getMessageCount() { return messages.size(); }

    // ---- packets from a client ----

    private synchronized void handle(Conn c, Map<String, Object> p) {
        int type = i(p, "packet_type");
        User me = c.user;
        if (me != null) me.lastSeen = System.currentTimeMillis();
        if (type == 1) {
            int command = i(p, "command");
            if (command == 1) register(c, p);
            else if (command == 3) hello(c, p);
            else if (me != null) command(c, me, command, p);
        } else if (type == 2 && me != null) {
            message(c, me, p);
        } // type 3: the client's heartbeat, lastSeen only
    }

    private boolean oldVersion(Conn c, Map<String, Object> p) {
        if (i(p, "appVersion") >= minAppVersion) return false;
        String address = updateAddress != null ? updateAddress : "https://play.google.com/store/apps/details?id=" + s(p, "packageName");
        c.send(map("packet_type", 1, "command", 10, "updateAdress", address));
        return true;
    }

    private void register(Conn c, Map<String, Object> p) {
        if (oldVersion(c, p)) return;
        int myId = i(p, "myID");
        String login = s(p, "login");
        User u = users.get(myId);
        int numOld = 0;
        long lastId = 0;
        if (u != null && !u.login.equals(login)) u = null; // someone else's id
        if (u == null && myId == 0 && !login.isEmpty()) {
            for (User x : users.values()) if (login.equals(x.login)) u = x;
            if (u != null) { // the same account on a new install: its history is waiting
                for (Message m : messages) if (m.from == u.id || m.to == u.id) { numOld++; lastId = m.id; }
            }
        }
        if (u == null) {
            u = new User();
            u.id = myId > 0 && !users.containsKey(myId) ? myId : nextId;
            nextId = Math.max(nextId, u.id + 1);
            u.login = login;
            users.put(u.id, u);
        } else if (myId > 0) {
            for (Message m : messages) if (m.to == u.id && m.delivered) lastId = m.id;
        }
        u.name = s(p, "name");
        u.age = i(p, "age");
        u.gender = i(p, "gender");
        u.lang = s(p, "lang");
        u.appVersion = i(p, "appVersion");
        if (p.get("media_file") instanceof byte[]) u.avatar = (byte[]) p.get("media_file");
        attach(c, u);
        c.send(map("packet_type", 1, "command", 1, "user_id", u.id, "numOldMessages", numOld, "lastMessageID", lastId));
        sendBlocked(u);
    }

    private void hello(Conn c, Map<String, Object> p) {
        if (oldVersion(c, p)) return;
        int myId = i(p, "myID");
        String login = s(p, "login");
        User u = users.get(myId);
        if (u != null && !u.login.isEmpty() && !u.login.equals(login)) { c.close(); return; }
        if (u == null) { // known to the app but not to this (restarted) server: keep its id
            u = new User();
            u.id = myId;
            users.put(myId, u);
            nextId = Math.max(nextId, myId + 1);
        }
        u.login = login;
        u.appVersion = i(p, "appVersion");
        attach(c, u);
        c.send(map("packet_type", 1, "command", 15));
        sendBlocked(u);
    }

    private void attach(Conn c, User u) {
        if (u.conn != null && u.conn != c) u.conn.close();
        c.user = u;
        u.conn = c;
        u.lastSeen = System.currentTimeMillis();
    }

    private boolean isBlocked(User u) { return u.blockedUntil > System.currentTimeMillis(); }

    private void sendBlocked(User u) {
        if (isBlocked(u) && u.conn != null)
            u.conn.send(map("packet_type", 1, "command", 16, "message_time", u.blockedUntil, "message_type", UNBLOCK_PRICE));
    }

    @SuppressWarnings("unchecked")
    private void command(Conn c, User me, int command, Map<String, Object> p) {
        int to = i(p, "to_id");
        User other = users.get(to);
        switch (command) {
            case 2: { // search on a page: to_id = the page's last partner, myID = the page
                int slot = i(p, "myID");
                c.send(map("packet_type", 1, "command", 12, "from_id", slot));
                Integer prev = me.slots.get(slot);
                if (to > 0 && other != null && me.slots.containsValue(to)) leave(me, other);
                if (prev != null && prev > 0 && prev != to && users.get(prev) != null) leave(me, users.get(prev));
                startSearch(me, slot);
                if (isBlocked(me)) sendBlocked(me);
                match();
                break;
            }
            case 4: case 5: // typing started / stopped
                if (other != null && other.conn != null) other.conn.send(map("packet_type", 1, "command", command, "from_id", me.id));
                break;
            case 6: // user info
                if (other != null) c.send(userInfo(other));
                break;
            case 7: // search settings
                me.searchLang = s(p, "lang");
                me.searchGender = i(p, "searchGender");
                me.searchAgeFrom = i(p, "searchAgeFromValue");
                me.searchAgeTo = i(p, "searchAgeToValue");
                me.useGeo = b(p, "useGeoLocation");
                me.latitude = Double.longBitsToDouble(l(p, "latitude"));
                me.longitude = Double.longBitsToDouble(l(p, "longitude"));
                me.notVulgar = b(p, "seekNotVulgar");
                me.friends.clear();
                if (p.get("friendsList") instanceof List)
                    for (Object o : (List<Object>) p.get("friendsList")) me.friends.add(((Number) o).intValue());
                match();
                break;
            case 8: // online status
                if (other != null) c.send(map("packet_type", 1, "command", 8, "user_id", to, "online", other.conn != null ? 1 : 0, "lastVisitDate", other.lastSeen));
                break;
            case 9: // all my messages again
                for (Message m : messages) if (m.from == me.id || m.to == me.id) c.send(messagePacket(m, true));
                break;
            case 10: // exit from the random chat: every page partner is told, then the ack
                for (int partner : new ArrayList<>(me.slots.values())) if (users.get(partner) != null) leave(me, users.get(partner));
                me.slots.values().removeIf(v -> v > 0); // pages still searching stay: the app keeps them
                c.send(map("packet_type", 1, "command", 14));
                break;
            case 11: { // old messages with to_id above lastMessageID and below message_id (0: no bound)
                long after = l(p, "lastMessageID"), before = l(p, "message_id");
                for (Message m : messages)
                    if (((m.from == me.id && m.to == to) || (m.from == to && m.to == me.id)) && m.id > after && (before <= 0 || m.id < before))
                        c.send(messagePacket(m, true));
                c.send(map("packet_type", 1, "command", 13, "user_id", to));
                break;
            }
            case 12: // answer to the server's ping
                break;
            case 13: c.synced = true; sync(c, me, p); break;
            case 14: // unblock purchase
                me.blockedUntil = 0;
                me.claimsFrom.clear();
                c.send(map("packet_type", 1, "command", 17, "unblockAccountStatus", 1, "purchasingItemType", s(p, "purchasingItemType"),
                        "purchaseData", s(p, "purchaseData"), "signature", s(p, "dataSignature")));
                match();
                break;
            default: break;
        }
    }

    @SuppressWarnings("unchecked")
    private void sync(Conn c, User me, Map<String, Object> p) {
        long last = l(p, "lastMessageID");
        boolean incomingOnly = b(p, "incomingOnly");
        for (Message m : messages) {
            if (!incomingOnly) { if (m.from == me.id || m.to == me.id) c.send(messagePacket(m, true)); }
            else if (m.to == me.id && (!m.delivered || (last > 0 && m.id > last))) c.send(messagePacket(m, false));
            if (m.to == me.id) m.delivered = true;
        }
        if (!(p.get("chatRooms") instanceof List)) { match(); return; }
        List<Object> rooms = (List<Object>) p.get("chatRooms");
        Map<Integer, Integer> old = new TreeMap<>(me.slots);
        me.slots.clear();
        for (int slot = 0; slot < rooms.size(); slot++) {
            int id = ((Number) rooms.get(slot)).intValue();
            User partner = users.get(id);
            if (id == SEARCHING) startSearch(me, slot);
            else if (id > 0 && partner != null && partner.slots.containsValue(me.id)) me.slots.put(slot, id);
            else if (id > 0) c.send(map("packet_type", 1, "command", 11, "user_id", id)); // left meanwhile
        }
        for (int id : old.values()) // pairs the app no longer shows end on the partner's side too
            if (id > 0 && !me.slots.containsValue(id) && users.get(id) != null) leave(me, users.get(id));
        match();
    }

    private void startSearch(User me, int slot) {
        if (!me.slots.containsValue(SEARCHING)) me.searchSince = System.currentTimeMillis();
        me.slots.put(slot, SEARCHING);
    }

    /** me leaves other: other's page with me empties and other gets command 11. */
    private void leave(User me, User other) {
        me.slots.values().removeIf(v -> v == other.id);
        if (other.slots.values().removeIf(v -> v == me.id) && other.conn != null)
            other.conn.send(map("packet_type", 1, "command", 11, "user_id", me.id));
    }

    private void message(Conn c, User me, Map<String, Object> p) {
        int to = i(p, "to_id"), type = i(p, "message_type");
        long clientId = l(p, "message_id");
        String key = me.id + ":" + clientId + ":" + l(p, "message_time");
        Long serverId = relayed.get(key);
        if (serverId == null) { // a message resent after a lost ack is not relayed twice
            Message m = new Message();
            m.id = serverId = lastMessageId = Math.max(lastMessageId + 1, System.currentTimeMillis());
            m.from = me.id; m.to = to; m.type = type;
            m.text = p.containsKey("message") ? s(p, "message") : null;
            m.online = i(p, "online"); m.mediaSource = i(p, "mediaSource");
            messages.add(m);
            relayed.put(key, serverId);
            User other = users.get(to);
            if (other != null) {
                if (type == 5 || type == 8) me.blocked.add(to);
                if (type == 6 || type == 9) me.blocked.remove(to);
                if (type == 8) other.claimsFrom.add(me.id);
                if (type == 9) other.claimsFrom.remove(me.id);
                if (type == 8 && !isBlocked(other) && other.claimsFrom.size() >= CLAIMS_TO_BLOCK) {
                    other.blockedUntil = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(BLOCK_HOURS);
                    sendBlocked(other);
                }
                if (other.conn != null) { other.conn.send(messagePacket(m, false)); m.delivered = true; }
            }
        }
        c.send(map("packet_type", 1, "command", 6, "message_id", clientId, "to_id", to, "message_time", serverId));
    }

    private Map<String, Object> messagePacket(Message m, boolean old) {
        Map<String, Object> p = map("packet_type", 2, "message_type", m.type, "message_id", m.id, "from_id", m.from, "to_id", m.to,
                "message_time", m.id);
        if (m.text != null) p.put("message", m.text);
        p.put("online", old ? 0 : m.online);
        p.put("mediaSource", m.mediaSource);
        p.put("oldMessage", old ? 1 : 0);
        return p;
    }

    private Map<String, Object> userInfo(User u) {
        Map<String, Object> p = map("packet_type", 1, "command", 7, "user_id", u.id, "user_name", u.name, "user_age", u.age,
                "user_gender", u.gender, "user_hasAvatar", u.avatar != null ? 1 : 0);
        if (u.avatar != null) p.put("media_file", u.avatar); // last: the app names the file by user_id
        return p;
    }

    // ---- the random search ----

    private boolean canSearch(User u) {
        return u.conn != null && u.conn.synced && !isBlocked(u) && u.slots.containsValue(SEARCHING);
    }

    /** a's settings accept b */
    private static boolean wants(User a, User b) {
        String la = a.searchLang.isEmpty() ? a.lang : a.searchLang, lb = b.searchLang.isEmpty() ? b.lang : b.searchLang;
        if (!la.isEmpty() && !lb.isEmpty() && !la.equalsIgnoreCase(lb)) return false;
        if ((a.searchGender == 0 || a.searchGender == 1) && a.searchGender != b.gender) return false;
        if (a.searchAgeTo > 0 && (b.age < a.searchAgeFrom || b.age > a.searchAgeTo)) return false;
        return a.notVulgar == b.notVulgar && !a.blocked.contains(b.id);
    }

    private static double distance(User a, User b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Pairs searching users whose settings fit each other, longest waiting first; with geolocation, the nearest. */
    private void match() {
        boolean paired = true;
        while (paired) {
            paired = false;
            List<User> waiting = new ArrayList<>();
            for (User u : users.values()) if (canSearch(u)) waiting.add(u);
            waiting.sort((x, y) -> Long.compare(x.searchSince, y.searchSince));
            for (User a : waiting) {
                User best = null;
                for (User b : waiting) {
                    if (b == a || a.slots.containsValue(b.id) || !wants(a, b) || !wants(b, a)) continue;
                    if (best == null || (a.useGeo && b.useGeo && distance(a, b) < distance(a, best))) best = b;
                }
                if (best != null) { pair(a, best); paired = true; break; }
            }
        }
    }

    private void pair(User a, User b) {
        for (User[] ab : new User[][]{{a, b}, {b, a}}) {
            for (Map.Entry<Integer, Integer> e : ab[0].slots.entrySet())
                if (e.getValue() == SEARCHING) { e.setValue(ab[1].id); break; }
            ab[0].searchSince = System.currentTimeMillis();
            ab[0].conn.send(map("packet_type", 1, "command", 2, "user_id", ab[1].id, "user_name", ab[1].name, "user_age", ab[1].age,
                    "user_gender", ab[1].gender, "user_hasAvatar", ab[1].avatar != null ? 1 : 0));
        }
    }

    // ---- JSON and framing ----

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static long l(Map<String, Object> p, String k) { Object o = p.get(k); return o instanceof Number ? ((Number) o).longValue() : 0; }
    private static int i(Map<String, Object> p, String k) { return (int) l(p, k); }
    private static boolean b(Map<String, Object> p, String k) { return Boolean.TRUE.equals(p.get(k)); }
    private static String s(Map<String, Object> p, String k) { Object o = p.get(k); return o == null ? "" : o.toString(); }

    private Map<String, Object> parse(byte[] data) throws IOException {
        Map<String, Object> p = new LinkedHashMap<>();
        try (JsonParser jp = json.createParser(data)) {
            if (jp.nextToken() != JsonToken.START_OBJECT) throw new IOException("not an object");
            while (jp.nextToken() == JsonToken.FIELD_NAME) {
                String name = jp.getCurrentName();
                JsonToken t = jp.nextToken();
                if (t == JsonToken.START_ARRAY) {
                    List<Object> list = new ArrayList<>();
                    while (jp.nextToken() != JsonToken.END_ARRAY) list.add(jp.getLongValue());
                    p.put(name, list);
                } else if (t == JsonToken.VALUE_STRING) p.put(name, name.equals("media_file") ? jp.getBinaryValue() : jp.getText());
                else if (t == JsonToken.VALUE_NUMBER_INT) p.put(name, jp.getLongValue());
                else if (t == JsonToken.VALUE_TRUE || t == JsonToken.VALUE_FALSE) p.put(name, jp.getBooleanValue());
                else if (t == JsonToken.VALUE_NULL) p.put(name, null);
                else jp.skipChildren();
            }
        }
        return p;
    }

    private byte[] encode(Map<String, Object> p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator g = json.createGenerator(out, JsonEncoding.UTF8)) {
            g.writeStartObject();
            for (Map.Entry<String, Object> e : p.entrySet()) {
                Object v = e.getValue();
                g.writeFieldName(e.getKey());
                if (v instanceof byte[]) g.writeBinary((byte[]) v);
                else if (v instanceof Number) g.writeNumber(((Number) v).longValue());
                else if (v instanceof Boolean) g.writeBoolean((Boolean) v);
                else if (v == null) g.writeNull();
                else g.writeString(v.toString());
            }
            g.writeEndObject();
        } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    /** One client connection: a reader thread and a writer thread with its own queue. */
    private class Conn {
        final Socket socket;
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        User user;
        volatile boolean synced; // the search starts once the app has told its pages (command 13)
        volatile boolean open = true;

        Conn(Socket socket) { this.socket = socket; }

        void start() {
            Thread reader = new Thread(this::read, "chat-read");
            reader.setDaemon(true);
            reader.start();
            Thread writer = new Thread(this::write, "chat-write");
            writer.setDaemon(true);
            writer.start();
        }

        void send(Map<String, Object> p) { if (open) out.add(encode(p)); }

        private void read() {
            try {
                socket.setSoTimeout(90000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (open) {
                    int len = in.readInt();
                    if (len < 0 || len > 64 * 1024 * 1024) break;
                    byte[] data = new byte[len];
                    in.readFully(data);
                    Map<String, Object> p;
                    try { p = parse(data); } catch (IOException e) { continue; } // a malformed packet is skipped
                    handle(this, p);
                }
            } catch (IOException e) { /* closed or timed out */ }
            close();
        }

        private void write() {
            try {
                DataOutputStream o = new DataOutputStream(socket.getOutputStream());
                while (open) {
                    byte[] b = out.poll(1, TimeUnit.SECONDS);
                    if (b == null) continue;
                    o.writeInt(b.length);
                    o.write(b);
                    o.flush();
                }
            } catch (IOException | InterruptedException e) { }
            close();
        }

        void close() {
            open = false;
            try { socket.close(); } catch (IOException e) { }
            synchronized (ChatServer.this) {
                conns.remove(this);
                if (user != null && user.conn == this) { user.conn = null; user.lastSeen = System.currentTimeMillis(); }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ChatServer s = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 15150);
        if (args.length > 1) s.setMinAppVersion(Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        s.start();
        System.out.println("chat server stand-in on " + s.serverSocket.getInetAddress().getHostAddress() + ":" + s.getPort());
        Thread.currentThread().join(); // its threads are daemons
    }
}
