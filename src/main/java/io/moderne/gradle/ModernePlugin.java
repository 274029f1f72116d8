/*
 * Sets up a Gradle build so that the root project reports progress to a local CLI over a port and
 * periodically writes metrics to a file. Every project then gets a moderneLst task that depends on
 * its Java compile tasks and publishes its output as a consumable "lstElements" artifact. A single
 * progress bar, metrics writer and extension are created in apply and shared by all project
 * configurations. The bar and writer are closed together when the build finishes. Jars listed in a
 * bundled resource are extracted once into a per-user cache and handed to each task as URLs.
 */
package io.moderne.gradle;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.gradle.BuildAdapter;
import org.gradle.BuildResult;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.attributes.AttributeContainer;
import org.gradle.api.attributes.Bundling;
import org.gradle.api.attributes.Category;
import org.gradle.api.attributes.DocsType;
import org.gradle.api.attributes.Usage;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.plugins.JavaBasePlugin;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.plugins.quality.CheckstyleExtension;
import org.gradle.api.plugins.quality.CheckstylePlugin;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.compile.JavaCompile;
import org.dorlerio.gradle.RewriteExtension;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.polyglot.NoopProgressBar;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarSender;

/**
 * Gradle calls apply for each project the plugin is applied to, but only the root project
 * configures anything, and it configures every project through allprojects.
 */
@SuppressWarnings("unused")
public class ModernePlugin implements Plugin<Project> {
    @SuppressWarnings("NullableProblems")
    public void apply(Project project) {
        //noinspection resource
        ProgressBar progressBarSender;
        // A blank or absent port selects a no-op bar, so later progress calls never need a null
        // check; a non-numeric port makes Integer.parseInt throw and fails apply.
        String rpcPort = System.getenv("MODERNE_CLI_PORT");
        if (StringUtils.isBlank(rpcPort)) {
            progressBarSender = new NoopProgressBar();
        } else {
            progressBarSender = new RemoteProgressBarSender(Integer.parseInt(rpcPort));
        }
        // Non-root projects close the bar before their early return. The root project closes it
        // when the build finishes, after the compile actions registered below have run.
        progressBarSender.setExtraMessage("Gradle is connected.");
        boolean isRootProject = project == project.getRootProject();
        if (!isRootProject) {
            progressBarSender.close();
            return;
        }

        // Gradle's property lookup throws if the property is undefined, and requireNonNull rejects
        // a defined null; project.file resolves a relative value against the root project
        // directory.
        Object lstOutputDirectory = Objects.requireNonNull(project.property("moderne.lstOutputDirectory"));
        ScheduledMetricsWriter metricsWriter = new ScheduledPrometheusMeterRegistryWriter(
                project.file(lstOutputDirectory).toPath().resolve("metrics.txt"),
                CoreMetrics.registry(Tags.of("process", "modgradle", "command", "build"), true));
        // Started before any project is configured so metrics cover the whole build, and stopped
        // only in buildFinished below.
        metricsWriter.start();

        // buildFinished runs for failed builds as well, so the writer and the remote bar are
        // released either way.
        project.getGradle().addBuildListener(new BuildAdapter() {
            @Override
            public void buildFinished(BuildResult result) {
                metricsWriter.close();
                progressBarSender.close();
            }
        });

        RewriteExtension extension = new RewriteExtension(project);
        // allprojects includes the root project itself, so the root also gets a moderneLst task.
        project.allprojects(p -> configureProject(p, extension, progressBarSender, metricsWriter));
    }

    private static void configureProject(Project project, RewriteExtension extension, ProgressBar sender, ScheduledMetricsWriter metricsWriter) {
        TaskContainer tasks = project.getTasks();
        // Read again for each project; a missing variable throws with this message and aborts
        // configuration.
        String moderneCli = Objects.requireNonNull(System.getenv("MODERNE_CLI"), "Environment variable MODERNE_CLI must be set");
        String astWriteVersion = Objects.requireNonNull(System.getenv("MODERNE_AST_WRITE_VERSION"), "Environment variable MODERNE_AST_WRITE_VERSION must be set");
        ModerneLstTask rewriteLstTask = tasks.create("moderneLst", ModerneLstTask.class)
                .setCliVersion(moderneCli)
                .setAstWriteVersion(astWriteVersion)
                .setMetricsWriter(metricsWriter)
                .setExtension(extension);
        // Called once per project; after the first call the jars already exist in the cache, so
        // later calls only rebuild the URL list.
        List<URL> classpath = getClasspath();
        rewriteLstTask.setClasspath(classpath);

        // plugins().all runs for plugins already applied and for any applied later, so the order
        // in which a build applies plugins does not matter.
        project.getPlugins().all(plugin -> {
            if (plugin instanceof CheckstylePlugin) {
                // Propagate the project's checkstyle configuration to Rewrite
                CheckstyleExtension checkstyleExtension = project.getExtensions().getByType(CheckstyleExtension.class);
                extension.setCheckstyleConfigProvider(checkstyleExtension::getConfigFile);
                extension.setCheckstylePropertiesProvider(checkstyleExtension::getConfigProperties);
            }
            if (!(plugin instanceof JavaBasePlugin)) {
                return;
            }
            JavaPluginConvention java = project.getConvention().getPlugin(JavaPluginConvention.class);
            Set<String> sourceDirectories = new HashSet<>();
            // Sorting ranks main as 0, test as 1 and all others as 2, so main claims a shared
            // directory first. For example, if main and test both list src/shared/java, main's
            // compile task stays a dependency and test's compile task is disabled.
            java.getSourceSets().stream()
                    .sorted(Comparator.comparingInt(s -> {
                        if ("main".equals(s.getName())) {
                            return 0;
                        } else if ("test".equals(s.getName())) {
                            return 1;
                        } else {
                            return 2;
                        }
                    }))
                    .forEach(sourceSet -> {
                        for (File sourceDirectory : sourceSet.getAllJava().getSourceDirectories().getFiles()) {
                            Task compileTask = project.getTasks().getByPath(sourceSet.getCompileJavaTaskName());
                            // Set.add returns false for an absolute path an earlier source set
                            // already claimed.
                            if (sourceDirectories.add(sourceDirectory.getAbsolutePath())) {
                                compileTask.doFirst(it -> sender.setExtraMessage(":" + project.getPath() + ":" + it.getName()));
                                rewriteLstTask.dependsOn(compileTask);
                            } else {
                                // for duplicate source directories, compileTask is disabled
                                compileTask.setEnabled(false);
                            }
                        }
                    });

            // progress reporting for task run time
            project.getTasks()
                    .withType(JavaCompile.class, compileTask -> compileTask.doFirst(task -> sender.setExtraMessage(":" + project.getPath() + ":" + compileTask.getName())));
        });

        ObjectFactory objectFactory = project.getObjects();
        // Consumable but not resolvable, so other projects can select this variant by its
        // attributes but this project cannot resolve it.
        Configuration lstElements = project.getConfigurations().create("lstElements", variant -> {
            variant.setVisible(false);
            variant.setDescription("LST fragments for project");
            variant.setCanBeConsumed(true);
            variant.setCanBeResolved(false);

            try {
                AttributeContainer attributes = variant.getAttributes();
                attributes.attribute(Category.CATEGORY_ATTRIBUTE, objectFactory.named(Category.class, Category.DOCUMENTATION));
                attributes.attribute(Usage.USAGE_ATTRIBUTE, objectFactory.named(Usage.class, Usage.JAVA_RUNTIME));
                attributes.attribute(Bundling.BUNDLING_ATTRIBUTE, objectFactory.named(Bundling.class, Bundling.EXTERNAL));
                attributes.attribute(DocsType.DOCS_TYPE_ATTRIBUTE, objectFactory.named(DocsType.class, "lst"));
            } catch (NoClassDefFoundError ignored) {
                // variant attribute classes may be missing on older Gradle versions
            }
        });

        // builtBy makes any consumer that resolves lstElements run moderneLst first, which
        // produces the output directory used as the artifact.
        lstElements.getOutgoing().artifact(rewriteLstTask.getOutputDir(), it -> {
            it.setType("lst");
            it.builtBy(rewriteLstTask);
            it.setExtension("lst");
        });
    }

    private static List<URL> getClasspath() {
        // A null stream is allowed in try-with-resources; it is reported with a clear message by
        // the requireNonNull below.
        try (InputStream rewriteClasspathFile = ModernePlugin.class.getResourceAsStream("/META-INF/moderne/rewrite-classpath.txt")) {
            List<URL> classpathUrls = new ArrayList<>();
            // The cache sits under the user's home directory, so all builds on the machine share
            // the extracted jars.
            java.nio.file.Path classpathCache = Paths.get(System.getProperty("user.home"), ".moderne", "cli", "gradle", "classpath");
            if (!Files.exists(classpathCache)) {
                try {
                    Files.createDirectories(classpathCache);
                } catch (IOException e) {
                    throw new IOException("Unable to create directory " + classpathCache, e);
                }
            }

            String dependencies = StringUtils.readFully(Objects.requireNonNull(rewriteClasspathFile, "Unable to find META-INF/moderne/rewrite-classpath.txt"));
            // \R matches any line break, including \r\n, and trim removes the trailing newline
            // that would otherwise give an empty last entry.
            for (String dep : dependencies.trim().split("\\R")) {
                java.nio.file.Path jarPath = classpathCache.resolve(dep);
                // extract bundled jars that are not yet in the cache directory
                if (!Files.exists(jarPath)) {
                    try (InputStream jarInputStream = ModernePlugin.class.getResourceAsStream("/META-INF/moderne/classpath/" + dep)) {
                        // REPLACE_EXISTING lets the copy succeed if the file appeared after the
                        // existence check; a missing bundled jar throws with its name as the
                        // message.
                        Files.copy(Objects.requireNonNull(jarInputStream, dep), jarPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                classpathUrls.add(jarPath.toUri().toURL());
            }
            return classpathUrls;
        } catch (IOException e) {
            // Wrapped as unchecked so the plugin's configuration fails with the original
            // IOException as the cause.
            throw new UncheckedIOException(e);
        }
    }
}
