package io.moderne.serialization.buffer;

/**
 * Decides from a source file's class whether a style applies to it.
 */
@FunctionalInterface
interface TypeMatcher {
    boolean matches(Class<?> sourceFileType);
}
