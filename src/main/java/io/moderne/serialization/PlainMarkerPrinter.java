package io.moderne.serialization;

import org.dorlerio.PrintOutputCapture;

/**
 * Marker printer that relies entirely on the interface's default behaviour.
 */
final class PlainMarkerPrinter implements PrintOutputCapture.MarkerPrinter {
}
