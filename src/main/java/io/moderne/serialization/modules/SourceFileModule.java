package io.moderne.serialization.modules;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.dorlerio.Tree;
import org.dorlerio.marker.Marker;

/**
 * Source files, the trees in them and their markers are read back as the classes they were written
 * as: each carries its class name in an "@c" property.
 */
public final class SourceFileModule extends SimpleModule {
    public SourceFileModule() {
        setMixInAnnotation(Tree.class, Typed.class);
        setMixInAnnotation(Marker.class, Typed.class);
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@c")
    private interface Typed {
    }
}
