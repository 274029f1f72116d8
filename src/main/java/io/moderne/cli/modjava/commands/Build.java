/*
 * Builds an LST fragment of the project files that no manifest lists. run decodes the inclusion
 * pattern from Base64 and reads the first column of each manifest row as a project-relative path.
 * It then passes those paths to write as exclusions. write parses the files that the OmniParser
 * accepts with its JSON, XML, YAML and properties parsers, and the other included regular files
 * with the QuarkParser, sharing one execution context. It writes all the results through
 * LstJarFileFragmentWriter into the output directory.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.json.JsonParser;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.polyglot.OmniParser;
import org.dorlerio.properties.PropertiesParser;
import org.dorlerio.quark.QuarkParser;
import org.dorlerio.xml.XmlParser;
import org.dorlerio.yaml.YamlParser;

/**
 * Builds the LST fragment of the project files that the build tools' manifests do not already
 * list, among those the inclusion pattern (Base64-encoded, as ShellModJava passes it) admits.
 */
@RequiredArgsConstructor
public class Build extends ModJavaCommand {
    private final Path projectDir;
    /**
     * The inclusion pattern text, Base64-encoded.
     */
    private final String inclusion;
    /**
     * CSV manifests whose listed files are left out of the fragment.
     */
    private final List<Path> manifests;
    private final Path outputDir;

    @Override
    public void run() {
        // Decoded as UTF-8; malformed Base64 makes the decoder throw IllegalArgumentException out
        // of run.
        FileInclusion fileInclusion = new FileInclusion(new String(Base64.getDecoder().decode(inclusion), StandardCharsets.UTF_8));
        List<Path> listed = new ArrayList<>();
        try {
            for (Path manifest : manifests) {
                // The first column of each manifest row is a path relative to the project.
                try (Stream<String> rows = Files.lines(manifest)) {
                    // A quoted first column runs to the next quote, so "a,b.xml",x gives a,b.xml.
                    // An unquoted one ends at the first comma, so pom.xml,maven gives pom.xml.
                    rows.map(row -> row.startsWith("\"") ? row.substring(1, row.indexOf('"', 1)) : row.split(",", 2)[0])
                            .forEach(path -> listed.add(projectDir.resolve(path)));
                }
            }
            log("Building resources of " + projectDir + " not listed by " + manifests.size() + " manifests");
            write(projectDir, fileInclusion, listed, outputDir, LstProvenance.Type.Cli);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Parses the included files that are not excluded and writes them as an LST fragment.
     */
    public static void write(Path projectDir, FileInclusion inclusion, List<Path> exclusions, Path outputDir,
                      LstProvenance.Type provenance) throws IOException {
        // The manifest-listed paths are handed to the parser as exclusions.
        OmniParser parser = OmniParser.builder(new JsonParser(), new XmlParser(), new YamlParser(), new PropertiesParser())
                .exclusions(exclusions)
                .build();
        // Inclusion is tested against paths relative to the project, such as
        // src/main/resources/app.yml.
        List<Path> paths = parser.acceptedPaths(projectDir).stream()
                .filter(p -> inclusion.isIncluded(projectDir.relativize(p)))
                .collect(Collectors.toList());
        List<Path> others = new ArrayList<>();
        try (Stream<Path> files = Files.walk(projectDir)) {
            // Files already in paths or listed by a manifest are skipped here, so the two parsers
            // get disjoint lists. The .git and .moderne directories are left out of the
            // QuarkParser's share.
            files.filter(Files::isRegularFile)
                    .filter(p -> !p.startsWith(projectDir.resolve(".git")) && !p.startsWith(projectDir.resolve(".moderne")))
                    .filter(p -> !paths.contains(p) && !exclusions.contains(p))
                    .filter(p -> inclusion.isIncluded(projectDir.relativize(p)))
                    .forEach(others::add);
        }
        InMemoryExecutionContext ctx = new InMemoryExecutionContext();
        // Both parsers share ctx, and their results form one stream for the writer.
        Stream<SourceFile> parsed = Stream.concat(parser.parse(paths, projectDir, ctx),
                QuarkParser.builder().build().parse(others, projectDir, ctx));
        Files.createDirectories(outputDir);
        // The fragment is stamped with the CLI version, the LST write version and the caller's
        // provenance.
        new LstJarFileFragmentWriter(Versions.getCliVersion(), Versions.getAstWriteVersion(), provenance)
                .write(new Autodetections(parsed).enableResources(), projectDir, outputDir);
    }
}
