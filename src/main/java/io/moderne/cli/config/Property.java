/*
 * Base for a typed setting stored in YAML configuration files, where each subclass implements load
 * and save for a single file. Reads without a repository use only the global file. Reads with one
 * try the repository's .moderne/moderne-uncommitted.yml, then its .moderne/moderne.yml, then the
 * global file, and finally getDefault. Writes go either to the global file or to one of the two
 * repository files, and every repository file access first runs maybeMigrate.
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
        return "# WARNING: Manual edits may be overwritten or cause unexpected behavior, " +
               "settings should be managed via `" + CommandName.get() + " config *`.\n";
    }

    @Nullable
    public T get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        return get(repositorySpec == null ? null : repositorySpec.getMaterialized().getDirectory());
    }

    @Nullable
    public T get(@Nullable RepositoryDirectory repository) {
        // A local value wins over the global one; when neither exists, the default applies.
        final T value = repository == null ?
                get() :
                Optional.ofNullable(getLocal(repository)).orElseGet(this::get);
        return value == null ? getDefault() : value;
    }

    @Nullable
    public T get() {
        T value = load(getGlobalConfig());
        return value == null ? getDefault() : value;
    }

    @Nullable
    public T getLocal(RepositoryDirectory repository) {
        // The uncommitted file takes precedence over the saved one.
        return Optional.ofNullable(getLocalTransient(repository))
                .orElseGet(() -> getLocalSaved(repository));
    }

    @Nullable
    public T getLocalTransient(RepositoryDirectory repository) {
        Path repoDotModerne = repository.getRootDir().resolve(".moderne");
        return load(maybeMigrate(
                repoDotModerne.resolve("moderne-uncommitted.yml"),
                repository.getRootDir()
        ));
    }

    @Nullable
    public T getLocalSaved(RepositoryDirectory repository) {
        return load(maybeMigrate(
                repository.getRootDir().resolve(".moderne").resolve("moderne.yml"),
                repository.getRootDir()
        ));
    }

    /**
     * Subclasses override this to supply a value when no file has one; null means there is no
     * default.
     */
    public @Nullable T getDefault() {
        return null;
    }

    public Path getGlobalConfig() {
        return ConfigurationDirectory.getRootDir().resolve("moderne.yml");
    }

    @Nullable
    protected abstract T load(Path configFile);

    public void set(@Nullable T value) {
        save(value, getGlobalConfig());
    }

    /**
     * A save of true picks moderne.yml, which git can track; false picks the uncommitted file.
     */
    public void setLocal(@Nullable T value, Path repository, boolean save) {
        Path repoDotModerne = repository.resolve(".moderne");
        save(value, save ?
                maybeMigrate(repoDotModerne.resolve("moderne.yml"), repository) :
                maybeMigrate(repoDotModerne.resolve("moderne-uncommitted.yml"), repository)
        );
    }

    protected abstract void save(@Nullable T value, Path configFile);

    static Path maybeMigrate(Path yamlFile, @Nullable Path repository) {
        // For a git repository, the exclude rules are rewritten so that everything under .moderne
        // is ignored except moderne.yml. The given path is returned unchanged, and an IOException
        // surfaces as an unchecked exception.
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
        // The parent directory is created when missing. If that fails, an IOException is thrown.
        Files.createDirectories(path.getParent());
        // Block style with an indicator indent of 2 writes nested maps and lists on separate
        // lines, with list dashes indented under their key.
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        options.setIndentWithIndicator(true);
        options.setIndicatorIndent(2);
        // The warning comment line is put at the top of every file written.
        String yamlContent = configWarningComment() + new Yaml(options).dump(yaml);
        Files.write(path, yamlContent.getBytes());
    }
}
