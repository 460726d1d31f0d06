package com.sellalia.common.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The frame codec: header, record tables, body cipher and LZW, as the trade and quote clients use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameCodecTest {

    @Test
    public void encryptedTradeRequestIsParsedBack() {
        byte[] random = new byte[1025];
        CryptoUtil.fillRandom(random, 1024);
        RecordTable rd = new RecordTable();
        rd.putString(20, "20090514.01");
        rd.putInt(7, 2);
        rd.putChars(23, "中文");
        byte[] key = new byte[17];
        CryptoUtil.deriveKey(random, 1024, key, 16);

        byte[] buf = new byte[2048];
        int len = rd.pack(0, 1, buf, 16, buf.length - 16);
        byte[] plain = Arrays.copyOfRange(buf, 16, 16 + len);
        len = CryptoUtil.crypt(buf, 16, len, buf, 16, buf.length - 16, key);
        int frameLen = FrameChecker.buildFrame(146, 212, 21, 77, 212, buf, 0, len + 16, 1);
        assertEquals(16 + plain.length, frameLen);
        assertFalse(Arrays.equals(plain, Arrays.copyOfRange(buf, 16, frameLen)));

        PacketHeader head = new PacketHeader();
        assertEquals(0, FrameChecker.checkFrame(buf, frameLen - 1, head));
        assertEquals(frameLen, FrameChecker.checkFrame(buf, buf.length, head));
        assertEquals(146, head.mainType);
        assertEquals(212, head.childType);
        assertEquals(21, head.pageId);
        assertEquals(77, head.sessionId);
        assertEquals(1, head.crypt);
        assertEquals(0, head.zip);
        assertEquals(0, head.errorFlag);
        assertEquals(1, head.packageNum);
        assertEquals(0, head.packageNo);
        assertEquals(plain.length, head.bodyLength);

        assertEquals(head.bodyLength, CryptoUtil.crypt(buf, 16, head.bodyLength, buf, 16, head.bodyLength, key));
        assertArrayEquals(plain, Arrays.copyOfRange(buf, 16, frameLen));
        RecordTable back = new RecordTable();
        assertEquals(head.bodyLength, back.unpack(buf, 16, head.bodyLength));
        back.seekFirst();
        assertEquals("20090514.01", back.getString(20));
        assertEquals(2, back.getInt(7));
        assertEquals("中文", back.getString(23));
    }

    @Test
    public void replyPackagesMergeIntoOneTable() {
        RecordTable first = new RecordTable();
        first.putString(20, "1001");
        first.putString(21, "50ETF购");
        RecordTable second = new RecordTable();
        second.putString(20, "1002");
        second.putString(21, "50ETF沽3月");
        second.putString(24, "10000");
        byte[] buf = new byte[512];

        RecordTable table = new RecordTable();
        table.unpack(buf, 0, first.pack(buf, 0, buf.length));
        table.merge(buf, 0, second.pack(buf, 0, buf.length));

        assertEquals(2, table.size());
        table.getTailInt(0);
        assertEquals("1001", table.getString(20));
        assertEquals("50ETF购", table.getString(21));
        table.getTailInt(1);
        assertEquals("1002", table.getString(20));
        assertEquals("50ETF沽3月", table.getString(21));
        assertEquals(10000, table.getInt(24));
    }

    @Test
    public void recordTable2RepliesAreCompleteWhenAllRowsArrived() {
        RecordTable2 rows = new RecordTable2();
        rows.setString(148, "100001");
        rows.setInt(360, 5);
        byte[] buf = new byte[512];
        int len = rows.writeTo(0, rows.size(), buf, 0, buf.length);

        RecordTable2 back = new RecordTable2();
        assertEquals(len, back.readFrom(buf, 0, len));
        back.first();
        assertEquals(back.getHeaderValue(), back.size());
        assertEquals("100001", back.getString(148));
        assertEquals(5, back.getLong(360));
    }

    @Test
    public void lzwBodyIsExpanded() {
        // "ABABABA" is coded as A, B, 258 (AB), 260 (ABA, not yet in the table), then 256 (end), 9 bits each
        int[] codes = {65, 66, 258, 260, 256};
        byte[] packed = new byte[codes.length * 9 / 8 + 1];
        int bit = 0;
        for (int code : codes) {
            for (int i = 8; i >= 0; i--, bit++) {
                if ((code >> i & 1) != 0) {
                    packed[bit >> 3] |= (byte) (0x80 >> (bit & 7));
                }
            }
        }
        byte[] out = new byte[9000];
        int n = new LzwDecoder().decompress(packed, packed.length, out, out.length);
        assertEquals("ABABABA", new String(out, 0, n));
    }
}
