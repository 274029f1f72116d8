/*
 * Records whether a tree contains an error marker: each visited marker that is a Markup.Error sets
 * the caller's shared AtomicBoolean to true. The flag is never reset here, and each marker still
 * gets the default visit.
 */
package io.moderne.serialization;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;

import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markup;

/**
 * Sets the flag when any visited marker is an error marker.
 */
@RequiredArgsConstructor
final class ErrorDetectingVisitor extends TreeVisitor<Tree, Integer> {
    private final AtomicBoolean errorFlag;

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer p) {
        if (marker instanceof Markup.Error) {
            errorFlag.set(true);
        }
        return super.visitMarker(marker, p);
    }
}
