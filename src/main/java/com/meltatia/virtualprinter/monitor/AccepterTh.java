/*
 * Listens on a local server socket named by IBtPrintMonitor.SOCKET_ADDRESS and hands each accepted
 * connection to a cached thread pool, numbering connections from 1. Each ReceiverRunnable reads
 * its connection in chunks of up to 4096 bytes and passes a copy of every chunk, with the peer's
 * process id and the connection number, to the shared ITargetListener, then closes the streams and
 * socket. Connections are served concurrently, so the listener may be called from several pool
 * threads at once.
 */
package com.meltatia.virtualprinter.monitor;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.meltatia.virtualprinter.util.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccepterTh extends Thread {

    private ExecutorService threadPool = Executors.newCachedThreadPool();
    private Context context;
    private ITargetListener listener;

    public AccepterTh(Context context, ITargetListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        LocalServerSocket socket = null;
        try {
            socket = new LocalServerSocket(IBtPrintMonitor.SOCKET_ADDRESS);
            int count = 0;
            // The loop keeps accepting until count wraps past Integer.MAX_VALUE or accept throws;
            // either way the server socket is closed in finally.
            while (++count > 0) {
                LocalSocket localSocket = socket.accept();
                Logger.debug("=accept<" + count + ">");
                threadPool.execute(new ReceiverRunnable(context, count, localSocket));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ReceiverRunnable implements Runnable {
        LocalSocket socket;
        int id;
        Context context;

        public ReceiverRunnable(Context context, int id, LocalSocket socket) {
            this.context = context;
            this.id = id;
            this.socket = socket;
        }

        @Override
        public void run() {
            Logger.debug("+Receive<" + id + ">");

            boolean ret = false;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (in != null && out != null) {
                try {
                    // The pid is taken from the socket's peer credentials and passed with every
                    // chunk of this connection.
                    ret = process(in, socket.getPeerCredentials().getPid());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            tryClose(in, out, socket);

            Logger.debug("-Receive<" + id + "> = " + ret);
        }

        /**
         * Returns true only when the stream reached end of input and read gave -1. A read
         * exception sets len to -2, which ends the loop and returns false.
         */
        private boolean process(InputStream is, int pid) {
            boolean isDone = false;
            byte[] buff = new byte[4096];
            int len = -1;
            while (!isDone) {
                try {
                    len = is.read(buff);
                    if (len > 0) {
                        Logger.debug("=Add<" + id + ">[" + len + "]");
                        // The chunk is a copy because buff is overwritten by the next read while
                        // the listener may still hold the bytes.
                        byte[] chunk = new byte[len];
                        System.arraycopy(buff, 0, chunk, 0, len);
                        listener.onCallback(pid, id, chunk);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    len = -2;
                }
                isDone |= len < 0;
                isDone |= len == -1;
            }
            return len == -1;
        }

        private void notifyAclStateChanged(int state) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.
                    getSystemService(Context.BLUETOOTH_SERVICE);
            try {
                // Looks the method up by name through reflection; any failure, including its
                // absence, is printed and ignored.
                Method method = BluetoothManager.class.getDeclaredMethod("aclStateChangeCallback_Extra", int.class);
                method.invoke(bluetoothManager, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Closes each non-null argument in order; an IOException from one is printed and the rest
         * are still closed.
         */
        private void tryClose(Closeable... cs) {
            for (Closeable c : cs) {
                try {
                    if (c != null) {
                        c.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
