/*
 * Base for a named CLI setting that can live in a global moderne.yml under the configuration root,
 * or in a repository's .moderne directory as committed moderne.yml or moderne-uncommitted.yml.
 * Lookups try the uncommitted file, then the committed one, then the global file, then getDefault.
 * Subclasses supply load and save for a single config file, and writeYaml gives them a shared
 * block-style output with a warning header.
 */
package io.moderne.cli.config;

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
    private static final String CONFIG_WARNING_COMMENT = "# WARNING: Manual edits may be overwritten or cause unexpected behavior, settings should be managed via `mod config *`.\n";

    public @Nullable T get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        return get(repositorySpec == null ? null : repositorySpec.getMaterialized().getDirectory());
    }

    public @Nullable T get(@Nullable RepositoryDirectory repository) {
        T value = repository == null ? get() : Optional.ofNullable(getLocal(repository)).orElseGet(this::get);
        return value == null ? getDefault() : value;
    }

    public @Nullable T get() {
        T value = load(getGlobalConfig());
        return value == null ? getDefault() : value;
    }

    public @Nullable T getLocal(RepositoryDirectory repository) {
        // Transient values in moderne-uncommitted.yml override committed moderne.yml for the same
        // repository; neither branch applies getDefault.
        return Optional.ofNullable(getLocalTransient(repository)).orElseGet(() -> getLocalSaved(repository));
    }

    @SuppressWarnings("unused")
    public @Nullable T getLocalTransient(RepositoryDirectory repository) {
        Path repoDotModerne = repository.getRootDir().resolve(".moderne");
        // Every local read passes the file through maybeMigrate, so the git exclude entries are
        // adjusted even when only reading.
        return load(maybeMigrate(repoDotModerne.resolve("moderne-uncommitted.yml"), repository.getRootDir()));
    }

    @SuppressWarnings("unused")
    public @Nullable T getLocalSaved(RepositoryDirectory repository) {
        return load(maybeMigrate(repository.getRootDir().resolve(".moderne").resolve("moderne.yml"), repository.getRootDir()));
    }

    /**
     * Null means no default; subclasses override this to supply one, and the get variants return
     * it when no file has a value.
     */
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

    /**
     * The save flag picks the committed moderne.yml; otherwise the value goes to
     * moderne-uncommitted.yml in the same .moderne directory.
     */
    public void setLocal(@Nullable T value, Path repository, boolean save) {
        Path repoDotModerne = repository.resolve(".moderne");
        save(value, save ?
                maybeMigrate(repoDotModerne.resolve("moderne.yml"), repository) :
                maybeMigrate(repoDotModerne.resolve("moderne-uncommitted.yml"), repository));
    }

    protected abstract void save(@Nullable T value, Path configFile);

    /**
     * In a git repository this swaps a '.moderne/' exclude entry for patterns covering everything
     * under .moderne except moderne.yml, so the committed file can be tracked while the
     * uncommitted one stays out. The given path is returned unchanged, and I/O failures surface as
     * UncheckedIOException.
     */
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

    public static void writeYaml(Path path, Object yaml) throws IOException {
        // Creates missing parent directories first; if that fails, an IOException is thrown.
        Files.createDirectories(path.getParent());
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        options.setIndentWithIndicator(true);
        options.setIndicatorIndent(2);
        // The warning comment becomes the first line of every written file, and the new text
        // replaces the whole file.
        String yamlContent = CONFIG_WARNING_COMMENT + new Yaml(options).dump(yaml);
        Files.write(path, yamlContent.getBytes());
    }
}
