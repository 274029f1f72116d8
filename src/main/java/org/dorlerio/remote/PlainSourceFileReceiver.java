/*
 * Rebuilds a source file from the events sent for its id, source path, markers and text, and keeps
 * the tree it already holds when none of them changed. fork installs two entry points in a forked
 * ReceiverContext: a visitor that updates a held tree and a factory that builds one from nothing.
 * Both lead to receive. Subclasses only supply the constructor of their tree class.
 */
package org.dorlerio.remote;

import java.nio.file.Path;
import java.util.UUID;

import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;
import org.jspecify.annotations.Nullable;

/**
 * The receiving half of {@link SenderContext#sendTree}: the engine's source files keep their
 * path, markers and text, so each language's receiver reads those and builds its own tree class.
 */
public abstract class PlainSourceFileReceiver<T extends PlainSourceFile> implements Receiver<T> {

    @FunctionalInterface
    protected interface Constructor<T> {
        /**
         * The arguments come in the same order that receive reads the fields off the stream.
         */
        T create(UUID id, Path sourcePath, Markers markers, String text);
    }

    private final Constructor<T> constructor;

    protected PlainSourceFileReceiver(Constructor<T> constructor) {
        this.constructor = constructor;
    }

    @Override
    public ReceiverContext fork(ReceiverContext ctx) {
        return ctx.fork(new TreeVisitor<T, ReceiverContext>() {
            @Override
            public @Nullable T visit(@Nullable Tree tree, ReceiverContext c) {
                //noinspection unchecked
                return receive((T) tree, c);
            }
        }, new ReceiverFactory() {
            // The requested type is ignored: a new tree is always built by receive with no base.
            @Override
            public <U> U create(Class<U> type, ReceiverContext c) {
                //noinspection unchecked
                return (U) receive(null, c);
            }
        });
    }

    private T receive(@Nullable T before, ReceiverContext ctx) {
        // Each field is received against the held tree's field, or against null when there is
        // none. The reads must follow the sender's order: id, path, markers, then text.
        UUID id = ctx.receiveNonNullValue(before == null ? null : before.getId(), UUID.class);
        Path sourcePath = ctx.receiveNonNullValue(before == null ? null : before.getSourcePath(), Path.class);
        Markers markers = ctx.receiveMarkers(before == null ? null : before.getMarkers(), null, ctx);
        String text = ctx.receiveNonNullValue(before == null ? null : before.getText(), String.class);
        // Markers are compared by reference, so the held tree is reused only if the very same
        // markers object comes back. If only the text changes, a new tree is made with the same
        // id.
        if (before != null && before.getId().equals(id) && before.getSourcePath().equals(sourcePath) &&
            before.getMarkers() == markers && before.getText().equals(text)) {
            return before;
        }
        return constructor.create(id, sourcePath, markers, text);
    }
}
