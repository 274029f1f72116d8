package io.moderne.cli.ui.diff;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.marker.Marker;

/**
 * Represents a file change in a recipe run for display and serialization.
 */
@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FileChange {

    /**
     * The file path before changes.
     */
    @Nullable
    String beforePath;

    /**
     * The file path after changes.
     */
    @Nullable
    String afterPath;

    /**
     * Type of change.
     */
    String changeType;

    List<Marker> markers;

    /**
     * List of recipe invocations that made this change.
     */
    @Nullable
    List<List<RecipeRef>> recipesThatMadeChanges;

    /**
     * Whether this change only contains search results.
     */
    boolean searchResultOnly;

    /**
     * Whether this change is marked as invisible.
     */
    boolean invisible;
}
