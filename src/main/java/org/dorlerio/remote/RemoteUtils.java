package org.dorlerio.remote;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Lists travel as one node event for the list, then (when added or updated) the size as a value,
 * then each element against the element at the same index of the list the receiver holds.
 */
public final class RemoteUtils {
    private RemoteUtils() {
    }

    public static <T> @Nullable List<T> receiveNodes(@Nullable List<T> before, ReceiverContext.DetailsReceiver<T> details, ReceiverContext ctx) {
        return receiveList(before, ctx, (b, c) -> c.receiveNonNullNode(b, details));
    }

    public static <T> @Nullable List<T> receiveValues(@Nullable List<T> before, Class<T> type, ReceiverContext ctx) {
        return receiveList(before, ctx, (b, c) -> c.receiveNonNullValue(b, type));
    }

    private interface ElementReceiver<T> {
        T receive(@Nullable T before, ReceiverContext ctx);
    }

    private static <T> @Nullable List<T> receiveList(@Nullable List<T> before, ReceiverContext ctx, ElementReceiver<T> element) {
        DiffEvent event = ctx.getReceiver().receiveNode();
        switch (event.getEventType()) {
            case Delete:
                return null;
            case NoChange:
                return before;
            default:
                int size = ctx.getReceiver().receiveValue(Integer.class).<Integer>getMsg();
                List<T> after = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    after.add(element.receive(before != null && i < before.size() ? before.get(i) : null, ctx));
                }
                return after;
        }
    }
}
