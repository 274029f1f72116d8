// Stand-in for the outside refactoring engine's RemoteProgressBarSender: sends progress events as UDP datagrams to
// a RemoteProgressBarReceiver listening on a port of this machine (used from child processes such as Gradle).
package org.dorlerio.polyglot;

import org.dorlerio.internal.lang.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class RemoteProgressBarSender implements ProgressBar {
    static final int MAX_MESSAGE_BYTES = 60_000;

    private final int port;
    private final DatagramSocket socket;

    public RemoteProgressBarSender(int port) {
        this.port = port;
        try {
            this.socket = new DatagramSocket();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void send(char type, @Nullable String message) {
        byte[] bytes = (type + (message == null ? "" : message)).getBytes(StandardCharsets.UTF_8);
        int length = Math.min(bytes.length, MAX_MESSAGE_BYTES);
        try {
            socket.send(new DatagramPacket(bytes, length, InetAddress.getLoopbackAddress(), port));
        } catch (IOException ignored) {
            // progress is best effort
        }
    }

    @Override
    public void intermediateResult(@Nullable String message) {
        send('I', message);
    }

    @Override
    public void finish(String message) {
        send('F', message);
    }

    @Override
    public void step() {
        send('S', null);
    }

    @Override
    public ProgressBar setExtraMessage(String extraMessage) {
        send('E', extraMessage);
        return this;
    }

    @Override
    public ProgressBar setMax(int max) {
        send('M', Integer.toString(max));
        return this;
    }

    @Override
    public void close() {
        socket.close();
    }
}
