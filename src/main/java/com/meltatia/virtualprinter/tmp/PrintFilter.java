package com.meltatia.virtualprinter.tmp;

import android.util.Log;

import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.virtualprinter.util.ByteConvert;

import java.io.IOException;

public class PrintFilter {
    /** Tag used for logging. */
    private static final String TAG = "PrnFilter";
    /** Debug flag. */
    public static final boolean DBG = true;    
    /** Number of bytes used for the edition/control info tag. */
    private static final int LEN_TOTAL  = 1;
    /** Number of bytes used for the tag of subfield.*/
    private static final int LEN_T = 1;
    /** Number of bytes used for the length of subfield. */
    private static final int LEN_L = 1;
    /** Flag indicating that no editing should be performed. */
    private static final boolean TRANSPARENT_TRANSMISSION = false;
    /** Edition list that modifies the content parameter passed to output method. */
    private Edition[] editions = getFilter();
    /** Temporary buffer used for printing edited data. */
    private byte[] line = null;
    /** Number of bytes remained in the tail of line buffer from preceding edition operations. */
    private int remained = 0;
    /** The end of line character. */
    public static final byte[] LF = {0x0a};
    /** A special purpose flag. */
    public static final boolean forErWeiHuo = false;

    /**
     * Process specific control information contained in the printing data.
     * @param data The buffer of data to be edited.
     * @param end  The number of bytes in the data buffer.
     * @return The offset where printing should begin. A value greater than zero indicates that control information
     *      has been handled and the bytes before that offset should be discarded in subsequent data processing steps.
     *      A zero value implies normal case that no control information is contained in the data.
     */
    private int processControlInfo(byte[] data, int end) {
        int offset = 0;
        int i = 0;
        int j = 0;
        // The first edition's pattern also serves as the control-info mark, so editions must be
        // non-empty; write only calls this when it is.
        byte[] mark = editions[0].mOldData;
        int markLen = mark.length;
        // Layout: mark, one total-length byte, subfields of tag, length and value, then the mark
        // again. For a 2-byte mark and a total of 6, subfields fill 3 to 8 and the closing mark
        // must start at 9.
        int len = 0;
        // Check for control info framed by the first edition's pattern: mark, total length, subfields, mark.
        if (markLen < end
                && 0 == ByteConvert.indexOf(mark, 0, markLen, data, 0, markLen)
                && (0xff & data[j = markLen]) + (i = j + LEN_TOTAL) == ByteConvert.indexOf(mark, 0, markLen, data, (len = i + (0xff & data[j])), len + markLen)) {
            // Walk the subfields to verify that they exactly fill the control info.
            for (j = i; ++j < len; ++j) {
                if ((j += (0xff & data[j])) >= len) {
                    break;
                }
            }
            if (j - LEN_TOTAL == len) {
                for (;;) {
                    j = i + LEN_T;
                    if (j >= len) {
                        break;
                    }
                    int next = j + (0xff & data[j]);
                    if (next >= len) {
                        break;
                    }
                    // Tag 0 with a 4-byte value is a big-endian mask. A set bit k marks edition k
                    // Ignored and a clear bit re-enables it, so only the first 32 editions are
                    // reachable. Mask 0x00000005 ignores editions 0 and 2.
                    if (data[i] == 0 && data[j] == 4/*data-length*/) {
                        int mask = 0;
                        for (int k = 0; k < 4; ++k) {
                            mask = (mask << 8) | (0xff & data[++j]/*data-value*/);
                        }
                        for (int k = Math.min(32, editions.length); --k >= 0;) {
                            Edition.Operation op = editions[k].mOp;
                            if (op != null) {
                                // The flag changes the shared enum constant, so it affects every
                                // edition that uses the same Operation.
                                op.edit(Edition.Operation.Ignored, (0 != ((1 << k) & mask)));
                            }
                        }
                    }
                    i = next + 1;
                }
                // The opening mark, length byte and subfields are dropped, and the closing mark
                // stays at the start of the line.
                return len;
            }
        }
        return offset;
    }

    /**
     * Copy data to buffered line.
     * @param data      The data to be copied.
     * @param offset    The offset of data to be copied.
     * @param count     The number of bytes in the line buffer after copying, including the remained bytes.
     * @param total     The number of bytes to be kept as remained in the line buffer.
     */
    private void copyToLine(byte[] data, int offset, int count, int total) {
        // The buffer for new output line must be large enough.
        byte[] oldLine = null;
        byte[] newLine = null;
        // editLine grows the line in place: each match of an edition's pattern can insert its new
        // data up to four times (BOL, left, right, EOL), so the buffer allows for that per edition.
        int length = count;
        for (int i = 0; editions != null && i < editions.length; ++i) {
            int j = editions[i].mOldData == null? 0 : editions[i].mOldData.length;
            int k = Math.max(j, editions[i].mNewData == null? 0 : editions[i].mNewData.length);
            length += (j == 0? 0 : length / j * 4 * k);
        }
        length = Math.max(128, length);
        if ((newLine = oldLine = line) == null || newLine.length < length) {
            newLine = new byte[length];
        }
        if (remained > 0 && oldLine != newLine) {
            System.arraycopy(oldLine, 0,  newLine, 0, remained);
        }
        if ((count -= remained) > 0) {
            System.arraycopy(data,  offset, newLine, remained, count);
        }
        line = newLine;
        remained = total;
    }

    /**
     * Perform common editions to the original data and print the result.
     * @param data      The data to be edited.
     * @param offset    The offset of data to be edited.
     * @param count     The number of bytes to be edited.
     */
    public int write(byte[] data, int offset, int count) throws IOException {
        if (DBG)Log.d(TAG, ByteConvert.buf2String("+write[" + count + "]: ", data, offset, count, false));
        boolean pass = (editions == null || editions.length == 0);
        if (DBG)Log.d(TAG, String.format("transparent = %s, offset = %s, count = %s", pass, offset, count));
        int result;
        int total = 0;
        int end = offset;
        if (pass || TRANSPARENT_TRANSMISSION) {
            result = total = PrinterInterface.write(data, offset, count);
        } else {
            result = 0;
            // Each LF ends a line. That line is the carried tail plus the bytes since the previous
            // LF, and it is edited and sent before the LF is sent on its own.
            for (int i; 0 <= (i = ByteConvert.indexOf(LF, 0, LF.length, data, end, offset + count)); end = i + LF.length) {
                int n = remained + (i - end);
                if (n > 0) {
                    // Store output content to buffered line
                    copyToLine(data, end, n, 0);
                    int begin = processControlInfo(line, n);
                    if (begin > 0) {
                        System.arraycopy(line, begin, line, 0, n -= begin);
                    }
                    n = Edition.editLine(editions, line, n);
                    int written = PrinterInterface.write(line, 0, n);
                    if (written < 0) {
                        if (DBG)Log.e(TAG, "?write[" + n + "]: result = " + written);
                        // A failed write keeps its error code, but the remaining lines are still
                        // sent.
                        result = written;
                    } else {
                        total += n;
                    }
                }
                int written = PrinterInterface.write(LF, LF.length);
                if (written < 0) {
                    if (DBG)Log.e(TAG, "?write[" + LF.length + "]: result = " + written);
                    result = written;
                } else {
                    total += LF.length;
                }
            }
            // Bytes after the last LF are kept for the next call. With count 10, an LF at 6 and
            // nothing carried, 3 bytes stay, and a later "ab\n" prints them followed by "ab".
            int n = offset + count - (end - remained);
            if (n > remained) {
                copyToLine(data, end, n, n);
            } else {
                if (line != null && line.length > 1024) {
                    line = null;
                }
            }
        }
        // The result is the number of bytes sent after editing, LFs included, rather than count
        // (unedited data counts what the printer took). A pending tail counts nothing until its LF
        // arrives, and any failed write makes the error the result.
        result = (result < 0? result : total);
        if (DBG)Log.d(TAG, "-write[" + count + "] = " + result + ", total=" + total + ", remained=" + remained);
        return result;
    }

    private boolean containsBuffer(byte[] data, int count, byte[] srcBuffer) {
        int start = ByteConvert.indexOf(srcBuffer, 0, srcBuffer.length, data, 0, count);
        if (start >= 0) {
            return true;
        }
        return false;
    }

    public static class Edition {
        public static enum Operation {
            /** Remove data at the location where the original content match. */
            Remove(7),
            /** Insert data to the beginning of the line where the original content match occurs. */
            InsertAtBOL(5),
            /** Insert data to the left of the location where the original content match occurs. */
            InsertAtLeft(4),
            /** Insert data to the right of the location where the original content match occurs. */
            InsertAtRight(3),
            /** Insert data to the end of the line where the original content match occurs. */
            InsertAtEOL(2),
            /** Using old value instead of new value for new inserted data. */
            UsingOldValue(1),
            /** Flag indicating that no editing should be performed. */
            Ignored(0),
            /** Insert new data to all of these locations where the original content match occurs. */
            AllInsert (Operation.InsertAtBOL, Operation.InsertAtLeft, Operation.InsertAtRight, Operation.InsertAtEOL),
            Replace (Operation.Remove, Operation.InsertAtRight),
            MoveToBOL (Operation.Remove, Operation.InsertAtBOL, Operation.UsingOldValue),
            ;

            private int bits = 0;

            private Operation(int bits) {
                this.bits = (1 << bits);
            }

            private Operation(Operation... flags) {
                for (Operation flag : flags) {
                    if (flag != null) {
                        bits |= flag.bits;
                    }
                }
            }

            /**
             * This is true when any bit is shared, so contains(Replace) holds for an operation
             * with only Remove set.
             */
            public boolean contains(Operation flag) {
                if (flag != null && (0 != (bits & flag.bits))) {
                    return true;
                }
                return false;
            }

            public void edit(Operation flag, boolean onOrOff) {
                int mask = (flag == null? 0 : flag.bits);
                if (onOrOff) {
                    bits |= mask;
                } else {
                    bits &= (~mask);
                }
            }
        }

        private String mName = null;
        private byte[] mOldData = null;
        private byte[] mNewData = null;
        private Operation mOp = null;

        public Edition(String name, Operation op, byte[] oldData, byte... newData) {
            mName = name;
            mOp = op;
            mOldData = oldData;
            mNewData = newData;
        }

        /**
         * Editions apply in array order, in place, each to the previous result, so data must have
         * room for every insertion. The count argument bounds the searchable bytes, while total
         * also covers bytes appended at end of line, which are never searched. The new length is
         * returned.
         */
        public static int editLine(Edition[] editions, byte[] data, int count) {
            int total = count;
            for (int i = 0; i < editions.length && count > 0; ++i) {
                Edition.Operation op = editions[i].mOp;
                if (op == null || op.contains(Edition.Operation.Ignored)) {
                    continue;
                }
                byte[] oldData = editions[i].mOldData;
                int j = oldData == null? 0 : oldData.length;
                // Editions without a pattern, or with one longer than the searchable bytes, are
                // skipped.
                if (j == 0 || count - j < 0) {
                    continue;
                }
                byte[] newData = op.contains(Edition.Operation.UsingOldValue)? oldData : editions[i].mNewData;
                int k = newData == null? 0 : newData.length;
                int end = 0;
                for (int m; 0 <= (m = ByteConvert.indexOf(oldData, 0, j, data, end, count)); ) {
                    // The position just behind the matched content.
                    m += j;
                    if(k > 0) {
                        if (op.contains(Edition.Operation.InsertAtBOL)) {
                            System.arraycopy(data, 0, data, k, total);
                            System.arraycopy(newData,0, data, 0, k);
                            count += k;
                            total += k;
                            m += k;
                        }
                        if (op.contains(Edition.Operation.InsertAtLeft)) {
                            System.arraycopy(data, m - j, data, m - j + k, total - m + j);
                            System.arraycopy(newData, 0, data, m - j, k);
                            m += k;
                            count += k;
                            total += k;
                        }
                    }
                    // The position from which the next match is searched.
                    end = m;
                    // For MoveToBOL the copy is already at the front, so removing at m - j drops
                    // the original match.
                    if (op.contains(Edition.Operation.Remove)) {
                        System.arraycopy(data, m, data, end = m - j, total - m);
                        count -= j;
                        total -= j;
                    }
                    if (k > 0) {
                        if (op.contains(Edition.Operation.InsertAtRight)) {
                            System.arraycopy(data, end, data, end + k, total - end);
                            System.arraycopy(newData, 0, data, end, k);
                            end += k;
                            count += k;
                            total += k;
                        }
                        if (op.contains(Edition.Operation.InsertAtEOL)) {
                            System.arraycopy(newData, 0, data, total, k);
                            total += k;
                        }
                    }
                }
            }
            return total;
        }
    }

    /**
     * Returning null or an empty array makes write pass data to the printer unedited.
     */
    public Edition[] getFilter() {
        return null;
    }
}
