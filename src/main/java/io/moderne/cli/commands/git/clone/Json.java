/*
 * Reads a JSON file of repositories into clone requests and passes them to the shared clone
 * routine, after the same existence and organization-context checks as the CSV source. Each
 * entry's keys are lowercased so that matching is case-insensitive. Every entry must then contain
 * both cloneurl and branch, or the whole read fails.
 */
package io.moderne.cli.commands.git.clone;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.CommandException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import picocli.CommandLine;

@CommandLine.Command(name = "json",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "Clones the repositories listed in a JSON file.",
        description = "The JSON file should consist of an array of repositories with the required keys @|bold cloneUrl| and @|bold branch|@ and " +
                "any number of optional keys. The optional keys are @|bold changeset, java, jvmOpts, mavenArgs, gradleArgs, bazelRule|@.")
public class Json extends CloneCommand {

    @CommandLine.Mixin
    CloneOptions cloneOptions;

    @CommandLine.Parameters(index = "1", description = "The path to a JSON file containing repositories to clone.")
    private Path json;

    @CommandLine.Option(names = "--save", description = "Any per repository configuration should be placed in a @|bold .modernecfg|@ which can be committed to source control.", defaultValue = "false")
    boolean save;

    @Override
    public void run() {
        printStep("Reading JSON file");
        if (!Files.exists(json)) {
            throw new CommandException("JSON file " + json + " does not exist");
        }

        checkNoOrganizationContext(cloneOptions.cloneInto);

        List<CloneRepositoryRequest> repositories = readJsonRequests(json);
        spec.commandLine().getOut().printf("JSON file contains %d repositories%n", repositories.size());

        CloneRepositoryRequest.cloneAll(repositories, this, cloneOptions, save, metadataOnly, !metadataOnly);
    }

    private static List<CloneRepositoryRequest> readJsonRequests(Path json) {
        // With this feature, a file holding one object instead of an array is read as a
        // one-element list.
        ObjectMapper mapper = new ObjectMapper()
                .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        try {
            List<CloneRepositoryRequest> requests = new ArrayList<>();
            List<Map<String, String>> repositories = mapper.readValue(json.toFile(),
                    new TypeReference<List<Map<String, String>>>() {
                    }).stream().map(m -> {
                        // Keys that differ only in case collapse into one entry, with a later put
                        // replacing the earlier value.
                        final Map<String, String> lowerCased = new HashMap<>();
                        m.forEach((k, v) -> {
                            lowerCased.put(k.toLowerCase(), v);
                        });
                        return lowerCased;
                    }).collect(Collectors.toList());
            for (Map<String, String> repo : repositories) {
                // Presence is checked by key, so a key mapped to JSON null passes this check and
                // yields a null value.
                if (repo.containsKey("cloneurl") && repo.containsKey("branch")) {
                    // Absent optional keys, such as changeset or java, come back null from get and
                    // are passed on as null.
                    CloneRepositoryRequest request = new CloneRepositoryRequest(
                            repo.get("cloneurl"),
                            null,
                            repo.get("branch"),
                            null,
                            repo.get("changeset"),
                            repo.get("java"),
                            repo.get("jvmopts"),
                            repo.get("mavenargs"),
                            repo.get("gradleargs"));
                    requests.add(request);
                } else {
                    // The first entry lacking either key stops the read, so no requests are
                    // returned even if earlier entries were valid.
                    throw new CommandException("Each repository must contain a 'cloneurl' and 'branch'");
                }
            }
            return requests;
        } catch (IOException e) {
            // Both unreadable files and malformed JSON end up here, since Jackson's parse and
            // mapping errors extend IOException.
            throw new CommandException("Unable to read from JSON", e);
        }
    }
}
