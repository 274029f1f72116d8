package org.dorlerio.remote;

import lombok.Value;
import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;
import org.jspecify.annotations.Nullable;

/**
 * Holds the sender and remoting context for one send. A tree is sent as the difference between the
 * tree the sender has (after) and the one the receiver holds (before), in the order
 * {@link ReceiverContext} reads it: the base's id, the tree's event, then id, source path, markers
 * and text. Each end remembers the trees it exchanged, so a later send may name one as its base.
 */
@Value
public class SenderContext {
    JsonSender sender;
    RemotingContext context;

    public <T extends Tree> void sendTree(@Nullable T after, @Nullable T before) {
        sendTree(after, before, sender);
    }

    public static <T extends Tree> void sendTree(@Nullable T after, @Nullable T before, JsonSender sender) {
        try {
            // The id of the base goes first: the other end may hold it from an earlier exchange
            // rather than be given it.
            sender.sendValue(before instanceof PlainSourceFile b ? b.getId() : null, null);
            if (after == before) {
                sender.sendNode(EventType.NoChange, null);
            } else if (after == null) {
                sender.sendNode(EventType.Delete, null);
            } else {
                PlainSourceFile a = plain(after);
                // A tree that changed its type is sent whole, as a new one.
                PlainSourceFile b = before != null && before.getClass() == after.getClass() ? plain(before) : null;
                sender.sendNode(b == null ? EventType.Add : EventType.Update, a.getClass());
                sender.sendValue(a.getId(), b == null ? null : b.getId());
                sender.sendValue(a.getSourcePath(), b == null ? null : b.getSourcePath());
                sendMarkers(a.getMarkers(), b == null ? null : b.getMarkers(), sender);
                sender.sendValue(a.getText(), b == null ? null : b.getText());
            }
            sender.flush();
            if (after instanceof PlainSourceFile a) {
                sender.getContext().rememberTree(a);
            }
        } finally {
            sender.getContext().mergeNewObjectIds();
        }
    }

    private static void sendMarkers(Markers after, @Nullable Markers before, JsonSender sender) {
        sender.sendValue(after.getId(), before == null ? null : before.getId());
        sender.sendValues(after.getMarkers(), before == null ? null : before.getMarkers());
    }

    private static PlainSourceFile plain(Tree tree) {
        if (tree instanceof PlainSourceFile plain) {
            return plain;
        }
        throw new IllegalArgumentException("Unsupported tree type: " + tree.getClass());
    }
}
