/*
 * Builds one DevCenter dashboard per organization. For each organization it first totals its
 * repositories, its built repositories, their line counts and their distinct committers across the
 * organization and every nested organization. It reads the recipe id from the run trace of a built
 * repository, then hands the totals and CSV names to GenerateDevcenterTask and returns a success
 * message that links to the generated HTML file. The recipeId field lives on the instance, so a
 * value found for one organization is reused for every later organization this action processes.
 */
package io.moderne.cli.commands;

import io.moderne.cli.LstJarFile;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalker;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.trace.RunTrace;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.LinkedMessage;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

class GenerateDevCenter$1 extends OrganizationWalkingCommand.OrganizationWalkingAction
{

	/**
	 * The log path and CSV names come from GenerateDevCenter.start(); either CSV name is null when
	 * its data table was not found in the run.
	 */
	GenerateDevCenter$1(final GenerateDevCenter devCenter, OrganizationWalkingCommand cmd, String action, Supplier stepCount, Path devcenterLog, String upgradesAndMigrationsCsvName, String securityIssuesCsvName)
	{
		super(cmd, action, stepCount);
		this.devcenterLog = devcenterLog;
		this.upgradesAndMigrationsCsvName = upgradesAndMigrationsCsvName;
		this.securityIssuesCsvName = securityIssuesCsvName;
		this.devCenter = devCenter;
	}

	@Override
	public final TaskResult processOrganization(OrganizationWalker task)
	{
		Organization organization = task.getOrganization();

		return runWithProgress(task, pb ->
		{
			try
			{
				GenerateDevCenter.OrganizationStats summary = new GenerateDevCenter.OrganizationStats();
				// This set is local to one call, so repositories are counted once per organization
				// subtree; a repository listed in both a parent and a child organization counts
				// once.
				Set<Object> seenRepoIds = new HashSet<>();
				organization.forEachOrganization(org ->
				{
					for (RepositorySpec repo : org.getRepositories())
					{
						// Deduplicate repositories to avoid double-counting in hierarchical organizations
						if (!seenRepoIds.add(repo.getId()))
						{
							continue;
						}

						RepositoryDirectory.Partition partition = repo.getMaterialized();

						summary.repoCount.incrementAndGet();
						// A repository with no build still counts in repoCount but adds nothing to
						// the materialized, line or committer totals.
						LstJarFile build = partition.latestBuild();
						if (build != null)
						{
							// Extract recipeId from the first materialized repository with a build
							if (this.recipeId == null)
							{
								// The trace is read from this repository's Run output directory
								// for the selected run name.
								Path commandOutputDir = partition.commandOutputDir(RepositoryDirectory.ModCommand.Run, devCenter.runName);
								RunTrace trace = RunTrace.read(organization.getId(), repo, commandOutputDir);
								this.recipeId = trace.getRunStage().getRecipeId();
							}

							summary.materializedCount.incrementAndGet();
							summary.lineCount.addAndGet(build.getLineCount());
							// committers is a set, so the later size() counts each committer once
							// across all repositories.
							summary.committers.addAll(build.getCommitters());
						}
					}
				});
				Path orgTargetDir = devCenter.path.resolve(task.getRelativePath());

				// This is reached when no built repository has supplied a recipe id, in this
				// organization or in any earlier one.
				if (this.recipeId == null)
				{
					return pb.error("Cannot determine recipe ID for run");
				}

				GenerateDevcenterTask dashboard = new GenerateDevcenterTask(devcenterLog,
					devCenter.runName,
					this.recipeId,
					organization.getName(),
					orgTargetDir,
					summary.repoCount.get(),
					summary.materializedCount.get(),
					summary.lineCount.get(),
					summary.committers.size(),
					upgradesAndMigrationsCsvName,
					securityIssuesCsvName);
				dashboard.execute(pb);

				// The link points to .moderne/run/<runName>/devcenter.html under the
				// organization's target directory.
				Path dashboardFile = orgTargetDir.resolve(".moderne")
				.resolve("run").resolve(devCenter.runName).resolve("devcenter.html");
				return pb.success(LinkedMessage.of(
					"Generated " + new LinkedMessage.Link("dashboard", dashboardFile),
					"Generated dashboard at " + Links.link(dashboardFile, devCenter.path)
				));

			}
			catch (Throwable t)
			{
				// Any exception or error raised while aggregating or generating, including a
				// failed run-trace read, becomes a failed result rather than propagating.
				return pb.failed(t);
			}
		});
	}

	@Nullable
	private String recipeId;
	private Path devcenterLog;
	private String upgradesAndMigrationsCsvName;
	private String securityIssuesCsvName;
	private GenerateDevCenter devCenter;
}
