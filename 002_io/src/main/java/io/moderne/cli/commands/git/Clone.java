/*
 * Implements the clone command, whose csv and moderne subcommands collect repository requests and
 * call cloneRepositories. That method expands a leading ~/ in the target and resets a shared
 * clone.log. It counts repository names so duplicates get a branch suffix. Then, for each request,
 * it runs git clone with a retry on the alternate URI, checks out any changeset, and applies
 * optional settings through configure.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Links;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.commands.config.build.bazel.Rule;
import io.moderne.cli.commands.config.build.gradle.GradleArguments;
import io.moderne.cli.commands.config.build.maven.MavenArguments;
import io.moderne.cli.commands.config.java.JvmOptions;
import io.moderne.cli.commands.config.java.Version;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.ui.c;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "clone",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "Performs the equivalent of @|bold git clone|@ on multiple repositories.",
        description = "Rather than cloning one at a time, this " +
                      "operates on multiple repositories. The list of repositories can be sourced from " +
                      "different places, like Moderne or a CSV.",
        subcommands = {
                Csv.class,
                Moderne.class
        })
public class Clone extends StandardCommand {
    // Points a config edit command at the cloned repository's root and carries the save flag,
    // returning the same command so the caller can run it in one expression.
    static <C extends ConfigCommand> C configure(C cmd, Path repositoryRoot, boolean save) {
        cmd.save = save;
        cmd.repositories = new ConfigCommand.RepositoryLevelConfiguration();
        cmd.repositories.local = repositoryRoot;
        return cmd;
    }

    static void cloneRepositories(
            StandardCommand command,
            CloneOptions cloneOptions,
            List<CloneRepositoryRequest> repositories,
            boolean save) {
        // Only a leading ~/ is expanded, e.g. ~/src becomes the user.home path followed by /src;
        // quoteReplacement keeps backslashes or $ in that path from being read as replacement
        // syntax.
        if (cloneOptions.cloneInto.toString().startsWith("~/")) {
            cloneOptions.cloneInto = Paths.get(cloneOptions.cloneInto.toString()
                    .replaceFirst("^~", java.util.regex.Matcher.quoteReplacement(System.getProperty("user.home"))));
        }

        command.a("Cloning repositories");

        // Deleting and recreating the log makes each run start with an empty clone.log that every
        // git clone call writes to.
        Path cloneLog = ConfigurationDirectory.dotModerne().resolve("clone.log");
        try {
            Files.deleteIfExists(cloneLog);
            Files.createFile(cloneLog);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        command.spec.commandLine().getOut().printf("Clone output will be written to %s%n%n", Links.link(cloneLog));

        try (IndentProgressBar progressBar = c.a(command.spec)) {
            progressBar.setMax(repositories.size());

            // Count repositories per name so that clones sharing a name get the branch appended
            Map<String, Integer> repositoryNameCount = new HashMap<>();
            // Counting happens before cloning because whether a name needs a suffix depends on all
            // requests; e.g. two app requests on main and dev clone into app-main and app-dev,
            // while a lone app keeps its name.
            for (CloneRepositoryRequest repository : repositories) {
                repositoryNameCount.merge(repository.repositoryName(), 1, Integer::sum);
            }

            for (CloneRepositoryRequest repository : repositories) {
                progressBar.intermediateResult(ModerneColors.Yellow.highlight(">") + " " + Ansi.ansi()
                        .fgRgb(ModerneColors.Blue.rgb()).a(repository.repositoryName()).a('@').a(repository.branch).reset());
                progressBar.indent();

                String directoryName = repository.repositoryName();
                if (repositoryNameCount.get(directoryName) > 1) {
                    directoryName += "-" + repository.branch;
                }

                // The parent of the resolved clone path is created here because git clone runs in
                // that directory and creates the last segment itself.
                Path target = cloneOptions.cloneInto.resolve(directoryName).getParent();
                if (!Files.isDirectory(target) && !target.toFile().mkdirs()) {
                    throw new CommandException("Unable to create " + target + " directory for cloning");
                }

                Path repositoryRoot = target.resolve(directoryName);
                // An existing .git directory skips both the clone and the changeset checkout, but
                // the build settings below are still applied.
                if (Files.isDirectory(repositoryRoot.resolve(".git"))) {
                    progressBar.intermediateResult("Clone '" + directoryName + "' already exists");
                } else {
                    ExecShell gitClone = new ExecShell("git", target).params("clone")
                            .arg("--branch", repository.branch)
                            .arg("--filter", cloneOptions.filter)
                            .arg("--depth", cloneOptions.depth)
                            .argIf(() -> "--single-branch", cloneOptions.singleBranch)
                            .params(repository.uri, directoryName);

                    boolean failed = gitClone.runAndLog(cloneLog) != 0;
                    // A nonzero exit code counts as failure; only then, and only when an alternate
                    // URI exists, is the same clone retried with it.
                    if (failed && repository.alternateUri != null) {
                        // retry with the alternate URI
                        gitClone = new ExecShell("git", target).params("clone")
                                .arg("--branch", repository.branch)
                                .arg("--filter", cloneOptions.filter)
                                .arg("--depth", cloneOptions.depth)
                                .argIf(() -> "--single-branch", cloneOptions.singleBranch)
                                .params(repository.alternateUri, directoryName);
                        failed = gitClone.runAndLog(cloneLog) != 0;
                    }

                    // By now gitClone holds the last attempt, so the reproduction command shows
                    // the alternate URI when a retry happened; the exception stops the remaining
                    // repositories.
                    if (failed) {
                        throw new CommandException("The clone failed.",
                                "Examine the log output at " + Links.link(cloneLog),
                                "Reproduce the attempted clone with:\n" + ModerneColors.Grey.highlight(gitClone.toString()));
                    }

                    // Runs inside the new clone so the working tree moves from the cloned branch
                    // tip to the recorded changeset.
                    if (repository.changeset != null) {
                        new ExecShell("git", repositoryRoot).params("checkout", repository.changeset).run();
                    }
                }

                // Each non-null setting runs its edit command against this repository's root, with
                // the save flag passed through configure.
                if (repository.java != null) {
                    configure(new Version.Edit(repository.java), repositoryRoot, save).a();
                }

                if (repository.jvmOpts != null) {
                    configure(new JvmOptions.Edit(repository.jvmOpts), repositoryRoot, save).a();
                }

                if (repository.mavenArgs != null) {
                    configure(new MavenArguments.Edit(Collections.singletonList(repository.mavenArgs)),
                            repositoryRoot, save).a();
                }

                if (repository.gradleArgs != null) {
                    configure(new GradleArguments.Edit(Collections.singletonList(repository.gradleArgs)),
                            repositoryRoot, save).a();
                }

                if (repository.bazelRule != null) {
                    configure(new Rule.Edit(repository.bazelRule),
                            repositoryRoot, save).a();
                }

                // Unindent pairs with the indent above, and step advances the bar toward the
                // repositories.size() maximum.
                progressBar.unindent().step();
            }

            progressBar.finish("Cloned " + repositories.size() + " repositories");
        }
    }

    /**
     * Builds the SSH or HTTPS clone URL of a repository listed by Moderne.
     */
    static String cloneUrl(String scmType, String origin, String path, boolean ssh) {
        boolean bitbucketServer = scmType.equals("BitbucketRepository");
        String scmPathPrefix = (bitbucketServer
                                && !ssh) ? "scm/" : "";

        String scmPathSuffix = (scmType.equals("GitLabRepository") ||
                                ssh) ? ".git" : "";

        String fullPath = scmPathPrefix + path + scmPathSuffix;
        String bitbucketServerPortDesignator = bitbucketServer ? ":7999" : "";
        String scheme = ssh ? "ssh://git@" : "https://";

        return scheme + origin + bitbucketServerPortDesignator + '/' + fullPath;
    }
}
