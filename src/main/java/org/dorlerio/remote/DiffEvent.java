package org.dorlerio.remote;

import lombok.Getter;
import org.jspecify.annotations.Nullable;

/**
 * One event read from the stream: its type, and for an added or updated node the concrete type,
 * for an added or updated value the value itself.
 */
public final class DiffEvent {
    @Getter
    private final EventType eventType;
    private final @Nullable Class<?> concreteType;
    private final @Nullable Object msg;

    public DiffEvent(EventType eventType, @Nullable Class<?> concreteType, @Nullable Object msg) {
        this.eventType = eventType;
        this.concreteType = concreteType;
        this.msg = msg;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable Class<T> getConcreteType() {
        return (Class<T>) concreteType;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getMsg() {
        return (T) msg;
    }
}
