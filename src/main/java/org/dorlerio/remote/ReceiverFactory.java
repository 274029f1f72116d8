package org.dorlerio.remote;

/**
 * Builds a new tree of the given type from what the context receives next.
 */
public interface ReceiverFactory {
    <T> T create(Class<T> type, ReceiverContext ctx);
}
