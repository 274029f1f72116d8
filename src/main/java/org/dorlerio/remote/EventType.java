package org.dorlerio.remote;

/**
 * What happened to a node or value between the tree the receiver holds (before) and the one the
 * sender has (after). Sent as its ordinal, so both ends keep this order.
 */
public enum EventType {
    NoChange,
    Add,
    Update,
    Delete
}
