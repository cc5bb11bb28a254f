/*
 * Drives a USB printer through Android's USB host API and a Printer object that builds the command
 * bytes. The constructor requests permission for each attached device whose first interface has
 * the printer class. open then claims a bidirectional printer interface on a chosen device and
 * picks its in and out endpoints. Each print method has Printer prepare a command, copies the
 * prepared bytes out via getInternalData, and sends them through write, which transforms every
 * byte before the bulk transfer. write and read return -1 until open has set the connection and
 * endpoints, and close releases the interface and connection.
 */
package com.tx.printlib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.meltatia.sdk.util.Debug;

import java.util.Map;

public class UsbPrinter {
    private final static String LOG_TAG = "UsbPrinter";
    /**
     * Null until open succeeds and again after close; write, read and getFd check it, while
     * getStatus uses it directly and so needs a prior successful open.
     */
    private UsbDeviceConnection mConn = null;

    private final Context mContext;
    private UsbInterface mInterface;
    /**
     * No code here changes it, so encrypt applies the byte transform to everything write sends.
     */
    private boolean mNeedEncrypt = true;
    /**
     * Holds prepared command bytes internally; each wrapper method reads them out with
     * getInternalData and sends them.
     */
    private final Printer mPrinter = new Printer();

    /**
     * Set by open from the claimed interface; when several endpoints share a direction, the last
     * one seen wins.
     */
    private UsbEndpoint mReadEndpoint = null;
    private UsbEndpoint mWriteEndpoint = null;

    public UsbPrinter(Context context) {
        Log.v(LOG_TAG, "UsbPrinter(context) encrypted: " + (mNeedEncrypt ? "yes" : "no"));
        this.mContext = context;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent("com.tx.USB_PERMISSION"), 0);
        UsbManager usbManager = (UsbManager) context
                .getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (String key : deviceList.keySet()) {
            Log.v(LOG_TAG, "found usb device: " + key);
            UsbDevice dev = deviceList.get(key);
            // A request is made only for devices that pass checkPrinter and lack permission. The
            // request is asynchronous, so permission may still be missing when open runs.
            if (checkPrinter(dev) && !usbManager.hasPermission(dev)) {
                usbManager.requestPermission(dev, permissionIntent);
            }
        }
    }

    /**
     * Returns the first device in map iteration order that passes checkPrinter, or null if none
     * does; with several printers attached, that order decides which one is returned.
     */
    public UsbDevice getCorrectDevice() {
        UsbManager usbManager = (UsbManager) mContext
                .getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (String key : deviceList.keySet()) {
            Log.v(LOG_TAG, "getCorrectDevice check device: " + key);
            UsbDevice dev = deviceList.get(key);
            if (checkPrinter(dev)) {
                return deviceList.get(key);
            }
        }
        return null;
    }

    public boolean open(UsbDevice device) {
        if (mContext == null) {
            return false;
        }
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (device == null) {
            return false;
        }

        if (!manager.hasPermission(device)) {
            Log.w(LOG_TAG, "获取权限失败！");
            return false;
        }

        mConn = manager.openDevice(device);
        if (mConn == null) {
            Log.w(LOG_TAG, "打开设备失败！");
            return false;
        }

        UsbInterface printerInterface = null;
        mInterface = null;
        // Only an interface with the printer class, subclass 1 and protocol 2 is accepted;
        // otherwise mInterface stays null and open closes the connection and fails.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            printerInterface = device.getInterface(i);
            if (printerInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
                    && printerInterface.getInterfaceSubclass() == 1
                    && printerInterface.getInterfaceProtocol() == 2) { // bidirectional
                mInterface = printerInterface;
                break;
            }
        }

        if (mInterface == null) {
            mConn.close();
            mConn = null;
            return false;
        }

        // Each OUT endpoint becomes the write endpoint and every other endpoint the read endpoint,
        // whatever its transfer type.
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = mInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                mWriteEndpoint = endpoint;
            } else {
                mReadEndpoint = endpoint;
            }
        }

        // force=true detaches any kernel driver bound to the interface so this connection can use
        // it.
        mConn.claimInterface(mInterface, true);
        // open's result comes from mPrinter.open, not from the USB steps above.
        return mPrinter.open(4, 0);
    }

    public void close() {
        if (mConn != null) {
            mConn.releaseInterface(mInterface);
            mConn.close();
            mConn = null;
        }
    }

    // usb specificed
    public int write(byte[] buffer, int length) {
        // -1 means nothing was attempted: there is no buffer, no open connection or no OUT
        // endpoint.
        if (buffer == null || mConn == null || mWriteEndpoint == null) {
            return -1;
        }

        // encrypt returns a fresh array of exactly length bytes, so the caller's buffer is left
        // unchanged.
        byte[] toDumpBuffer = encrypt(buffer, length);
        int written = 0;
        while (written < length) {
            // Each transfer resumes at offset written and waits up to 1000 ms.
            int write = mConn.bulkTransfer(mWriteEndpoint, toDumpBuffer, written, length
                    - written, 1000);
            // A negative transfer result ends the loop and the count already sent is returned, so
            // a partial write returns less than length rather than an error code.
            if (write < 0) {
                Log.w(LOG_TAG, "writing error, break");
                break;
            } else {
                written += write;
                Log.d(LOG_TAG, String.format("wrote %d/%d bytes", written, length));
            }
        }
        return written;
    }

    public int write(byte[] buffer) {
        return write(buffer, buffer.length);
    }

    public int read(byte[] buffer, int length) {
        if (buffer == null || mConn == null || mReadEndpoint == null) {
            return -1;
        }

        // A single bulk transfer with a 1000 ms timeout; the result is the byte count or a
        // negative value on failure, with no retry.
        return mConn.bulkTransfer(mReadEndpoint, buffer, length, 1000);
    }

    public int read(byte[] buffer) {
        return read(buffer, buffer.length);
    }

    /**
     * Only the first interface is checked, and only its class; open checks subclass and protocol
     * later.
     */
    public static boolean checkPrinter(UsbDevice device) {
        // check interface
        if (device.getInterfaceCount() == 0) {
            return false;
        }

        UsbInterface usbInterface = device.getInterface(0);
        if (usbInterface == null) {
            Log.v(LOG_TAG, "failed to get interface");
            return false;
        }

        if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
            Log.v(LOG_TAG,
                    String.format("the interface is not a printer(%XH)",
                            usbInterface.getInterfaceClass()));
            return false;
        }

        Log.v(LOG_TAG, String.format("usb id: %04X", device.getDeviceId()));

        return true;
    }

    /**
     * Returns the native descriptor of the open connection, or -1 when there is none.
     */
    public int getFd() {
        if (mConn != null) {
            return mConn.getFileDescriptor();
        }
        return -1;
    }

    private byte[] getInternalData() {
        // mPrinter.getStatus() is used as the number of prepared bytes: the array is sized to it
        // and filled by mPrinter.read.
        byte[] buffer = new byte[mPrinter.getStatus()];
        mPrinter.read(buffer);
        return buffer;
    }

    /**
     * This and the wrappers below follow the same two steps, preparing a command in mPrinter and
     * then sending its bytes with write, and they ignore the write result.
     */
    public void init() {
        mPrinter.init();
        byte[] buffer = getInternalData();
        write(buffer);
    }

    public void doFunction(int function, int value) {
        doFunction(function, value, 0);
    }

    public void doFunction(int function, int value, int subfunction) {
        mPrinter.doFunction(function, value, subfunction);
        byte[] buffer = getInternalData();
        write(buffer);
    }

    public void outputStringLn(String text) {
        mPrinter.outputStringLn(text);
        byte[] buffer = getInternalData();
        write(buffer);
    }

    public int getStatus() {
        byte[] buf = new byte[2];
        final int len = 1;
        // Reads one status byte through a control transfer with a 1000 ms timeout. The byte is
        // sign-extended on return, so 0x90 comes back as -112, and 0 is returned when the transfer
        // fails.
        int read = mConn.controlTransfer(0xA1, 1, 0, 0, buf, len, 1000);
        if (read > 0) {
            return buf[0];
        }
        Log.w(LOG_TAG, "controlTransfer failed");
        return 0;
    }

    public long getStatus2() {
        // Status bits come from four DLE EOT queries with n = 1 to 4. Each query is written,
        // followed by a 50 ms pause, and then one response byte is read into resp[0].
        long status = 0;
        byte[] resp = new byte[2];
        // DLE EOT n: real-time status request, n set in buf[2]
        byte[] buf = {
                0x10, 0x04, 1
        };
        write(buf, 3);
        try {
            Thread.sleep(50);
        } catch (Exception e) {
            Debug.debug(e.getMessage());
        }
        read(resp, 1);
        // For n=1, a clear 0x08 bit adds 0x10.
        if ((resp[0] & 0x08) == 0)
            status |= 0x10;

        buf[2] = 2;
        write(buf, 3);
        try {
            Thread.sleep(50);
        } catch (Exception e) {
            Debug.debug(e.getMessage());
        }
        read(resp, 1);
        // For n=2, a set 0x04 bit adds 0x200.
        if ((resp[0] & 0x04) != 0)
            status |= 0x200;

        buf[2] = 3;
        write(buf, 3);
        try {
            Thread.sleep(50);
        } catch (Exception e) {
            Debug.debug(e.getMessage());
        }
        read(resp, 1);

        buf[2] = 4;
        write(buf, 3);
        try {
            Thread.sleep(50);
        } catch (Exception e) {
            Debug.debug(e.getMessage());
        }
        read(resp, 1);
        // For n=4, either bit of 0x60 adds 0x20.
        if ((resp[0] & 0x60) != 0)
            status |= 0x20;
        // Example: with all four replies 0x00, n=1 adds 0x10 and this step adds 0x08, giving 0x18.
        if ((status & 0x7C00) == 0) {// none of the 0x7C00 flags set
            status |= 0x08;
        }
        return status;
    }

    public void outputString(String text) {
        mPrinter.outputString(text);
        byte[] buffer = getInternalData();
        write(buffer);
    }

    public void newline() {
        mPrinter.newline();
        byte[] buffer = getInternalData();
        write(buffer);
    }

    public void resetFont() {
        mPrinter.resetFont();
        byte[] buffer = getInternalData();
        write(buffer);
    }

    /**
     * Bytes are sent only when mPrinter reports the barcode was prepared, and that boolean is
     * returned as is.
     */
    public boolean printBarcode(int type, String content) {
        boolean ok = mPrinter.printBarcode(type, content);
        if (ok) {
            byte[] buffer = getInternalData();
            write(buffer);
        }
        return ok;
    }

    public boolean printImage(String path) {
        boolean ok = mPrinter.printImage(path);
        if (ok) {
            byte[] buffer = getInternalData();
            write(buffer);
        }
        return ok;
    }

    public void printQRcode(String content) {
        mPrinter.printQRcode(content);
        byte[] buffer = getInternalData();
        write(buffer);
    }

    // encrypt buffer
    private byte[] encrypt(byte[] buffer, int length) {
        // Each byte is XORed with 0x5A and then inverted, which together amounts to XOR with 0xA5:
        // 0x00 becomes 0x5A and then 0xA5, and 0xFF becomes 0xA5 and then 0x5A. Only the first
        // length bytes are copied, so a length above buffer.length throws.
        byte[] ret = new byte[length];
        if (mNeedEncrypt) {
            for (int i = 0; i < length; i++) {
                ret[i] = (byte) (buffer[i] ^ 0x5A);
                ret[i] = (byte) ~ret[i];
            }
        } else {
            for (int i = 0; i < length; i++) {
                ret[i] = buffer[i];
            }
        }
        return ret;
    }
}
