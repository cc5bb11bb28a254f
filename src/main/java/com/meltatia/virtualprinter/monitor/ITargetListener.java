package com.meltatia.virtualprinter.monitor;

/**
 * Each chunk arrives in read order for its connection, sized to the bytes actually read.
 */
public interface ITargetListener {

    /**
     * 回传buff
     *
     * @param pid  分配的进程id
     * @param id   socket连接id
     * @param buff 打印数据
     */
    void onCallback(int pid, int id, byte[] buff);
}
