package io.moderne.serialization.buffer;

/**
 * The sequence UuidDeserializer draws ids from when an id was omitted on write.
 */
final class UuidFactory {
    long nextId;
}
