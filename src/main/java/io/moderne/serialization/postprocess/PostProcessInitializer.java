package io.moderne.serialization.postprocess;

/**
 * Made once when {@link LstPostProcessor} is loaded, before any file is post-processed. The engine
 * stand-in has nothing to set up for post-processing.
 */
final class PostProcessInitializer {
}
