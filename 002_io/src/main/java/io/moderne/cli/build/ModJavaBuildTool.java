/*
 * Declares a build tool that produces LSTs by running a recipe executor on the project; it applies
 * only when suitable Gradle, Groovy or Jenkinsfile scripts are present.
 */
package io.moderne.cli.build;

import io.moderne.cli.ui.Icons;
import io.moderne.cli.RecipeExecutor;
import io.moderne.cli.Repository;
import io.moderne.cli.toolchain.BuildToolDescriptor;
import io.moderne.cli.toolchain.JavaVersionRange;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.polyglot.OmniParser;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

public final class ModJavaBuildTool extends BuildTool {
    @Override
    public final String getDescription() {
        return "build with mod-java";
    }

    @Override
    public final List<BuildToolDescriptor> getBuildTools(@Nullable Repository repo) {
        // Returns the same single descriptor, Java 8 through 21, whatever repository is passed,
        // including null.
        return Collections.singletonList(new BuildToolDescriptor("mod-java", JavaVersionRange.between(8, 21)));
    }

    @Override
    public final boolean isApplicable(BuildContext ctx) {
        // Files are matched with BuildScriptParser under the project directory, honouring the
        // context's exclusions; the tool applies when ModJavaBuildFilter accepts at least one of
        // them.
        return !new ModJavaBuildFilter()
                .accepted(OmniParser.builder(new BuildScriptParser())
                        .exclusions(ctx.exclusions())
                        .build(), ctx.projectDir())
                .isEmpty();
    }

    @Override
    public final void runBuild(BuildContext ctx, Path outputDir, RemoteProgressBarReceiver pb) {
        if (ctx.debugPort() != null) {
            // Shown only when a debug port is set, before the build starts.
            pb.intermediateResult(Icons.INFO + " Waiting for remote debugger to attach to port " + ctx.debugPort());
        }

        // The executor reports progress through the bar's port; the Java home is resolved from the
        // preferred one with no extra candidates, and buildLst writes its results to outputDir.
        RecipeExecutor.builder(ctx.projectDir(), ctx.logFile(), pb.getPort())
                .jvmOptions(ctx.jvmOptions())
                .javaHome(JavaHomes.resolve(Collections.emptyList(), pb, ctx.preferredJavaHome()))
                .build()
                .buildLst(ctx.buildArguments(), outputDir);
    }

    /**
     * Only matches Gradle, Groovy and Jenkinsfile scripts; it never parses anything.
     */
    private static final class BuildScriptParser implements Parser {
        @Override
        public final Stream<SourceFile> parseInputs(Iterable<Input> sources, @Nullable Path relativeTo, ExecutionContext ctx) {
            // Only accept is meant to be used; any parse call fails here.
            throw new UnsupportedOperationException("No parsing will take place.");
        }

        @Override
        public final boolean accept(Path sourcePath) {
            return sourcePath.toString().endsWith(".gradle") || sourcePath.toString().endsWith(".groovy") || sourcePath.toFile().getName().startsWith("Jenkinsfile");
        }

        @Override
        public final Path sourcePathFromSourceText(Path prefix, String sourceCode) {
            // Returns the prefix unchanged, since no source text is ever read.
            return prefix;
        }
    }
}
