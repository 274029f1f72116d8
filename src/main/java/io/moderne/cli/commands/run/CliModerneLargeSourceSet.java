package io.moderne.cli.commands.run;

import io.moderne.serialization.v3.V3Reader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.InMemoryLargeSourceSet;
import org.dorlerio.polyglot.NoopProgressBar;
import org.dorlerio.polyglot.ProgressBar;

/**
 * The source set a recipe runs over, loaded from a V3 LST store.
 */
public class CliModerneLargeSourceSet extends InMemoryLargeSourceSet {

    private CliModerneLargeSourceSet(List<SourceFile> sourceFiles) {
        super(sourceFiles);
    }

    /**
     * The run's edits are kept in memory, so nothing of the source set is written to the run
     * directory.
     */
    public static Builder of(Path storeDir, Path runDir) {
        return new Builder(storeDir);
    }

    public static class Builder {
        private final Path storeDir;
        private ProgressBar progressBar = new NoopProgressBar();
        private @Nullable Set<String> filePaths;
        private int sourceFileCount;

        private Builder(Path storeDir) {
            this.storeDir = storeDir;
        }

        /**
         * Steps once for each source file loaded.
         */
        public Builder progressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
            return this;
        }

        /**
         * Only these repository-relative paths (forward slashes) take part; all files when null.
         */
        public Builder filePaths(@Nullable Set<String> filePaths) {
            this.filePaths = filePaths;
            return this;
        }

        /**
         * The number of source files the store is known to hold, used to size the list.
         */
        public Builder sourceFileCount(int sourceFileCount) {
            this.sourceFileCount = sourceFileCount;
            return this;
        }

        public CliModerneLargeSourceSet build() throws IOException {
            List<SourceFile> sourceFiles = new ArrayList<>(Math.max(sourceFileCount, 0));
            for (SourceFile sourceFile : new V3Reader().iterate(storeDir)) {
                if (filePaths == null || filePaths.contains(sourceFile.getSourcePath().toString().replace('\\', '/'))) {
                    sourceFiles.add(sourceFile);
                }
                progressBar.step();
            }
            return new CliModerneLargeSourceSet(sourceFiles);
        }
    }
}
