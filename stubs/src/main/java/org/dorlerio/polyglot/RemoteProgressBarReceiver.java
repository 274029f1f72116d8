// Stand-in for the outside refactoring engine's RemoteProgressBarReceiver: listens on a UDP port of this machine
// for the events a RemoteProgressBarSender sends and replays them on a local progress bar.
package org.dorlerio.polyglot;

import org.dorlerio.internal.lang.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class RemoteProgressBarReceiver implements ProgressBar {
    private final ProgressBar delegate;
    private final DatagramSocket socket;
    private final Thread listener;

    public RemoteProgressBarReceiver(ProgressBar delegate) {
        this.delegate = delegate;
        try {
            this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        } catch (SocketException e) {
            throw new UncheckedIOException(e);
        }
        listener = new Thread(this::receive, "remote-progress-bar-" + socket.getLocalPort());
        listener.setDaemon(true);
        listener.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void receive() {
        byte[] buffer = new byte[RemoteProgressBarSender.MAX_MESSAGE_BYTES + 1];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (message.isEmpty()) {
                return; // the end mark that close() sends after every event already received
            }
            String arg = message.substring(1);
            try {
                switch (message.charAt(0)) {
                    case 'I' -> delegate.intermediateResult(arg);
                    case 'F' -> delegate.finish(arg);
                    case 'S' -> delegate.step();
                    case 'E' -> delegate.setExtraMessage(arg);
                    case 'M' -> delegate.setMax(Integer.parseInt(arg));
                    default -> {
                    }
                }
            } catch (RuntimeException ignored) {
                // a bad event must not stop the listener
            }
        }
    }

    @Override
    public void intermediateResult(@Nullable String message) {
        delegate.intermediateResult(message);
    }

    @Override
    public void finish(String message) {
        delegate.finish(message);
    }

    @Override
    public void step() {
        delegate.step();
    }

    @Override
    public ProgressBar setExtraMessage(String extraMessage) {
        delegate.setExtraMessage(extraMessage);
        return this;
    }

    @Override
    public ProgressBar setMax(int max) {
        delegate.setMax(max);
        return this;
    }

    /**
     * Hands on every event that reached the port before this call, in order, then stops listening; the local progress
     * bar stays open.
     */
    @Override
    public void close() {
        if (socket.isClosed()) {
            return;
        }
        try (DatagramSocket self = new DatagramSocket()) {
            self.send(new DatagramPacket(new byte[0], 0, socket.getLocalSocketAddress()));
            listener.join();
        } catch (IOException ignored) {
            // progress is best effort
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            socket.close();
        }
    }
}
