package io.moderne.cli.config;

import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildPartition;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Value;
import lombok.experimental.Accessors;

import org.jspecify.annotations.Nullable;

/**
 * The settings a build, a recipe run and the HTTP set-up read, each one a key of {@link ConfigKeys}
 * in the global configuration file, so what a `mod config` command edits is what is read here.
 */
@Getter
@Accessors(fluent = true)
public final class BuildPartitionConfig {
    private static final BuildPartitionConfig INSTANCE = new BuildPartitionConfig();

    private final ConfigLookup<Tenant> tenant = ConfigLookup.of(ConfigKeys.TENANT);
    private final ConfigLookup<String> licenseKey = ConfigLookup.of(ConfigKeys.LICENSE_KEY);

    private final ConfigLookup<HttpProxy> httpProxy = ConfigLookup.of(ConfigKeys.HTTP_PROXY);
    private final ConfigLookup<Path> truststorePath = ConfigLookup.of(ConfigKeys.TRUST_STORE);
    private final ConfigLookup<String> truststorePassword = ConfigLookup.of(ConfigKeys.TRUST_STORE_PASSWORD);

    private final ConfigLookup<Path> mavenSettings = ConfigLookup.of(ConfigKeys.MAVEN_SETTINGS);
    /**
     * The Gradle step installs its plugin into the local repository that the Maven settings name.
     */
    private final ConfigLookup<Path> mavenLocalRepository = mavenSettings;
    private final ConfigLookup<List<String>> mavenArgs = ConfigLookup.of(ConfigKeys.MAVEN_ARGUMENTS);
    private final ConfigLookup<List<String>> gradleArguments = ConfigLookup.of(ConfigKeys.GRADLE_ARGUMENTS);
    private final ConfigLookup<String> gradleRootDirectory = ConfigLookup.of(ConfigKeys.GRADLE_ROOT);
    private final ConfigLookup<String> bazelExecutable = ConfigLookup.of(ConfigKeys.BAZEL_EXECUTABLE);
    private final ConfigLookup<String> bazelSetting = bazelExecutable;
    private final ConfigLookup<List<String>> bazelStartupOptions = ConfigLookup.of(ConfigKeys.BAZEL_ARGUMENTS);
    private final ConfigLookup<String> dotnetVersion = ConfigLookup.of(ConfigKeys.DOTNET_VERSION);
    private final ConfigLookup<List<Path>> dotnetInstallations = ConfigLookup.of(ConfigKeys.DOTNET_INSTALLATIONS);
    private final ConfigLookup<String> selectedJdk = ConfigLookup.of(ConfigKeys.SELECTED_JDK);
    private final ConfigLookup<List<Path>> jdkPaths = ConfigLookup.of(ConfigKeys.JDK_LOCATIONS);

    private final ConfigLookup<Duration> buildTimeout = ConfigLookup.of(ConfigKeys.BUILD_TIMEOUT);
    private final ConfigLookup<Duration> bazelTimeout = ConfigLookup.of(ConfigKeys.BAZEL_TIMEOUT);
    private final ConfigLookup<Duration> dotnetTimeout = ConfigLookup.of(ConfigKeys.DOTNET_TIMEOUT);
    private final ConfigLookup<Duration> modJavaTimeout = ConfigLookup.of(ConfigKeys.RUN_TIMEOUT);

    private final ConfigLookup<Boolean> noMavenCentral = ConfigLookup.of(ArtifactStore.NO_MAVEN_CENTRAL);
    private final ConfigLookup<Boolean> runFlag = ConfigLookup.of(ArtifactStore.INLINE_DIFF);

    private final ConfigLookup<List<ScmRemoteConfig>> scmRemoteConfigs = ConfigLookup.of(ConfigKeys.SCM_REMOTES);
    private final ConfigLookup<List<String>> gitLabRemotes = ConfigLookup.of(ConfigKeys.GITLAB_REMOTES);
    private final ConfigLookup<List<String>> bitbucketRemotes = ConfigLookup.of(ConfigKeys.BITBUCKET_REMOTES);

    public static BuildPartitionConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The extra JVM arguments of a build tool or mod-java process: the configured JVM options, the
     * debug agent when a port is given, then the configured trust store as javax.net.ssl system
     * properties.
     */
    public List<String> jvmOptions(@Nullable JavaRuntime targetRuntime, @Nullable Repository repository, @Nullable Integer jvmDebugPort) {
        List<String> arguments = new ArrayList<>();
        List<String> configured = ConfigLookup.of(ConfigKeys.JVM_OPTIONS).get(repository);
        if (configured != null) {
            arguments.addAll(configured);
        }
        if (jvmDebugPort != null) {
            arguments.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:" + jvmDebugPort);
        }
        Path trustStore = ConfigKeys.TRUST_STORE.get();
        if (trustStore != null) {
            arguments.add("-Djavax.net.ssl.trustStore=" + trustStore);
        }
        for (StringProperty property : Arrays.asList(ConfigKeys.TRUST_STORE_PASSWORD, ConfigKeys.TRUST_STORE_PROVIDER, ConfigKeys.TRUST_STORE_TYPE)) {
            String value = property.get();
            if (value != null) {
                arguments.add("-D" + property.getPropertyName() + "=" + value);
            }
        }
        return arguments;
    }

    /**
     * No partitions are configured: a repository is one unnamed partition built by the default
     * pipeline.
     */
    public PartitionFinder getPartitionFinder() {
        return repository -> Collections.singletonList(new BuildPartition(null, BuildStep.defaultBuildPipeline()));
    }

    public ModerneConfig getModerneConfig() {
        return new ModerneConfig();
    }

    /**
     * Clones try the first protocol and fall back on the second; SSH then HTTPS unless configured.
     */
    public Git getGit() {
        List<GitProtocol> protocols = ConfigKeys.CLONE_PROTOCOLS.get();
        return new Git(protocols == null || protocols.isEmpty() ? Arrays.asList(GitProtocol.SSH, GitProtocol.HTTPS) : protocols);
    }

    public interface PartitionFinder {
        @Nullable
        List<BuildPartition> findPartitions(Repository repository);
    }

    @Value
    @Accessors(fluent = false)
    public static class Git {
        List<GitProtocol> protocols;
    }
}
