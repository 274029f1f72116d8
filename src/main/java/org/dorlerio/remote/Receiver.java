package org.dorlerio.remote;

import org.dorlerio.Tree;

/**
 * Receives the trees of one language: {@link #fork} gives a context whose visitor updates a tree
 * the receiver already holds and whose factory builds a new one.
 */
public interface Receiver<T extends Tree> {
    ReceiverContext fork(ReceiverContext ctx);
}
