package io.moderne.serialization.postprocess;

import io.moderne.serialization.JavaTypeVariants;

import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markers;

/**
 * A type written once and referred to from several files comes back from reading as one instance
 * per file. This visitor, shared by all files of a read, substitutes each of them with the one
 * instance registered for that variant, so the references point to the same type again.
 */
final class BackReferenceVisitor extends JavaIsoVisitor<Integer> {
    private JavaTypeVariants managed = new JavaTypeVariants();
    private TypeVariantDeduplicator deduplicator = new TypeVariantDeduplicator(managed);

    @Override
    @SuppressWarnings("unchecked")
    public @Nullable J visit(@Nullable Tree tree, Integer p) {
        J visited = super.visit(tree, p);
        if (visited instanceof SourceFile) {
            SourceFile sourceFile = (SourceFile) visited;
            return (J) sourceFile.withMarkers(visitMarkers(sourceFile.getMarkers(), p));
        }
        return visited;
    }

    @Override
    public @Nullable JavaType visitType(@Nullable JavaType javaType, Integer p) {
        return deduplicator.visit(javaType, p);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <M extends Marker> M visitMarker(Marker marker, Integer p) {
        if (marker instanceof JavaSourceSet) {
            JavaSourceSet sourceSet = (JavaSourceSet) marker;
            return (M) sourceSet.withClasspath(ListUtils.map(sourceSet.getClasspath(),
                    type -> (JavaType.FullyQualified) visitType(type, p)));
        }
        return (M) marker;
    }

    /**
     * Returns the same markers when no marker changed.
     */
    public Markers visitMarkers(Markers markers, Integer p) {
        return markers.withMarkers(ListUtils.map(markers.getMarkers(), m -> visitMarker(m, p)));
    }

    /**
     * Forgets the registered instances once every file of the read is done.
     */
    public void removeAllManagedReferences() {
        managed = new JavaTypeVariants();
        deduplicator = new TypeVariantDeduplicator(managed);
    }
}
