package com.meltatia.jniinterface;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the terminal's native thermal printer (a device behind JNI on the terminal).
 * Every byte written while the printer is open is appended to the file named by the system
 * property "printer.out" (default "printer.out"). queryStatus gives 1 (paper present), or 0
 * (out of paper) when the system property "printer.paper" is "out". A call on a closed printer
 * gives -1.
 */
public class PrinterInterface {

    private static boolean opened = false;

    public static synchronized int open() {
        opened = true;
        return 0;
    }

    public static synchronized int close() {
        if (!opened) {
            return -1;
        }
        opened = false;
        return 0;
    }

    public static synchronized boolean isOpened() {
        return opened;
    }

    public static synchronized int begin() {
        return opened ? 0 : -1;
    }

    public static synchronized int end() {
        return opened ? 0 : -1;
    }

    public static int write(byte[] data, int length) {
        return write(data, 0, length);
    }

    public static synchronized int write(byte[] data, int offset, int length) {
        if (!opened) {
            return -1;
        }
        try (FileOutputStream out = new FileOutputStream(System.getProperty("printer.out", "printer.out"), true)) {
            out.write(data, offset, length);
            return length;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static synchronized int queryStatus() {
        if (!opened) {
            return -1;
        }
        return "out".equals(System.getProperty("printer.paper")) ? 0 : 1;
    }
}
