package io.moderne.cli.commands;

import io.moderne.cli.ExecShell;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryWalker;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.IndentProgressBar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The per-repository step of `mod batch publish`: runs the command in each repository root, keeps
 * its output as the repository's patch (.moderne/batch/&lt;batchId&gt;/fix.patch, with the command
 * and its output in publish.log beside it) and publishes a non-empty patch to the recipe run. A
 * repository whose command fails is recorded as a failure and the next one is walked.
 */
class Batch$Publish$1 extends MultiTaskCommand.Task {
    private final Batch.Publish publish;

    Batch$Publish$1(Batch.Publish publish, OrganizationWalkingCommand cmd, String action, Supplier<?> stepCount) {
        super(cmd, action, stepCount);
        this.publish = publish;
    }

    @Override
    public MultiTaskCommand.@Nullable Completion run() {
        // The repositories are selected (a step of its own) before this step starts.
        int steps = ((Number) getItems().get()).intValue();
        publish.printStep(getLabel());
        try (IndentProgressBar progressBar = publish.createProgressBar().setMax(steps)) {
            for (RepositoryDirectory.Partition partition : publish.partitions()) {
                RepositoryWalker walker = new RepositoryWalker(partition);
                RepositoryDirectory repo = walker.getRepository();
                progressBar.intermediateResult(ModerneColors.Yellow.highlight(">") + " " + walker);
                try {
                    Path execDir = Files.createDirectories(repo.batchDir(publish.batchId));
                    Path log = Batch.Publish.createPublishLog(repo, execDir);
                    ExecShell exec = new ExecShell(publish.cmd, repo.getRootDir(), log);
                    if (publish.args != null) {
                        for (String arg : publish.args) {
                            exec.arg(arg);
                        }
                    }
                    exec.logCommand(log);
                    String patch = exec.run(Duration.ofHours(1));
                    Files.writeString(log, patch, StandardOpenOption.APPEND);
                    if (patch.isBlank()) {
                        progressBar.intermediateResult(Icons.WARNING + " No changes to publish");
                    } else {
                        Path fixPatch = execDir.resolve("fix.patch");
                        Files.writeString(fixPatch, patch);
                        publish.publishPatch(fixPatch, repo, publish.tenant, publish.commandArgs);
                        publish.publishedCount.incrementAndGet();
                        progressBar.intermediateResult(Icons.SUCCESS + " Published changes");
                    }
                    publish.recordSuccess();
                } catch (Throwable t) {
                    publish.recordFailure(RepositoryWalker.class, walker, t);
                    progressBar.intermediateResult(Icons.FAILURE + " " + t.getMessage());
                }
                progressBar.step();
            }
        }
        return null;
    }
}
