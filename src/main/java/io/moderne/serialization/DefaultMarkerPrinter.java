package io.moderne.serialization;

import org.dorlerio.PrintOutputCapture;

/**
 * Marker printer of the first diff of an edit, which decides whether the recipe changed the source
 * at all. It shows markers the way the engine does by default.
 */
final class DefaultMarkerPrinter implements PrintOutputCapture.MarkerPrinter {
}
