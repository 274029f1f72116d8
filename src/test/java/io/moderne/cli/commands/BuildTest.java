/*
 * Runs the build, publish, config and clean commands end to end against real git repositories made
 * in a temporary folder. It then opens the LST jars they write and reads each source file back
 * with the tree serializer to check its printed text. Each test moves user.home into its own
 * folder and resets the cached configuration directory, so config, logs and output stay with that
 * test. Local bare repositories serve as origins, and stub tenant and artifact servers on free
 * ports take downloads and publishes. The last tests call the build steps directly to check which
 * files a partition lets each step build.
 */
package io.moderne.cli.commands;

import static io.moderne.cli.commands.ListRepositoriesTest.git;
import static io.moderne.cli.commands.ListRepositoriesTest.repo;
import static io.moderne.cli.commands.ListRepositoriesTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.moderne.cli.ActivityLog;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.ext.MavenBuildStep;
import io.moderne.cli.build.step.resource.ResourceBuildStep;
import io.moderne.cli.commands.build.Build;
import io.moderne.cli.commands.config.Config;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.config.Tenant;
import io.moderne.serialization.TreeSerializer;
import io.moderne.stubs.ArtifactRepositoryServer;
import io.moderne.stubs.TenantServer;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dorlerio.SourceFile;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.polyglot.NoopProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * mod build, publish and clean, and the LST jars they make, through the commands as the program
 * joins them.
 */
class BuildTest {

    /** The machine's local Maven repository, read before each test moves user.home. */
    private static final Path MAVEN_REPOSITORY = Path.of(System.getProperty("user.home"), ".m2", "repository");

    /**
     * JUnit gives each test a fresh folder, and every repository, origin, home and store in the
     * test lives under it.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void home() throws Exception {
        // The commands write their configuration and Maven settings under this moved home, not the
        // real one.
        System.setProperty("user.home", Files.createDirectories(dir.resolve("home")).toString());
        // The configuration directory is fixed for the JVM once read: each test gets its own.
        java.lang.reflect.Field root = io.moderne.cli.config.ConfigurationDirectory.class.getDeclaredField("rootDir");
        root.setAccessible(true);
        // Clearing the static field makes the next read compute the directory again from the new
        // user.home.
        root.set(null, null);
    }

    /**
     * A repository of text, YAML, JSON, XML and properties files, pushed to a local bare origin
     * that git rewrites https://git.example.com/ to.
     */
    private Path resources(String name) throws Exception {
        // The origin sits under origins/acme/name.git, so the insteadOf rewrite maps the remote's
        // path acme/name.git onto this folder.
        Path origin = dir.resolve("origins/acme/" + name + ".git");
        Files.createDirectories(origin);
        git(origin, "init", "-q", "--bare");
        Path repo = repo(dir.resolve("work"), name, "https://git.example.com/acme/" + name + ".git");
        // After the rewrite, the push below goes to the local origin and needs no network.
        git(repo, "config", "url." + dir.resolve("origins") + "/.insteadOf", "https://git.example.com/");
        Files.writeString(Files.createDirectories(repo.resolve("config")).resolve("application.yml"), "server:\n  port: 8080\n");
        Files.writeString(repo.resolve("config/settings.xml"), "<settings><name>" + name + "</name></settings>\n");
        Files.writeString(repo.resolve("config/app.properties"), "a=1\nb=two\n");
        Files.writeString(repo.resolve("package.json"), "{\"name\": \"" + name + "\"}\n");
        Files.writeString(repo.resolve("notes.txt"), "hello\n");
        git(repo, "add", ".");
        // The user name and email are given per command, so the commit works with no git identity
        // in the moved home.
        git(repo, "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "-q", "-m", "files");
        // After the push, the commit is also in the origin, on branch main, the branch the tenant
        // data later names.
        git(repo, "push", "-q", "origin", "main");
        return repo;
    }

    private static List<Path> jars(Path repo) throws Exception {
        // Builds write into .moderne/build, one folder per build id. The walk finds every LST jar
        // there, and sorting by path puts the earliest build id first.
        try (Stream<Path> walk = Files.walk(repo.resolve(".moderne/build"))) {
            return walk.filter(p -> p.getFileName().toString().endsWith("-ast.jar")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * The source files in an LST jar by path, each printed back, read with the program's serializer.
     */
    private static Map<String, String> read(Path jar) throws Exception {
        // A TreeMap keeps the paths sorted, so a failed assertion prints the files in order.
        Map<String, String> files = new TreeMap<>();
        TreeSerializer serializer = TreeSerializer.builder().build();
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            for (JarEntry entry : Collections.list(jarFile.entries())) {
                // Only .lst entries hold trees. manifest.csv and any other entries are skipped.
                if (entry.getName().endsWith(".lst")) {
                    for (SourceFile sourceFile : serializer.read(jarFile.getInputStream(entry))) {
                        // Each file is keyed by its source path and stored as its full printed
                        // text.
                        files.put(sourceFile.getSourcePath().toString(), sourceFile.printAll());
                    }
                }
            }
        }
        return files;
    }

    private static int freePort() throws Exception {
        // Binding to port 0 makes the system pick a free port, which is released when the socket
        // closes so a stub server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void buildsEachFileIntoTheLstJarAndRecordsTheBuild() throws Exception {
        Path repo = resources("app");
        // Folders git ignores, through .gitignore and through .git/info/exclude, as .moderne is.
        Files.writeString(Files.createDirectories(repo.resolve("generated/sub")).resolve("out.txt"), "made\n");
        Files.writeString(repo.resolve(".gitignore"), "generated/\n");
        Files.writeString(Files.createDirectories(repo.resolve("scratch")).resolve("note.txt"), "mine\n");
        // Appending keeps whatever git init already wrote to the exclude file.
        Files.writeString(repo.resolve(".git/info/exclude"), "scratch\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // The work folder holds every repository this test made, which here is only app.
        run(new Build(), 0, dir.resolve("work").toString());
        // Build ids order by their second: the second build finds the first one's jar, manifests and log.
        Thread.sleep(1000);

        String out = run(new Build(), 0, dir.resolve("work").toString());

        // A repository with no Maven project is built by the resource step alone.
        assertTrue(out.contains("> Step 1 - build resources") && out.contains("Built LSTs for 1 repository"), out);
        List<Path> jars = jars(repo);
        assertEquals(1, jars.size(), jars.toString());
        Map<String, String> files = read(jars.get(0));
        // The ignored generated and scratch files are missing from the set, while .gitignore
        // itself is built as a plain file.
        assertEquals(Set.of(".gitignore", "README.md", "config/app.properties", "config/application.yml", "config/settings.xml",
                "notes.txt", "package.json"), files.keySet());
        // Each file prints back exactly as it was written, so its text survives the LST round
        // trip.
        assertEquals("server:\n  port: 8080\n", files.get("config/application.yml"), files.toString());
        assertEquals("a=1\nb=two\n", files.get("config/app.properties"));
        assertEquals("<settings><name>app</name></settings>\n", files.get("config/settings.xml"));
        assertEquals("{\"name\": \"app\"}\n", files.get("package.json"));
        assertEquals("hello\n", files.get("notes.txt"));
        assertEquals("# app\n", files.get("README.md"));

        List<ActivityLog.Build> builds = new ActivityLog().last();
        assertEquals(ActivityLog.Outcome.Success, builds.get(0).getOutcome());
        assertEquals("acme/app", builds.get(0).getRepositoryPath());
        // The log records the folder holding the jar as the build's directory.
        assertEquals(jars.get(0).getParent(), builds.get(0).getBuildDir());

        String dryRun = run(new Build(), 0, dir.resolve("work").toString(), "--dry-run");
        // A dry run plans the steps but counts no repository as built.
        assertTrue(dryRun.contains("> Step 1 - build resources") && dryRun.contains("Built LSTs for 0 repositories"), dryRun);
        // The jar list is unchanged, so the dry run wrote no new jar.
        assertEquals(jars, jars(repo));
        // after(null) gives every logged build. Two means the dry run logged none.
        assertEquals(2, new ActivityLog().after(null).size());
    }

    @Test
    void buildsAMavenProjectThroughMvnAndTheLstPlugin() throws Exception {
        Path repo = resources("svc");
        Files.writeString(repo.resolve("pom.xml"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>" +
                "<groupId>acme</groupId><artifactId>svc</artifactId><version>1</version></project>\n");
        Files.writeString(Files.createDirectories(repo.resolve("src/main/java/acme")).resolve("Svc.java"), "package acme;\n\nclass Svc {\n}\n");
        // mvn and the program share the machine's local Maven repository, where the plugin is installed
        Path settings = Files.writeString(dir.resolve("settings.xml"), "<settings><localRepository>" + MAVEN_REPOSITORY + "</localRepository></settings>");
        // This sets the program's Maven settings file, which the later mvn run uses.
        run(new Config(), 0, "maven", "settings", "edit", settings.toString());

        // --no-download stops the build from looking for an LST to download.
        String out = run(new Build(), 0, repo.toString(), "--no-download");

        // A pom.xml at the root makes the Maven step the first step.
        assertTrue(out.contains("> Step 1 - build with Maven") && out.contains("Built LSTs for 1 repository"), out);
        Path jar = jars(repo).get(0);
        assertEquals("package acme;\n\nclass Svc {\n}\n", read(jar).get("src/main/java/acme/Svc.java"));
        // Resource files end up in the same jar as the Java source.
        assertEquals("a=1\nb=two\n", read(jar).get("config/app.properties"));
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            // The manifest row names the source path, its tree type J.CompilationUnit and
            // modmaven.
            assertTrue(new String(jarFile.getInputStream(jarFile.getEntry("manifest.csv")).readAllBytes())
                    .contains(",src/main/java/acme/Svc.java,J.CompilationUnit,modmaven,"));
        }
    }

    @Test
    void downloadsTheLstTheTenantOffersForTheCommit() throws Exception {
        Path repo = resources("app");
        run(new Build(), 0, repo.toString());
        // The first build's jar is copied out as the LST the tenant will offer. Its distinct file
        // name tells it apart from built jars.
        Path offered = Files.copy(jars(repo).get(0), dir.resolve("offered-ast.jar"));
        int port = freePort();
        // The tenant data holds one token and one organization, whose app repository on main has
        // the copied jar as its only LST.
        Path data = Files.writeString(dir.resolve("tenant.json"), "{\"tokens\": [{\"token\": \"t0k3n\"}], " +
                "\"organizations\": [{\"id\": \"acme\", \"name\": \"ACME\", \"repositories\": [" +
                "{\"origin\": \"git.example.com\", \"path\": \"acme/app\", \"branch\": \"main\", \"dir\": \"" + repo + "\", " +
                "\"lsts\": [{\"files\": [\"" + offered + "\"]}]}]}]}");
        TenantServer.main(new String[]{Integer.toString(port), data.toString()});
        // The tenant is reached on the stub's port with the bearer token listed in the data.
        ConfigKeys.TENANT.set(new Tenant(URI.create("http://localhost:" + port).toURL(),
                URI.create("http://127.0.0.1:" + port).toURL(), "Bearer t0k3n", false));

        // Build ids order by their second: the download must come a second after the first build,
        // which it cleans.
        Thread.sleep(1000);
        // With a tenant offering an LST for the commit, the build downloads it.
        String out = run(new Build(), 0, repo.toString());

        assertTrue(out.contains("Downloaded LST") && out.contains("downloaded 1 LST"), out);
        Path downloaded = jars(repo).stream().filter(p -> p.getFileName().toString().equals("offered-ast.jar")).findFirst().orElseThrow();
        // A downloaded jar gets a download.properties file beside it.
        assertTrue(Files.exists(downloaded.resolveSibling("download.properties")));
        // The activity log records this build's outcome as Downloaded.
        assertEquals(ActivityLog.Outcome.Downloaded, new ActivityLog().last().get(0).getOutcome());

        // With --no-download the same repository is built locally and nothing is fetched.
        String noDownload = run(new Build(), 0, repo.toString(), "--no-download");
        assertTrue(noDownload.contains("Built LSTs for 1 repository") && !noDownload.contains("Downloaded LST"), noDownload);
    }

    @Test
    void publishesTheNewestBuiltLstOnceToTheConfiguredArtifactStore() throws Exception {
        Path repo = resources("app");
        run(new Build(), 0, repo.toString());

        // Publishing with no artifact store configured fails with exit code -1.
        String unconfigured = run(new Publish(), -1, repo.toString());
        assertTrue(unconfigured.contains("No artifact store is configured"), unconfigured);

        int port = freePort();
        Path store = dir.resolve("store");
        // The stub store saves uploads under the store folder.
        ArtifactRepositoryServer.main(new String[]{Integer.toString(port), store.toString()});
        // This points the artifact store at the stub, with --user and --password as its
        // credentials.
        run(new Config(), 0, "artifacts", "edit", "http://127.0.0.1:" + port + "/", "--user=u", "--password=p");

        String first = run(new Publish(), 0, repo.toString());
        assertTrue(first.contains("Published 1 LST"), first);
        Path jar = jars(repo).get(0);
        // The build folder's name is the version, so for version V the file is
        // acme/app/V/app-V-ast.jar.
        String version = jar.getParent().getFileName().toString();
        Path published = store.resolve("acme/app/" + version + "/app-" + version + "-ast.jar");
        assertTrue(Files.exists(published), first);
        // Equal sizes check that the whole jar arrived.
        assertEquals(Files.size(jar), Files.size(published));

        String second = run(new Publish(), 0, repo.toString());
        // A second publish of the same build uploads nothing and counts the jar as up to date.
        assertTrue(second.contains("already published") && second.contains("Skipped 1 up to date LST"), second);
    }

    @Test
    void cleanKeepsTheNewestBuildsAndRuns() throws Exception {
        Path repo = resources("app");
        run(new Build(), 0, repo.toString());
        Path build = jars(repo).get(0).getParent();
        // Two older build folders, named with earlier timestamps, each get a copy of the jar.
        for (String older : List.of("20200101000000-aaaaa", "20210101000000-bbbbb")) {
            Path copy = Files.createDirectories(build.resolveSibling(older));
            Files.copy(jars(repo).get(0), copy.resolve("app-" + older + "-ast.jar"));
        }
        // Three run folders with ids in ascending order.
        for (String run : List.of("20200101000000-r1", "20210101000000-r2", "20220101000000-r3")) {
            Files.createDirectories(repo.resolve(".moderne/run").resolve(run));
        }

        String builds = run(new Clean(), 0, "builds", repo.toString(), "--keep", "2");
        // With three builds and a keep of 2, only the oldest folder is removed.
        assertTrue(builds.contains("Cleaned 1 folders") && builds.contains("kept latest 2"), builds);
        try (Stream<Path> left = Files.list(repo.resolve(".moderne/build"))) {
            // What remains is the middle folder and the real build, whose id sorts after both.
            assertEquals(List.of("20210101000000-bbbbb", build.getFileName().toString()),
                    left.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
        }

        // Keeping one run leaves only the newest id.
        run(new Clean(), 0, "runs", repo.toString(), "--keep", "1");
        try (Stream<Path> left = Files.list(repo.resolve(".moderne/run"))) {
            assertEquals(List.of("20220101000000-r3"), left.map(p -> p.getFileName().toString()).collect(Collectors.toList()));
        }
    }

    // --- the rules these rest on

    @Test
    void theMavenStepClaimsAMavenProjectAndTheResourceStepTheRest() throws Exception {
        Path maven = resources("svc");
        Files.writeString(maven.resolve("pom.xml"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>" +
                "<groupId>acme</groupId><artifactId>svc</artifactId><version>1</version></project>\n");
        Path plain = resources("app");

        // A dry run lists both steps for the Maven repository, Maven first.
        String mavenPlan = run(new Build(), 0, maven.toString(), "--dry-run");
        assertTrue(mavenPlan.contains("> Step 1 - build with Maven") && mavenPlan.contains("> Step 2 - build resources"), mavenPlan);
        String plainPlan = run(new Build(), 0, plain.toString(), "--dry-run");
        // The plain repository gets the resource step only.
        assertTrue(plainPlan.contains("> Step 1 - build resources") && !plainPlan.contains("build with Maven"), plainPlan);
    }

    @Test
    void aFailedStepIsReportedAndTheOtherRepositoriesStillBuild() throws Exception {
        Path maven = resources("svc");
        // The POM names a parent that no repository has.
        Files.writeString(maven.resolve("pom.xml"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>" +
                "<parent><groupId>acme</groupId><artifactId>missing</artifactId><version>1</version></parent>" +
                "<artifactId>svc</artifactId></project>\n");
        Path plain = resources("app");

        // The Maven step runs the machine's mvn, which cannot resolve the parent POM.
        String out = run(new Build(), -2, dir.resolve("work").toString(), "--no-download");

        // The build exits with -2 yet still builds app, and reports the Maven repository as a
        // build error.
        assertTrue(out.contains("Failed to build an LST") && out.contains("Built LSTs for 1 repository, 1 repository had build errors"), out);
        assertEquals(1, jars(plain).size());
        // The failed repository gets no jar.
        assertTrue(jars(maven).isEmpty());
        // A failed build still leaves its folder, with build.log holding the build's failure.
        assertTrue(Files.readString(Files.list(maven.resolve(".moderne/build")).findFirst().get().resolve("build.log"))
                .contains("BUILD FAILED"));
    }

    @Test
    void theResourceStepBuildsOnlyTheFilesThePartitionIncludes() throws Exception {
        Path repo = resources("app");
        Repository repository = new Repository(repo, GitProvenance.fromProjectDirectory(repo, null));
        Path buildDir = Files.createDirectories(repo.resolve(".moderne/build/partition"));
        ResourceBuildStep step = new ResourceBuildStep(new FileInclusion("config/**"));
        try (RemoteProgressBarReceiver progress = new RemoteProgressBarReceiver(new NoopProgressBar())) {
            // The job is made with just this step and run directly, without the Build command. The
            // step builds into its own numbered folder.
            BuildJob job = new BuildJob(repository, buildDir, List.of(step), false, dir.resolve("maven.cache"), progress);
            step.build(job, Files.createDirectories(buildDir.resolve("1-resourcebuildstep")), progress);

            List<String> paths = new ArrayList<>();
            job.getManifestPaths().forEach(p -> paths.add(p.toString()));
            Collections.sort(paths);
            // Only the three config files are built. notes.txt, package.json and README.md are
            // left out.
            assertEquals(List.of("config/app.properties", "config/application.yml", "config/settings.xml"), paths);
        }
    }

    @Test
    void theMavenStepLeavesAProjectThePartitionExcludes() throws Exception {
        Path repo = resources("app");
        Files.writeString(Files.createDirectories(repo.resolve("svc")).resolve("pom.xml"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">" +
                "<modelVersion>4.0.0</modelVersion><groupId>acme</groupId><artifactId>svc</artifactId><version>1</version></project>\n");
        Repository repository = new Repository(repo, GitProvenance.fromProjectDirectory(repo, null));
        MavenBuildStep step = new MavenBuildStep(false, new FileInclusion("config/**"));
        try (RemoteProgressBarReceiver progress = new RemoteProgressBarReceiver(new NoopProgressBar())) {
            BuildJob job = new BuildJob(repository, repo.resolve(".moderne/build/partition"), List.of(step), false, dir.resolve("maven.cache"), progress);
            // With no project inside the partition, the Maven step reports that it has no work.
            assertFalse(step.hasWork(job));
        }
    }
}
