/*
 * Holds a table of fixed-size binary records, described by up to 256 keyed columns, and converts
 * it to and from a packed byte layout. The layout is a 7-byte header, then a 4-byte schema entry
 * per column, then the rows back to back. All rows share one growable byte buffer, and a cursor
 * (currentRow and rowOffset) picks the row that getLong, getInt and getString read, so callers
 * seek with getTailInt, seekFirst or seekLast before reading. Columns are found by key through a
 * 256-entry index that stores position plus one. The put methods build a single row one column at
 * a time, while unpack, merge, pack and copyRange move whole tables; merge widens or extends the
 * schema by key when an incoming layout differs.
 */
package com.sellalia.common.protocol;

import com.sellalia.utils.QuoteUtils;

public final class RecordTable implements FieldReader {
    // 字段/列
    private class Column {
        /**
         * Key the column is looked up by through columnIndex; it is a byte, so at most 256
         * distinct keys exist.
         */
        public byte key;
        /**
         * Type code chosen in getLong/getString: 0 zero-terminated byte string, 1 binary number, 2
         * always reads as 0 or "", 3 two-byte characters.
         */
        public byte type;
        /**
         * Byte position of the field inside one row; fields sit back to back, so each offset is
         * the sum of the lengths before it.
         */
        public short offset;
        public short length;
        /**
         * Part of the layout comparison in matches; addColumn sets it to length, while readSchema
         * and buildSchema set it to 0.
         */
        public short maxLength;

        /**
         * Two tables count as the same layout only when every one of these five values is equal
         * position by position, which lets copy append raw row bytes.
         */
        public boolean matches(Column rhs) {
            return (key == rhs.key && type == rhs.type && offset == rhs.offset && length == rhs.length
                && maxLength == rhs.maxLength);
        }
    }

    /**
     * Key, type and size of one column in the union schema that merge assembles before passing it
     * to buildSchema.
     */
    private class ColumnInfo {
        public byte key;
        public byte type;
        public short size;
    }

    /**
     * Byte store for all rows: length counts the bytes in use and capacity the bytes allocated;
     * data is replaced by a larger array on growth, so callers must fetch getData again after any
     * growing call.
     */
    private class GrowableBuffer {
        byte[] data = new byte[0];
        int length = 0;
        int capacity = 0;

        public GrowableBuffer() {
        }

        public byte[] getData() {
            return data;
        }

        /**
         * Zeroes only the used bytes and keeps the allocation, so later growth starts from zeroed
         * memory without reallocating.
         */
        public void clear() {
            if (length > 0) {
                QuoteUtils.clearBytes(data, 0, length);
                length = 0;
            }
        }

        public int ensureCapacity(int ensure) {
            if (ensure > capacity) {
                // round up to a multiple of 1024
                int new_cap = ensure + 1023 >> 10 << 10;
                byte[] new_bufptr = new byte[new_cap];

                if (length > 0) {
                    System.arraycopy(data, 0, new_bufptr, 0, length);
                }

                data = new_bufptr;
                capacity = new_cap;
            }

            return capacity;
        }

        /**
         * Extends the used length by new_size bytes without writing them; the new bytes are
         * whatever the array holds there, zero after clear or a fresh allocation.
         */
        public boolean advance(int new_size) {
            int new_length = new_size + length;

            if (ensureCapacity(new_length) >= new_length) {
                length = new_length;
                return true;
            }

            return false;
        }

        public boolean append(byte[] buf, int start, int buf_size) {
            // A zero or negative size adds nothing and reports false, so adding zero rows leaves
            // the buffer untouched.
            if (buf_size <= 0) {
                return false;
            }

            int new_length = length + buf_size;

            if (ensureCapacity(new_length) >= new_length) {
                System.arraycopy(buf, start, data, length, buf_size);
                length = new_length;
                return true;
            }

            return false;
        }
    }

    /**
     * All 256 Column objects are allocated once in the constructor and reused; columnCount decides
     * how many are live.
     */
    private Column columns[] = new Column[256];
    /**
     * Maps a key (as 0..255) to column position plus one, so 0 means the key has no column.
     */
    private byte columnIndex[];
    private GrowableBuffer buffer;
    /**
     * Bytes per row, the sum of all live column lengths; row r starts at r * rowSize in the
     * buffer.
     */
    private int rowSize;
    private int rowCount;
    /**
     * Buffer offset of the row under the cursor, or -1 when no row is selected, in which case the
     * getters return 0 or "".
     */
    private int rowOffset;
    private int columnCount;
    private int currentRow;
    private int flags;
    private int pageSize;


    public RecordTable() {
        for (int i = 0; i < 256; i++) {
            columns[i] = new Column();
        }

        columnIndex = new byte[256];

        buffer = new GrowableBuffer();
        clear();
    }

    /**
     * Resets the table to no columns and no rows; the Column objects keep stale values but are
     * hidden by columnCount being 0.
     */
    public void clear() {
        rowSize = 0;
        rowCount = 0;
        columnCount = 0;
        currentRow = 0;
        rowOffset = -1;
        flags = 0;
        pageSize = 0;

        {
            byte[] tmp_bufptr = columnIndex;
            int tmp_col = 0;
            int tmp_size = tmp_bufptr.length;

            // Wipes every key mapping so getColumn finds nothing until a schema is loaded again.
            QuoteUtils.clearBytes(tmp_bufptr, tmp_col, tmp_size);
        }

        buffer.clear();
    }

    /**
     * The key is masked to 0..255, so a negative byte key such as -1 reaches the same slot as 255;
     * an unmapped key yields null and the getters fall back to 0 or "".
     */
    private Column getColumn(int col) {
        if (col < Byte.MIN_VALUE || col >= columnIndex.length) {
            return null;
        }

        int field_index = columnIndex[col & 0xFF] & 0xFF;

        if (field_index != 0) {
            return columns[field_index - 1];
        }

        return null;
    }

    /**
     * Appends one row of rowSize bytes and moves the cursor onto it.
     */
    private int addRow() {
        buffer.advance(rowSize);

        rowCount++;

        return seekLast();
    }

    /**
     * Appends num_rows whole rows copied raw from rows_bufptr, so the source must already have
     * this table's row layout.
     */
    private int addRows(byte[] rows_bufptr, int start, int num_rows) {
        buffer.append(rows_bufptr, start, rowSize * num_rows);

        rowCount += num_rows;

        return seekLast();
    }

    private int addRows(RecordTable rows) {
        return addRows(rows.buffer.getData(), 0, rows.size());
    }

    private boolean same(RecordTable rhs) {
        if (getColumnCount() == rhs.getColumnCount()) {
            for (int i = 0; i < getColumnCount(); i++) {
                if (!columns[i].matches(rhs.columns[i])) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * With an identical layout rows are appended in one block; otherwise each source row is
     * appended by key, one column at a time.
     */
    private int copy(RecordTable rhs) {
        if (same(rhs)) {
            return addRows(rhs);
        }

        for (int r = 0; r < rhs.size(); r++) {
            // addRow moves this table's cursor to the new last row, so rowOffset below points at
            // the row being filled.
            addRow();

            rhs.getTailInt(r);

            byte[] rhs_buf = rhs.buffer.getData();
            // Fetched after addRow because growing the buffer may replace the array.
            byte[] buf = buffer.getData();

            for (int c = 0; c < rhs.getColumnCount(); c++) {
                Column rhs_col = rhs.columns[c];
                Column col = getColumn(rhs_col.key & 0xFF);

                // Copies the shorter of the two field lengths, so a wider target keeps trailing
                // zero bytes and a narrower one truncates the value.
                System.arraycopy(rhs_buf, rhs.rowOffset + rhs_col.offset, buf, rowOffset + col.offset, Math.min(rhs_col.length, col.length));
            }
        }

        return seekLast();
    }

    /**
     * Replaces this table with one packed table and returns the bytes consumed (7, plus 4 per
     * column, plus the row data), or -1 when the input is short or malformed.
     */
    public int unpack(byte[] buf_ptr, int buf_start, int buf_size) {
        clear();

        if (buf_size < 7) {
            return -1;
        }

        int num_columns = ByteReader.readByte(buf_ptr, buf_start + 0);
        // Rows carried in this packet, from the short that pack writes at offset 5.
        int num_rows = ByteReader.readShort(buf_ptr, buf_start + 5);

        if (num_columns <= 0) {
            // A table with no columns consumes just the 7-byte header and stays empty.
            return 7;
        }

        flags = ByteReader.readByte(buf_ptr, buf_start + 1);
        pageSize = ByteReader.readByte(buf_ptr, buf_start + 3);
        int schema_size = num_columns * 4;
        int buf_size_remain = buf_size - 7;
        int buf_ptr_offset = buf_start + 7;

        if (buf_size_remain < schema_size) {
            return -1;
        }

        // Builds the columns, the key index and rowSize from the 4-byte entries (key, length,
        // type).
        readSchema(buf_ptr, buf_ptr_offset, num_columns);

        if (num_rows < 0 || !hasValidLayout()) {
            clear();

            return -1;
        }

        buf_ptr_offset += schema_size;
        buf_size_remain -= schema_size;

        // Done in long arithmetic so a large rowSize times num_rows cannot wrap around an int and
        // pass the check; e.g. rowSize 100 and 50 rows need 5000 bytes after the schema.
        if ((long) rowSize * num_rows > buf_size_remain) {
            clear();

            return -1;
        }

        int data_size = rowSize * num_rows;

        addRows(buf_ptr, buf_ptr_offset, num_rows);

        return 7 + schema_size + data_size;
    }

    /**
     * Offsets are stored as shorts while the running total here is an int, so this rejects
     * negative lengths and any layout whose total passes 32767; e.g. lengths 20000, 20000, 1 give
     * a third offset of (short)40000 = -25536, not 40000.
     */
    private boolean hasValidLayout() {
        int total_size = 0;

        for (int i = 0; i < columnCount; i++) {
            Column column = columns[i];

            if (column.length < 0 || column.offset != total_size) {
                return false;
            }

            total_size += column.length;
        }

        return true;
    }

    /**
     * Unpacks one packed table and adds its rows to this one, returning the bytes consumed or the
     * unpack result when that is 0 or less.
     */
    public int merge(byte[] buf_ptr, int buf_start, int buf_size) {
        RecordTable buf_record = new RecordTable();

        int buf_read = buf_record.unpack(buf_ptr, buf_start, buf_size);

        if (buf_read <= 0) {
            return buf_read;
        }

        if (rowCount == 0) {
            // An empty table simply takes the incoming schema and rows as they are.
            copyRange(buf_record, 0, -1);
            return buf_read;
        }

        // The union schema starts from this table's columns in order, then takes each incoming
        // column by key: new keys are appended while fewer than 256 exist, and a known key is
        // widened to the larger length. Example: own key 5 of length 4 against incoming key 5 of
        // length 8 gives length 8.
        if (!same(buf_record)) {
            final int MAX_FIELDS = 256;
            int schemaSize = 0, i, j;
            ColumnInfo schema[] = new ColumnInfo[MAX_FIELDS];

            for (i = 0; i < MAX_FIELDS; i++) {
                schema[i] = new ColumnInfo();
            }

            Column colFrom = columns[0];
            ColumnInfo colTo = schema[0];

            for (i = 0, schemaSize = 0; i < getColumnCount(); i++) {
                colFrom = columns[i];
                colTo = schema[i];
                colTo.key = colFrom.key;
                colTo.type = colFrom.type;
                colTo.size = colFrom.length;
                schemaSize++;
            }

            boolean changed = false;
            colFrom = buf_record.columns[0];

            for (i = 0; i < buf_record.getColumnCount(); i++) {
                colFrom = buf_record.columns[i];
                colTo = schema[0];
                boolean found = false;

                for (j = 0; j < schemaSize; j++) {
                    colTo = schema[j];
                    found = colTo.key == colFrom.key;

                    if (found) {
                        break;
                    }
                }

                if (!found) {
                    if (schemaSize < MAX_FIELDS) {
                        colTo = schema[schemaSize];
                        colTo.key = colFrom.key;
                        colTo.type = colFrom.type;
                        colTo.size = colFrom.length;
                        schemaSize++;
                        changed = true;
                    }
                } else if (colFrom.length > colTo.size) {
                    colTo.size = colFrom.length;
                    changed = true;
                }
            }

            // Existing rows are rebuilt under the union schema by copying them by key into a
            // temporary table, which then replaces this one.
            if (changed == true) {
                RecordTable temp = new RecordTable();

                temp.buildSchema(schema, schemaSize);

                temp.copy(this);

                copyFrom(temp);
            }
        }

        // Appends the incoming rows, raw when the layouts now match exactly, otherwise field by
        // field by key.
        copy(buf_record);

        return buf_read;
    }

    /**
     * Writes a header of column count, total row count, start row and rows written, then the
     * schema and up to num_rows rows from start_row, returning the bytes written.
     */
    public int pack(int start_row, int num_rows, byte[] buf_ptr, int buf_start, int buf_size) {
        if ((rowCount == 0) || (num_rows <= 0) || (rowSize <= 0)) {
            // Writes 0L at buf_start so the header reads as zero columns and zero rows, and
            // reports the 7-byte header as the size.
            ByteReader.writeLong(buf_ptr, buf_start, 0L);

            return 7;
        }

        int schema_size = columnCount * 4;
        // Rows that fit after header and schema; e.g. buf_size 1000, 3 columns (12 schema bytes)
        // and rowSize 20 give (1000-7-12)/20 = 49.
        int max_rows = (buf_size - 7 - schema_size) / rowSize;
        int upper_rows = (num_rows <= max_rows) ? num_rows : max_rows;
        upper_rows = Math.min(upper_rows, rowCount - start_row);

        // When no row fits or start_row is past the end, only a header with zero columns is
        // written, still carrying the total count and the start row.
        if (upper_rows <= 0) {
            ByteReader.writeByte(buf_ptr, buf_start, (byte) 0);
            ByteReader.writeShort(buf_ptr, buf_start + 1, (short) rowCount);
            ByteReader.writeShort(buf_ptr, buf_start + 3, (short) start_row);
            ByteReader.writeShort(buf_ptr, buf_start + 5, (short) 0);

            return 7;
        }

        int data_size = rowSize * upper_rows;
        int total_written = 7 + schema_size + data_size;
        int buf_ptr_offset = buf_start;

        ByteReader.writeByte(buf_ptr, buf_ptr_offset, (byte) columnCount);
        ByteReader.writeShort(buf_ptr, buf_ptr_offset + 1, (short) rowCount);
        ByteReader.writeShort(buf_ptr, buf_ptr_offset + 3, (short) start_row);
        ByteReader.writeShort(buf_ptr, buf_ptr_offset + 5, (short) upper_rows);

        buf_ptr_offset = buf_start + 7;

        Column column = columns[0];
        int i;

        for (i = 0; i < columnCount; i++) {
            column = columns[i];
            ByteReader.writeByte(buf_ptr, buf_ptr_offset, column.key);
            ByteReader.writeShort(buf_ptr, buf_ptr_offset + 1, column.length);
            ByteReader.writeByte(buf_ptr, buf_ptr_offset + 3, column.type);
            buf_ptr_offset += 4;
        }

        // Rows are contiguous, so the requested range is one block starting at start_row *
        // rowSize.
        System.arraycopy(buffer.getData(), start_row * rowSize, buf_ptr, buf_ptr_offset, data_size);

        return total_written;
    }

    public int pack(byte[] buf_ptr, int buf_start, int buf_size) {
        return pack(0, rowCount, buf_ptr, buf_start, buf_size);
    }

    /**
     * Counts above 256 are cut to 256; offsets are the running total of lengths, cast to short.
     */
    int readSchema(byte[] field_ptr, int field_ptr_offset, int field_count) {
        clear();

        columnCount = (field_count < 256) ? field_count : 256;

        Column colTo = columns[0];
        int total_size = 0;
        short col = 0;

        for (col = 0; col < columnCount; col++) {
            colTo = columns[col];
            colTo.key = ByteReader.readByte(field_ptr, field_ptr_offset);
            columnIndex[colTo.key & 0xFF] = (byte) (col + 1);
            colTo.length = ByteReader.readShort(field_ptr, field_ptr_offset + 1);
            colTo.type = ByteReader.readByte(field_ptr, field_ptr_offset + 3);
            colTo.offset = (short) total_size;
            total_size += colTo.length;
            colTo.maxLength = 0;
            field_ptr_offset += 4;
        }

        rowSize = total_size;

        return columnCount;
    }

    /**
     * Same layout building as readSchema, but from in-memory ColumnInfo entries; used by merge for
     * the union schema.
     */
    int buildSchema(ColumnInfo[] field_ptr, int field_count) {
        clear();

        columnCount = (field_count < 256) ? field_count : 256;

        Column colTo = columns[0];
        ColumnInfo colFrom = field_ptr[0];
        int total_size = 0;
        int col = 0;

        for (col = 0; col < columnCount; col++) {
            colFrom = field_ptr[col];
            colTo = columns[col];
            colTo.key = colFrom.key;
            columnIndex[colTo.key & 0xFF] = (byte) (col + 1);
            colTo.type = colFrom.type;
            colTo.offset = (short) total_size;
            colTo.length = colFrom.size;
            total_size += colTo.length;
            colTo.maxLength = 0;
        }

        rowSize = total_size;

        return columnCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Returns the key sign-extended from its byte, so keys above 127 come back negative; -1 also
     * means no such column position.
     */
    public int getColumnKey(int col) {
        if ((col >= 0) && (col < columnCount)) {
            return columns[col].key;
        }

        return -1;
    }

    @Override
    public int getTailInt(int row) {
        if ((row >= 0) && (row < rowCount)) {
            currentRow = row;
            rowOffset = rowSize * currentRow;

            return currentRow;
        }

        currentRow = -1;
        rowOffset = -1;

        return -1;
    }

    public int seekFirst() {
        return getTailInt(0);
    }

    public int seekLast() {
        return getTailInt(rowCount - 1);
    }

    @Override
    public int size() {
        return rowCount;
    }

    @Override
    public int getInt(int col) {
        // Truncates the long to its low 32 bits.
        return (int) getLong(col);
    }

    /**
     * Reads two-byte characters until a zero character or field_size/2 characters; e.g. field_size
     * 7 reads at most 3 and ignores the odd byte.
     */
    public static StringBuffer readChars(byte[] field_ptr, int field_ptr_offset, int field_size) {
        int CHAR_SIZE = 2;
        int field_unit_length = (field_size / CHAR_SIZE);
        StringBuffer sb = new StringBuffer(field_unit_length);
        int i;

        for (i = 0; i < field_unit_length; i++) {
            char c = ByteReader.readChar(field_ptr, field_ptr_offset);

            if (c == 0) {
                break;
            }

            field_ptr_offset += CHAR_SIZE;
            sb.append(c);
        }

        return sb;
    }

    /**
     * Sizes other than 1, 2, 4 and 8 give 0.
     */
    static long readNumber(byte[] nptr, int nptr_start, int data_size) {
        long value = 0;

        if (data_size == 1) {
            value = ByteReader.readByte(nptr, nptr_start);
        } else if (data_size == 2) {
            value = ByteReader.readShort(nptr, nptr_start);
        } else if (data_size == 4) {
            value = ByteReader.readInt(nptr, nptr_start);
        } else if (data_size == 8) {
            value = ByteReader.readLong(nptr, nptr_start);
        }

        return value;
    }

    public long getLong(int col) {
        Column field = getColumn(col);

        if (field == null) {
            return 0;
        }

        if (rowOffset == -1) {
            return 0;
        }

        int field_offset = rowOffset + field.offset;
        byte[] data_ptr = buffer.getData();

        switch (field.type) {
            case 0: { // zero-terminated byte string
                int str_size = QuoteUtils.cStringLengthLimited(data_ptr, field_offset, field.length);
                String tmpstr = new String(data_ptr, field_offset, str_size);

                if (tmpstr.length() > 0) {
                    // Long.valueOf throws NumberFormatException when the stored text is not a
                    // plain decimal number.
                    return Long.valueOf(tmpstr).longValue();
                } else {
                    return 0;
                }
            }
            case 3: { // two-byte characters
                StringBuffer sb = readChars(data_ptr, field_offset, field.length);

                if (sb.length() > 0) {
                    return Long.valueOf(sb.toString()).longValue();
                } else {
                    return 0;
                }
            }
            case 1: // number of 1, 2, 4 or 8 bytes
                return readNumber(data_ptr, field_offset, field.length);
            case 2:
                return 0;
        }

        return 0;
    }

    @Override
    public String getString(int col) {
        Column field = getColumn(col);

        if (field == null) {
            return "";
        }

        if (rowOffset == -1) {
            return "";
        }

        int field_offset = rowOffset + field.offset;

        byte[] data_ptr = buffer.getData();

        if (null == data_ptr) {
            return "";
        }

        switch (field.type) {
            case 0: { // zero-terminated byte string
                int str_len = QuoteUtils.cStringLength(data_ptr, field_offset, field.length);

                return new String(data_ptr, field_offset, str_len);
            }
            case 3: // two-byte characters
                return readChars(data_ptr, field_offset, field.length).toString();
            case 1: // number of 1, 2, 4 or 8 bytes
                return Long.toString(readNumber(data_ptr, field_offset, field.length));
            case 2:
                return "";
        }

        return "";
    }

    /**
     * Appends a column at the end of the row layout, with offset equal to the old rowSize, and
     * fails once 256 columns exist. col indexes columnIndex directly, so it must be 0..255; a
     * repeated key is remapped to the newest column.
     */
    boolean addColumn(int col, byte field_type, int field_size) {
        if (columnCount < 256) {
            int field_index = (columnCount++);

            columnIndex[col] = (byte) (field_index + 1);

            Column field = columns[field_index];

            field.key = (byte) col;
            field.type = field_type;
            field.offset = (short) rowSize;
            field.length = (short) field_size;
            field.maxLength = field.length;
            rowSize += field_size;

            // The first column creates row 0; later columns grow the buffer by field_size, which
            // extends that single row at its end where the new offset points. Example: putInt(10,
            // 7) then putString(11, "ab") give offsets 0 and 4 and a 6-byte row.
            if (rowCount == 0) {
                addRow();
            } else {
                buffer.advance(field_size);
                // Reselects row 0 so the caller's write lands in the row being built.
                getTailInt(0);
            }

            return true;
        }

        return false;
    }

    public void putInt(int col, int val) {
        if (addColumn(col, (byte) 1, 4)) {
            // The column just added is always the last live one, and the cursor sits on row 0.
            Column field = columns[columnCount - 1];
            int field_offset = rowOffset + field.offset;

            ByteReader.writeInt(buffer.getData(), field_offset, val);
        }
    }

    public void putBytes(int col, byte[] arr) {
        int field_size = arr.length;

        if (addColumn(col, (byte) 0, field_size)) {
            Column field = columns[columnCount - 1];
            int field_offset = rowOffset + field.offset;

            ByteReader.writeBytes(buffer.getData(), field_offset, arr, 0, field_size);
        }
    }

    public void putString(int col, String val) {
        if (val == null) {
            val = new String();
        }

        // Uses the platform default charset; the field length is the byte count and no zero
        // terminator is stored.
        byte[] arr = val.getBytes();
        int field_size = arr.length;

        if (addColumn(col, (byte) 0, field_size)) {
            Column field = columns[columnCount - 1];
            int field_offset = rowOffset + field.offset;

            ByteReader.writeBytes(buffer.getData(), field_offset, arr, 0, field_size);
        }
    }

    public void putChars(int col, String val) {
        // val must not be null; the field is two bytes per UTF-16 unit with no terminator.
        int field_unit_length = val.length();
        int CHAR_SIZE = 2;
        int field_size = field_unit_length * CHAR_SIZE;

        if (addColumn(col, (byte) 3, field_size)) {
            Column field = columns[columnCount - 1];
            byte[] buf_ptr = buffer.getData();
            int buf_start = rowOffset + field.offset;
            int i;

            for (i = 0; i < field_unit_length; i++) {
                ByteReader.writeChar(buf_ptr, buf_start, val.charAt(i));
                buf_start += CHAR_SIZE;
            }
        }
    }

    public int copyFrom(RecordTable from) {
        return copyRange(from, 0, -1);
    }

    /**
     * Replaces this table with from's schema and up to num_rows rows starting at from_start, with
     * -1 meaning all remaining rows; e.g. 10 rows, start 7, num_rows 5 copy 3. It moves from's
     * cursor to from_start and returns the new row count.
     */
    public int copyRange(RecordTable from, int from_start, int num_rows) {
        clear();

        rowSize = from.rowSize;
        flags = from.flags;
        pageSize = from.pageSize;
        columnCount = from.columnCount;

        for (int i = 0; i < from.columnCount; i++) {
            Column colTo = columns[i];
            Column colFrom = from.columns[i];
            colTo.key = colFrom.key;
            colTo.type = colFrom.type;
            colTo.offset = colFrom.offset;
            colTo.length = colFrom.length;
            colTo.maxLength = colFrom.maxLength;
        }
        // The key index is copied whole, so key lookups match from exactly.
        System.arraycopy(from.columnIndex, 0, columnIndex, 0, columnIndex.length);

        if (from_start < 0) {
            from_start = 0;
        }

        // A start past the end keeps the schema but adds no rows.
        if (from_start >= from.rowCount) {
            return rowCount;
        }

        int max_rows = from.rowCount - from_start;
        int upper_rows = Math.min((num_rows == -1) ? max_rows : num_rows, max_rows);

        if (upper_rows > 0) {
            from.getTailInt(from_start);

            if (from.rowOffset != -1) {
                byte[] from_ptr = from.buffer.getData();
                addRows(from_ptr, from.rowOffset, upper_rows);
            }
        }

        return size();
    }
}
