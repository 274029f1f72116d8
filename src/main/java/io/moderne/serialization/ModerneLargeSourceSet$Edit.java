/*
 * Defines the stored form of one edit to a source file, serialized with Jackson and picked by
 * class name when read back. Each subclass supplies its before path, identifying path and after
 * source, and says whether it is invisible. Delete records a removed source by its before id,
 * path, LST group and index, plus the recipe stacks that removed it.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.dorlerio.Recipe;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
public abstract class ModerneLargeSourceSet$Edit {

    transient StoredPage page;

    @JsonProperty("@c")
    public String getJacksonPolymorphicTypeTag() {
        // Gives the same value that JsonTypeInfo.Id.CLASS stores under "@c".
        return getClass().getName();
    }

    public abstract <E extends ModerneLargeSourceSet$Edit> E withAfterIndex(Integer afterIndex);

    public abstract @Nullable String getBeforePath();
    public abstract String getIdentifyingPath();
    public abstract @Nullable SourceFile getAfter();
    public abstract boolean isInvisible();
    /**
     * Subclasses without an LST position keep this throwing default.
     */
    public int getLstIndex() {
        throw new UnsupportedOperationException("LST index not supported.");
    }

    public String getLstGroup() {
        throw new UnsupportedOperationException("LST group not supported.");
    }

    /**
     * A source file a recipe deleted: it has no after state, and keeps the recipes that deleted it
     * for the changeset's result.
     */
    @Getter
    @EqualsAndHashCode(callSuper = false)
    public static final class Delete extends ModerneLargeSourceSet$Edit {
        private final UUID beforeId;
        private final String beforePath;
        private final String lstGroup;
        private final int lstIndex;
        private final List<List<Recipe>> recipesThatMadeChanges;

        public Delete(UUID beforeId, String beforePath, String lstGroup, int lstIndex,
                      List<List<Recipe>> recipesThatMadeChanges) {
            this.beforeId = beforeId;
            this.beforePath = beforePath;
            this.lstGroup = lstGroup;
            this.lstIndex = lstIndex;
            this.recipesThatMadeChanges = recipesThatMadeChanges;
        }

        /**
         * A delete stores no after source, so there is no index to change.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <E extends ModerneLargeSourceSet$Edit> E withAfterIndex(Integer afterIndex) {
            return (E) this;
        }

        @Override
        public String getIdentifyingPath() {
            // With no after source, the path before deletion is the only path that identifies the
            // edit.
            return beforePath;
        }

        @Override
        public @Nullable SourceFile getAfter() {
            return null;
        }

        @Override
        public boolean isInvisible() {
            return false;
        }

        @Override
        public String toString() {
            // recipesThatMadeChanges is left out, so the string shows only where the deleted
            // source was.
            return "ModerneLargeSourceSet.Edit.Delete(beforeId=" + beforeId + ", beforePath=" + beforePath +
                    ", lstGroup=" + lstGroup + ", lstIndex=" + lstIndex + ")";
        }
    }
}
