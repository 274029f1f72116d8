package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
public abstract class ModerneLargeSourceSet$Edit {

    transient StoredPage page;

    @JsonProperty("@c")
    public String getJacksonPolymorphicTypeTag() {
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
}
