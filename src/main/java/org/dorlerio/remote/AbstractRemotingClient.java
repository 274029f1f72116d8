package org.dorlerio.remote;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * A client of a remoting server: opens a socket from the supplier when it has none open, and
 * exchanges requests on it through the messenger.
 */
public abstract class AbstractRemotingClient {
    private final Supplier<Socket> socketSupplier;
    protected final RemotingContext context;
    protected final RemotingMessenger messenger;
    protected @Nullable Socket socket;

    protected AbstractRemotingClient(Supplier<Socket> socketSupplier, RemotingContext context, RemotingMessenger messenger) {
        this.socketSupplier = socketSupplier;
        this.context = context;
        this.messenger = messenger;
    }

    protected <T> T withActiveSocket(Function<Socket, T> action) {
        if (socket == null || socket.isClosed()) {
            socket = socketSupplier.get();
        }
        try {
            return action.apply(socket);
        } catch (UncheckedIOException e) {
            // The connection is broken: a later call opens a new one.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }
}
