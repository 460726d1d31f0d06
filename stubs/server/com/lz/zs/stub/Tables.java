// Stand-in servers: builds the record tables of the answers with the client's own RecordTable and
// RecordTable2 (one row per put*/set* table, merged), and cuts them into packages.
package com.lz.zs.stub;

import com.sellalia.common.protocol.ByteReader;
import com.sellalia.common.protocol.RecordTable;
import com.sellalia.common.protocol.RecordTable2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of field id → value (String: byte string, Integer: 4-byte number). Every column gets one
 * width over all rows, strings padded with NULs, so the tables merge row by row and every package
 * of a large answer has the same layout.
 */
final class Tables {

    static final class Rows {
        private final List<Map<Integer, Object>> rows = new ArrayList<Map<Integer, Object>>();
        private Map<Integer, Object> row;

        /** starts a new row */
        Rows add() {
            row = new LinkedHashMap<Integer, Object>();
            rows.add(row);
            return this;
        }

        Rows put(int field, Object value) {
            if (row == null) {
                add();
            }
            row.put(field, value == null ? "" : value);
            return this;
        }

        int size() {
            return rows.size();
        }

        private LinkedHashMap<Integer, Object> columns() {
            // field → a value of the column's kind, widest of all rows
            LinkedHashMap<Integer, Object> cols = new LinkedHashMap<Integer, Object>();
            for (Map<Integer, Object> r : rows) {
                for (Map.Entry<Integer, Object> e : r.entrySet()) {
                    Object have = cols.get(e.getKey());
                    if (have == null || width(e.getValue()) > width(have)) {
                        cols.put(e.getKey(), e.getValue());
                    }
                }
            }
            return cols;
        }

        RecordTable table() {
            RecordTable all = new RecordTable();
            LinkedHashMap<Integer, Object> cols = columns();
            byte[] buf = new byte[64 * 1024];
            for (Map<Integer, Object> r : rows) {
                RecordTable one = new RecordTable();
                for (Map.Entry<Integer, Object> c : cols.entrySet()) {
                    int w = width(c.getValue());
                    Object v = r.get(c.getKey());
                    if (c.getValue() instanceof Integer) {
                        one.putInt(c.getKey(), v instanceof Integer ? (Integer) v : 0);
                    } else {
                        one.putString(c.getKey(), pad(text(v), w - bytes(text(v))  + text(v).length()));
                    }
                }
                int n = one.pack(buf, 0, buf.length);
                all.merge(buf, 0, n);
            }
            all.seekFirst();
            return all;
        }

        RecordTable2 table2() {
            RecordTable2 all = null;
            LinkedHashMap<Integer, Object> cols = columns();
            for (Map<Integer, Object> r : rows) {
                RecordTable2 one = new RecordTable2();
                for (Map.Entry<Integer, Object> c : cols.entrySet()) {
                    int w = width(c.getValue());
                    Object v = r.get(c.getKey());
                    if (c.getValue() instanceof Integer) {
                        one.setInt(c.getKey(), v instanceof Integer ? (Integer) v : 0);
                    } else {
                        one.setString(c.getKey(), pad(text(v), w - bytes(text(v)) + text(v).length()));
                    }
                }
                if (all == null) {
                    all = one;
                } else {
                    all.mergeTable(one);
                }
            }
            if (all == null) {
                all = new RecordTable2();
            }
            all.first();
            return all;
        }

        private static String text(Object v) {
            return v == null ? "" : String.valueOf(v);
        }

        private static int bytes(String s) {
            return s.getBytes(StandardCharsets.UTF_8).length;
        }

        private static int width(Object v) {
            if (v instanceof Integer) {
                return 4;
            }
            return Math.max(1, bytes(text(v)));
        }

        /** s followed by NULs up to n characters */
        private static String pad(String s, int n) {
            if (s.length() >= n) {
                return s;
            }
            char[] z = new char[n - s.length()];
            return s + new String(z);
        }
    }

    /** a one-row table of the given field/value pairs */
    static RecordTable row(Object... pairs) {
        Rows r = new Rows().add();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            r.put((Integer) pairs[i], pairs[i + 1]);
        }
        return r.table();
    }

    /** a one-row RecordTable2 of the given field/value pairs */
    static RecordTable2 row2(Object... pairs) {
        Rows r = new Rows().add();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            r.put((Integer) pairs[i], pairs[i + 1]);
        }
        return r.table2();
    }

    /**
     * A text field of the first row. RecordTable2.getString logs through android.util.Log, which
     * a plain JVM lacks; there the field is read from the table's own writeTo.
     */
    static String string(RecordTable2 t, int field) {
        try {
            return t.getString(field);
        } catch (LinkageError | RuntimeException noAndroidLog) {
            byte[] b = new byte[64 * 1024];
            int n = t.writeTo(0, 1, b, 0, b.length);
            int fields = ByteReader.readShort(b, 0), at = 8, data = 8 + fields * 7;
            for (int i = 0; i < fields && data <= n; i++, at += 7) {
                int id = ByteReader.readInt(b, at), len = ByteReader.readShort(b, at + 4), type = b[at + 6];
                if (id == field) {
                    if (type == 1) {
                        return String.valueOf(len == 4 ? ByteReader.readInt(b, data) : len == 8 ? ByteReader.readLong(b, data)
                                : len == 2 ? ByteReader.readShort(b, data) : b[data]);
                    }
                    if (type == 3) {
                        return RecordTable2.readChars(b, data, len).toString();
                    }
                    int end = data;
                    while (end < data + len && b[end] != 0) {
                        end++;
                    }
                    return new String(b, data, end - data, StandardCharsets.UTF_8);
                }
                data += len;
            }
            return "";
        }
    }

    /** the table cut into packages of whole rows of at most MAX_BODY bytes */
    static List<byte[]> pack(RecordTable t) {
        List<byte[]> out = new ArrayList<byte[]>();
        byte[] buf = new byte[FrameServer.MAX_BODY];
        int rows = t.size();
        int start = 0;
        do {
            int n = t.pack(start, rows - start, buf, 0, buf.length);
            int written = rows == 0 ? 0 : ByteReader.readShort(buf, 5);
            out.add(Arrays.copyOf(buf, n));
            if (written <= 0) {
                break;
            }
            start += written;
        } while (start < rows);
        return out;
    }

    /** the table cut into packages of whole rows of at most MAX_BODY bytes */
    static List<byte[]> pack(RecordTable2 t) {
        List<byte[]> out = new ArrayList<byte[]>();
        byte[] buf = new byte[FrameServer.MAX_BODY];
        int rows = t.size();
        int start = 0;
        do {
            int n = t.writeTo(start, rows - start, buf, 0, buf.length);
            int written = rows == 0 ? 0 : ByteReader.readShort(buf, 6);
            out.add(Arrays.copyOf(buf, n));
            if (written <= 0) {
                break;
            }
            start += written;
        } while (start < rows);
        return out;
    }
}
