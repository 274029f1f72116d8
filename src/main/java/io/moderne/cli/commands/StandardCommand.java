/*
 * Base for picocli commands. call() runs the subclass's run() inside executeAndReport, which
 * prints a banner, registers configured git remotes, runs the command and then prints a success or
 * failure footer with the elapsed time. It returns exit code 0, -2 for a partial success or -1 for
 * a failure. Subclasses override run(), whose default prints usage, and isOutputEnabled() to
 * silence console output; printStep, printNextSteps, createProgressBar and promptUser all write
 * through the injected spec's writer. Failures become a Where / What went wrong / Try report, with
 * suggestions gathered from the whole cause chain.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.commands.git.GitRemoteParseService;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.ConfigAccessor;
import io.moderne.cli.config.ProxyConfiguration;
import io.moderne.cli.config.Versions;
import io.moderne.cli.ui.AnimatedProgressBar;
import io.moderne.cli.ui.PlainProgressBar;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.DurationUtils;
import io.moderne.cli.utils.OperatingSystem;

import java.io.File;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLHandshakeException;

import kong.unirest.UnirestException;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.marker.ci.BuildEnvironment;
import org.dorlerio.polyglot.NoopProgressBar;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteException;

import picocli.CommandLine;

import static io.moderne.cli.ui.Icons.STEP;
import static io.moderne.cli.ModerneColors.Green;
import static io.moderne.cli.ModerneColors.Red;
import static io.moderne.cli.ModerneColors.Yellow;
import static org.fusesource.jansi.Ansi.ansi;
import static org.dorlerio.internal.StringUtils.repeat;

@CommandLine.Command(
        headerHeading = "@|bold,underline Usage|@:%n%n",
        synopsisHeading = "%n",
        descriptionHeading = "%n@|bold,underline Description|@:%n%n",
        parameterListHeading = "%n@|bold,underline Parameters|@:%n%n",
        commandListHeading = "%n@|bold,underline Commands|@:%n%n",
        optionListHeading = "%n@|bold,underline Options|@:%n%n"
)
@SuperBuilder
@NoArgsConstructor
public abstract class StandardCommand implements Callable {
    /**
     * Static and shared by every command, resolved once when the class is loaded.
     */
    protected static final ConfigAccessor config = ConfigAccessor.get();

    /**
     * Set through setWarning while run() executes; if it is non-null afterwards, the footer turns
     * yellow and this throwable is printed as an error report.
     */
    private @Nullable Throwable warning;
    /**
     * Counts printStep calls so that only the second and later steps get a separating blank line.
     */
    private int stepCount = 0;

    /**
     * Injected by picocli; every output helper reads its writer from here, so these helpers need a
     * command that picocli has built.
     */
    @CommandLine.Spec
    public CommandLine.Model.CommandSpec spec;

    @CommandLine.Option(names = {"-h", "--help"},
            usageHelp = true, description = "Display this help message.")
    @SuppressWarnings("unused")
    boolean usageHelpRequested;

    /**
     * Creates a progress bar that indents its output to indicate nesting level. When output is disabled the bar
     * does nothing; in a build environment or a Docker container a CI friendly bar is used, otherwise a console bar.
     *
     * @return the progress bar
     */
    public final IndentProgressBar createProgressBar() {
        PrintWriter out = spec.commandLine().getOut();
        ProgressBar bar;
        if (!isOutputEnabled()) {
            bar = new NoopProgressBar();
        } else if (BuildEnvironment.build(System::getenv) != null || new File("/.dockerenv").exists()) {
            bar = new PlainProgressBar(out);
        } else {
            bar = new AnimatedProgressBar(out);
        }
        // Whatever the chosen bar, callers get the indenting wrapper, so indent/unindent work even
        // when output is disabled.
        return new IndentProgressBar(bar);
    }

    /**
     * Starts a new step - delimiting it from the previous step with a blank line.
     *
     * @param action the name of the step
     */
    public final void printStep(String action) {
        if (!isOutputEnabled()) {
            return;
        }
        PrintWriter out = spec.commandLine().getOut();
        // Post-increment: the first call sees 0 and prints no blank line, the second sees 1 and
        // does.
        if (stepCount++ > 0) {
            out.println();
        }
        out.println(ansi().render("@|bold > %s|@\n", action));
    }

    /**
     * Prints a formatted list of "next steps" which can be useful to highlight how you expect to work with the data
     * produced during the previous steps.
     *
     * @param nextSteps the next action steps to return to the user to choose among
     */
    public final void printNextSteps(Collection<?> nextSteps) {
        if (nextSteps.isEmpty() || !isOutputEnabled()) {
            return;
        }
        PrintWriter out = spec.commandLine().getOut();
        out.println(ansi().render("\n@|bold * What to do next|@"));
        for (Object step : nextSteps) {
            out.println(Yellow.highlight("    > ") + step);
        }
    }

    /**
     * Asks the user a question and prompts them to enter text.
     *
     * @param prompt the question to present to the user
     * @return the entered text, or empty if the input was blank
     */
    public final Optional<String> promptUser(String prompt) {
        String input;
        // Reads from the console when there is one; under CI with no console it fails fast instead
        // of waiting on stdin; otherwise it falls back to a Scanner on System.in, whose nextLine
        // throws if stdin is already exhausted.
        if (System.console() != null) {
            input = System.console().readLine(prompt + " ");
        } else if (BuildEnvironment.build(System::getenv) != null) {
            throw new CommandException("Running in a terminal that cannot accept user input");
        } else {
            Scanner scanner = new Scanner(System.in);
            spec.commandLine().getOut().print(prompt + " ");
            spec.commandLine().getOut().flush();
            input = scanner.nextLine();
        }
        // console readLine returns null at end of stream; null and blank input such as "   " both
        // become empty.
        return Optional.ofNullable(input).flatMap(i -> {
            if (StringUtils.isBlank(i)) {
                return Optional.empty();
            }
            return Optional.of(i);
        });
    }

    /**
     * Prints the footer and maps the outcome to the exit code that call() hands back to picocli.
     */
    private Integer executeAndReport() {
        long startTime = System.nanoTime();

        PrintWriter out = spec.commandLine().getOut();

        // The banner comes first when output is on; the catch block prints it only when it was
        // skipped here, so a failure always shows it.
        if (isOutputEnabled()) {
            printBanner();
        }
        try {
            // Runs before the command, so a failure while registering remotes is reported like any
            // command failure.
            GitRemoteParseService.registerConfiguredRemotes(BuildPartitionConfig.getInstance());

            run();

            if (isOutputEnabled()) {
                if (warning != null) {
                    out.println(Yellow.highlight(
                            "\nWARNING: mod produced a warning, but the command continued to completion\n"));
                    printError(warning);
                }

                ModerneColors color;
                String succeeded;
                if (warning == null) {
                    color = Green;
                    succeeded = "MOD SUCCEEDED";
                } else {
                    color = Yellow;
                    succeeded = "MOD SUCCEEDED WITH WARNINGS";
                }

                out.print(color.boldHighlight("\n" + succeeded));
                out.println(" in (" + formatElapsed(startTime) + ")");
            }
            return 0;
        } catch (Throwable t) {
            if (!isOutputEnabled()) {
                printBanner();
            }

            boolean partialSuccess = false;
            // Only CommandException and RemoteException can mark a partial success; any other
            // throwable counts as a full failure.
            if (t instanceof CommandException) {
                CommandException commandException = (CommandException) t;
                partialSuccess = commandException.isPartialSuccess();
            } else if (t instanceof RemoteException) {
                RemoteException remoteException = (RemoteException) t;
                partialSuccess = remoteException.isPartialSuccess();
            }

            out.println(partialSuccess ?
                    Yellow.highlight("\nFAILURE: mod partially failed with an exception\n") :
                    Red.highlight("\nFAILURE: mod failed with an exception\n"));

            printError(t);

            String failureString = partialSuccess ? Yellow.boldHighlight("\nMOD PARTIALLY SUCCEEDED") : Red.boldHighlight("\nMOD FAILED");

            out.println(failureString + " in (" + formatElapsed(startTime) + ")");
            // Partial success yields -2 and full failure -1, so scripts can tell them apart.
            return partialSuccess ? -2 : -1;
        }
    }

    /**
     * Default for commands without their own logic: print the usage help.
     */
    public void run() {
        this.spec.commandLine().usage(this.spec.commandLine().getOut());
    }

    /**
     * Overridden by commands that must keep stdout free, such as those that print machine-readable
     * output.
     */
    public boolean isOutputEnabled() {
        return true;
    }

    /**
     * Whether Mod.main prints the banner ahead of the usage or version help.
     */
    public boolean bannerEnabled() {
        return isOutputEnabled();
    }

    /**
     * Writes straight to System.out, not the spec writer. It centres the art over the version line
     * with padding = (version line length − art width) / 2; a 26-character line over the 10-wide
     * art gives 8 spaces.
     */
    static void printBanner() {
        String cliVersion = "Moderne CLI " + Versions.getCliVersion();
        if (OperatingSystem.get() == OperatingSystem.MacOS) {
            String spaces = repeat(" ", (cliVersion.length() - 10) / 2);
            System.out.println(spaces + "▛▀▀▚▖  ▗▄▟▜\n" +
                               spaces + "▌   ▜▄▟▀  ▐\n" +
                               spaces + "▛▀▀█▀▛▀▀▀▀▜\n" +
                               spaces + "▌▟▀  ▛▀▀▀▀▜\n" +
                               spaces + "▀▀▀▀▀▀▀▀▀▀▀");
        } else {
            String spaces = repeat(" ", (cliVersion.length() - 16) / 2);
            System.out.println(spaces + "@@@@          @@\n" +
                               spaces + "@    @@@   @@  @\n" +
                               spaces + "@      @  @@   @\n" +
                               spaces + "@@@@@@@@@@@@@@@@\n" +
                               spaces + "@     @ @      @\n" +
                               spaces + "@   @@  @@@@@@@@\n" +
                               spaces + "@ @@    @      @\n" +
                               spaces + "@@@@@@@@@@@@@@@@");
        }
        System.out.println(cliVersion + "\n");
    }

    protected void printError(Throwable t) {
        PrintWriter out = spec.commandLine().getOut();
        out.println(buildErrorReport(t));
    }

    /**
     * Unwraps one picocli ExecutionException and then one UncheckedIOException, so the report
     * describes the underlying failure.
     */
    private static String buildErrorReport(Throwable t) {
        if (t instanceof CommandLine.ExecutionException) {
            t = t.getCause();
        }
        if (t instanceof UncheckedIOException) {
            t = t.getCause();
        }

        StringBuilder rsp = new StringBuilder();

        // For a CommandException, a cause is shown only if showCause is set. A CommandException
        // cause gets a stack trace only when both it and the outer exception allow stacks,
        // otherwise just its message. stackTraceStarted stops a second Where block for the outer
        // exception.
        if (t instanceof CommandException) {
            CommandException ce = (CommandException) t;
            boolean stackTraceStarted = false;
            if (ce.isShowCause() && t.getCause() != null) {
                if (t.getCause() instanceof CommandException) {
                    CommandException cause = (CommandException) t.getCause();
                    if (cause.isShowStack() && ce.isShowStack()) {
                        stackTraceStarted = true;
                        rsp.append("* Where:\n");
                        rsp.append(RemoteException.sanitizeStackTrace(t.getCause())).append('\n');
                    } else {
                        rsp.append("* Cause:\n");
                        rsp.append(t.getCause().getLocalizedMessage()).append('\n');
                    }
                } else {
                    if (ce.isShowStack()) {
                        stackTraceStarted = true;
                        rsp.append("* Where:\n");
                        rsp.append(RemoteException.sanitizeStackTrace(t.getCause())).append('\n');
                    } else {
                        rsp.append("* Cause:\n");
                        rsp.append(t.getCause().getLocalizedMessage()).append('\n');
                    }
                }
                rsp.append('\n');
            }
            if (ce.isShowStack() && !stackTraceStarted) {
                rsp.append("* Where:\n");
                rsp.append(RemoteException.sanitizeStackTrace(t)).append("\n\n");
            }
            rsp.append("* What went wrong:\n");
            if (t.getMessage() == null) {
                rsp.append("An unexpected exception was thrown that didn't have a message on it. See the stack trace above.\n");
            } else {
                rsp.append(t.getMessage()).append('\n');
            }
        } else if (t instanceof RemoteException) {
            RemoteException re = (RemoteException) t;

            rsp.append("* Where:\n");
            rsp.append(re.getSanitizedStackTrace()).append('\n');
        } else {
            rsp.append("* Where:\n");
            String stackTrace = RemoteException.sanitizeStackTrace(t);
            rsp.append(stackTrace).append('\n');

            rsp.append("\n* What went wrong:\n");
            if (t.getMessage() == null) {
                rsp.append("An unexpected exception was thrown that didn't have a message on it. See the stack trace above.\n");
            } else if (t.getMessage().split("\\R").length > 3) {
                rsp.append("See the stack trace above\n");
            } else {
                rsp.append(t.getMessage()).append('\n');
            }
        }

        // Suggestions from the cause chain come first; the support line is always the last entry.
        rsp.append("\n* Try:\n");
        for (String s : collectFixSuggestions(t)) {
            rsp.append(STEP).append(" ").append(s).append('\n');
        }

        rsp.append(STEP).append(" ").append(ansi().a("Report to ").bold().a("support@vendor.example").boldOff()).append('\n');

        return rsp.toString();
    }

    /**
     * Walks from the outermost throwable down the cause chain, adding the suggestions carried by
     * each RemoteException and CommandException in order. An SSLHandshakeException adds a
     * trust-store hint that depends on whether a trust store is configured. A UnirestException
     * adds a proxy hint when a proxy host is configured.
     */
    private static List<String> collectFixSuggestions(Throwable original) {
        List<String> rsp = new ArrayList<>();
        Throwable t = original;
        while (t != null) {
            if (t instanceof RemoteException) {
                RemoteException re = (RemoteException) t;
                rsp.addAll(re.getFixSuggestions());
            }
            if (t instanceof CommandException) {
                CommandException ce = (CommandException) t;
                rsp.addAll(ce.getFixSuggestions());
            }
            ConfigAccessor config = ConfigAccessor.get();
            if (t instanceof SSLHandshakeException) {
                if (config.trustStore().get() == null) {
                    rsp.add(ansi()
                            .render("Set a trust store configuration with @|bold mod config http trust-store edit|@")
                            .toString());
                } else {
                    rsp.add(ansi()
                            .render("Verify your trust store configuration with @|bold mod config http trust-store show|@")
                            .toString());
                }
            }

            ProxyConfiguration proxyConfig = config.proxy().get();
            if (t instanceof UnirestException) {
                if (proxyConfig != null && proxyConfig.getHost() != null) {
                    rsp.add(ansi()
                            .render("Set an HTTP proxy configuration with @|bold mod config http proxy|@")
                            .toString());
                }
            }
            // A throwable whose cause is itself would loop forever, so the walk stops there;
            // otherwise it ends when the cause is null.
            if (t == t.getCause()) {
                break;
            }
            t = t.getCause();
        }
        return rsp;
    }

    /**
     * Only one warning is kept; a later call replaces an earlier one.
     */
    public final void setWarning(Throwable warning) {
        this.warning = warning;
    }

    /**
     * Looks for a sibling under this command's parent, so it needs a parent command.
     */
    protected final boolean hasSubcommand(String commandName) {
        return spec.parent().subcommands().containsKey(commandName);
    }

    /**
     * Builds the full path from the root: with parent path "mod config" and name "x" the result is
     * "mod config x".
     */
    protected final String qualifiedCommandName(String commandName) {
        return commandPath(spec.parent()) + " " + commandName;
    }

    @SuppressWarnings("SameParameterValue")
    private String commandPath(CommandLine.Model.CommandSpec spec) {
        if (spec.parent() == null) {
            return spec.name();
        }
        return commandPath(spec.parent()) + " " + spec.name();
    }

    private static String formatElapsed(long start) {
        return DurationUtils.formatDuration(Duration.ofNanos(System.nanoTime() - start));
    }

    /**
     * picocli uses the returned Integer as the process exit code.
     */
    @Override
    public Object call() {
        return executeAndReport();
    }
}
