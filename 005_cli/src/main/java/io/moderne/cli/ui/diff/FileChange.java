/*
 * Immutable record of one changed file; Jackson serializes it and leaves out any field that is
 * null, such as a missing path or recipe list.
 */
package io.moderne.cli.ui.diff;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.marker.Marker;

/**
 * Lombok makes every field private and final and generates getters, equals, hashCode and an
 * all-arguments constructor.
 */
@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FileChange {
    @Nullable
    String beforePath;
    @Nullable
    String afterPath;
    String changeType;
    List<Marker> markers;
    @Nullable List<List<RecipeRef>> recipesThatMadeChanges;
    boolean searchResultOnly;
    boolean invisible;
}
