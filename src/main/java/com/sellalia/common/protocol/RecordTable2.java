/*
 * Holds a table of fixed-length records whose fields are each defined by an id, a type, a byte
 * length and an offset. Rows sit back to back in a GrowableBuffer, dataSize bytes each, and
 * fieldIndex maps a field id to its definition. getTailInt moves a row cursor (currentRow and
 * currentOffset) that getLong and getString read from. readFrom and writeTo convert to and from a
 * header/field-list/rows byte layout. mergeFrom widens this table's layout to a union of fields
 * before adding rows with a different layout.
 */
package com.sellalia.common.protocol;

import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

public final class RecordTable2 implements FieldReader {
    /**
     * dataSize is the byte length of one record, which is the sum of all field lengths.
     */
    int dataSize = 0;
    public int recordCount = 0;
    int fieldCount;
    int currentRow;
    int currentOffset;
    int tag;
    int mode;
    private int headerValue = 0;
    /**
     * The array is preallocated to 65535 slots, and only the first fieldCount slots describe the
     * current layout.
     */
    FieldDef[] fieldDefs = new FieldDef[Short.MAX_VALUE * 2 + 1]; // 字段数组，与字段顺序同步
    /**
     * The value at index id is the position of the field plus one, and 0 means no field has that
     * id. fieldAt relies on this.
     */
    int[] fieldIndex;   // 以字段ID为序存放字段记录作为索引
    GrowableBuffer buffer;

    public RecordTable2() {
        int i = 0;
        // Every FieldDef is created up front, so the rest of the code overwrites these objects in
        // place.
        for (; i < fieldDefs.length; i++) {
            fieldDefs[i] = new FieldDef();
        }
        fieldIndex = new int[fieldDefs.length];
        buffer = new GrowableBuffer();

        clear();
    }

    FieldDef fieldAt(final int fieldID) {
        // A fieldID outside 0..65534 throws ArrayIndexOutOfBoundsException.
        int index = fieldIndex[fieldID];
        if (index == 0)
            return null;
        return fieldDefs[index - 1];
    }

    /**
     * 使用当前数据构造新记录并增加记录个数
     *
     * @return 返回新纪录的序号
     */
    public int appendRow() {
        // Grows the buffer by one record without writing it, and then moves the cursor onto the
        // new last row.
        buffer.advance(dataSize);
        recordCount++;
        return last();
    }

    /**
     * 追加记录
     */
    int appendBytes(byte buf[], int offset, int rows) {
        // Raw bytes are copied, so the source must hold rows in this table's exact layout.
        buffer.append(buf, offset, dataSize * rows);
        recordCount += rows;
        return last();
    }

    /**
     * 追加记录表的数据
     *
     * @return 返回最后一条记录的序号
     */
    public int appendTable(RecordTable2 table) {
        return appendBytes(table.buffer.getData(), 0, table.size());
    }

    /**
     * 比较是否同格式
     *
     * @param table 要比较的表
     * @return true 格式相同，false 格式不相同
     */
    boolean sameLayout(RecordTable2 table) {
        if (getFieldCount() == table.getFieldCount()) {
            for (int i = 0; i < getFieldCount(); i++) {
                // sameAs also compares offset and origLength, so equal field lists still count as
                // different if those differ.
                if (!fieldDefs[i].sameAs(table.fieldDefs[i]))
                    return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * 将另一个表的记录追加到本表
     *
     * @return 返回最后一条记录的序号
     */
    public int mergeTable(RecordTable2 table) {
        if (sameLayout(table))
            return appendTable(table);

        // Otherwise each source field is copied into the field with the same id in the new row;
        // this table's layout must hold every source field id.
        for (int j = 0; j < table.recordCount; j++) {
            appendRow();
            // This points table.currentOffset at row j, while appendRow has already moved this
            // table's cursor to the new row. Math.min cuts a wider source field down to the
            // destination length.
            table.getTailInt(j);
            byte[] buff = table.buffer.getData();
            for (int i = 0; i < table.getFieldCount(); i++) {
                FieldDef fld = table.fieldDefs[i];
                FieldDef own = fieldAt(fld.id);
                System.arraycopy(buff, table.currentOffset + fld.offset, buffer.getData(), currentOffset + own.offset, Math.min(fld.length, own.length));

            }
        }
        return last();
    }

    /*
     * 表头定义   8 字节
     * short      fieldcount;     //字段总数
     * short      tag;
     * short      mode;
     * short      reccount;       //记录总数
     *
     * 字段定义   fieldcount*7 字节
     * int        id;             //字段ID
     * short      length;         //字段长度
     * byte       type;           //类型 0: 字符串  1: 整数  3: 16 位字符
     *
     * 表体       reccount*记录长度 字节，记录长度为各字段 length 之和
     */

    /**
     * 清除表记录的所有内容
     */
    public void clear() {
        dataSize = 0;
        recordCount = 0;
        fieldCount = 0;
        currentRow = 0;
        currentOffset = 0;
        tag = 0;
        mode = 0;

        // fieldDefs objects keep their old values, but with fieldCount at 0 and fieldIndex zeroed
        // none of them is reachable.
        QuoteUtils.clearInts(fieldIndex, 0, fieldIndex.length);
        buffer.reset();
    }

    /**
     * 从字节流中读取本记录的内容
     */
    public int readFrom(byte[] buf, int offset, int bytes) {
        // The header gives the field count at +0, a tag at +2, a mode at +4 and the row count at
        // +6. Example: 2 fields of length 4 and 10 and 3 rows use 8 + 14 + 42 = 64 bytes, which is
        // returned.
        clear();

        int remainder = bytes;
        if (bytes < 8)
            return -1;

        short rows = ByteReader.readShort(buf, offset + 6);
        short fields = ByteReader.readShort(buf, offset + 0);
        if (fields <= 0) {
            // A field count of zero or less means a header-only table, and only the 8 header bytes
            // are consumed.
            return 8;
        }

        tag = ByteReader.readShort(buf, offset + 2);
        // headerValue is not reset by clear, so it keeps the tag even after later clears.
        headerValue = tag;
        mode = ByteReader.readShort(buf, offset + 4);

        remainder -= 8;
        offset += 8;
        int fieldBytes = fields * 7;
        if (remainder < fieldBytes) {
            return -1;
        }

        // The field count is passed as readFields' third argument.
        if (readFields(buf, offset, fields) < 0) {
            return -1;
        }
        bytes = 8 + fieldBytes;
        offset += fieldBytes;
        // The multiplication is done in long so that a large row count cannot overflow. On failure
        // the partly read layout is cleared.
        if (rows < 0 || (long) dataSize * rows > (remainder - fieldBytes)) {
            clear();
            return -1;
        }
        int dataBytes = dataSize * rows;      //数据部分

        appendBytes(buf, offset, rows);
        bytes += dataBytes;

        return bytes;
    }

    /**
     * 从流中读取记录并与本表合并
     * @return 流的实际使用长度
     */
    public int mergeFrom(byte[] buf, int offset, int bytes) {
        // The stream is parsed into a separate table first, so a malformed stream leaves this
        // table untouched.
        RecordTable2 rec = new RecordTable2();
        int len = rec.readFrom(buf, offset, bytes);//载入后进行合并操作
        if (len <= 0) {
            return len;
        }

        // An empty table takes the parsed table's layout and rows as they are.
        if (recordCount == 0) {
            copyRange(rec, 0, -1);
            return len;        //首件直接复制
        } else if (!sameLayout(rec)) {
            FieldSpec[] dest = new FieldSpec[Short.MAX_VALUE * 2 + 1];
            for (int i = 0; i < Short.MAX_VALUE * 2 + 1; i++) {
                dest[i] = new FieldSpec();
            }

            int fields = 0;
            boolean isChanged = false;
            FieldDef a = fieldDefs[0];
            FieldSpec b = dest[0];
            // The union layout starts with this table's fields in their current order.
            for (int i = 0; i < getFieldCount(); i++, fields++) {
                a = fieldDefs[i];
                b = dest[i];

                b.id = a.id;
                b.type = a.type;
                b.length = a.length;
            }
            a = rec.fieldDefs[0];

            for (int j = 0; j < rec.getFieldCount(); j++) {
                a = rec.fieldDefs[j];
                b = dest[0];

                //查找
                int i;
                // Each parsed field is looked up by id. A new id is appended and a shared id keeps
                // the larger of the two lengths.
                for (i = 0; i < fields; i++) {
                    b = dest[i];
                    if (b.id == a.id) break;
                }
                if (i == fields) {
                    if (fields < Short.MAX_VALUE * 2 + 1) {
                        //添加
                        b = dest[fields];
                        b.id = a.id;
                        b.type = a.type;
                        b.length = a.length;
                        fields++;
                        isChanged = true;
                    }
                } else {
                    if (a.length > b.length) {//长度变化
                        b.length = a.length;
                        isChanged = true;
                    }
                }
            }//for j

            // Existing rows are moved field by field into a table built with the union layout,
            // which then replaces this one. If nothing changed, this layout stays and the rows
            // from rec are copied by field id below.
            if (isChanged) {
                RecordTable2 dbf = new RecordTable2();
                dbf.buildFields(dest, fields);
                dbf.mergeTable(this);
                copyAll(dbf);
            }
        }

        mergeTable(rec);

        return len;
    }

    /**
     * 从流中读取字段信息
     *
     * @return 返回字段个数
     */
    int readFields(byte[] buf, int offset, int bytes) {
        clear();

        // On error the check resets the table and returns -1. dataSize is checked before this
        // field's length is added, so each stored offset fits in a short.
        fieldCount = Math.min(bytes, Short.MAX_VALUE * 2 + 1);
        int i = 0;
        for (FieldDef a = fieldDefs[i]; i < fieldCount; i++) {
            a = fieldDefs[i];

            a.id = ByteReader.readInt(buf, offset);
            offset += 4;
            a.length = ByteReader.readShort(buf, offset);
            offset += 2;
            if (a.id < 0 || a.id >= fieldIndex.length || a.length < 0 || dataSize > Short.MAX_VALUE) {
                clear();
                return -1;
            }
            fieldIndex[a.id] = i + 1;
            a.type = ByteReader.readByte(buf, offset);
            offset += 1;
            a.offset = (short) dataSize;
            dataSize += a.length;

            // origLength is 0 for parsed fields but equals length for fields added with addField,
            // which affects sameAs.
            a.origLength = 0;
        }

        return fieldCount;
    }

    /**
     * 创建字段定义
     */
    int buildFields(FieldSpec[] fieldsDef, int count) {
        // The layout is built like readFields but from FieldSpec entries, and ids and lengths are
        // not checked.
        clear();

        int i = 0;
        fieldCount = Math.min(count, Short.MAX_VALUE * 2 + 1);
        FieldSpec b = fieldsDef[i];
        FieldDef a = fieldDefs[i];
        for (; i < fieldCount; i++) {
            b = fieldsDef[i];
            a = fieldDefs[i];

            a.id = b.id;
            fieldIndex[a.id] = i + 1;
            a.type = b.type;
            a.offset = (short) dataSize;
            a.length = b.length;
            dataSize += a.length;

            a.origLength = 0;
        }

        return fieldCount;
    }

    /**
     * 返回字段的总数
     */
    public int getFieldCount() {
        return fieldCount;
    }

    /**
     * 设置位置到指定的记录
     *
     * @param i 记录号
     * @return int 设置记录到参数i指定的记录，若成功，则返回记录号序号否则为-1
     */
    @Override
    public int getTailInt(int i) {
        // An out-of-range row leaves the cursor invalid (-1), and the getters then return 0 or "".
        // Example: dataSize 14 and row 2 give currentOffset 28.
        if (i < 0 || i >= recordCount) {
            currentRow = -1;                //无效
            currentOffset = 0;
            return -1;
        }

        currentRow = i;
        currentOffset = dataSize * currentRow;        //第一条记录为0

        return currentRow;
    }

    /**
     * 设置位置到第一条记录
     */
    public int first() {
        return getTailInt(0);
    }

    /**
     * 设置位置到最后一条记录
     */
    public int last() {
        return getTailInt(recordCount - 1);
    }

    /**
     * 返回记录个数
     *
     * @return 当前在表中的记录之总数
     */
    @Override
    public int size() {
        return recordCount;
    }

    public int getHeaderValue() {
        return headerValue;
    }

    @Override
    public int getInt(int fieldID) {
        // The long value is narrowed to int, so the high bits are dropped.
        return (int) getLong(fieldID);
    }

    /**
     * 从字节流读取16位字符
     */
    public static StringBuffer readChars(byte[] buf, int offset, int bytes) {
        // Each char takes two bytes, and reading stops at the first zero char. An odd trailing
        // byte is ignored.
        int len = bytes / 2;
        StringBuffer text = new StringBuffer(len);
        int j;
        for (j = 0; j < len; j++) {
            char ch = ByteReader.readChar(buf, offset);
            if (ch == 0) {
                return text;
            }
            offset += 2;
            text.append(ch);
        }

        return text;
    }

    /**
     * 从字节流读取数字
     */
    static long readNumber(byte[] buf, int offset, int bytes) {
        // Only binary widths of 1, 2, 4 and 8 bytes are read, and any other field length yields 0.
        if (bytes == 1) {
            return ByteReader.readByte(buf, offset);
        } else if (bytes == 2) {
            return ByteReader.readShort(buf, offset);
        } else if (bytes == 4) {
            return ByteReader.readInt(buf, offset);
        } else if (bytes == 8) {
            return ByteReader.readLong(buf, offset);
        }
        return 0;
    }

    public long getLong(int fieldNum) {
        FieldDef f = fieldAt(fieldNum);
        if (f == null || currentRow < 0 || currentRow >= recordCount)
            return 0;

        byte[] obuf = buffer.getData();
        int offset = currentOffset + f.offset;
        String buf = null;
        StringBuffer tBuf = null;
        long ret = 0;
        // Type 1 is binary. Types 0 and 3 hold decimal text, and Long.valueOf throws
        // NumberFormatException on text that is not a number. Any other type yields 0.
        switch (f.type) {
            case 1:
                ret = readNumber(obuf, offset, f.length);
                break;
            case 0:
                int len = QuoteUtils.cStringLengthLimited(obuf, offset, f.length);
                // The bytes are decoded with the platform default charset.
                buf = new String(obuf, offset, len);
                if (buf.length() <= 0) {
                    ret = 0;
                    break;
                }
                // Text fields are parsed as long, so values outside the int range are read too.
                ret = Long.valueOf(buf);
                break;
            case 3:
                tBuf = readChars(obuf, offset, f.length);
                if (tBuf.length() <= 0) {
                    ret = 0;
                    break;
                }
                ret = Long.valueOf(tBuf.toString());
                break;
        }

        return ret;
    }

    @Override
    public String getString(int fieldNum) {
        FieldDef f = fieldAt(fieldNum);
        if (f == null || currentRow < 0 || currentRow >= recordCount)
            return "";

        byte[] obuf = buffer.getData();

        if (obuf == null) {
            return "";
        }
        int n = currentOffset + f.offset;
        String buf = null;
        StringBuffer tBuf = null;
        switch (f.type) {
            case 1:
                // A binary number is returned as decimal text.
                buf = Long.toString(readNumber(obuf, n, f.length));
                break;
            case 0:
                int len = QuoteUtils.cStringLength(obuf, n, f.length);
                Logger.debug("String--->"+new String(obuf, n, len));
                buf = new String(obuf, n, len);
                break;
            case 3:
                tBuf = readChars(obuf, n, f.length);
                buf = tBuf.toString();
                break;
            default:
                buf = "";
                break;
        }

        return buf;
    }

    /**
     * Each call appends a new field at the end of the layout and leaves the cursor on row 0. If
     * rows already exist, the buffer grows by length bytes only once, which fits the layout when
     * there is a single row. Reusing an id points fieldIndex at the new definition, but the old
     * definition stays in the layout.
     */
    public boolean addField(int fieldID, byte type, int length) {
        if (fieldCount >= Short.MAX_VALUE * 2 + 1)
            return false;
        fieldIndex[fieldID] = fieldCount + 1;

        FieldDef fd = fieldDefs[fieldCount];
        fd.id = fieldID;                    //字段号
        fd.type = type;                        //字段类型
        fd.offset = (short) dataSize;        //字段偏移
        fd.length = (short) length;            //字段长度
        fd.origLength = fd.length;

        dataSize += length;
        fieldCount++;

        // The first field added to an empty table also creates its only row.
        if (recordCount == 0)
            appendRow();
        else {
            buffer.advance(length);
            getTailInt(0);
        }

        return true;
    }

    public void setInt(int fieldID, int value) {
        if (!addField(fieldID, (byte) 1, 4))
            return;        //类型1：四字节整数

        byte buff[] = buffer.getData();
        FieldDef fd = fieldDefs[fieldCount - 1];
        int offset = currentOffset + fd.offset;

        ByteReader.writeInt(buff, offset, value);
    }

    public void setString(int fieldID, String value) {
        if (value == null)
            value = new String();

        // The field length is the encoded byte count, not the number of characters, and a null or
        // empty value gives a zero-length field.
        byte[] bytes = value.getBytes();
        int length = bytes.length;
        if (!addField(fieldID, (byte) 0, length))
            return;

        byte buff[] = buffer.getData();
        FieldDef f = fieldDefs[fieldCount - 1];

        int offset = currentOffset + f.offset;
        ByteReader.writeBytes(buff, offset, bytes, 0, length);
    }

    public void setChars(int fieldID, String value) {
        // Two bytes are stored per UTF-16 char, and a null value is stored as an empty field.
        int count = value == null || value.isEmpty() ? 0 : value.length();
        if (!addField(fieldID, (byte) 3, count * 2))
            return;

        byte buff[] = buffer.getData();
        FieldDef f = fieldDefs[fieldCount - 1];
        int offset = currentOffset + f.offset;

        for (int i = 0; i < count; i++) {
            ByteReader.writeChar(buff, offset, value.charAt(i));
            offset += 2;
        }
    }

    public int copyAll(RecordTable2 srcRec) {
        return copyRange(srcRec, 0, -1);
    }

    /**
     * This table is replaced with srcRec's layout and rows from startRow onward, and count -1
     * means all remaining rows. Example: with 10 source rows and startRow 3, both count -1 and
     * count 20 copy 7 rows. headerValue is not copied.
     */
    public int copyRange(RecordTable2 srcRec, int startRow, int count) {
        clear();

        dataSize = srcRec.dataSize;
        tag = srcRec.tag;
        mode = srcRec.mode;
        fieldCount = srcRec.fieldCount;

        // The field definitions are copied into this table's own FieldDef objects, so later
        // changes to either table's field definitions do not show in the other.
        for (int i = 0; i < srcRec.fieldCount; i++) {
            FieldDef to = fieldDefs[i];
            FieldDef from = srcRec.fieldDefs[i];
            to.id = from.id;
            to.type = from.type;
            to.offset = from.offset;
            to.length = from.length;
            to.origLength = from.origLength;
        }
        // fieldIndex 以字段ID为下标，需整体复制
        System.arraycopy(srcRec.fieldIndex, 0, fieldIndex, 0, srcRec.fieldIndex.length);

        startRow = startRow >= 0 ? startRow : 0;
        if (startRow >= srcRec.recordCount) {
            return recordCount;
        }

        // Despite its name, bytes holds a row count here.
        int bytes = srcRec.recordCount - startRow;
        bytes = Math.min((count == -1) ? bytes : count, bytes);

        if (bytes > 0) {
            srcRec.getTailInt(startRow);
            if (srcRec.currentOffset != -1) {
                appendBytes(srcRec.buffer.getData(), srcRec.currentOffset, bytes);
            }
        }

        return size();
    }

    /**
     * The header written here has the field count at +0, recordCount at +2, startRow at +4 and the
     * row count at +6. readFrom reads +2 and +4 as tag and mode.
     */
    public int writeTo(int startRow, int count, byte[] buf, int offset, int bufsize) {
        if (recordCount == 0 || count <= 0 || dataSize <= 0) {
            // An empty table, a count of zero or less, or a zero record size produces 8 zero
            // header bytes.
            ByteReader.writeLong(buf, offset, 0L);
            return 8;
        }

        int headr = (fieldCount * 7) + 8;
        // The row count is limited by the space left after the header. Example: bufsize 100, 2
        // fields and dataSize 14 give a header of 22 bytes and (100 - 22) / 14 = 5 rows.
        count = Math.min(count, (bufsize - headr) / dataSize);
        count = Math.min(count, recordCount - startRow);

        if (count <= 0) {
            ByteReader.writeShort(buf, offset, (short) 0);
            ByteReader.writeShort(buf, offset + 2, (short) recordCount);
            ByteReader.writeShort(buf, offset + 4, (short) startRow);
            ByteReader.writeShort(buf, offset + 6, (short) 0);

            return 8;
        }

        int bytes = headr + dataSize * count;

        ByteReader.writeShort(buf, offset, (short) fieldCount);
        ByteReader.writeShort(buf, offset + 2, (short) recordCount);
        ByteReader.writeShort(buf, offset + 4, (short) startRow);
        ByteReader.writeShort(buf, offset + 6, (short) count);

        int ptr = offset + 8;
        FieldDef f;
        for (int i = 0; i < fieldCount; i++) {
            f = fieldDefs[i];
            ByteReader.writeInt(buf, ptr, f.id);
            ptr += 4;
            ByteReader.writeShort(buf, ptr, f.length);
            ptr += 2;
            ByteReader.writeByte(buf, ptr, f.type);
            ptr += 1;
        }

        // Rows are taken from startRow; count is already capped at the rows remaining.
        System.arraycopy(buffer.getData(), startRow * dataSize, buf, ptr, count * dataSize);

        return bytes;
    }

    /**
     * 字段定义
     */
    class FieldDef {
        public int id;            //字段ID
        public short offset;        //字段偏移
        public short length;        //字段长度
        public byte type;        //字段类型（0:字串　1:数字(元数据) 3: 16 位字符）
        public short origLength;    //字段原始长度

        /**
         * 比较是否同格式
         *
         * @param a 要比较的字段
         * @return true 格式相同，false 格式不相同
         */
        public boolean sameAs(FieldDef a) {
            // All five attributes must match, including offset and origLength.
            return id == a.id
                    && type == a.type
                    && offset == a.offset
                    && length == a.length
                    && origLength == a.origLength;
        }
    }

    /**
     * 字段定义结构，用于创建记录表对象
     */
    class FieldSpec {
        public int id;          //字段ID
        public short length;      //字段长度
        public byte type;      //字段类型（0: 字串）
    }

    /**
     * 存放表记录数据的缓冲对象
     */
    class GrowableBuffer {
        /**
         * size is the number of bytes in use and capacity is data.length.
         */
        byte[] data = null;
        int size = 0;        //有效字节数
        int capacity = 0;

        public byte[] getData() {
            return data;
        }

        public void reset() {
            if (size > 0) {
                // Only the used bytes are zeroed. The array and its capacity are kept for reuse.
                QuoteUtils.clearBytes(data, 0, size);
                size = 0;
            }
        }

        public int ensureCapacity(int minCapacity) {
            if (minCapacity > capacity) {
                // The new capacity is rounded up to a multiple of 1024, so a request for 1500
                // bytes allocates 2048. Only the first size bytes are carried over.
                minCapacity = ((minCapacity + 1023) >> 10) << 10; // 按 1KB 向上取整
                byte[] bytes = new byte[minCapacity];
                if (size > 0) {
                    System.arraycopy(data, 0, bytes, 0, size);
                }
                data = bytes;
                capacity = minCapacity;
            }
            return capacity;
        }

        public boolean advance(int step) {
            int newSize = size + step;
            if (ensureCapacity(newSize) >= newSize) {
                size = newSize;
                return true;
            }
            return false;
        }

        public boolean append(byte[] buf, int offset, int len) {
            // A zero or negative length appends nothing and reports false.
            if (len <= 0) {
                return false;
            }

            int newSize = size + len;
            if (ensureCapacity(newSize) >= newSize) {
                System.arraycopy(buf, offset, data, size, len);
                size = newSize;
                return true;
            }
            return false;
        }
    }
}
