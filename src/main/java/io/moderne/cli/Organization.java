/*
 * Persists an organization's clone state as a YAML file under the clone directory and rebuilds it
 * from there. save() writes a flat map with the clone options spread into top-level keys, and
 * load2 reads that map back by the same keys. The clone directory itself is never written; it is
 * the directory load2 was called with. recordRepository grows the list of repositories that have
 * no LST, and save must follow for that change to reach the file.
 */
package io.moderne.cli;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.moderne.cli.commands.devcenter.DevCenterConfiguration;
import io.moderne.cli.commands.git.clone.CloneOptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * An organization cloned from Moderne into a directory: its name, how it was cloned, the
 * repositories it has without an LST, and its DevCenter configuration. Kept in
 * .moderne/organization.yml of that directory, so sync, build, run and devcenter find it again.
 */
@Data
@AllArgsConstructor
public class Organization {
    /**
     * The YAML mapper reads the file into plain maps and lists, so load2 rebuilds the typed
     * objects itself.
     */
    private static final ObjectMapper MAPPER = new YAMLMapper();

    private String name;
    private Boolean metadata;
    private CloneOptions cloneOptions;
    /**
     * Must be a mutable list, because recordRepository adds to it; load2 always supplies an
     * ArrayList.
     */
    private List<NoLstRepository> noLstRepositories;
    private @Nullable DevCenterConfiguration devCenterConfiguration;

    /**
     * Null when the directory is not an organization directory. The clone directory is the
     * directory it was loaded from.
     */
    @SuppressWarnings("unchecked")
    public static @Nullable Organization load2(Path directory) {
        Path file = organizationFile(directory);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            // The file is read as an untyped map, so each value is cast to the type save wrote
            // under its key.
            Map<String, Object> stored = MAPPER.readValue(file.toFile(), new TypeReference<Map<String, Object>>() {
            });
            List<NoLstRepository> noLst = new ArrayList<>();
            // A file with no noLstRepositories key yields no entries; a missing name or branch in
            // an entry becomes null.
            for (Map<String, String> r : (List<Map<String, String>>) stored.getOrDefault("noLstRepositories", Collections.emptyList())) {
                noLst.add(new NoLstRepository(r.get("repositoryName"), r.get("branch")));
            }
            // Missing singleBranch or metadata keys become false through Boolean.TRUE.equals
            // rather than failing on null.
            CloneOptions options = new CloneOptions(directory, (Integer) stored.get("limit"), (String) stored.get("filter"),
                    (String) stored.get("depth"), Boolean.TRUE.equals(stored.get("singleBranch")));
            return new Organization((String) stored.get("name"), Boolean.TRUE.equals(stored.get("metadata")), options, noLst,
                    DevCenterConfiguration.fromMap((Map<String, Object>) stored.get("devCenter")));
        } catch (IOException e) {
            throw new CommandException("Unable to read the organization in " + file, e);
        }
    }

    public void save() {
        // The file goes under cloneInto, the same directory load2 takes, so a saved organization
        // loads back from it.
        Path file = organizationFile(cloneOptions.getCloneInto());
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("name", name);
        stored.put("metadata", metadata);
        stored.put("limit", cloneOptions.getLimit());
        stored.put("filter", cloneOptions.getFilter());
        stored.put("depth", cloneOptions.getDepth());
        stored.put("singleBranch", cloneOptions.isSingleBranch());
        List<Map<String, String>> noLst = new ArrayList<>();
        for (NoLstRepository r : noLstRepositories) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("repositoryName", r.getRepositoryName());
            m.put("branch", r.getBranch());
            noLst.add(m);
        }
        stored.put("noLstRepositories", noLst);
        // The devCenter key is left out entirely when there is no configuration, rather than
        // written as null.
        if (devCenterConfiguration != null) {
            stored.put("devCenter", devCenterConfiguration.asMap());
        }
        try {
            // The .moderne directory may not exist yet in a fresh clone directory, so it is
            // created before writing.
            Files.createDirectories(file.getParent());
            MAPPER.writeValue(file.toFile(), stored);
        } catch (IOException e) {
            throw new CommandException("Unable to save the organization in " + file, e);
        }
    }

    /**
     * A repository listed by Moderne that has no LST, so it was not cloned. Recorded once.
     */
    public void recordRepository(String repositoryName, @Nullable String branch) {
        NoLstRepository repository = new NoLstRepository(repositoryName, branch);
        // Equality comes from @Value and compares both the name and the branch, so the same
        // repository with a different branch is recorded a second time.
        if (!noLstRepositories.contains(repository)) {
            noLstRepositories.add(repository);
        }
    }

    private static Path organizationFile(Path directory) {
        return directory.resolve(".moderne").resolve("organization.yml");
    }

    @Value
    public static class NoLstRepository {
        String repositoryName;
        @Nullable
        String branch;
    }
}
