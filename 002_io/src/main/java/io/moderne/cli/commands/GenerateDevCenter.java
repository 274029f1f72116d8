/*
 * Runs the picocli "devcenter" command, which turns a recipe run's data tables into one dashboard
 * per organization. start() first picks the run. It then scans every repository's data tables for
 * that run to collect the groups of the UpgradesAndMigrations and SecurityIssues tables. It
 * requires at least one of the two tables and at most one group for each. It queues a StudyCsv
 * action for each table found, sharing a mergedCsvs set with them. Finally it queues a lazy action
 * that creates the per-organization dashboard walker (GenerateDevCenter$1), or nothing when
 * mergedCsvs is empty. summarize() reports the organizations whose dashboard failed.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.study.Study;
import io.moderne.cli.commands.study.StudyCsv;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalker;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.LinkedMessage;
import io.moderne.cli.utils.LogUtils;
import io.moderne.devcenter.table.SecurityIssues;
import io.moderne.devcenter.table.UpgradesAndMigrations;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "devcenter", header = "Generate DevCenter dashboards.",
        description = "Generate a dashboard from a DevCenter recipe run for each organization.")
public class GenerateDevCenter extends OrganizationWalkingCommand {

    /**
     * The table names are fully qualified class names, matched exactly against
     * DataTableFile.getName().
     */
    private static final String upgradesAndMigrationsTable = UpgradesAndMigrations.class.getName();
    private static final String securityIssuesTable = SecurityIssues.class.getName();

    @CommandLine.ArgGroup(multiplicity = "1")
    RunFilter runFilter;

    /**
     * runName is set in start() and read by GenerateDevCenter$1 to find run outputs and to build
     * the dashboard path.
     */
    String runName;

    // Helper class to aggregate organization-level stats
    static class OrganizationStats {
        /**
         * These counters and the committer set are filled by GenerateDevCenter$1 for one
         * organization; lineCount is a long because totals summed over many repositories can
         * exceed the int range.
         */
        AtomicInteger repoCount = new AtomicInteger();
        AtomicInteger materializedCount = new AtomicInteger();
        AtomicLong lineCount = new AtomicLong();
        Set<String> committers = Collections.synchronizedSet(new HashSet<>());
    }

    @Override
    public final void start() {
        // No run may have been chosen yet, so a default is selected here before getRun() is
        // dereferenced on the next line.
        if (runFilter.getRun() == null) {
            runFilter.selectDefault(this);
        }
        runName = runFilter.getRun().getName();

        // Step 1: Discovery - collect distinct groups from all repositories
        Set<String> upgradesAndMigrationsGroups = new LinkedHashSet<>();
        // Insertion order is kept, so error messages list groups in discovery order.
        Set<String> securityIssuesGroups = new LinkedHashSet<>();
        rootOrganization().forEachOrganization(organization -> {
            for (RepositorySpec repo : organization.getRepositories()) {
                RepositoryDirectory.Partition partition = repo.getMaterialized();
                // Tables with any other name are ignored.
                for (RepositoryDirectory.DataTableFile table : partition.dataTables(runName)) {
                    if (upgradesAndMigrationsTable.equals(table.getName())) {
                        upgradesAndMigrationsGroups.add(table.getGroup());
                    } else if (securityIssuesTable.equals(table.getName())) {
                        securityIssuesGroups.add(table.getGroup());
                    }
                }
            }
        });

        // Step 2: Validation - ensure we have data and exactly one group per table
        if (upgradesAndMigrationsGroups.isEmpty() && securityIssuesGroups.isEmpty()) {
            // This only fails when both tables are absent; for example, a run with only
            // SecurityIssues goes on with a null upgrades CSV name.
            throw CommandException.builder("No data tables found for DevCenter dashboard generation")
                    .suggest("Run a recipe that generates '" + upgradesAndMigrationsTable +
                            "' or '" + securityIssuesTable + "'.")
                    .showStack(false)
                    .build();
        }

        // For example, groups {a, b} stop the command with a message listing [a, b].
        if (upgradesAndMigrationsGroups.size() > 1) {
            throw CommandException.builder("Multiple distinct groups found for " +
                            upgradesAndMigrationsTable + ": " + upgradesAndMigrationsGroups +
                            ". DevCenter expects exactly one group per data table.")
                    .showStack(false)
                    .build();
        }

        if (securityIssuesGroups.size() > 1) {
            throw CommandException.builder("Multiple distinct groups found for " +
                            securityIssuesTable + ": " + securityIssuesGroups +
                            ". DevCenter expects exactly one group per data table.")
                    .showStack(false)
                    .build();
        }

        // Step 3: Determine group names
        @Nullable String upgradesAndMigrationsGroup = upgradesAndMigrationsGroups.isEmpty() ? null :
                upgradesAndMigrationsGroups.iterator().next();
        // After validation each set holds zero or one element, so this yields the single group or
        // null.
        @Nullable String securityIssuesGroup = securityIssuesGroups.isEmpty() ? null :
                securityIssuesGroups.iterator().next();

        boolean hasUpgradesAndMigrations = !upgradesAndMigrationsGroups.isEmpty();
        boolean hasSecurityIssues = !securityIssuesGroups.isEmpty();

        // Each CSV name is derived by Study.fileName from the table, its group and ".csv", and is
        // null when that table is absent.
        @Nullable String upgradesAndMigrationsCsvName = hasUpgradesAndMigrations ?
                Study.fileName(upgradesAndMigrationsTable, upgradesAndMigrationsGroup, ".csv") : null;
        @Nullable String securityIssuesCsvName = hasSecurityIssues ?
                Study.fileName(securityIssuesTable, securityIssuesGroup, ".csv") : null;

        // Step 4: Generate CSVs for the data tables that were found
        Set<Path> mergedCsvs = new HashSet<>();

        // mergedCsvs is shared by both StudyCsv actions and the lazy action below, which reads it.
        if (hasUpgradesAndMigrations) {
            addAction(new StudyCsv(this, "Building CSV for upgrades and migrations",
                    runName, upgradesAndMigrationsTable, upgradesAndMigrationsGroup,
                    mergedCsvs));
        }

        if (hasSecurityIssues) {
            addAction(new StudyCsv(this, "Building CSV for security issues",
                    runName, securityIssuesTable, securityIssuesGroup,
                    mergedCsvs));
        }

        // Step 5: Generate dashboard
        addLazyAction(() -> {
            // When mergedCsvs holds no paths, the supplier returns null and no dashboard action is
            // produced.
            if (mergedCsvs.isEmpty()) {
                return null;
            }

            // One log file is created for the run and shared by every organization's
            // GenerateDevcenterTask; it is also linked in this action's message.
            Path devcenterLog = LogUtils.createMultiTaskLog(path, "run", runName, "devcenter.log");
            // this is passed twice: once as the GenerateDevCenter supplying runName and path, and
            // once as the walking command; organizationCount supplies the step count.
            return new GenerateDevCenter$1(this, this, "Generate DevCenter dashboard",
                    this::organizationCount, devcenterLog, upgradesAndMigrationsCsvName, securityIssuesCsvName)
                    .withMessage(LinkedMessage.of(
                            "Full DevCenter " + new LinkedMessage.Link("log", devcenterLog),
                            "Full DevCenter log at " + Links.link(devcenterLog)
                    ));
        });
    }

    @Override
    public final MultiTaskCommand.Completion summarize() {
        // The failure summary counts OrganizationWalker tasks, meaning organizations whose
        // dashboard generation returned an error or a failure.
        return MultiTaskCommand.Completion.builder().message("DevCenter generated")
                .append(failureSummary(OrganizationWalker.class, "to generate dashboard"))
                .build();
    }
}
