/*
 * Base for one setting kept in moderne.yml files: subclasses supply load and save against a given
 * file, and this class chooses the file. Reads try the repository's uncommitted file, then its
 * committed file, then the global file under ConfigurationDirectory, and finally getDefault.
 * Writes go to the global file or to one chosen repository file. Every access to a repository file
 * first updates that repository's git exclude entries, and writeYaml is the shared way to emit a
 * file with a warning header.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandName;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.utils.GitInfoExclude;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class Property<T> {

    private static String configWarningComment() {
        return "# WARNING: Manual edits may be overwritten or cause unexpected behavior, settings should be managed via `" + CommandName.get() + " config *`.\n";
    }

    public @Nullable T get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        // A spec with no materialized partition is treated like no repository, so only the global
        // value and the default apply.
        RepositoryDirectory.Partition materialized = repositorySpec == null ? null : repositorySpec.getMaterialized();
        return get(materialized == null ? null : materialized.getDirectory());
    }

    public @Nullable T get(@Nullable RepositoryDirectory repository) {
        // For example, a value in moderne-uncommitted.yml wins over moderne.yml, which wins over
        // the global file; if every file gives null, getDefault is used.
        T value = repository == null
                ? get()
                : Optional.ofNullable(getLocal(repository)).orElseGet(this::get);
        return value == null ? getDefault() : value;
    }

    public @Nullable T get() {
        T value = load(getGlobalConfig());
        return value == null ? getDefault() : value;
    }

    public @Nullable T getLocal(RepositoryDirectory repository) {
        return Optional.ofNullable(getLocalTransient(repository)).orElseGet(() -> getLocalSaved(repository));
    }

    public @Nullable T getLocalTransient(RepositoryDirectory repository) {
        Path repoDotModerne = repository.getRootDir().resolve(".moderne");
        return load(maybeMigrate(repoDotModerne.resolve("moderne-uncommitted.yml"), repository.getRootDir()));
    }

    public @Nullable T getLocalSaved(RepositoryDirectory repository) {
        return load(maybeMigrate(repository.getRootDir().resolve(".moderne").resolve("moderne.yml"), repository.getRootDir()));
    }

    public @Nullable T getDefault() {
        return null;
    }

    public Path getGlobalConfig() {
        return ConfigurationDirectory.getRootDir().resolve("moderne.yml");
    }

    protected abstract @Nullable T load(Path configFile);

    public void set(@Nullable T value) {
        save(value, getGlobalConfig());
    }

    public void setLocal(@Nullable T value, Path repository, boolean save) {
        Path repoDotModerne = repository.resolve(".moderne");
        save(value, save ? maybeMigrate(repoDotModerne.resolve("moderne.yml"), repository) :
                maybeMigrate(repoDotModerne.resolve("moderne-uncommitted.yml"), repository));
    }

    protected abstract void save(@Nullable T value, Path configFile);

    static Path maybeMigrate(Path yamlFile, @Nullable Path repository) {
        if (repository != null && RepositoryDirectory.isGitRepository(repository)) {
            try {
                GitInfoExclude gitInfoExclude = new GitInfoExclude(repository);
                gitInfoExclude.remove(".moderne/");
                gitInfoExclude.add(".moderne/*", "!.moderne/moderne.yml");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return yamlFile;
    }

    /**
     * The file's previous content is replaced entirely by the warning header followed by the
     * dumped yaml object.
     */
    public static void writeYaml(Path path, Object yaml) throws IOException {
        // If the parent directory is missing and cannot be created, an IOException is thrown.
        Files.createDirectories(path.getParent());
        DumperOptions options = new DumperOptions();
        // Block style with indicator indent 2 writes nested maps and list items as indented lines
        // rather than inline braces or brackets.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        options.setIndentWithIndicator(true);
        options.setIndicatorIndent(2);
        String yamlContent = configWarningComment() + new Yaml(options).dump(yaml);
        Files.write(path, yamlContent.getBytes());
    }
}
