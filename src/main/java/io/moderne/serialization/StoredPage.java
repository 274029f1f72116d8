package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.ArrayList;
import java.util.List;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;

/**
 * A page of stored edits together with the source files they produced.
 */
public class StoredPage {
    private final List<ModerneLargeSourceSet$Edit> edits;
    private final List<SourceFile> afterSources;

    @JsonCreator
    public StoredPage(List<ModerneLargeSourceSet$Edit> edits, List<SourceFile> after) {
        // The lists are stored as given, not copied. The getters and clear expose and change these
        // same lists.
        this.edits = edits;
        this.afterSources = after;
    }

    public StoredPage() {
        this(new ArrayList<ModerneLargeSourceSet$Edit>(), new ArrayList<SourceFile>());
    }

    /**
     * Add an edit to the page with the after source file.
     *
     * @param edit  the edit.
     * @param after the after source file.
     */
    public final void addEdit(final ModerneLargeSourceSet$Edit edit, final @Nullable SourceFile after) {
        // Edits without an after source are stored unchanged.
        if (after == null) {
            edits.add(edit);
        } else {
            // The after index is the position the source is about to take; for example, the third
            // after source added gets index 2.
            edits.add(edit.withAfterIndex(afterSources.size()));
            afterSources.add(after);
        }
    }

    public final void clear() {
        edits.clear();
        afterSources.clear();
    }

    public final List<ModerneLargeSourceSet$Edit> getEdits() {
        return edits;
    }

    public final List<SourceFile> getAfterSources() {
        return afterSources;
    }
}
