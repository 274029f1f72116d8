/*
 * Opens a pull request through the gh command-line tool for each repository whose result reports
 * at least one fix, and returns the URLs it gets. produce checks once that gh runs, then hands
 * each qualifying repository to createPr. createPr pushes the branch with git, reuses an open pull
 * request that gh lists for that branch, and otherwise builds a title and Markdown body and calls
 * gh pr create. Each URL obtained is printed and emitted as an output-produced event tagged with
 * the run id, and a failure in one repository only prints a warning.
 */
package io.moderne.cli.factory.output;

import io.moderne.cli.factory.FactoryRepoResult;
import io.moderne.cli.factory.comms.FactoryComms;
import io.moderne.cli.factory.comms.FactoryEvent;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Creates pull requests for repositories with code changes (fixCount > 0).
 * Only runs if {@code gh} CLI is available.
 */
public class PullRequestProducer {

    /**
     * Destination for progress, warning and summary lines written during produce and createPr.
     */
    private final PrintWriter out;
    /**
     * Receives one outputProduced event per pull request URL, whether the pull request was just
     * created or already existed.
     */
    private final FactoryComms comms;
    /**
     * Run identifier stamped on every emitted event.
     */
    private final String runId;

    public PullRequestProducer(PrintWriter out, FactoryComms comms, String runId) {
        this.out = out;
        this.comms = comms;
        this.runId = runId;
    }

    /**
     * Returns URLs in repository order and skips repositories with zero fixes; the list is empty,
     * never null, when gh is missing or nothing yields a URL.
     */
    public List<String> produce(String goal, String branchName, List<RepoOutput> repos) {
        List<String> urls = new ArrayList<>();

        // Checked once before the loop, so a missing gh gives a single warning instead of one per
        // repository.
        if (!isGhAvailable()) {
            out.println("  [warn] gh CLI not found — skipping PR creation. Install: https://cli.github.com/");
            return urls;
        }

        for (RepoOutput repo : repos) {
            // Only repositories whose result counts at least one fix get a branch pushed and a
            // pull request.
            if (repo.result().fixCount() == 0) {
                continue;
            }
            // Any exception from one repository is caught here so the remaining repositories are
            // still processed.
            try {
                String prUrl = createPr(goal, branchName, repo);
                // null means the push, the lookup or the creation produced no URL; only a failed
                // push has already printed its own warning.
                if (prUrl != null) {
                    urls.add(prUrl);
                    comms.emit(FactoryEvent.outputProduced(
                            runId, repo.repoId(), "pull_request", prUrl));
                    out.println("  PR: " + prUrl);
                }
            } catch (Exception e) {
                out.println("  [warn] PR creation failed for " + repo.repoId() + ": " + e.getMessage());
            }
        }

        if (!urls.isEmpty()) {
            // Pluralises the summary: one URL gives "1 pull request created", three give "3 pull
            // requests created".
            out.println("  " + urls.size() + " pull request" + (urls.size() != 1 ? "s" : "") + " created");
        }

        return urls;
    }

    /**
     * The branch must reach the remote before gh can find or open a pull request for it, and an
     * existing one is returned so a second pull request is not opened for the same branch.
     */
    private @Nullable String createPr(String goal, String branchName, RepoOutput repo) {
        Path repoRoot = repo.repoRoot();

        // Push branch
        if (!gitPush(repoRoot, branchName)) {
            out.println("  [warn] git push failed for " + repo.repoId());
            return null;
        }

        // Check for existing PR
        String existingPr = checkExistingPr(repoRoot, branchName);
        if (existingPr != null) {
            out.println("  PR already exists: " + existingPr);
            return existingPr;
        }

        // Create PR
        String title = buildPrTitle(goal, repo);
        String body = buildPrBody(goal, repo);
        return ghPrCreate(repoRoot, title, body);
    }

    /**
     * Caps the title at 70 characters: a 70-character goal becomes 79 with the 9-character prefix,
     * so the first 67 are kept and "..." brings it back to 70.
     */
    private String buildPrTitle(String goal, RepoOutput repo) {
        String title = "factory: " + goal;
        if (title.length() > 70) {
            title = title.substring(0, 67) + "...";
        }
        return title;
    }

    /**
     * The goal and the fix and tool-call counts are always written; the recipe list and the gap
     * count appear only when non-empty.
     */
    private String buildPrBody(String goal, RepoOutput repo) {
        StringBuilder body = new StringBuilder();
        body.append("## Factory Run\n\n");
        body.append("**Goal:** ").append(goal).append("\n\n");

        FactoryRepoResult r = repo.result();
        body.append("### Changes\n\n");
        body.append("- **Fixes:** ").append(r.fixCount()).append("\n");
        body.append("- **Tool calls:** ").append(r.toolCallCount()).append("\n");

        if (!r.recipesApplied().isEmpty()) {
            body.append("\n### Recipes Applied\n\n");
            for (String recipe : r.recipesApplied()) {
                body.append("- `").append(recipe).append("`\n");
            }
        }

        if (!r.gaps().isEmpty()) {
            body.append("\n### Known Gaps\n\n");
            body.append(r.gaps().size()).append(" gap(s) detected — ");
            body.append("see factory report for details.\n");
        }

        body.append("\n---\n");
        body.append("*Created by `mod factory run`*\n");

        return body.toString();
    }

    /**
     * Pushes with -u so origin becomes the branch's upstream; any exception from starting or
     * waiting counts as a failed push.
     */
    private boolean gitPush(Path repoRoot, String branchName) {
        try {
            Process p = new ProcessBuilder(
                    "git", "push", "-u", "origin", branchName)
                    .directory(repoRoot.toFile())
                    .redirectErrorStream(true)
                    .start();
            // Output is drained before waitFor so a full pipe buffer cannot stall the child
            // process.
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks gh for the URL of the first pull request whose head is this branch; a non-zero exit,
     * empty output or an exception all mean none was found.
     */
    private @Nullable String checkExistingPr(Path repoRoot, String branchName) {
        try {
            Process p = new ProcessBuilder(
                    "gh", "pr", "list", "--head", branchName, "--json", "url", "-q", ".[0].url")
                    .directory(repoRoot.toFile())
                    .redirectErrorStream(true)
                    .start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Because stderr is merged into stdout, only a zero exit code lets the trimmed text be
            // treated as a URL.
            return p.waitFor() == 0 && !output.isEmpty() ? output : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The trimmed output of a successful gh pr create is taken as the new pull request URL; a
     * non-zero exit or empty output gives null.
     */
    private @Nullable String ghPrCreate(Path repoRoot, String title, String body) {
        try {
            Process p = new ProcessBuilder(
                    "gh", "pr", "create", "--title", title, "--body", body)
                    .directory(repoRoot.toFile())
                    .redirectErrorStream(true)
                    .start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return p.waitFor() == 0 && !output.isEmpty() ? output : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs without a working directory, so it only tests whether gh can start and exit cleanly; a
     * start failure, such as gh not being on the path, yields false.
     */
    private boolean isGhAvailable() {
        try {
            Process p = new ProcessBuilder("gh", "version")
                    .redirectErrorStream(true)
                    .start();
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pairs a repository id with its checkout root and the result whose fixCount decides whether a
     * pull request is made.
     */
    public record RepoOutput(String repoId, Path repoRoot, FactoryRepoResult result) {}
}
