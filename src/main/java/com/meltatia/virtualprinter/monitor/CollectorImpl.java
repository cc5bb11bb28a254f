/*
 * Collects print data from socket clients and queues complete lines for the printer thread.
 * onCallback receives each chunk with its sender's pid and first uses it to finish a pending
 * partial line from the same pid. takeDataInLine blocks until a queued line is available, so
 * lineQueue is the hand-off between the receiving pool threads and the consumer. Per-pid Edition
 * filters come from PrintFilterImpl. processControlInfo and editLine interpret and apply those
 * editions to raw bytes.
 */
package com.meltatia.virtualprinter.monitor;

import android.content.Context;

import com.meltatia.virtualprinter.monitor.filter.Edition;
import com.meltatia.virtualprinter.monitor.filter.Edition.Operation;
import com.meltatia.virtualprinter.monitor.filter.IPrinterFilter;
import com.meltatia.virtualprinter.monitor.filter.PrintFilterImpl;
import com.meltatia.virtualprinter.util.ByteConvert;
import com.meltatia.virtualprinter.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public class CollectorImpl implements ICollector, ITargetListener {

    private final LinkedBlockingQueue<byte[]> lineQueue = new LinkedBlockingQueue<byte[]>();
    private PrintTarget incompleteLine = null; // 上一次未填充的打印项
    private Context mContext;
    private IPrinterFilter mPrinterFilter;


    public CollectorImpl(Context context) {
        mPrinterFilter = PrintFilterImpl.getInstance();
        mContext = context;
    }

    @Override
    public void onCallback(int pid, int id, byte[] buff) {
        // When a partial line from the same pid is pending, only the bytes left over after
        // completing it go on to parsing. If the merge absorbs the whole chunk it returns null and
        // nothing more is done.
        buff = incompleteLine != null && incompleteLine.getPid() == pid ? mergeIncompleteLine(incompleteLine, buff) : buff;

        if (buff != null) {
            Edition[] edition = mPrinterFilter.getFilter(pid, mContext);
            parseData(pid, id, buff, edition);
        }
    }

    @Override
    public byte[] takeDataInLine() {
        byte[] buff = null;
        try {
            buff = lineQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            buff = null;
            Logger.error("获取数据发生错误!");
        }

        return buff;
    }

    private byte[] copyToLine(byte[] src, int totalSize) {
        byte[] buff = new byte[totalSize];
        System.arraycopy(src, 0, buff, 0, totalSize);
        return buff;
    }

    private void parseData(int pid, int id, byte[] data, Edition[] edition) {

        int leftLen = data.length;
    }

    /**
     * Moves the first bytes of data into the pending line until it reaches totalSize, queues the
     * finished line and clears incompleteLine, then returns the surplus bytes. It returns null
     * when there is no surplus or the chunk was too short. Example: totalSize 10 with 6 bytes held
     * needs 4; a 7-byte chunk completes and queues the line and returns the last 3 bytes. A 2-byte
     * chunk is appended instead, leaving 8 of 10, and null is returned.
     */
    private byte[] mergeIncompleteLine(PrintTarget incompleteLine, byte[] data) {
        byte[] other = null;

        byte[] buff = incompleteLine.getData();
        int incompleteSize = incompleteLine.getTotalSize() - buff.length;
        int dataLen = data.length;
        Logger.debug("+mergeIncompleteLine （%s, %s）", this.incompleteLine, dataLen);
        if (dataLen >= incompleteSize) {
            byte[] tmp = new byte[incompleteSize];
            System.arraycopy(data, 0, tmp, 0, incompleteSize);
            lineQueue.add(ByteConvert.concatBuff(buff, tmp));

            this.incompleteLine = null;

            int otherLen = dataLen - incompleteSize;
            if (otherLen > 0) {
                other = new byte[otherLen];
                System.arraycopy(data, incompleteSize, other, 0, otherLen);
            }
        } else {
            incompleteLine.setData(ByteConvert.concatBuff(buff, data));
        }
        Logger.debug("-mergeIncompleteLine %s", other);

        return other;
    }

    private void splitBuffer() {


    }

    @Override
    public ITargetListener getListener() {
        return this;
    }

    static class PrintTarget {
        private int pid;
        private int id;
        private byte[] data;
        private int totalSize; // 总字节大小

        public PrintTarget(int pid, int id, byte[] data, int totalSize) {
            this.pid = pid;
            this.id = id;
            this.data = data;
            this.totalSize = totalSize;
        }

        public int getPid() {
            return pid;
        }

        public void setPid(int pid) {
            this.pid = pid;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public int getTotalSize() {
            return totalSize;
        }

        public void setTotalSize(int totalSize) {
            this.totalSize = totalSize;
        }

        @Override
        public String toString() {
            return String.format("pid=%s, id=%s, totalSize=%s, data.length=%s", pid, id, totalSize, data.length);
        }
    }


    /**
     * Parses a control block at the start of data made of a marker, a length byte L, L bytes of
     * entries, then the marker again; the marker is edition[0]'s old data. Each entry is a type
     * byte, a length byte and that many value bytes. For a type 0x00 entry of length 4, the value
     * is read big-endian and bit j is passed as the Ignored setting of edition[j], for j below
     * both 32 and edition.length. For example, 0x00000005 sets editions 0 and 2 and clears the
     * rest. Returns the index of the closing marker, or 0 when no valid block is found.
     */
    private int processControlInfo(Edition[] edition, byte[] data, int length) {
        int start = 0;
        byte[] o = edition[0].getmOldData();
        int oldLen = o.length;
        if (oldLen < length && length <= data.length && ByteConvert.indexOf(o, 0, oldLen, data, 0, oldLen) == 0) {
            int tmpStart = oldLen + 1;
            // The byte right after the opening marker gives the payload length, so end is the
            // index where the closing marker must start.
            int end = tmpStart + (data[oldLen] & 0xFF);
            if (end + oldLen <= length && end == ByteConvert.indexOf(o, 0, oldLen, data, end, end + oldLen)) {
                // the length-prefixed entries must fill the block exactly
                int pos;
                // Each pass lands pos on an entry's length byte and jumps over its value; an exact
                // fill leaves pos at end+1. Example: one 4-byte entry starting at t, with end t+6,
                // leaves pos at t+7.
                for (pos = tmpStart; ++pos < end; pos++) {
                    pos += data[pos] & 0xFF;
                    if (pos >= end) {
                        break;
                    }
                }
                if (pos - 1 == end) {
                    while (true) {
                        int lenIdx = tmpStart + 1;
                        if (lenIdx >= end) {
                            break;
                        }
                        // tmpEnd is the index of the entry's last value byte; an entry that
                        // reaches end stops the walk.
                        int tmpEnd = lenIdx + (data[lenIdx] & 0xFF);
                        if (tmpEnd >= end) {
                            break;
                        }
                        if (data[tmpStart] == (byte) 0x00 && data[lenIdx] == 0x04) {
                            int value = 0;
                            int i = 4;
                            while (i-- > 0) {
                                value = value << 8 | (data[++lenIdx] & 0xFF);
                            }
                            int j = Math.min(32, edition.length);
                            while (--j >= 0) {
                                Operation operation = edition[j].getmOperation();
                                if (operation != null) {
                                    operation.edit(Operation.Ignored, (1 << j & value) != 0);
                                }
                            }
                        }
                        tmpStart = tmpEnd + 1;
                    }
                    start = end;
                }
            }
        }
        return start;
    }

    /**
     * Applies each edition that is not Ignored and whose non-empty old bytes fit within length.
     * Every occurrence of old in data from offset to length is rewritten in place according to the
     * operation flags, and UsingOldValue reuses old as the inserted bytes. data must have room
     * past dataLen for every insertion, because the array is never grown. length bounds the search
     * while dataLen tracks the real size, so bytes appended at EOL are not searched. Returns the
     * new size.
     */
    private int editLine(Edition[] edition, byte[] data, int length) {
        int dataLen = length;
        int i = 0;


        while (i < edition.length && length > 0) {
            Operation operation = edition[i].getmOperation();
            if (operation != null && !operation.contains(Operation.Ignored)) {
                byte[] old = edition[i].getmOldData();
                int oldLen = old == null ? 0 : old.length;
                if (oldLen != 0 && length - oldLen >= 0) {
                    byte[] newData;
                    int newLen;
                    if (!operation.contains(Operation.UsingOldValue)) {
                        newData = edition[i].getmNewData();
                        newLen = newData == null ? 0 : newData.length;
                    } else {
                        newData = old;
                        newLen = oldLen;
                    }
                    int offset = 0; // 偏移量
                    int charIdx; // old[] 在 char[] 中匹配第一个字符的索引值
                    while ((charIdx = ByteConvert.indexOf(old, 0, oldLen, data, offset, length)) >= 0) {
                        offset = charIdx + oldLen; // 移动到old之后
                        if (newLen > 0) {
                            if (operation.contains(Operation.InsertAtBOL)) {
                                // Shifts the whole content right by newLen and puts newData at the
                                // front; offset moves by the same amount so the search resumes
                                // after the same match.
                                System.arraycopy(data, 0, data, newLen, dataLen);
                                System.arraycopy(newData, 0, data, 0, newLen);
                                dataLen += newLen;
                                offset += newLen;
                                length += newLen;
                            }

                            if (operation.contains(Operation.InsertAtLeft)) {
                                // The new bytes go in front of the match, and offset moves past
                                // them and the match.
                                System.arraycopy(data, offset - oldLen, data, offset - oldLen + newLen, dataLen - offset + oldLen);
                                System.arraycopy(newData, 0, data, offset - oldLen, newLen);
                                offset += newLen;
                                dataLen += newLen;
                                length += newLen;
                            }
                        }
                        // Example: old "X" matched at index 2 gives offset 3. The tail from 3
                        // moves back to 2 and offset returns to 2, so the search resumes at the
                        // byte that followed the match.
                        if (operation.contains(Operation.Remove)) {
                            System.arraycopy(data, offset, data, offset - oldLen, dataLen - offset);
                            offset -= oldLen;
                            dataLen -= oldLen;
                            length -= oldLen;
                        }

                        if (newLen > 0) {
                            if (operation.contains(Operation.InsertAtRight)) {
                                // offset is advanced inside the argument list. Arguments evaluate
                                // left to right, so the source is the old offset, the destination
                                // is the new one, and the count is dataLen minus the old offset.
                                System.arraycopy(data, offset, data, offset += newLen, dataLen - offset + newLen);
                                System.arraycopy(newData, 0, data, offset - newLen, newLen);
                                dataLen += newLen;
                                length += newLen;
                            }

                            if (operation.contains(Operation.InsertAtEOL)) {
                                System.arraycopy(newData, 0, data, dataLen, newLen);
                                dataLen += newLen;
                            }
                        }
                    }
                }
            }

            i++;
        }
        return dataLen;
    }
}
