package org.dorlerio.remote;

import java.util.UUID;

import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.jspecify.annotations.Nullable;

/**
 * Receives a tree of any language: the event names the concrete type, which picks the receiver.
 * When the caller holds no base, the one the sender named is taken from the trees exchanged
 * earlier.
 */
public class OmniReceiver {
    public @Nullable Tree receive(@Nullable Tree before, ReceiverContext ctx) {
        UUID baseId = ctx.receiveValue(null, UUID.class);
        Tree base = before;
        if (base == null && baseId != null) {
            base = ctx.getContext().exchangedTree(baseId);
            if (base == null) {
                throw new IllegalStateException("The tree " + baseId + " was sent as a difference to a tree this end does not hold");
            }
        }
        Tree after = ctx.polymorphicReceiveTree(base);
        if (after instanceof PlainSourceFile f) {
            ctx.getContext().rememberTree(f);
        }
        return after;
    }
}
