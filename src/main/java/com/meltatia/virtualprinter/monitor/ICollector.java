/*
 * Consumer side of the collector: PrinterTh takes finished lines here, and getListener exposes the
 * receiver that AccepterTh feeds chunks to.
 */
package com.meltatia.virtualprinter.monitor;

public interface ICollector {

    static final int LEN_T = 1;
    static final int LEN_L = 1;
    static final int LEN_TOTAL = 1;

    static final byte[] LF = new byte[]{'\n'};
    byte[] BITMAP_1 = new byte[]{0x1B, 0x2A, 0x00,};
    byte[] BITMAP_2 = new byte[]{0x1B, 0x2A, 0x01,};

    /**
     * 取读下一条独立(非挂起)的打印数据 , 没有则阻塞
     */
    public byte[] takeDataInLine();

    ITargetListener getListener();
}
