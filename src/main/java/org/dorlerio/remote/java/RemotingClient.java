/*
 * The client side of the remoting connection. runRecipe sends a recipe and a source file over a
 * socket and returns the tree the other side sends back. It keeps that result as remoteState, so a
 * following call with an equal file is sent against it. Recipes are loaded remotely once per
 * descriptor; the index the server returns is cached in remoteRecipes. Within each runRecipe,
 * load-recipe is always sent before run-recipe-visitor, so the id exists on the server when the
 * recipe is run.
 */
package org.dorlerio.remote.java;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.remote.AbstractRemotingClient;
import org.dorlerio.remote.ReceiverContext;
import org.dorlerio.remote.RemotingContext;
import org.dorlerio.remote.RemotingExecutionContextView;
import org.dorlerio.remote.RemotingMessenger;

/**
 * A client instance that coordinates communication between sender and receiver ends of the remoting connection.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class RemotingClient extends AbstractRemotingClient {
    static final String REMOTING_CLIENT = "org.dorlerio.remote.remotingClient";
    private static final boolean debug = false;

    /**
     * The last tree returned by the remote side; it is sent as the prior state when the next file
     * equals it.
     */
    private @Nullable SourceFile remoteState;
    /**
     * Maps each recipe descriptor to the index the server assigned on load-recipe. The ids stay
     * valid only until the server's recipe list is reset.
     */
    private final Map<RecipeDescriptor, Integer> remoteRecipes = new HashMap<>();

    public RemotingClient(Supplier<Socket> socketSupplier, RemotingContext context, RemotingMessenger messenger) {
        super(socketSupplier, context, messenger);
    }

    @SuppressWarnings({"DataFlowIssue", "ConstantValue"})
    public static RemotingClient create(ExecutionContext ctx, Class<?> contextClass, Supplier<Socket> socketChannelSupplier) {
        // Reuses a RemotingContext stored in the execution context when there is one; otherwise it
        // builds one from the class loader of contextClass.
        final RemotingExecutionContextView view = RemotingExecutionContextView.view(ctx);
        RemotingContext context = view.getRemotingContext();
        if (context == null) {
            context = new RemotingContext(contextClass.getClassLoader(), debug);
        }
        // The messenger gets the context's CBOR factory, an empty handler map, and a factory that
        // builds a new InMemoryExecutionContext.
        return new RemotingClient(
                socketChannelSupplier,
                context,
                new RemotingMessenger(
                        (CBORFactory) context.objectMapper().getFactory(),
                        Collections.emptyMap(),
                        m -> new InMemoryExecutionContext()
                )
        );
    }

    static RemotingClient create(RemotingContext context, RemotingMessenger messenger, Socket openSocket) {
        RemotingClient client = new RemotingClient(
                () -> openSocket,
                context,
                messenger);
        // The socket field is set directly, so the already-open socket is used as the active one.
        client.socket = openSocket;
        return client;
    }

    @SuppressWarnings("unchecked")
    public <T extends SourceFile> T runRecipe(RecipeDescriptor recipe, T sourceFile) {
        // A cached state that does not equal the new file is dropped, so the file is sent without
        // prior state. For example, switching to another file sends it whole.
        if (remoteState != null && !remoteState.equals(sourceFile)) {
            remoteState = null;
        }
        // The returned tree replaces remoteState, ready for the next call.
        remoteState = runUsingSocket((socket, messenger) -> runRecipe0(recipe, sourceFile, remoteState, socket));
        return (T) remoteState;
    }

    private <T extends SourceFile> T runRecipe0(RecipeDescriptor recipe, T sourceFile, @Nullable T remoteState, Socket socket) {
        // Loading first gives the recipe index that the run request needs.
        final int recipeId = sendLoadRecipe(recipe, socket);
        return Objects.requireNonNull(messenger.sendRequest(
                generator -> {
                    // The request layout is the command, the recipe index, then the tree. The
                    // server's run-recipe-visitor reads them in that order.
                    generator.writeString("run-recipe-visitor");
                    generator.writeNumber(recipeId);
                    context.newSenderContext(generator)
                            .sendTree(sourceFile, remoteState);
                },
                parser -> new ReceiverContext(
                        context.newReceiver(parser),
                        context)
                        .<T>receiveTree(sourceFile),
                socket
        ));
    }

    private int sendLoadRecipe(RecipeDescriptor recipe, Socket socket) {
        if (remoteRecipes.isEmpty()) {
        }
        // Only the first use of a descriptor, by equals, sends load-recipe; later uses read the
        // cached index.
        if (!remoteRecipes.containsKey(recipe)) {
            Integer recipeId = messenger.sendRequest(
                    generator -> {
                        // The request layout is the command, the recipe name, then an object of
                        // option names and values. The server reads the name and then skips the
                        // object.
                        generator.writeString("load-recipe");
                        generator.writeString(recipe.getName());
                        generator.writeStartObject();
                        List<OptionDescriptor> options = recipe.getOptions();
                        for (OptionDescriptor option : options) {
                            generator.writeFieldName(option.getName());
                            generator.writeObject(option.getValue());
                        }
                        generator.writeEndObject();
                    },
                    parser -> {
                        parser.nextToken();
                        // The single number in the response is the recipe's index in the server's
                        // list, for example 0 for the first recipe loaded.
                        return parser.getIntValue();
                    },
                    socket
            );
            remoteRecipes.put(recipe, recipeId);
        }
        return remoteRecipes.get(recipe);
    }

    public <T> T runUsingSocket(BiFunction<Socket, RemotingMessenger, T> command) {
        // Runs the command on the socket that withActiveSocket supplies, together with this
        // client's messenger.
        return withActiveSocket(s -> command.apply(s, messenger));
    }

    private void sendReset() {
        runUsingSocket((socket, messenger) -> {
            messenger.sendReset(socket);
            return null;
        });
        // The server clears its recipe list on reset, so the cached indices are cleared too and
        // recipes are loaded again on next use.
        remoteRecipes.clear();
    }
}
