// Stub of the messenger server: a WebSocket server over TLS speaking the messenger library's MsgPack frames, keeping conversations and messages in memory.
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.value.Value;

/**
 * Listens on wss://localhost:port/&lt;user token&gt;. A user is known by its token (the identifier
 * the client uses); userByToken gives that user's data (id, prenom, nom, avatar, status) or null.
 * Requests {frameId, action, payload} are answered {replyId, action, payload}; events for the other
 * members of a conversation go out as {action, payload}. A failed request is answered under its own
 * action with payload {error: BMessengerError code}.
 */
@SuppressWarnings({"unchecked", "serial"})
public class MessengerStub extends WebSocketServer {
    // BMessengerError codes
    private static final int UNKNOWN = 0, ACCESS_DENIED = 1, CONVERSATION_NOT_FOUND = 2, UNKNOWN_USER_KEY = 6,
            PAYLOAD_DAMAGED = 10, UNKNOWN_USER = 11;
    // BMessengerMessageType codes
    private static final int TYPE_DEFAULT = 0, TYPE_USER_LEAVE = 3;

    private final Function<String, Map<String, Object>> userByToken;
    private final Object lock = new Object();
    private final Map<String, Conv> conversations = new LinkedHashMap<>();
    private final Map<String, Long> lastSeen = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<SocketChannel> channels = Collections.synchronizedList(new ArrayList<>());
    private Exception startError;
    private int nextId = 1;

    private static class Conv {
        String id, startBy;
        List<String> members = new ArrayList<>();
        List<String> admins = new ArrayList<>();
        long startDate, lastUpdate;
        List<Msg> messages = new ArrayList<>();
    }

    private static class Msg {
        String id, sender, text;
        int type;
        long sendTime;
        LinkedHashSet<String> readBy = new LinkedHashSet<>();
    }

    private static class Refused extends RuntimeException {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    public MessengerStub(int port, Function<String, Map<String, Object>> userByToken) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.userByToken = userByToken;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext()) {
            @Override
            public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
                channels.add(channel);
                return super.wrapChannel(channel, key);
            }
        });
    }

    /** The key made by the build: PKCS12 at system property stub.keystore, password stubpass, alias stub. */
    private static SSLContext sslContext() {
        char[] password = "stubpass".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stub.keystore: " + e, e);
        }
    }

    /** Returns once the port is bound. */
    @Override
    public void start() {
        super.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (startError != null)
            throw new IllegalStateException("messenger stub: " + startError, startError);
    }

    @Override
    public void stop() {
        try {
            super.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // the server's own shutdown leaves a client accepted meanwhile waiting for its handshake for ever
        synchronized (channels) {
            for (SocketChannel channel : channels) {
                try {
                    channel.close();
                } catch (IOException e) {
                    // already gone
                }
            }
        }
    }

    private static String token(String resource) {
        return resource.startsWith("/") ? resource.substring(1) : resource;
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        if (userByToken.apply(token(request.getResourceDescriptor())) == null)
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "UnknownUserKey " + UNKNOWN_USER_KEY);
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String me = token(handshake.getResourceDescriptor());
        conn.setAttachment(me);
        synchronized (lock) {
            if (connectionsOf(me).size() == 1)
                pushStatus(me);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String me = conn.getAttachment();
        if (me == null)
            return;
        synchronized (lock) {
            if (connectionsOf(me).isEmpty()) {
                lastSeen.put(me, System.currentTimeMillis());
                pushStatus(me);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) { // the server itself failed, e.g. the port is taken
            startError = ex;
            started.countDown();
        } else {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        String me = conn.getAttachment();
        Object frameId = null;
        String action = "Unknown";
        synchronized (lock) {
            Map<String, Object> reply;
            try {
                Map<String, Object> frame = (Map<String, Object>) unpack(bytes);
                frameId = frame.get("frameId");
                if (frame.get("action") instanceof String)
                    action = (String) frame.get("action");
                Object payload = frame.get("payload");
                reply = handle(me, action, payload instanceof Map ? (Map<String, Object>) payload : new HashMap<>());
            } catch (Refused e) {
                reply = error(e.code);
            } catch (IOException | RuntimeException e) {
                reply = error(PAYLOAD_DAMAGED);
            }
            send(conn, frameId, action, reply);
        }
    }

    private Map<String, Object> handle(String me, String action, Map<String, Object> p) {
        switch (action) {
            case "ConversationList": {
                List<Object> list = new ArrayList<>();
                for (Conv c : conversations.values())
                    if (c.members.contains(me))
                        list.add(convMap(c, me));
                return ok("conversations", list);
            }
            case "ConversationNew": { // the existing conversation with exactly these people, or a new one
                List<String> members = new ArrayList<>();
                members.add(me);
                for (Object target : (List<Object>) p.get("targetUsers")) {
                    if (userByToken.apply((String) target) == null)
                        throw new Refused(UNKNOWN_USER);
                    if (!members.contains(target))
                        members.add((String) target);
                }
                for (Conv c : conversations.values())
                    if (new HashSet<>(c.members).equals(new HashSet<>(members)))
                        return ok("conversation", convMap(c, me));
                Conv c = new Conv();
                c.id = "c" + nextId++;
                c.startBy = me;
                c.members = members;
                c.admins.add(me);
                c.startDate = c.lastUpdate = System.currentTimeMillis();
                conversations.put(c.id, c);
                for (String other : others(c, me))
                    push(other, "ConversationNew", ok("conversation", convMap(c, other)));
                return ok("conversation", convMap(c, me));
            }
            case "ConversationListMessages": { // newest count messages older than lastMessage, within startDate..endDate (seconds), oldest first
                Conv c = member(me, p);
                long from = number(p.get("startDate")) * 1000, to = number(p.get("endDate")) * 1000;
                long count = number(p.get("numberOfResults"));
                String last = (String) p.get("lastMessage");
                int end = c.messages.size();
                if (last != null && !last.isEmpty())
                    end = c.messages.indexOf(message(c, last));
                List<Object> page = new ArrayList<>();
                for (int i = end - 1; i >= 0 && (count <= 0 || page.size() < count); i--) {
                    Msg m = c.messages.get(i);
                    if (m.sendTime < from)
                        break;
                    if (to <= 0 || m.sendTime <= to)
                        page.add(0, msgMap(m));
                }
                Map<String, Object> reply = ok("messages", page);
                reply.put("conversationId", c.id);
                reply.put("totalMessages", c.messages.size());
                return reply;
            }
            case "MessageNew": {
                Conv c = member(me, p);
                Object type = p.get("type");
                Object text = p.get("textMessage");
                Msg m = addMessage(c, me, text == null ? "" : (String) text, type instanceof Number ? ((Number) type).intValue() : TYPE_DEFAULT);
                for (String other : others(c, me))
                    push(other, "MessageNew", messagePayload(c, m, null));
                return messagePayload(c, m, null);
            }
            case "MessageRead": {
                Conv c = member(me, p);
                Msg m = message(c, (String) p.get("messageId"));
                if (m == null)
                    throw new Refused(UNKNOWN);
                if (!m.sender.equals(me) && m.readBy.add(me))
                    for (String other : others(c, me))
                        push(other, "MessageRead", messagePayload(c, m, me));
                return messagePayload(c, m, me);
            }
            case "ConversationUserIsWriting":
            case "ConversationUserIdle": {
                Conv c = member(me, p);
                for (String other : others(c, me))
                    push(other, action, userPayload(c, me));
                return userPayload(c, me);
            }
            case "ConversationUserLeave": { // targetId (the user himself) leaves; a UserLeave message marks it
                Conv c = member(me, p);
                String target = (String) p.get("targetId");
                if (!target.equals(me))
                    throw new Refused(ACCESS_DENIED);
                c.members.remove(target);
                c.admins.remove(target);
                Msg m = addMessage(c, target, "", TYPE_USER_LEAVE);
                for (String other : c.members) {
                    push(other, "ConversationUserLeave", userPayload(c, target));
                    push(other, "MessageNew", messagePayload(c, m, null));
                }
                return userPayload(c, target);
            }
            default:
                throw new Refused(UNKNOWN);
        }
    }

    private Conv member(String me, Map<String, Object> p) {
        Conv c = conversations.get(p.get("conversationId"));
        if (c == null)
            throw new Refused(CONVERSATION_NOT_FOUND);
        if (!c.members.contains(me))
            throw new Refused(ACCESS_DENIED);
        return c;
    }

    private static Msg message(Conv c, String id) {
        for (Msg m : c.messages)
            if (m.id.equals(id))
                return m;
        return null;
    }

    private Msg addMessage(Conv c, String sender, String text, int type) {
        Msg m = new Msg();
        m.id = "m" + nextId++;
        m.sender = sender;
        m.text = text;
        m.type = type;
        m.sendTime = c.lastUpdate = System.currentTimeMillis();
        c.messages.add(m);
        return m;
    }

    private static List<String> others(Conv c, String me) {
        List<String> others = new ArrayList<>(c.members);
        others.remove(me);
        return others;
    }

    private LinkedHashSet<String> contacts(String me) {
        LinkedHashSet<String> contacts = new LinkedHashSet<>();
        for (Conv c : conversations.values())
            if (c.members.contains(me))
                contacts.addAll(others(c, me));
        return contacts;
    }

    private void pushStatus(String me) {
        for (String other : contacts(me))
            push(other, "UserStatus", ok("user", userMap(me)));
    }

    private List<WebSocket> connectionsOf(String token) {
        List<WebSocket> list = new ArrayList<>();
        for (WebSocket conn : getConnections())
            if (token.equals(conn.getAttachment()) && !conn.isClosing() && !conn.isClosed())
                list.add(conn);
        return list;
    }

    private void push(String token, String action, Map<String, Object> payload) {
        for (WebSocket conn : connectionsOf(token))
            send(conn, null, action, payload);
    }

    private static void send(WebSocket conn, Object replyId, String action, Map<String, Object> payload) {
        Map<String, Object> frame = new LinkedHashMap<>();
        if (replyId != null)
            frame.put("replyId", replyId);
        frame.put("action", action);
        frame.put("payload", payload);
        try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker()) {
            pack(packer, frame);
            if (conn.isOpen())
                conn.send(packer.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", true);
        map.put(key, value);
        return map;
    }

    private static Map<String, Object> error(int code) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", code);
        return map;
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /** The shape BMessengerUser reads; metaData carries the user's data (id is the web API's user id). */
    private Map<String, Object> userMap(String token) {
        Map<String, Object> data = userByToken.apply(token);
        Map<String, Object> meta = new LinkedHashMap<>();
        if (data != null)
            for (Map.Entry<String, Object> e : data.entrySet())
                if (e.getValue() != null)
                    meta.put(e.getKey(), e.getValue());
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("identifier", token);
        user.put("primaryKey", data != null && data.get("id") != null ? String.valueOf(data.get("id")) : "");
        user.put("online", !connectionsOf(token).isEmpty());
        user.put("lastSeen", lastSeen.getOrDefault(token, 0L));
        user.put("metaData", meta);
        return user;
    }

    private List<Object> userMaps(Collection<String> tokens) {
        List<Object> list = new ArrayList<>();
        for (String token : tokens)
            list.add(userMap(token));
        return list;
    }

    /** The shape BMessengerMessage reads. */
    private Map<String, Object> msgMap(Msg m) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("identifier", m.id);
        map.put("textMessage", m.text);
        map.put("type", m.type);
        map.put("sendTime", m.sendTime);
        map.put("user", userMap(m.sender));
        map.put("readBy", userMaps(m.readBy));
        return map;
    }

    /** The shape MessageEvent reads, with the reader for MessageReadEvent. */
    private Map<String, Object> messagePayload(Conv c, Msg m, String reader) {
        Map<String, Object> map = ok("conversationId", c.id);
        map.put("message", msgMap(m));
        if (reader != null)
            map.put("user", userMap(reader));
        return map;
    }

    /** The shape ConversationUserEvent reads. */
    private Map<String, Object> userPayload(Conv c, String token) {
        Map<String, Object> map = ok("conversationId", c.id);
        map.put("user", userMap(token));
        return map;
    }

    /** The shape Conversation reads, with the unread count of viewer. */
    private Map<String, Object> convMap(Conv c, String viewer) {
        int unread = 0;
        for (Msg m : c.messages)
            if (m.type == TYPE_DEFAULT && !m.sender.equals(viewer) && !m.readBy.contains(viewer))
                unread++;
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_id", c.id);
        map.put("name", null);
        map.put("startDate", c.startDate);
        map.put("lastUpdate", c.lastUpdate);
        map.put("unreadMessages", unread);
        map.put("startBy", userMap(c.startBy));
        map.put("lastMessage", c.messages.isEmpty() ? null : msgMap(c.messages.get(c.messages.size() - 1)));
        map.put("userList", userMaps(c.members));
        map.put("adminList", userMaps(c.admins));
        return map;
    }

    private static Object unpack(ByteBuffer bytes) throws IOException {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        return toJava(MessagePack.newDefaultUnpacker(data).unpackValue());
    }

    private static Object toJava(Value v) {
        switch (v.getValueType()) {
            case BOOLEAN:
                return v.asBooleanValue().getBoolean();
            case INTEGER:
                return v.asIntegerValue().toLong();
            case FLOAT:
                return v.asFloatValue().toDouble();
            case STRING:
                return v.asStringValue().asString();
            case BINARY:
                return v.asBinaryValue().asByteArray();
            case ARRAY: {
                List<Object> list = new ArrayList<>();
                for (Value item : v.asArrayValue())
                    list.add(toJava(item));
                return list;
            }
            case MAP: {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<Value, Value> e : v.asMapValue().entrySet())
                    map.put(String.valueOf(toJava(e.getKey())), toJava(e.getValue()));
                return map;
            }
            default: // nil (extension types are not used by the client)
                return null;
        }
    }

    private static void pack(MessagePacker packer, Object o) throws IOException {
        if (o == null) {
            packer.packNil();
        } else if (o instanceof Boolean) {
            packer.packBoolean((Boolean) o);
        } else if (o instanceof Double || o instanceof Float) {
            packer.packDouble(((Number) o).doubleValue());
        } else if (o instanceof Number) {
            packer.packLong(((Number) o).longValue());
        } else if (o instanceof byte[]) {
            packer.packBinaryHeader(((byte[]) o).length);
            packer.writePayload((byte[]) o);
        } else if (o instanceof Map) {
            packer.packMapHeader(((Map<?, ?>) o).size());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                packer.packString(String.valueOf(e.getKey()));
                pack(packer, e.getValue());
            }
        } else if (o instanceof Collection) {
            packer.packArrayHeader(((Collection<?>) o).size());
            for (Object item : (Collection<?>) o)
                pack(packer, item);
        } else {
            packer.packString(o.toString());
        }
    }
}
