/*
 * Parses the files under a build job's root directory and writes them as an LST jar fragment into
 * a target directory. A caller may supply an OmniParser builder. When none is given, each call
 * assembles a default builder from data-format parsers, a plain-text parser for a fixed set of
 * glob masks and a quark parser, with the job's manifest paths excluded. hasWork only asks whether
 * the parser accepts any path. build also splits those paths by BuildFilter and the inclusion
 * rules, parses both groups and streams the result through autodetection into the fragment writer.
 * The progress bar maximum is reset however build exits.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildFilter;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.hcl.HclParser;
import org.dorlerio.json.JsonParser;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.polyglot.OmniParser;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;
import org.dorlerio.properties.PropertiesParser;
import org.dorlerio.protobuf.ProtoParser;
import org.dorlerio.quark.QuarkParser;
import org.dorlerio.text.PlainTextParser;
import org.dorlerio.tree.ParsingExecutionContextView;
import org.dorlerio.xml.XmlParser;
import org.dorlerio.yaml.YamlParser;

/**
 * The purpose of this step is to handle
 * the mechanics of building resource trees that provide
 * a native parse method.
 */
class NativeBuild {
    private final FileInclusion inclusion;
    /**
     * Null means defaultParser is rebuilt from the job on every hasWork and build call.
     */
    private final OmniParser.@Nullable Builder parserBuilder;

    NativeBuild(FileInclusion inclusion) {
        this(null, inclusion);
    }

    NativeBuild(OmniParser.@Nullable Builder parserBuilder, FileInclusion inclusion) {
        this.inclusion = inclusion;
        this.parserBuilder = parserBuilder;
    }

    public boolean hasWork(BuildJob buildJob) {
        // Only the parser's accepted paths are checked here; BuildFilter and the inclusion rules
        // are not applied, so this can return true for a job whose included paths turn out empty
        // in build.
        List<Path> acceptedPaths = (parserBuilder != null ? parserBuilder : defaultParser(buildJob))
                .build()
                .acceptedPaths(buildJob.getRootDir());
        return !acceptedPaths.isEmpty();
    }

    public void build(BuildJob buildJob, Path templateTarget, RemoteProgressBarReceiver buildProgressBar) {
        // onParse passes the parser's reported total to the progress bar as its maximum.
        OmniParser parser = (parserBuilder != null ? parserBuilder : defaultParser(buildJob))
                .onParse(buildProgressBar::setMax)
                .build();

        try {
            Path rootDir = buildJob.getRootDir();
            List<Path> paths = parser.acceptedPaths(rootDir);
            BuildFilter filter = new BuildFilter();
            // The two lists split the parser's paths by BuildFilter, and both keep only paths the
            // inclusion accepts relative to rootDir, so an excluded path lands in neither. For
            // example, with p1 passing the filter and p2 failing it, both included, p1 goes to the
            // chosen parser and p2 to notAcceptedPaths.
            List<Path> acceptedPaths = paths
                    .stream()
                    .filter(filter)
                    .filter(p -> inclusion.isIncluded(rootDir.relativize(p)))
                    .collect(Collectors.toList());
            List<Path> notAcceptedPaths = paths
                    .stream()
                    .filter(filter.negate())
                    .filter(p -> inclusion.isIncluded(rootDir.relativize(p)))
                    .collect(Collectors.toList());

            logCommand(buildJob.getBuildLog(), rootDir);

            ParsingExecutionContextView ctx = ProgressExecutionContext.build(buildProgressBar);
            // Paths rejected by BuildFilter still produce output, parsed by a fresh QuarkParser.
            // Stream.concat is lazy, so parsing happens as the writer consumes the stream.
            Stream<SourceFile> parsed = Stream.concat(
                    parser.parse(acceptedPaths, rootDir, ctx),
                    QuarkParser.builder().build().parse(notAcceptedPaths, rootDir, ctx)
            );

            // The fragment is stamped with the CLI and AST write versions and Cli provenance, and
            // Autodetections wraps the parsed stream with resources enabled before writing.
            new LstJarFileFragmentWriter(Versions.getCliVersion(), Versions.getAstWriteVersion(), LstProvenance.Type.Cli)
                    .write(
                            new Autodetections(parsed)
                                    .enableResources(),
                            rootDir, templateTarget
                    );
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Runs on success and on failure, so the maximum set through onParse does not outlast
            // this build.
            buildProgressBar.setMax(-1);
        }
    }

    /**
     * Built on each call because the plain-text masks are resolved against this job's root
     * directory, and the job's manifest paths are excluded from the combined parser.
     */
    private static OmniParser.Builder defaultParser(BuildJob buildJob) {
        return OmniParser.builder(
                // ast types
                new JsonParser(),
                new XmlParser(),
                new YamlParser(),
                new PropertiesParser(),
                new ProtoParser(),
                HclParser.builder().build(),

                // listed file types treated as plain text
                PlainTextParser.builder().plainTextMasks(buildJob.getRootDir(), Arrays.asList(
                        "**/*.adoc",
                        "**/*.bash",
                        "**/*.bat",
                        "**/*.cmd",
                        "**/CODEOWNERS",
                        "**/Dockerfile",
                        "**/*.editorconfig",
                        "**/*.ex",
                        "**/*.feature",
                        "**/.gitattributes",
                        "**/.*ignore",
                        "**/*.htm*",
                        "**/gradlew",
                        "**/*.graphqls",
                        "**/*.groovy",
                        "**/JVMARGS",
                        "**/*.j2",
                        "**/*.java",
                        "**/.java-version",
                        "**/Jenkinsfile",
                        "**/*.jsp",
                        "**/*.kt",
                        "**/*.ksh",
                        "**/*.kts",
                        "**/LICENSE",
                        "**/*.md",
                        "**/*.MD",
                        "**/META-INF/services/**",
                        "**/META-INF/spring/**",
                        "**/META-INF/spring.factories",
                        "**/*.md",
                        "**/*.mf",
                        "**/mvnw",
                        "**/*.sh",
                        "**/*.sql",
                        "**/*.svg",
                        "**/*.txt",

                        "**/*.c", "**/*.C", "**/*.cc", "**/*.cpp", "**/*.cs", "**/*.cxx",
                        "**/*.h", "**/*.hpp", "**/*.ii", "**/*.m", "**/*.mm", "**/*.dart",
                        "**/*.plist", "**/*.storyboard", "**/*.swift", "**/*.go", "**/*.py",
                        "**/*.rs", "**/*.css", "**/*.js", "**/*.jsx", "**/*.mjs", "**/*.cjs",
                        "**/*.php", "**/*.ts", "**/*.tsx", "**/*.mts", "**/*.cts", "**/.*rc",
                        "**/yarn.lock", "**/*.fs", "**/*.props", "**/*.sln", "**/*.targets",
                        "**/*.tt"
                )).build(),

                // any remaining files become quarks
                QuarkParser.builder().build()
        ).exclusions(buildJob.getManifestPaths());
    }

    /**
     * Records a pseudo-command named NativeBuild in the build log, using both version values as
     * environment entries, a name qualified by this package, and rootDir as the working directory.
     */
    private void logCommand(Path buildLog, Path rootDir) {
        Map<String, String> env = new HashMap<>();
        env.put("MODERNE_CLI", Versions.getCliVersion());
        env.put("MODERNE_AST_WRITE_VERSION", Versions.getAstWriteVersion());

        String command = "NativeBuild";
        LogUtils.logCommand(buildLog, command, env, getClass().getPackage().getName() + "." + command, rootDir);
    }
}
