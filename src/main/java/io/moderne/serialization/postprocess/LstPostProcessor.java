/*
 * Post-processes a list of source files in up to three passes: an optional back-reference
 * substitution, then two visitors in sequence, then a BuildMetadata marker recording the format
 * version. Each pass maps the list through FileListMapper, and the next pass consumes the list it
 * returns.
 */
package io.moderne.serialization.postprocess;

import io.moderne.serialization.LstFormatVersion;
import io.moderne.serialization.internal.FileListMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.BuildMetadata;

public final class LstPostProcessor {
    static {
        // Runs once when the class is initialized, before any instance can call postProcess.
        new PostProcessInitializer();
    }

    private final LstFormatVersion version;

    public LstPostProcessor(LstFormatVersion version) {
        this.version = version;

    }

    public List<SourceFile> postProcess(List<SourceFile> sourceFiles) {
        // The format version alone decides whether the substitution pass runs.
        if (version.requiresBackReferenceSubstitution()) {
            BackReferenceVisitor copyVisitor = new BackReferenceVisitor();
            sourceFiles = FileListMapper.mapFiles("Unable to postprocess", sourceFiles, file -> {
                // Only J trees are visited whole, and other files have just their markers passed
                // through the visitor.
                if (file instanceof J) {
                    return (SourceFile) copyVisitor.visit(file, 0);
                } else {
                    return (SourceFile) (file.withMarkers(copyVisitor.visitMarkers(
                            file.getMarkers(), 0)));
                }
            });

            // Called only after every file in the list has been mapped by the same visitor.
            copyVisitor.removeAllManagedReferences();
        }

        FirstPostProcessVisitor visitor = new FirstPostProcessVisitor();
        SecondPostProcessVisitor cps = new SecondPostProcessVisitor();
        // The same two visitor instances serve every file, and the second one visits whatever the
        // first returns.
        sourceFiles = FileListMapper.mapFiles("Unable to postprocess", sourceFiles, file ->
                (SourceFile) cps.visit(visitor.visit(file, 0), 0));

        Map<String, String> metadataMap = new HashMap<>();
        metadataMap.put("lstFormatVersion", version.toString());
        // One marker with one random id is built here and added to every file.
        BuildMetadata buildMetadata = new BuildMetadata(Tree.randomId(), metadataMap);
        return FileListMapper.mapFiles("Unable to postprocess", sourceFiles, file -> (SourceFile) file
                .withMarkers(file.getMarkers().add(buildMetadata)));
    }
}
