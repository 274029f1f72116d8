// Stand-in for the outside refactoring engine's BuildEnvironment: picks the CI system from its well-known
// environment variables.
package org.dorlerio.marker.ci;

import org.dorlerio.Tree;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.Marker;

import java.util.UUID;
import java.util.function.UnaryOperator;

public interface BuildEnvironment extends Marker {

    /** The branch the CI system reports, for detached checkouts; null when it reports none. */
    @Nullable
    String getBranch();

    static @Nullable BuildEnvironment build(UnaryOperator<String> env) {
        UUID id = Tree.randomId();
        if (env.apply("CUSTOM_CI") != null) {
            return new CustomBuildEnvironment(id, env.apply("CUSTOM_BUILD_ID"), env.apply("CUSTOM_BUILD_URL"),
                    env.apply("CUSTOM_GIT_BRANCH"), env.apply("CUSTOM_GIT_SHA"));
        }
        if (env.apply("BUILD_NUMBER") != null && env.apply("JOB_NAME") != null) {
            return new JenkinsBuildEnvironment(id, env.apply("BUILD_NUMBER"), env.apply("BUILD_URL"),
                    env.apply("JENKINS_URL"), env.apply("JOB_NAME"), env.apply("GIT_BRANCH"));
        }
        if ("true".equalsIgnoreCase(env.apply("GITHUB_ACTIONS"))) {
            String ref = env.apply("GITHUB_HEAD_REF");
            if (ref == null || ref.isEmpty()) {
                ref = env.apply("GITHUB_REF_NAME");
            }
            return new GithubActionsBuildEnvironment(id, env.apply("GITHUB_RUN_ID"), env.apply("GITHUB_SERVER_URL"),
                    env.apply("GITHUB_REPOSITORY"), ref, env.apply("GITHUB_SHA"));
        }
        if (env.apply("GITLAB_CI") != null) {
            return new GitlabBuildEnvironment(id, env.apply("CI_JOB_ID"), env.apply("CI_JOB_URL"),
                    env.apply("CI_REPOSITORY_URL"), env.apply("CI_COMMIT_REF_NAME"), env.apply("CI_COMMIT_SHA"));
        }
        if (env.apply("CIRCLECI") != null) {
            return new CircleCiBuildEnvironment(id, env.apply("CIRCLE_BUILD_NUM"), env.apply("CIRCLE_BUILD_URL"),
                    env.apply("CIRCLE_JOB"), env.apply("CIRCLE_BRANCH"), env.apply("CIRCLE_SHA1"));
        }
        if (env.apply("DRONE") != null) {
            return new DroneBuildEnvironment(id, env.apply("DRONE_BUILD_NUMBER"), env.apply("DRONE_BUILD_LINK"),
                    env.apply("DRONE_REMOTE_URL"), env.apply("DRONE_BRANCH"), env.apply("DRONE_COMMIT"));
        }
        if (env.apply("TRAVIS") != null) {
            return new TravisBuildEnvironment(id, env.apply("TRAVIS_BUILD_ID"), env.apply("TRAVIS_BUILD_WEB_URL"),
                    env.apply("TRAVIS_REPO_SLUG"), env.apply("TRAVIS_BRANCH"), env.apply("TRAVIS_COMMIT"));
        }
        return null;
    }
}
