/*
 * Joins the loopback chat server as a second user, registers, and keeps every packet the server
 * sends. Packets travel in both directions as a 4-byte big-endian length followed by the body. A
 * daemon reader thread parses each incoming body as a flat JSON object and queues it in received.
 * await scans that queue from the test thread and removes the packet it returns. The constructor
 * blocks until the registration reply arrives, so id is set by the time it returns.
 */
package com.lanbevio.triple;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.lanbevio.triple.presentation.offline.OfflineUser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A second user of the chat server replacement: a socket that sends the app's own packets
 * (PacketEncoder) and keeps every packet it receives.
 */
class TestPeer implements AutoCloseable {
    final PacketEncoder encoder = new PacketEncoder(null);
    /**
     * The reader thread adds to this queue while await iterates and removes on the test thread.
     * LinkedBlockingQueue allows that because its iterators are weakly consistent.
     */
    final LinkedBlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<>();
    /**
     * Read from "user_id" in the reply that has packet_type 1 and command 1. It is -1 if that
     * field is missing or not an integer.
     */
    final int id;
    private final Socket socket;
    private final DataOutputStream out;

    /** Registers a new user and syncs with one page searching. */
    TestPeer(String login, String name, int age, int gender, String lang) throws IOException {
        TestServers.start();
        socket = new Socket(Triple.SERVER_HOST, TestServers.CHAT_PORT);
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // readInt reads the big-endian length written by send; for example, a 300-byte
                    // body is preceded by 00 00 01 2C.
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    received.add(parse(b));
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread does not keep the JVM alive when a test forgets to close the peer.
        reader.setDaemon(true);
        reader.start();
        send(encoder.buildRegisterPacket(0, login, gender, name, age, 1, lang, null));
        id = num(await(p -> num(p, "packet_type") == 1 && num(p, "command") == 1), "user_id");
        send(encoder.buildChatRoomsRequest(0, new OfflineUser[]{null, null, null}, true));
    }

    void send(byte[] packet) throws IOException {
        // Holding the lock over all three calls stops two threads' lengths and bodies from
        // interleaving on the stream.
        synchronized (out) {
            out.write(ByteBuffer.allocate(4).putInt(packet.length).array());
            out.write(packet);
            out.flush();
        }
    }

    /** Search settings: anyone of any gender aged 18..99 speaking lang. */
    void searchAnyone(String lang) throws IOException {
        send(encoder.buildSearchRequest(lang, 2, 18, 99, false, 0, 0, new java.util.ArrayList<>(), false));
    }

    void sendText(int toId, String text) throws IOException {
        ChatMessage m = new ChatMessage(text, true, toId, System.nanoTime(), 0, null, null,
                System.currentTimeMillis(), 0, 1, 0, 0);
        send(encoder.buildChatMessage(m));
    }

    /** The first received packet (consumed) that matches, within 15 s. */
    Map<String, Object> await(Predicate<Map<String, Object>> match) {
        // With a 20 ms sleep between scans, the 15 s deadline allows about 750 scans.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                for (Map<String, Object> p : received) {
                    if (match.test(p)) {
                        // Removing the match stops a later await from returning it again. Packets
                        // that do not match stay queued for later awaits.
                        received.remove(p);
                        return p;
                    }
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no such packet; received " + received);
    }

    Map<String, Object> awaitCommand(int command) {
        return await(p -> num(p, "packet_type") == 1 && num(p, "command") == command);
    }

    Map<String, Object> awaitMessage() {
        return await(p -> num(p, "packet_type") == 2);
    }

    static int num(Map<String, Object> p, String key) {
        Object v = p.get(key);
        // A missing field or a text value gives -1, so comparisons with positive codes simply
        // fail; for example, "command":"1" yields -1.
        return v instanceof Number ? ((Number) v).intValue() : -1;
    }

    private static Map<String, Object> parse(byte[] b) throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (JsonParser parser = new JsonFactory().createParser(b)) {
            // This skips the opening START_OBJECT, so the loop walks only top-level fields and
            // stops at END_OBJECT.
            parser.nextToken();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                JsonToken t = parser.nextToken();
                // For example, {"packet_type":2,"text":"hi","tags":[1]} becomes packet_type=2 (a
                // Long) and text="hi". Nested arrays and objects are dropped, and other scalars
                // are kept as their text.
                if (t == JsonToken.VALUE_NUMBER_INT) map.put(name, parser.getLongValue());
                else if (t == JsonToken.START_ARRAY || t == JsonToken.START_OBJECT) parser.skipChildren();
                else map.put(name, parser.getText());
            }
        }
        return map;
    }

    @Override
    public void close() throws IOException {
        // Closing the socket makes the reader's blocked read throw, which ends that thread.
        socket.close();
    }
}
