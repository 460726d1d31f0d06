/*
 * Detects the HTTP/2 client connection preface in captured bytes with a forward byte-sequence
 * search, matching either the full 24-byte sequence or only its first 18 bytes up to the first
 * blank line. Both public checks share one search helper, and any exception during the search is
 * logged and reported as no match.
 */
package com.welvilio.http2;

import com.welvilio.logging.LogManager;

public final class Http2Preface {

    /**
     * The complete client connection preface, including the SM line and its trailing blank line.
     */
    private static final byte[] PREFACE_BYTES = new byte[] {'P', 'R', 'I', ' ', '*', ' ', 'H', 'T', 'T', 'P', '/', '2', '.', '0', '\r', '\n', '\r', '\n', 'S', 'M', '\r', '\n', '\r', '\n'};
    /**
     * Only the request-line part of the preface through its first blank line, 18 bytes.
     */
    public static final byte[] PREFACE = new byte[] {'P', 'R', 'I', ' ', '*', ' ', 'H', 'T', 'T', 'P', '/', '2', '.', '0', '\r', '\n', '\r', '\n'};

    public static boolean containsClientPreface(byte[] bytes) {
        return containsSequence(bytes, PREFACE_BYTES);
    }

    public static boolean containsClientPrefaceAt(byte[] bytes, int start) {
        // Matches an occurrence beginning at start or anywhere after it, not only at start.
        return containsSequenceAt(bytes, start, PREFACE_BYTES);
    }

    public static boolean containsSettingsPrefaceAt(byte[] bytes, int start) {
        return containsSequenceAt(bytes, start, PREFACE);
    }

    private static boolean containsSequence(byte[] bytes, byte[] seq) {
        if (bytes == null || bytes.length == 0 || seq == null || seq.length == 0) {
            return false;
        }

        try {
            return indexOfSequence(bytes, seq, 0) >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.getDelegate().error("get target array index in source array exception", e);
        }

        return false;
    }

    private static boolean containsSequenceAt(byte[] bytes, int start, byte[] seq) {
        // Null or empty inputs return false before searching, so the search helper never sees an
        // empty target.
        if (bytes == null || bytes.length == 0 || seq == null || seq.length == 0) {
            return false;
        }

        try {
            return indexOfSequence(bytes, seq, start) >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.getDelegate().error("get target array index in source array exception", e);
        }

        return false;
    }

    private static int indexOfSequence(byte[] source, byte[] target, int fromIndex) {
        int sourceOffset = 0;
        byte[] sourceArray = source;
        int sourceCount = source.length;
        byte[] targetArray = target;
        int targetOffset = 0;
        int targetCount = target.length;
        // A start at or past the end finds nothing, and a negative start is clamped to 0 below.
        if (fromIndex >= sourceCount) {
            return targetCount == 0 ? sourceCount : -1;
        } else {
            if (fromIndex < 0) {
                fromIndex = 0;
            }

            if (targetCount == 0) {
                return fromIndex;
            } else {
                byte first = targetArray[targetOffset];
                // max is the last index where a full match could still begin; for a 30-byte source
                // and the 24-byte preface it is 6.
                int max = sourceOffset + (sourceCount - targetCount);

                for(int i = sourceOffset + fromIndex; i <= max; ++i) {
                    if (sourceArray[i] != first) {
                        // Skips ahead to the next occurrence of the target's first byte.
                        while(i <= max && sourceArray[i] != first) {
                            ++i;
                        }
                    }

                    if (i <= max) {
                        int j = i + 1;
                        int end = j + targetCount - 1;

                        // Compares the remaining target bytes; j reaches end only when all of them
                        // match.
                        for(int k = targetOffset + 1; j < end && sourceArray[j] == targetArray[k]; ++k) {
                            ++j;
                        }

                        if (j == end) {
                            return i - sourceOffset;
                        }
                    }
                }

                return -1;
            }
        }
    }

    private Http2Preface() {}
}
