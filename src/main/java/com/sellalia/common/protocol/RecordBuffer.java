package com.sellalia.common.protocol;

import com.sellalia.utils.Logger;
import com.sellalia.utils.QuoteUtils;

import java.text.DecimalFormat;

public class RecordBuffer {
    final char PREFIX_CHAR = (char) 1;
    final char SEPARATOR_CHAR = (char) 2;
    final char END_CHAR = (char) 3;
    protected ByteQueue buffer = new ByteQueue();

    public RecordBuffer() {
    }

    public int readTo(byte[] buffer, int offset, int length) {
        if (buffer != null && length > 0) {
            QuoteUtils.clearBytes(buffer, offset, length);
        }

        if (this.buffer.size > 0) {
            int count = Math.min(length - 1, this.buffer.size);
            QuoteUtils.copyBytes(buffer, this.buffer.data, offset, count);
            return count;
        }

        return 0;

    }

    public void clear() {
        buffer.clear();
    }

    public void writeRaw(byte[] raw, int length) {
        buffer.append(raw, length);
    }

    public void writeString(int id, String text) {
        byte[] bytes = text.getBytes();
        StringBuffer builder = new StringBuffer();
        if (buffer.size > 0) {
            builder.append(SEPARATOR_CHAR);
            builder.append(id);
            builder.append(PREFIX_CHAR);
        } else {
            builder.append(id);
            builder.append(PREFIX_CHAR);
        }

        byte[] tempBytes = builder.toString().getBytes();
        int tempLength = builder.length();
        buffer.append(tempBytes, tempLength);
        int length = QuoteUtils.cStringLength(bytes);
        buffer.append(bytes, length);
    }

    public void writeIntPair(int id, int value) {
        StringBuffer builder = new StringBuffer();
        if (buffer.size > 0) {
            builder.append(SEPARATOR_CHAR);
            builder.append(id);
            builder.append(PREFIX_CHAR);
            builder.append(value);
        } else {
            builder.append(id);
            builder.append(PREFIX_CHAR);
            builder.append(value);
        }
        byte[] tempBytes = builder.toString().getBytes();
        int tempLength = builder.length();
        buffer.append(tempBytes, tempLength);
    }

    public void writeFormatted(int id, int value1, int value2) {
        StringBuffer builder = new StringBuffer();
        DecimalFormat format1 = new DecimalFormat("00000000");
        DecimalFormat format2 = new DecimalFormat("000000");
        String temp1 = format1.format(value1);
        String temp2 = format2.format(value2);

        if (buffer.size > 0) {
            builder.append(SEPARATOR_CHAR);
            builder.append(id);
            builder.append(PREFIX_CHAR);
            builder.append(temp1);
            builder.append(' ');
            builder.append(temp2);
        } else {
            builder.append(id);
            builder.append(PREFIX_CHAR);
            builder.append(temp1);
            builder.append(' ');
            builder.append(temp2);
        }
        byte[] tempBytes = builder.toString().getBytes();
        int tempLength = builder.length();
        buffer.append(tempBytes, tempLength);
    }

    // Looks up the value stored after "id\u0001" (or "\u0002id\u0001" when it is not the first field)
    public String getString(int id) {
        StringBuffer builder = new StringBuffer();
        int temp = 0;
        int i = 0, end = 0, ch = 0;

        if (buffer.size <= 0) {
            return null;
        }

        byte[] bytes = buffer.getBytes();

        StringBuffer keyBuilder = new StringBuffer();
        keyBuilder.append(id);
        keyBuilder.append(PREFIX_CHAR);
        temp = keyBuilder.length();
        byte[] tempBytes = buffer.getBytes();
        String text = keyBuilder.toString();
        i = QuoteUtils.compareBytes(tempBytes, text.getBytes(), temp);

        if (i != 0) {
            keyBuilder.delete(0, keyBuilder.length());
            keyBuilder.append(SEPARATOR_CHAR);
            keyBuilder.append(id);
            keyBuilder.append(PREFIX_CHAR);
            temp = keyBuilder.length();
            i = QuoteUtils.indexOfBytes(bytes, 0, keyBuilder.toString().getBytes(), tempBytes.length);

            if (i < 0) {
                return null;
            }

        }

        end = i + temp;
        while (bytes[end] != 0) {
            ch = bytes[end];
            if ((char) ch == SEPARATOR_CHAR || (char) ch == END_CHAR) {
                break;
            }
            builder.append((char) ch);
            end++;
        }

        return new String(bytes, i + temp, end - i - temp);

    }

    public int getInt(int id) {
        String temp = getString(id);

        try {
            return Integer.parseInt(temp);
        } catch (NumberFormatException e) {
            Logger.error(e.toString());
        }

        return 0;
    }

    public int getTailInt(int id) {
        String temp = getString(id);
        if (temp == null) {
            return 0;
        }
        temp = temp.substring(9);

        try {
            return Integer.parseInt(temp);
        } catch (NumberFormatException e) {
            Logger.error(e.toString());
        }

        return 0;
    }

    public int getHeadInt(int id) {
        String temp = getString(id);
        if (temp == null) {
            return 0;
        }
        temp = temp.substring(0, 8);

        try {
            return Integer.parseInt(temp);
        } catch (NumberFormatException e) {
            Logger.error(e.toString());
        }

        return 0;
    }

}
