// Stand-in for the brokers' servers: one loopback listener that speaks the client's frame format.
// The 16-byte header is read and written by the client's own FrameChecker, bodies are decrypted and
// encrypted by its CryptoUtil, record-table bodies by its RecordTable and RecordTable2.
package com.lz.zs.stub;

import com.sellalia.common.protocol.CryptoUtil;
import com.sellalia.common.protocol.FrameChecker;
import com.sellalia.common.protocol.PacketHeader;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accepts connections on one loopback port, reads frames, hands each to the role's {@link Handler}
 * and writes what it answers. Bodies above {@link #MAX_BODY} bytes go out in several packages.
 */
final class FrameServer {
    /** body bytes per package: the client's buffers take 9000 after decryption */
    static final int MAX_BODY = 8000;

    /** what a role does with a frame; replies go through the request */
    interface Handler {
        void handle(Request request) throws Exception;
    }

    private static final AtomicInteger SESSIONS = new AtomicInteger(0x1000);

    private final String name;
    private final Handler handler;
    private final ServerSocket socket;
    private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
    /** links accepted ("link") and requests read ("main,child") */
    final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();
    private volatile boolean running = true;

    FrameServer(String name, int port, Handler handler) throws IOException {
        this.name = name;
        this.handler = handler;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptLoop, "stand-in " + name + " accept");
        accept.setDaemon(true);
        accept.start();
    }

    int getPort() {
        return socket.getLocalPort();
    }

    List<Conn> connections() {
        return conns;
    }

    void close() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns) {
            c.close();
        }
    }

    private void count(String what) {
        counts.computeIfAbsent(what, k -> new AtomicInteger()).incrementAndGet();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = socket.accept();
                s.setTcpNoDelay(true);
                Conn c = new Conn(s);
                conns.add(c);
                count("link");
                Thread t = new Thread(() -> readLoop(c), "stand-in " + name + " link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("stand-in " + name + ": " + e);
                }
            }
        }
    }

    private void readLoop(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            byte[] head = new byte[16];
            while (running) {
                in.readFully(head);
                int bodyLen = (head[6] & 0xFF) | (head[7] & 0xFF) << 8;
                byte[] frame = new byte[16 + bodyLen];
                System.arraycopy(head, 0, frame, 0, 16);
                in.readFully(frame, 16, bodyLen);
                PacketHeader h = new PacketHeader();
                if (FrameChecker.checkFrame(frame, frame.length, h) <= 0) {
                    continue;
                }
                count((h.mainType & 0xFFFF) + "," + (h.childType & 0xFFFF));
                Request r = new Request(c, h, frame);
                if (!r.decrypt()) {
                    r.error("数据解密失败");
                    continue;
                }
                try {
                    handler.handle(r);
                } catch (StandInError e) {
                    r.error(e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    r.error("服务器内部错误");
                }
            }
        } catch (IOException end) {
            // the client closed the link
        } finally {
            c.close();
            conns.remove(c);
        }
    }

    /** A refusal the client shows as text (an error frame). */
    static final class StandInError extends Exception {
        StandInError(String text) {
            super(text);
        }
    }

    /** One client link: its session id, keys and what the roles keep for it. */
    static final class Conn {
        final Socket socket;
        final int sessionId = SESSIONS.incrementAndGet();
        /** the key the client encrypts with once the handshake is done */
        volatile byte[] sessionKey;
        /** the key the client holds between sending the handshake and reading its answer */
        volatile byte[] handshakeKey;
        /** per-role state: logged-in account, subscriptions, ... */
        final Map<String, Object> state = new ConcurrentHashMap<String, Object>();
        private OutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @SuppressWarnings("unchecked")
        <T> T get(String key) {
            return (T) state.get(key);
        }

        boolean isOpen() {
            return !socket.isClosed();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        /**
         * Writes one reply: the body split into packages of at most MAX_BODY bytes, each encrypted
         * with key when it is not null.
         */
        synchronized void send(int mainType, int childType, int pageId, int flags, List<byte[]> packages, byte[] key) {
            try {
                int n = packages.size();
                for (int i = 0; i < n; i++) {
                    byte[] body = packages.get(i);
                    byte[] frame = new byte[16 + body.length];
                    System.arraycopy(body, 0, frame, 16, body.length);
                    if (key != null && CryptoUtil.crypt(frame, 16, body.length, frame, 16, body.length, key) < 0) {
                        return;
                    }
                    PacketHeader h = new PacketHeader();
                    h.mainType = (short) mainType;
                    h.childType = (short) childType;
                    h.pageId = (byte) pageId;
                    h.sessionId = sessionId;
                    h.crypt = (byte) (key != null ? 1 : 0);
                    h.errorFlag = (byte) ((flags & Request.ERROR) != 0 ? 1 : 0);
                    h.unused = (byte) ((flags & Request.TABLE2) != 0 ? 1 : 0);
                    h.replyType = (byte) ((flags & Request.PUSH) != 0 ? 2 : 0);
                    h.packageNum = (short) n;
                    h.packageNo = (short) i;
                    h.bodyLength = (short) body.length;
                    FrameChecker.buildFrame(h, frame, 0);
                    out.write(frame);
                }
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    /** A decoded request and the ways to answer it. */
    static final class Request {
        static final int ERROR = 1, TABLE2 = 2, PUSH = 4;
        /** main types whose bodies are RecordTable2 */
        private static final int[] TABLE2_TYPES = {1, 3, 5, 6, 16, 17, 18, 108};

        final Conn conn;
        final PacketHeader head;
        final byte[] frame;
        /** the key replies go under (the link's session key once it has one), or null */
        byte[] key;
        private RecordTable table;
        private RecordTable2 table2;

        Request(Conn conn, PacketHeader head, byte[] frame) {
            this.conn = conn;
            this.head = head;
            this.frame = frame;
        }

        int main() {
            return head.mainType & 0xFFFF;
        }

        int child() {
            return head.childType & 0xFFFF;
        }

        int pageId() {
            return head.pageId;
        }

        int bodyLength() {
            return head.bodyLength & 0xFFFF;
        }

        /** the body as it came, after decryption (16 header bytes first) */
        byte[] bytes() {
            return frame;
        }

        boolean isTable2() {
            for (int t : TABLE2_TYPES) {
                if (t == main()) {
                    return true;
                }
            }
            return false;
        }

        RecordTable table() {
            if (table == null) {
                table = new RecordTable();
                table.unpack(frame, 16, bodyLength());
                table.seekFirst();
            }
            return table;
        }

        RecordTable2 table2() {
            if (table2 == null) {
                table2 = new RecordTable2();
                table2.readFrom(frame, 16, bodyLength());
                table2.first();
            }
            return table2;
        }

        /**
         * Decrypts an encrypted body with the key the client holds: the session key, the
         * handshake key or the default key, whichever gives a body that parses whole. Replies go
         * under the session key: the client reads them after the key exchange's answer, which
         * re-keyed it, even when the request left before that answer came.
         */
        boolean decrypt() {
            if (head.crypt == 0) {
                return true;
            }
            int len = bodyLength();
            byte[][] keys = {conn.sessionKey, conn.handshakeKey, CryptoUtil.DEFAULT_KEY};
            for (byte[] k : keys) {
                if (k == null) {
                    continue;
                }
                byte[] plain = frame.clone();
                if (CryptoUtil.crypt(plain, 16, len, plain, 16, len, k) < 0) {
                    continue;
                }
                if (parsesWhole(plain, len)) {
                    System.arraycopy(plain, 16, frame, 16, len);
                    key = conn.sessionKey != null ? conn.sessionKey : k;
                    return true;
                }
            }
            return false;
        }

        private boolean parsesWhole(byte[] plain, int len) {
            if (isTable2()) {
                return new RecordTable2().readFrom(plain, 16, len) == len;
            }
            int used = new RecordTable().unpack(plain, 16, len);
            return used == len || (used == 7 && len == 8);
        }

        /** Answers with a RecordTable (several packages of whole rows when it is large). */
        void reply(RecordTable t) {
            conn.send(main(), child(), pageId(), 0, Tables.pack(t), key);
        }

        /** Answers with two RecordTables back to back in one body (the login answer). */
        void reply(RecordTable first, RecordTable second) {
            List<byte[]> one = new ArrayList<byte[]>();
            byte[] a = Tables.pack(first).get(0), b = Tables.pack(second).get(0);
            byte[] body = new byte[a.length + b.length];
            System.arraycopy(a, 0, body, 0, a.length);
            System.arraycopy(b, 0, body, a.length, b.length);
            one.add(body);
            conn.send(main(), child(), pageId(), 0, one, key);
        }

        /** Answers with a RecordTable2, flagged as such in the header. */
        void reply(RecordTable2 t) {
            conn.send(main(), child(), pageId(), TABLE2, Tables.pack(t), key);
        }

        /** Answers with a binary body already cut into packages. */
        void reply(List<byte[]> packages) {
            conn.send(main(), child(), pageId(), 0, packages, key);
        }

        /** Pushes a binary body as an update (reply type 2) of this request. */
        void push(List<byte[]> packages) {
            conn.send(main(), child(), pageId(), PUSH, packages, key);
        }

        /** Answers with an error text: UTF-16LE, NUL-terminated, as the client decodes it. */
        void error(String text) {
            byte[] chars = (text + "\0").getBytes(StandardCharsets.UTF_16LE);
            List<byte[]> one = new ArrayList<byte[]>();
            one.add(chars);
            conn.send(main(), child(), pageId(), ERROR, one, key);
        }
    }
}
