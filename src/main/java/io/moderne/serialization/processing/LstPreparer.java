package io.moderne.serialization.processing;

import io.moderne.serialization.JavaTypeVariants;
import io.moderne.serialization.LstFormatVersion;
import io.moderne.serialization.internal.FileListMapper;
import io.moderne.serialization.postprocess.TypeDeepCopier;

import java.util.List;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.tree.J;

/**
 * Readies a batch of source files for writing: the types of the Java files in the batch are
 * copied into one graph of their own, so a batch never writes (or later changes) types that other
 * batches still use. Other files are written as they are.
 */
public final class LstPreparer {
    @Nullable
    private final JavaTypeVariants typeVariants;

    private final LstFormatVersion formatVersion;

    public LstPreparer(@Nullable JavaTypeVariants typeVariants, LstFormatVersion formatVersion) {
        this.typeVariants = typeVariants;
        this.formatVersion = formatVersion;
    }

    public List<SourceFile> toSerializable(List<SourceFile> sourceFiles) {
        TypeDeepCopier copier = new TypeDeepCopier();
        return FileListMapper.mapFiles("Unable to prepare for writing", sourceFiles,
                file -> file instanceof J ? (SourceFile) copier.visit(file, 0) : file);
    }
}
