package io.moderne.gradle;

import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.TaskAction;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.gradle.RewriteExtension;
import org.dorlerio.java.JavaParser;
import org.dorlerio.marker.LstProvenance;

/**
 * The moderneLst task of one project: parses the Java sources of each of its source sets, against
 * the source set's compile classpath, and writes them as LST fragments (with their manifest) into
 * the project's directory below the moderne.lstOutputDirectory the CLI gives. The CLI builds the
 * project's other files in its own resource step and packs all fragments into the LST jar.
 */
public class ModerneLstTask extends DefaultTask {
    private String cliVersion;
    private String astWriteVersion;
    private ScheduledMetricsWriter metricsWriter;
    private RewriteExtension extension;
    /**
     * The engine's jars bundled with the plugin; the engine stand-in is on the plugin's own
     * classpath, so parsing uses that.
     */
    private List<URL> classpath = new ArrayList<>();

    public ModerneLstTask setCliVersion(String cliVersion) {
        this.cliVersion = cliVersion;
        return this;
    }

    public ModerneLstTask setAstWriteVersion(String astWriteVersion) {
        this.astWriteVersion = astWriteVersion;
        return this;
    }

    public ModerneLstTask setMetricsWriter(ScheduledMetricsWriter metricsWriter) {
        this.metricsWriter = metricsWriter;
        return this;
    }

    public ModerneLstTask setExtension(RewriteExtension extension) {
        this.extension = extension;
        return this;
    }

    public void setClasspath(List<URL> classpath) {
        this.classpath = classpath;
    }

    @Internal
    public List<URL> getClasspath() {
        return classpath;
    }

    /**
     * The root project writes to moderne.lstOutputDirectory itself, a subproject ":a:b" to its
     * a/b directory below it.
     */
    @OutputDirectory
    public File getOutputDir() {
        Project project = getProject();
        File root = project.getRootProject().file(project.getRootProject().property("moderne.lstOutputDirectory"));
        String path = project.getPath().replaceFirst("^:", "").replace(':', File.separatorChar);
        return path.isEmpty() ? root : new File(root, path);
    }

    @TaskAction
    public void buildLst() {
        Project project = getProject();
        Path rootDir = project.getRootDir().toPath();
        Path outputDir = getOutputDir().toPath();
        try {
            Files.createDirectories(outputDir);
            JavaPluginConvention java = project.getConvention().findPlugin(JavaPluginConvention.class);
            if (java == null) {
                return;
            }
            for (SourceSet sourceSet : java.getSourceSets()) {
                List<Path> sources = sourceSet.getAllJava().getFiles().stream()
                        .map(File::toPath)
                        .collect(Collectors.toList());
                if (sources.isEmpty()) {
                    continue;
                }
                List<Path> compileClasspath = sourceSet.getCompileClasspath().getFiles().stream()
                        .map(File::toPath)
                        .collect(Collectors.toList());
                Stream<SourceFile> parsed = JavaParser.fromJavaVersion()
                        .classpath(compileClasspath)
                        .build()
                        .parse(sources, rootDir, new InMemoryExecutionContext());
                new LstJarFileFragmentWriter(cliVersion, astWriteVersion, LstProvenance.Type.Gradle)
                        .write(new Autodetections(parsed).enableAll(), rootDir, outputDir);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
