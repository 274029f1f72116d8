package org.dorlerio.remote;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.dorlerio.ExecutionContext;
import org.jspecify.annotations.Nullable;

/**
 * Exchanges CBOR requests and responses over a socket. A request starts with its name; the
 * response is whatever the named handler writes back.
 */
public class RemotingMessenger {
    private final CBORFactory factory;
    private final Map<String, Supplier<RequestHandler<?>>> handlers;
    /**
     * The execution context a request is handled in, by request name.
     */
    private final Function<String, ExecutionContext> contextFactory;
    private final Map<Socket, CBORParser> parsers = new WeakHashMap<>();
    private final Map<Socket, CBORGenerator> generators = new WeakHashMap<>();

    public RemotingMessenger(CBORFactory factory, Map<String, Supplier<RequestHandler<?>>> handlers,
                             Function<String, ExecutionContext> contextFactory) {
        this.factory = factory;
        this.handlers = handlers;
        this.contextFactory = contextFactory;
    }

    @FunctionalInterface
    public interface RequestWriter {
        void write(CBORGenerator generator) throws IOException;
    }

    @FunctionalInterface
    public interface ResponseReader<T> {
        @Nullable T read(CBORParser parser) throws IOException;
    }

    /**
     * Writes the request, then reads the response from the same socket.
     */
    public <T> @Nullable T sendRequest(RequestWriter request, ResponseReader<T> response, Socket socket) {
        try {
            CBORGenerator generator = generator(socket);
            request.write(generator);
            generator.flush();
            return response.read(parser(socket));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Asks the other end to drop its shared object ids and loaded recipes. It answers nothing, so
     * nothing is read.
     */
    public void sendReset(Socket socket) {
        try {
            CBORGenerator generator = generator(socket);
            generator.writeString("reset");
            generator.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One parser and one generator per socket for as long as it is open: a parser reads ahead,
     * so a new one per message could swallow the start of the next.
     */
    private synchronized CBORParser parser(Socket socket) throws IOException {
        CBORParser parser = parsers.get(socket);
        if (parser == null) {
            parser = factory.createParser(socket.getInputStream());
            parsers.put(socket, parser);
        }
        return parser;
    }

    private synchronized CBORGenerator generator(Socket socket) throws IOException {
        CBORGenerator generator = generators.get(socket);
        if (generator == null) {
            generator = factory.createGenerator(socket.getOutputStream());
            generators.put(socket, generator);
        }
        return generator;
    }

    /**
     * The other end of {@link #sendRequest}: reads one request from the socket, and writes the
     * named handler's response back.
     */
    public void processRequest(Socket socket) {
        try {
            CBORParser parser = parser(socket);
            if (parser.nextToken() == null) {
                throw new EOFException("The other end closed the connection");
            }
            String name = parser.getValueAsString();
            Supplier<RequestHandler<?>> handler = handlers.get(name);
            if (handler == null) {
                throw new IllegalArgumentException("Unknown request " + name);
            }
            ExecutionContext ctx = contextFactory.apply(name);
            CBORGenerator generator = generator(socket);
            respond(handler.get(), parser, generator, ctx);
            generator.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> void respond(RequestHandler<T> handler, CBORParser parser, CBORGenerator generator, ExecutionContext ctx) throws IOException {
        handler.sendResponse(handler.receiveRequest(parser, ctx), generator, ctx);
    }

    /**
     * Reads one kind of request and writes its response.
     */
    public abstract static class RequestHandler<T> {
        public abstract T receiveRequest(CBORParser p, ExecutionContext ctx) throws IOException;

        public abstract void sendResponse(T response, CBORGenerator g, ExecutionContext ctx) throws IOException;

        @FunctionalInterface
        public interface RequestReceiver<T> {
            T receive(CBORParser p, ExecutionContext ctx) throws IOException;
        }

        @FunctionalInterface
        public interface ResponseSender<T> {
            void send(T response, CBORGenerator g, ExecutionContext ctx) throws IOException;
        }

        public static <T> RequestHandler<T> of(RequestReceiver<T> receiver, ResponseSender<T> sender) {
            return new RequestHandler<>() {
                @Override
                public T receiveRequest(CBORParser p, ExecutionContext ctx) throws IOException {
                    return receiver.receive(p, ctx);
                }

                @Override
                public void sendResponse(T response, CBORGenerator g, ExecutionContext ctx) throws IOException {
                    sender.send(response, g, ctx);
                }
            };
        }
    }
}
