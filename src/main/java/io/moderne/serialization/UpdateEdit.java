/*
 * Describes one edit to an existing source file. It holds the file's id and path before the edit,
 * its path after, the index of its new version in the page's after sources, and an LST group, LST
 * index and invisible flag. All fields are final: withAfterIndex gives a copy with another index,
 * and getAfter resolves the edited file through the inherited page. equals and hashCode cover all
 * seven fields, so two edits are equal only when every field matches.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.UUID;

import org.dorlerio.SourceFile;

/**
 * An update edit is a {@link SourceFile} that has been modified by a {@link org.dorlerio.Recipe}.
 */
public final class UpdateEdit extends ModerneLargeSourceSet$Edit {

    /**
     * The UUID of the source file before the edit.
     *
     * @see SourceFile#getId()
     */
    private final UUID beforeId;

    /**
     * The path of the source file before the edit.
     *
     * @see SourceFile#getSourcePath()
     */
    private final String beforePath;

    /**
     * An update is identified by its path before the edit, even when afterPath differs.
     */
    @Override
    public String getIdentifyingPath() {
        return beforePath;
    }

    /**
     * The path of the source file after the edit.
     *
     * @see SourceFile#getSourcePath()
     */
    private final String afterPath;

    /**
     * The index of the source file after the edit within the page's source files.
     */
    private final Integer afterIndex;

    /**
     * Looks up the edited file by position in the page's after sources, so afterIndex must be
     * non-null (it is unboxed for get) and within that list. JsonIgnore keeps the resolved file
     * out of the serialized form, which stores only the index.
     */
    @Override
    @JsonIgnore
    public SourceFile getAfter() {
        return (SourceFile) page.getAfterSources().get(afterIndex);
    }

    /**
     * Sets all seven final fields, including lstGroup, lstIndex and invisible, which are declared
     * at the end of the class.
     */
    public UpdateEdit(UUID beforeId, String beforePath, String afterPath, Integer afterIndex,
                      String lstGroup, int lstIndex, boolean invisible) {
        this.beforeId = beforeId;
        this.beforePath = beforePath;
        this.afterPath = afterPath;
        this.afterIndex = afterIndex;
        this.lstGroup = lstGroup;
        this.lstIndex = lstIndex;
        this.invisible = invisible;
    }

    @Override
    public ModerneLargeSourceSet$Edit withAfterIndex(Integer afterIndex) {
        // Returns this when the index is the same reference; otherwise returns a copy that keeps
        // every other field.
        return this.afterIndex == afterIndex ? this : new UpdateEdit(beforeId, beforePath, afterPath, afterIndex, lstGroup, lstIndex, invisible);
    }

    @Override
    public String getBeforePath() {
        return beforePath;
    }

    @Override
    public String getLstGroup() {
        return lstGroup;
    }

    @Override
    public int getLstIndex() {
        return lstIndex;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public String toString() {
        return "ModerneLargeSourceSet.Edit.Update(beforeId=" + beforeId + ", beforePath=" + getBeforePath() +
                ", afterPath=" + afterPath + ", afterIndex=" + afterIndex + ", lstGroup=" + getLstGroup() +
                ", lstIndex=" + getLstIndex() + ", invisible=" + isInvisible() + ")";
    }

    /**
     * Compares field by field, treating two nulls as equal; the instanceof test excludes other
     * edit kinds even when they hold the same values.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof UpdateEdit)) {
            return false;
        }
        UpdateEdit other = (UpdateEdit) o;
        if (getLstIndex() != other.getLstIndex()) {
            return false;
        }
        if (isInvisible() != other.isInvisible()) {
            return false;
        }
        if (afterIndex == null ? other.afterIndex != null : !afterIndex.equals(other.afterIndex)) {
            return false;
        }
        if (beforeId == null ? other.beforeId != null : !beforeId.equals(other.beforeId)) {
            return false;
        }
        String thisBeforePath = getBeforePath();
        String otherBeforePath = other.getBeforePath();
        if (thisBeforePath == null ? otherBeforePath != null : !thisBeforePath.equals(otherBeforePath)) {
            return false;
        }
        if (afterPath == null ? other.afterPath != null : !afterPath.equals(other.afterPath)) {
            return false;
        }
        String thisLstGroup = getLstGroup();
        String otherLstGroup = other.getLstGroup();
        if (thisLstGroup == null ? otherLstGroup != null : !thisLstGroup.equals(otherLstGroup)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from 59 + lstIndex, then for each further field multiplies by 59 and adds 79 or
        // 97 for true or false, or 43 for null. Example: lstIndex 0 and invisible false give 59,
        // then 59*59+97 = 3578. It uses the same fields as equals, so equal edits hash alike.
        int result = 59 + getLstIndex();
        result = result * 59 + (isInvisible() ? 79 : 97);
        result = result * 59 + (afterIndex == null ? 43 : afterIndex.hashCode());
        result = result * 59 + (beforeId == null ? 43 : beforeId.hashCode());
        String thisBeforePath = getBeforePath();
        result = result * 59 + (thisBeforePath == null ? 43 : thisBeforePath.hashCode());
        result = result * 59 + (afterPath == null ? 43 : afterPath.hashCode());
        String thisLstGroup = getLstGroup();
        result = result * 59 + (thisLstGroup == null ? 43 : thisLstGroup.hashCode());
        return result;
    }

    /**
     * The LST group of this edit.
     */
    private final String lstGroup;

    /**
     * The LST index of this edit.
     */
    private final int lstIndex;

    /**
     * Whether this edit is invisible.
     */
    private final boolean invisible;
}
