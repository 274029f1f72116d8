/*
 * Drives `mod git clone` and `mod git sync` through the shared run helper against local bare
 * repositories and a stub tenant server started from a JSON data file. Origins are built by making
 * a working repository under dir/seed and cloning it bare into dir/origins, whose directory is
 * registered so clone targets take each repository's name. The file cases clone from CSV and JSON
 * lists and check their error messages. The platform cases point the tenant configuration at the
 * stub, clone and sync an organization directory, and follow a metadata-only clone through build,
 * status and sync.
 */
package io.moderne.cli.commands;

import static io.moderne.cli.commands.ListRepositoriesTest.git;
import static io.moderne.cli.commands.ListRepositoriesTest.repo;
import static io.moderne.cli.commands.ListRepositoriesTest.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.moderne.cli.commands.git.Git;
import io.moderne.cli.commands.git.GitRemoteParseService;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.config.Tenant;
import io.moderne.stubs.TenantServer;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * `mod git clone csv|json|moderne` and `mod git sync moderne` as Git joins them.
 */
class GitCloneTest {

    @TempDir
    static Path home;

    @TempDir
    Path dir;

    @BeforeAll
    static void home() {
        // Code that reads user.home during these tests sees this temporary directory.
        System.setProperty("user.home", home.toString());
    }

    /**
     * Bare repositories under dir/origins, registered as an origin so each clones to its name.
     */
    Path origin(String name, String branch) throws Exception {
        // The working copy gets a placeholder remote; only its commits matter, since the bare copy
        // made below is what gets cloned.
        Path work = repo(dir.resolve("seed"), name, "unused");
        // Renaming the branch before the bare clone makes the bare repository's HEAD name that
        // branch, which a clone then takes when no branch is given.
        if (!branch.equals("main")) {
            git(work, "branch", "-m", branch);
        }
        Path bare = dir.resolve("origins").resolve(name + ".git");
        git(dir, "clone", "-q", "--bare", work.toString(), bare.toString());
        // Registers the whole origins directory, once per origin made.
        GitRemoteParseService.registerRemote(dir.resolve("origins").toString());
        return bare;
    }

    @Test
    void clonesTheRepositoriesOfACsvFileARowWithNoBranchAtItsDefault() throws Exception {
        Path one = origin("one", "main");
        Path two = origin("two", "trunk");
        // The second row leaves the branch empty, so the second repository is expected to come out
        // on trunk, its origin's default.
        Path csv = Files.writeString(dir.resolve("repos.csv"), "cloneUrl,branch\n" + one + ",main\n" + two + ",\n");

        String out = run(new Git(), 0, "clone", "csv", dir.resolve("target").toString(), csv.toString());

        assertTrue(out.contains("CSV file contains 2 repositories") && out.contains("Cloned 2 repositories"), out);
        assertTrue(Files.exists(dir.resolve("target/one/README.md")), out);
        assertTrue(Files.readString(dir.resolve("target/two/.git/HEAD")).contains("refs/heads/trunk"), out);
    }

    @Test
    void clonesTheRepositoriesOfAJsonFile() throws Exception {
        Path one = origin("one", "main");
        Path json = Files.writeString(dir.resolve("repos.json"), "[{\"cloneUrl\": \"" + one + "\", \"branch\": \"main\"}]");

        String out = run(new Git(), 0, "clone", "json", dir.resolve("target").toString(), json.toString());

        assertTrue(out.contains("Cloned 1 repository") && Files.exists(dir.resolve("target/one/README.md")), out);
    }

    @Test
    void fileMistakesAreAnsweredWithTheirMessages() throws Exception {
        Path json = Files.writeString(dir.resolve("repos.json"), "[{\"cloneUrl\": \"https://github.com/acme/one.git\"}]");
        // Each mistake is expected to fail and print its own message: a JSON entry without a
        // branch, a CSV without a cloneUrl column, and a file that does not exist.
        String noBranch = run(new Git(), -1, "clone", "json", dir.resolve("target").toString(), json.toString());
        assertTrue(noBranch.contains("Each repository must contain a 'cloneurl' and 'branch'"), noBranch);

        Path csv = Files.writeString(dir.resolve("repos.csv"), "url,branch\nx,main\n");
        String noColumn = run(new Git(), -1, "clone", "csv", dir.resolve("target").toString(), csv.toString());
        assertTrue(noColumn.contains("CSV file must contain a column named 'cloneUrl'"), noColumn);

        String missing = run(new Git(), -1, "clone", "csv", dir.resolve("target").toString(), dir.resolve("none.csv").toString());
        assertTrue(missing.contains("does not exist"), missing);
    }

    @Test
    void cloneModerneRecordsTheOrganizationAndItsRepositoriesWithoutLst() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is closed again so the stub
        // server can take it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The stub data holds one token and one organization with a single repository and no LSTs
        // listed.
        Path data = Files.writeString(dir.resolve("tenant.json"), "{\"tokens\": [{\"token\": \"t0k3n\"}], " +
                "\"organizations\": [{\"id\": \"acme\", \"name\": \"ACME\", \"repositories\": [" +
                "{\"origin\": \"git.example.com\", \"path\": \"acme/app\", \"branch\": \"main\"}]}]}");
        TenantServer.main(new String[]{Integer.toString(port), data.toString()});
        // Both URLs address the stub, and the authorization value carries the token from the data.
        ConfigKeys.TENANT.set(new Tenant(URI.create("http://localhost:" + port).toURL(),
                URI.create("http://127.0.0.1:" + port).toURL(), "Bearer t0k3n", false));
        Path target = dir.resolve("acme");

        // The clone is expected to fail because the platform has no LSTs, yet organization.yml
        // must already list the repository.
        String clone = run(new Git(), -1, "clone", "moderne", target.toString(), "acme");
        assertTrue(clone.contains("Moderne has 1 repositories in acme") && clone.contains("No LSTs found in the platform"), clone);
        String saved = Files.readString(target.resolve(".moderne/organization.yml"));
        assertTrue(saved.contains("acme/app"), saved);

        // A second clone into the same directory is refused because it already holds that
        // organization.
        String again = run(new Git(), -1, "clone", "moderne", target.toString(), "acme");
        assertTrue(again.contains("already has an organizations context for"), again);

        String sync = run(new Git(), -1, "sync", "moderne", target.toString());
        assertTrue(sync.contains("Synchronizing organization with Moderne") && sync.contains("No LSTs found in the platform"), sync);

        // A path never cloned as an organization is rejected with its message.
        String notOrg = run(new Git(), -1, "sync", "moderne", dir.resolve("seed").toString());
        assertTrue(notOrg.contains("is not an organization directory"), notOrg);
    }

    @Test
    void metadataOnlyClonesAreSelectedToDownloadSyncAndHydrate() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The seed's remote names a host that cannot be reached; the tenant's dir field points at
        // the bare copy instead.
        Path seed = repo(dir.resolve("seed"), "app", "https://git.invalid/acme/app.git");
        Path bare = dir.resolve("origins/app.git");
        git(dir, "clone", "-q", "--bare", seed.toString(), bare.toString());
        Path offered = dir.resolve("offered-ast.jar");
        // The tenant offers an LST for the tip of main in the bare origin, wherever that moves.
        Path data = Files.writeString(dir.resolve("tenant.json"), "{\"tokens\": [{\"token\": \"t0k3n\"}], " +
                "\"organizations\": [{\"id\": \"acme\", \"repositories\": [{\"origin\": \"git.invalid\", \"path\": \"acme/app\", " +
                "\"branch\": \"main\", \"dir\": \"" + bare + "\", \"lsts\": [{\"files\": [\"" + offered + "\"]}]}]}]}");
        TenantServer.main(new String[]{Integer.toString(port), data.toString()});
        ConfigKeys.TENANT.set(new Tenant(URI.create("http://localhost:" + port).toURL(),
                URI.create("http://127.0.0.1:" + port).toURL(), "Bearer t0k3n", false));
        // Building the seed with --no-download makes a local LST jar, which is copied to the path
        // the tenant offers so the later download gets a real file.
        run(new Mod(), 0, "build", seed.toString(), "--no-download");
        try (Stream<Path> built = Files.walk(seed.resolve(".moderne/build"))) {
            // orElseThrow fails the test if the build made no -ast.jar.
            Files.copy(built.filter(p -> p.toString().endsWith("-ast.jar")).findFirst().orElseThrow(), offered);
        }
        Path target = dir.resolve("org");
        Path app = target.resolve("acme/app");

        // With --metadata the repository folder is written without a .git folder.
        String clone = run(new Mod(), 0, "git", "clone", "moderne", target.toString(), "acme", "--metadata");
        assertTrue(clone.contains("Metadata cloned") && !Files.exists(app.resolve(".git")), clone);

        // Building the organization directory selects the metadata-only repository and downloads
        // the offered LST.
        String build = run(new Mod(), 0, "build", target.toString());
        assertTrue(build.contains("Selected 1 repositories") && build.contains("downloaded 1 LST"), build);

        String status = run(new Mod(), 0, "git", "status", target.toString());
        assertTrue(status.contains("This repository was cloned with metadata only. Git operations require a full clone."), status);

        // A new commit pushed to the bare origin moves main, and moved holds its full hash.
        Files.writeString(seed.resolve("README.md"), "# app, moved\n");
        git(seed, "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "-q", "-am", "moved");
        git(seed, "push", "-q", bare.toString(), "main");
        String moved = GitCommandsTest.out(seed, "rev-parse", "HEAD");
        String sync = run(new Mod(), 0, "git", "sync", "moderne", target.toString(), "--metadata");
        // The message shows the hash cut to its first seven characters, while git.properties
        // records it in full.
        assertTrue(sync.contains("Updating the changeset to " + moved.substring(0, 7)), sync);
        assertTrue(Files.readString(app.resolve(".moderne/git.properties")).contains("changeset=" + moved));

        // Without --metadata the sync clones the repository in full into it; this test's git cannot
        // reach git.invalid, so the clone is tried and fails.
        String full = run(new Mod(), -1, "git", "sync", "moderne", target.toString());
        assertTrue(full.contains("The clone failed") && !full.contains("skipping sync"), full);
    }
}
