package io.moderne.cli;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.ext.BazelBuildStep;
import io.moderne.cli.build.step.ext.DotNetBuildStep;
import io.moderne.cli.build.step.ext.ExternalBuildTool;
import io.moderne.cli.build.step.ext.ExternalBuildToolStep;
import io.moderne.cli.build.step.ext.GradleBuildStep;
import io.moderne.cli.build.step.ext.MavenBuildStep;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.serialization.LstFormatVersion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Value;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.marker.GitProvenance;

/**
 * One LST of a repository (or of one of its partitions): the jar in {@code .moderne/build/<buildId>}
 * that {@code mod build} made or downloaded, and what its scm.properties records (read through
 * {@link LstJarFile}).
 * <p>
 * The jar holds the output of each build step under the step's directory name (the .lst files,
 * their .styles and project.properties), and at its root the manifest.csv of every source file
 * with its checksum and scm.properties.
 */
public class Build2 {
    private static final String PUBLISH_PROPERTIES = "publish.properties";
    private static final String DOWNLOAD_PROPERTIES = "download.properties";

    @Getter
    private final LstJarFile lstJarFile;

    private Build2(LstJarFile lstJarFile) {
        this.lstJarFile = lstJarFile;
    }

    /**
     * Packs what the job's steps wrote into buildDir into the LST jar of this build, in buildDir.
     *
     * @param buildTime how long building took; kept as the time a later download of this LST saves
     * @throws BuildLoadException when the steps produced no LST file, or the jar cannot be written
     */
    public static Build2 create(BuildJob job, Path buildDir, Path buildLog, Duration buildTime) {
        try {
            List<Path> stepFiles;
            try (Stream<Path> walk = Files.walk(buildDir)) {
                stepFiles = walk.filter(Files::isRegularFile)
                        .filter(f -> !f.getParent().equals(buildDir))
                        .filter(f -> {
                            String name = f.getFileName().toString();
                            return name.endsWith(".lst") || name.endsWith(".styles") || name.equals("project.properties");
                        })
                        .sorted()
                        .collect(Collectors.toList());
            }
            if (stepFiles.stream().noneMatch(f -> f.getFileName().toString().endsWith(".lst"))) {
                throw new IllegalStateException("The build steps wrote no LST files to " + buildDir);
            }

            Repository repository = job.getRepository();
            Path rootDir = repository.getRootDir();
            Path manifest = buildDir.resolve("manifest.csv");
            long lineCount = writeManifest(job, rootDir, manifest);

            long weight = 0;
            for (Path f : stepFiles) {
                if (f.getFileName().toString().equals("project.properties")) {
                    weight += Long.parseLong(loadProperties(f).getProperty("weight", "0"));
                }
            }

            String path = repository.getRepositoryPath().replace('!', '-');
            int slash = path.lastIndexOf('/');
            String artifactId = path.substring(slash + 1);
            String groupId = slash < 0 ? artifactId : path.substring(0, slash).replace('/', '.');
            // The build id names the build's directory; a partition builds into a directory of
            // its own below it.
            String version = (repository.getPartitionName() == null ? buildDir : buildDir.getParent()).getFileName().toString();

            GitProvenance git = repository.getGitProvenance();
            Properties scm = new Properties();
            scm.setProperty("groupId", groupId);
            scm.setProperty("artifactId", artifactId);
            scm.setProperty("version", version);
            putIfNotNull(scm, "cloneUrl", git.getOrigin());
            putIfNotNull(scm, "origin", git.getRepositoryOrigin());
            putIfNotNull(scm, "branch", git.getBranch());
            putIfNotNull(scm, "change", git.getChange());
            scm.setProperty("committers", String.join(",", committers(rootDir)));
            scm.setProperty("lineCount", Long.toString(lineCount));
            scm.setProperty("created", Long.toString(System.currentTimeMillis()));
            scm.setProperty("createTimeMs", Long.toString(buildTime.toMillis()));
            scm.setProperty("weight", Long.toString(Math.min(weight, Integer.MAX_VALUE)));
            scm.setProperty("sourceFileCount", Integer.toString(job.getManifestEntries().size()));
            scm.setProperty("dependencyResolutionTime", "0");
            scm.setProperty("lstFormatVersion", LstFormatVersion.V2.toString());
            describeBuildTool(job, rootDir, buildLog, scm);

            Path jar = buildDir.resolve(artifactId + "-" + version + "-ast.jar");
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
                out.putNextEntry(new JarEntry("scm.properties"));
                scm.store(out, null);
                out.closeEntry();
                out.putNextEntry(new JarEntry("manifest.csv"));
                Files.copy(manifest, out);
                out.closeEntry();
                for (Path f : stepFiles) {
                    out.putNextEntry(new JarEntry(buildDir.relativize(f).toString().replace('\\', '/')));
                    Files.copy(f, out);
                    out.closeEntry();
                }
            }
            return load(jar);
        } catch (BuildLoadException e) {
            throw e;
        } catch (Exception e) {
            throw new BuildLoadException(buildDir, e);
        }
    }

    /**
     * @throws BuildLoadException when the jar is not an LST jar or cannot be read
     */
    public static Build2 load(Path jar) {
        try {
            return new Build2(LstJarFile.load(jar));
        } catch (LstJarFile.CorruptedLstException e) {
            throw new BuildLoadException(jar, e.getCause() == null ? e : e.getCause());
        }
    }

    /**
     * One row a source file, in the order the steps' manifests list them: index, path relative to
     * the repository, source file type, build tool, its version, the MD5 of the file, its lines.
     *
     * @return the lines of all the files
     */
    private static long writeManifest(BuildJob job, Path rootDir, Path manifest) throws IOException, NoSuchAlgorithmException {
        DigestUtils digest = new DigestUtils(MessageDigest.getInstance("MD5"));
        long lineCount = 0;
        int index = 0;
        try (BufferedWriter w = Files.newBufferedWriter(manifest)) {
            w.write("index,path,sourceFileType,buildTool,buildToolVersion,checksum,lineCount\n");
            for (Manifest.Entry entry : job.getManifestEntries()) {
                Path source = rootDir.resolve(entry.getPath());
                String checksum = "";
                int lines = 0;
                if (Files.isRegularFile(source)) {
                    checksum = digest.digestAsHex(source.toFile());
                    lines = countLines(source);
                }
                lineCount += lines;
                w.write(String.join(",", Integer.toString(index++), csv(entry.getPath().toString()),
                        csv(entry.getSourceFileType()), csv(entry.getBuildTool()), csv(entry.getBuildToolVersion()),
                        checksum, Integer.toString(lines)));
                w.write('\n');
            }
        }
        return lineCount;
    }

    private static int countLines(Path source) throws IOException {
        int lines = 0;
        try (BufferedReader reader = Files.newBufferedReader(source, java.nio.charset.StandardCharsets.ISO_8859_1)) {
            while (reader.readLine() != null) {
                lines++;
            }
        }
        return lines;
    }

    private static String csv(String value) {
        if (!value.contains(",") && !value.contains("\"")) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    /**
     * The e-mail addresses of the authors of the commits of the last 90 days.
     */
    private static Set<String> committers(Path rootDir) {
        Set<String> committers = new LinkedHashSet<>();
        long since = Instant.now().minus(90, ChronoUnit.DAYS).getEpochSecond();
        try (Git git = Git.open(rootDir.toFile())) {
            for (RevCommit commit : git.log().call()) {
                if (commit.getCommitTime() < since) {
                    break;
                }
                committers.add(commit.getAuthorIdent().getEmailAddress());
            }
        } catch (IOException | GitAPIException e) {
            // a repository without commits has no committers
        }
        return committers;
    }

    /**
     * The build tool, its directory and the Java version of the first build tool step that found
     * a tool; none for a repository that only the resource step built.
     */
    private static void describeBuildTool(BuildJob job, Path rootDir, Path buildLog, Properties scm) {
        for (BuildStep step : job.getSteps()) {
            if (step instanceof ExternalBuildToolStep) {
                List<? extends ExternalBuildTool> tools = ((ExternalBuildToolStep<?>) step).getTools();
                if (tools != null && !tools.isEmpty()) {
                    putIfNotNull(scm, "buildTool", step instanceof MavenBuildStep ? "maven" :
                            step instanceof GradleBuildStep ? "gradle" :
                                    step instanceof BazelBuildStep ? "bazel" :
                                            step instanceof DotNetBuildStep ? "dotnet" : null);
                    scm.setProperty("buildToolDir", rootDir.relativize(tools.get(0).getBuildDir()).toString());
                    try {
                        JavaRuntime javaRuntime = step.getJavaRuntime(job, buildLog);
                        if (javaRuntime != null) {
                            scm.setProperty("javaVersion", Integer.toString(javaRuntime.getMajorVersion()));
                        }
                    } catch (RuntimeException e) {
                        // no Java runtime could be told for this build
                    }
                    return;
                }
            }
        }
    }

    private static void putIfNotNull(Properties properties, String key, @Nullable String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    private static Properties loadProperties(Path propertiesFile) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(propertiesFile)) {
            properties.load(in);
        }
        return properties;
    }

    public Path getJar() {
        return lstJarFile.getLocation();
    }

    public Path getLstPath() {
        return lstJarFile.getLocation();
    }

    public String getName() {
        return lstJarFile.getArtifactId();
    }

    public String getVersion() {
        return lstJarFile.getVersion();
    }

    public int getWeight() {
        return lstJarFile.getWeight();
    }

    /**
     * When the LST was built, in milliseconds since the epoch.
     */
    public long getBuildTime() {
        return lstJarFile.getCreated();
    }

    /**
     * How long building the LST took, which using it instead of building again saves.
     */
    public long getTimeSavingsMillis() {
        return lstJarFile.getCreatedTimeMs();
    }

    public long getLinesOfCode() {
        return lstJarFile.getLineCount();
    }

    public List<String> getContributors() {
        return lstJarFile.getCommitters().stream().filter(c -> !c.isEmpty()).collect(Collectors.toList());
    }

    public @Nullable String javaVersion() {
        return lstJarFile.getJavaVersion() == null ? null : lstJarFile.getJavaVersion().toString();
    }

    public @Nullable String buildTool() {
        return lstJarFile.getBuildTool();
    }

    public @Nullable Path buildToolDir() {
        return lstJarFile.getBuildToolDir();
    }

    /**
     * Downloaded from Moderne rather than built here.
     */
    public boolean isDownloaded() {
        return Files.exists(getJar().resolveSibling(DOWNLOAD_PROPERTIES));
    }

    /**
     * Every source file the LST holds is unchanged, and no file has come since.
     */
    public boolean isUpToDate() {
        try {
            return lstJarFile.upToDate();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts the jar into the artifact repository in Maven layout,
     * {@code group/artifact/version/artifact-version-ast.jar}, unless this LST was published
     * before; publish.properties next to the jar records where it went.
     */
    public PublishResult publish(ArtifactRepository target) {
        URI published = lstJarFile.getPublishedUri();
        if (published != null) {
            return new PublishResult(true, published);
        }

        String location = lstJarFile.getGroupId().replace('.', '/') + "/" + lstJarFile.getArtifactId() + "/" +
                          lstJarFile.getVersion() + "/" + lstJarFile.getArtifactId() + "-" + lstJarFile.getVersion() + "-ast.jar";
        URI uri = URI.create(HttpUtils.urlWithPath(target.getUrl(), location));
        try (CloseableHttpClient client = HttpUtils.artifactRepositoryHttpClient(target)) {
            HttpPut put = new HttpPut(uri);
            put.setEntity(new FileEntity(getJar().toFile(), ContentType.APPLICATION_OCTET_STREAM));
            int status = client.execute(put, response -> response.getCode());
            if (status < 200 || status >= 300) {
                throw new CommandException("Received a HTTP " + status + " while publishing the LST to " + uri);
            }
        } catch (IOException e) {
            throw new CommandException("Unable to publish the LST to " + uri, e);
        }

        Properties properties = new Properties();
        properties.setProperty("remoteUri", uri.toString());
        properties.setProperty("published", Instant.now().toString());
        try (OutputStream out = Files.newOutputStream(getJar().resolveSibling(PUBLISH_PROPERTIES))) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new PublishResult(false, uri);
    }

    @Value
    public static class PublishResult {
        boolean alreadyPublished;
        URI location;
    }

    /**
     * An LST jar that could not be made or read.
     */
    public static class BuildLoadException extends RuntimeException {
        @Getter
        private final Path path;

        public BuildLoadException(Path path, Throwable cause) {
            super("Unable to load the LST " + path + ": " + cause.getMessage(), cause);
            this.path = path;
        }

        /**
         * The failure as the repository's error, with how to make the LST again.
         */
        public CommandException forRepository(Repository repository) {
            return CommandException.builder("Error loading LST " + Links.link(path, repository.getRootDir()) + " of " + repository.toAnsi())
                    .suggest(Ansi.ansi().a("Use ").bold().a("mod build ").a(repository.getRootDir()).a(" --no-download").boldOff().a(" to rebuild the LST").toString())
                    .cause(getCause())
                    .showCause(true)
                    .build();
        }
    }
}
