package com.lz.zs.stub;

import com.sellalia.common.protocol.ByteReader;
import com.sellalia.common.protocol.CryptoUtil;
import com.sellalia.common.protocol.FrameChecker;
import com.sellalia.common.protocol.PacketHeader;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A loopback link that frames requests as the client's connection classes do (FrameChecker header,
 * RecordTable / RecordTable2 bodies, CryptoUtil with the link's key) and reads the answers back.
 */
final class Link implements AutoCloseable {
    final Socket socket;
    private final DataInputStream in;
    final byte[] key = new byte[17];
    int sessionId;

    /** one answer: header and body (decrypted) */
    static final class Reply {
        PacketHeader head = new PacketHeader();
        byte[] body;

        String error() {
            return head.errorFlag == 1 ? new String(body, StandardCharsets.UTF_16LE).replace("\0", "") : null;
        }

        RecordTable table() {
            RecordTable t = new RecordTable();
            t.unpack(body, 0, body.length);
            t.seekFirst();
            return t;
        }

        RecordTable2 table2() {
            RecordTable2 t = new RecordTable2();
            t.readFrom(body, 0, body.length);
            t.first();
            return t;
        }
    }

    Link(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
    }

    /** a plain frame, as the quote requests go out */
    void send(int main, int child, int pageId, byte[] body) throws IOException {
        byte[] buf = new byte[16 + body.length];
        System.arraycopy(body, 0, buf, 16, body.length);
        FrameChecker.buildFrame(main, child, pageId, 0, 0, buf, 0, buf.length, 0);
        socket.getOutputStream().write(buf);
    }

    /** a plain RecordTable frame, as QuoteRequests sends the logins and the news requests */
    void sendPlain(int main, int child, RecordTable t) throws IOException {
        byte[] buf = new byte[9000];
        int len = t.pack(0, 1, buf, 16, buf.length - 16);
        len = FrameChecker.buildFrame(main, child, 0, 0, child, buf, 0, len + 16, 0);
        socket.getOutputStream().write(buf, 0, len);
    }

    /** a RecordTable frame encrypted with the link's key, as TradeConnection.handleMdbf sends it */
    void send(int main, int child, int pageId, RecordTable t) throws IOException {
        byte[] buf = new byte[2048];
        int len = t.pack(0, 1, buf, 16, buf.length - 16);
        len = CryptoUtil.crypt(buf, 16, len, buf, 16, buf.length - 16, key);
        len = FrameChecker.buildFrame(main, child, pageId, sessionId, child, buf, 0, len + 16, 1);
        socket.getOutputStream().write(buf, 0, len);
    }

    /** a RecordTable2 frame encrypted with the link's key, as TradeConnection.handlePacket sends it */
    void send(int main, int child, int pageId, RecordTable2 t) throws IOException {
        byte[] buf = new byte[2048];
        int len = t.writeTo(0, t.size(), buf, 16, buf.length - 16);
        len = CryptoUtil.crypt(buf, 16, len, buf, 16, buf.length - 16, key);
        len = FrameChecker.buildFrame(main, child, pageId, sessionId, child, buf, 0, len + 16, 1);
        socket.getOutputStream().write(buf, 0, len);
    }

    /** the next frame, decrypted with the link's key */
    Reply read() throws IOException {
        byte[] head = new byte[16];
        in.readFully(head);
        int bodyLen = ByteReader.readShort(head, 6) & 0xFFFF;
        byte[] frame = Arrays.copyOf(head, 16 + bodyLen);
        in.readFully(frame, 16, bodyLen);
        Reply r = new Reply();
        FrameChecker.checkFrame(frame, frame.length, r.head);
        if (r.head.crypt == 1) {
            CryptoUtil.crypt(frame, 16, bodyLen, frame, 16, bodyLen, key);
        }
        sessionId = r.head.sessionId;
        r.body = Arrays.copyOfRange(frame, 16, frame.length);
        return r;
    }

    /** every package of the next answer */
    List<Reply> readAll() throws IOException {
        List<Reply> all = new ArrayList<Reply>();
        Reply r;
        do {
            r = read();
            all.add(r);
        } while (r.head.packageNo + 1 < r.head.packageNum);
        return all;
    }

    /** the [146,0] key exchange of TradeConnection.loginTrade and TradeResponseHandler */
    void handshake() throws IOException {
        byte[] random = new byte[1025];
        CryptoUtil.fillRandom(random, 1024);
        RecordTable t = new RecordTable();
        t.putString(20, "20090514.01");
        t.putBytes(21, random);
        System.arraycopy(CryptoUtil.DEFAULT_KEY, 0, key, 0, 16);
        send(146, 0, 0, t);
        CryptoUtil.deriveKey(random, 1024, key, 16);
        Reply r = read();
        String secret = r.table().getString(21);
        CryptoUtil.deriveKey(secret.getBytes(), secret.length(), key, 16);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
