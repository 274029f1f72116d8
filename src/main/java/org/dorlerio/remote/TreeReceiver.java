package org.dorlerio.remote;

/**
 * Reads the events a sender wrote, in the order it wrote them.
 */
public interface TreeReceiver {
    DiffEvent receiveNode();

    DiffEvent receiveValue(Class<?> type);
}
