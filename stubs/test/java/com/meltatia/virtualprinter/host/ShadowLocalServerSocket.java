package com.meltatia.virtualprinter.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Robolectric shadow standing in for Android's local server socket, which Robolectric can't
 * create ("socket not created"): the socket named NAME is the Unix-domain socket file NAME in
 * the folder named by the system property "btprint.socket.dir" (default java.io.tmpdir), so
 * tests and outside programs (socat, nc -U) can connect to it.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    private ServerSocketChannel channel;
    private Path path;

    public static Path socketPath(String name) {
        return Paths.get(System.getProperty("btprint.socket.dir", System.getProperty("java.io.tmpdir")), name);
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        path = socketPath(name);
        Files.deleteIfExists(path);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
        Files.deleteIfExists(path);
    }
}
