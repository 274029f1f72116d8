package io.moderne.cli.factory.phase;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.factory.FactoryOutput;
import io.moderne.cli.factory.LstBootstrap;
import io.moderne.cli.mcp.TrigramIndexer;
import io.moderne.organizations.Publication;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Seeds LSTs for all repositories in the fleet.
 *
 * <p>Scans each repo for existing LSTs. Classifies each repo:
 * <ul>
 *   <li>{@code reused} — LST already exists in {@code .moderne/mcp/lst/}</li>
 *   <li>{@code seeded} — pre-compiled LST downloaded from the repo's publication</li>
 *   <li>{@code excluded} — no LST available locally and no pre-compiled artifact exists</li>
 * </ul>
 *
 * <p>Downloads are parallelized across up to {@value #DOWNLOAD_THREADS} threads.
 */
public class Phase1LstSeeder {

    private static final int DOWNLOAD_THREADS = 4;

    private final FactoryOutput ui;

    public Phase1LstSeeder(FactoryOutput ui) {
        this.ui = ui;
    }

    /**
     * Per-repo metadata needed for the fleet phases.
     *
     * @param repoSpec repository spec with publication info
     * @param repoDir  local repository directory
     * @param repoRoot filesystem path to the repository root
     * @param id       repository identifier
     */
    public record RepoInfo(
            RepositorySpec<RepositoryDirectory.Partition> repoSpec,
            RepositoryDirectory repoDir,
            Path repoRoot,
            String id
    ) {
    }

    /**
     * Aggregate classification of all repos after LST seeding.
     *
     * @param eligibleRepos repos with a usable LST — both pre-existing and newly downloaded
     * @param seeded        number of repos whose LST was downloaded in this phase
     * @param reused        number of repos that already had an LST
     * @param skipped       number of repos excluded: no pre-compiled LST available or download failed
     */
    public record SeedResult(
            List<RepoInfo> eligibleRepos,
            int seeded,
            int reused,
            int skipped
    ) {
        public final int eligible() {
            return eligibleRepos.size();
        }
    }

    /**
     * Seed LSTs for all repos. Returns only repos with a usable LST.
     *
     * <p>Only fetches: pre-compiled LSTs are downloaded when available, otherwise the repo is excluded.
     */
    public SeedResult seedAll(List<RepoInfo> repos) {
        // Every repo lands in exactly one bucket. Failed downloads are later moved into skipped,
        // so seeded + reused + skipped equals repos.size().
        int seeded = 0;
        int reused = 0;
        int skipped = 0;

        ui.action("Seeding LSTs for " + repos.size() + " repositories");

        List<RepoInfo> cached = new ArrayList<>();
        List<RepoInfo> toDownload = new ArrayList<>();

        for (RepoInfo repo : repos) {
            Path lstDir = repo.repoRoot().resolve(".moderne").resolve("mcp").resolve("lst");
            // Only the presence of meta.bin is checked; its contents are not validated.
            if (Files.exists(lstDir.resolve("meta.bin"))) {
                cached.add(repo);
                reused++;
                continue;
            }
            Publication publication = repo.repoSpec().getPublication();
            // A download is attempted only when the publication has a remote URI. Otherwise the
            // repo is excluded without a network call.
            if (publication != null && publication.getRemoteUri() != null) {
                toDownload.add(repo);
            } else {
                skipped++;
            }
        }

        if (reused > 0) {
            ui.success(reused + " already cached");
        }

        // Parallel download of pre-compiled LSTs
        List<RepoInfo> downloaded = new ArrayList<>();
        if (!toDownload.isEmpty()) {
            ui.detail("Downloading " + toDownload.size() + " pre-compiled LSTs...");
            downloaded = downloadInParallel(toDownload);
            seeded = downloaded.size();
            // Failed covers exceptions, timeouts and a false result from seedIfAvailable.
            int failed = toDownload.size() - seeded;
            if (seeded > 0) {
                ui.success(seeded + " downloaded");
            }
            if (failed > 0) {
                ui.warning(failed + " download failed (excluded)");
                skipped += failed;
            }
        }

        if (skipped > 0) {
            ui.detail(skipped + " excluded (no pre-compiled LST available)");
        }

        // Build combined list
        List<RepoInfo> eligible = new ArrayList<>(cached.size() + downloaded.size());
        eligible.addAll(cached);
        eligible.addAll(downloaded);

        // Runs after downloads so freshly seeded repos are indexed too.
        buildSearchIndexes(eligible);

        return new SeedResult(eligible, seeded, reused, skipped);
    }

    /**
     * Download pre-compiled LSTs in parallel using a bounded thread pool.
     * Returns only the repos that were successfully downloaded.
     */
    private List<RepoInfo> downloadInParallel(List<RepoInfo> downloadable) {
        // The caller only calls this with a non-empty list. newFixedThreadPool rejects a pool size
        // of 0.
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.min(DOWNLOAD_THREADS, downloadable.size()),
                r -> {
                    Thread t = new Thread(r, "lst-download");
                    // Daemon threads keep a hung download from holding the JVM open.
                    t.setDaemon(true);
                    return t;
                });

        List<RepoInfo> downloaded = new ArrayList<>();
        try {
            List<Future<Boolean>> futures = new ArrayList<>();
            for (RepoInfo repo : downloadable) {
                futures.add(pool.submit(() ->
                        LstBootstrap.seedIfAvailable(repo.repoSpec(), repo.repoRoot(), repo.repoDir(),
                                ui.writer())));
            }

            for (int i = 0; i < futures.size(); i++) {
                try {
                    // Index i matches futures to downloadable. Each get waits up to 5 minutes from
                    // when it is called. A timed-out task is not cancelled.
                    if (futures.get(i).get(5, TimeUnit.MINUTES)) {
                        downloaded.add(downloadable.get(i));
                    }
                } catch (Exception e) {
                    // Failed or timed out; counted as a failed download by the caller
                }
            }
        } finally {
            // shutdown() does not interrupt tasks that are still running.
            pool.shutdown();
        }
        return downloaded;
    }

    /**
     * Build trigram search indexes for repos that don't already have them.
     * Parallelized across up to {@value #DOWNLOAD_THREADS} threads with a 2-minute
     * timeout per repo. Failures are silently ignored.
     */
    private void buildSearchIndexes(List<RepoInfo> eligible) {
        List<RepoInfo> needsIndex = eligible.stream()
                .filter(repo -> {
                    Path zoektDir = repo.repoRoot().resolve(".moderne").resolve("mcp").resolve("search");
                    // A repo needs an index when the search directory holds no *.zoekt file. A
                    // missing directory throws here, which also counts as needing one.
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(zoektDir, "*.zoekt")) {
                        return !files.iterator().hasNext();
                    } catch (Exception e) {
                        return true;
                    }
                })
                .toList();

        // This early return also keeps the pool size below from being 0.
        if (needsIndex.isEmpty()) {
            return;
        }

        ui.detail("Building search indexes for " + needsIndex.size() + " repos...");
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.min(DOWNLOAD_THREADS, needsIndex.size()),
                r -> {
                    Thread t = new Thread(r, "trigram-seed");
                    t.setDaemon(true);
                    return t;
                });

        try {
            List<Future<Void>> futures = new ArrayList<>();
            for (RepoInfo repo : needsIndex) {
                futures.add(pool.submit(() -> {
                    TrigramIndexer indexer = new TrigramIndexer(repo.repoRoot(), repo.repoDir());
                    indexer.buildBlocking();
                    // Returning null makes this a Callable, so exceptions end up in the Future
                    // instead of being lost.
                    return null;
                }));
            }
            for (Future<Void> f : futures) {
                try {
                    f.get(2, TimeUnit.MINUTES);
                } catch (Exception ignored) {
                    // Indexing failures are ignored
                }
            }
            ui.success(needsIndex.size() + " search indexes built");
        } finally {
            pool.shutdown();
        }
    }
}
