// Stand-in for the outside engine's Maven plugin (`modmaven`, goal `compileLst`), which no registry serves. The
// descriptor is META-INF/maven/plugin.xml beside it; MavenLocalInstaller installs the plugin into the local Maven
// repository and the Maven build step runs the goal with the machine's real `mvn`.
package io.moderne.stubs.maven;

import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.java.JavaParser;
import org.dorlerio.marker.LstProvenance;

/**
 * The compileLst goal of one module: parses the Java sources of its main and test source roots and
 * writes them as LST fragments (with their manifest) into moderne.lstOutputDirectory, through the
 * program's own LST writer. The CLI builds the module's other files in its own resource step.
 */
public class CompileLstMojo extends AbstractMojo {
    private File executionRoot;
    private File lstOutputDirectory;
    private List<String> compileSourceRoots;
    private List<String> testCompileSourceRoots;

    @Override
    public void execute() throws MojoExecutionException {
        Path rootDir = executionRoot.toPath();
        List<Path> sources = new ArrayList<>();
        try {
            for (String root : Stream.concat(compileSourceRoots.stream(), testCompileSourceRoots.stream()).collect(Collectors.toList())) {
                if (Files.isDirectory(Path.of(root))) {
                    try (Stream<Path> files = Files.walk(Path.of(root))) {
                        files.filter(p -> p.toString().endsWith(".java")).forEach(sources::add);
                    }
                }
            }
            Files.createDirectories(lstOutputDirectory.toPath());
            new LstJarFileFragmentWriter(System.getenv("MODERNE_CLI"), System.getenv("MODERNE_AST_WRITE_VERSION"), LstProvenance.Type.Maven)
                    .write(new Autodetections(JavaParser.fromJavaVersion().build()
                                    .parse(sources, rootDir, new InMemoryExecutionContext())).enableAll(),
                            rootDir, lstOutputDirectory.toPath());
        } catch (IOException e) {
            throw new MojoExecutionException("Unable to write the LST of " + rootDir, e);
        }
    }
}
