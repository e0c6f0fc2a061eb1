/*
 * Parses project keys and repository slugs out of REST and Git-over-HTTP request paths, and checks
 * a project, a repository or a fork's origin against arrays of allowed numeric ids. The path
 * helpers return null when the path does not fit the pattern. The whitelist checks return false
 * for a null project or repository and print their outcome to standard output.
 */
package com.talralio.plugins.utils;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhitelistHelper {
    /**
     * Must match the whole path: for /rest/api/1.0/projects/ABC/repos/my-repo/commits, group 2 is
     * ABC and group 3 is my-repo, and trailing segments such as /commits fall into group 4.
     */
    private static Pattern PATTERN_REPO_REST = Pattern.compile("(.*)/projects/([^/]+)/repos/([^/]+)(/[^/]*)*");
    private static String getRestMatchAtGroup(String path, int group) {
        final Matcher repoMatcher = PATTERN_REPO_REST.matcher(path);
        if (!repoMatcher.matches()) {
            return null;
        }

        return repoMatcher.group(group);
    }

    public static String getProjKeyFromRestPath(String path) {
        return getRestMatchAtGroup(path, 2);
    }

    public static String getRepoSlugFromRestPath(String path) {
        return getRestMatchAtGroup(path, 3);
    }

    public static boolean isRestRepoPath(String path) {
        return PATTERN_REPO_REST.matcher(path).matches();
    }

    /**
     * The whole path must begin with /scm/; for /scm/abc/my-repo.git/info/refs the lazy groups
     * give abc and my-repo, and /info/refs goes to group 3.
     */
    private static Pattern PATTERN_REPO_SCM = Pattern.compile("/scm/(.*?)/(.*?)[.]git(.*)");
    private static String getScmMatchAtGroup(String path, int group) {
        final Matcher repoMatcher = PATTERN_REPO_SCM.matcher(path);
        if (!repoMatcher.matches()) {
            return null;
        }

        return repoMatcher.group(group);
    }

    public static String getProjKeyFromScmPath(String path) {
        return getScmMatchAtGroup(path, 1);
    }

    public static String getRepoSlugFromScmPath(String path) {
        return getScmMatchAtGroup(path, 2);
    }

    public static boolean isProjectWhitelisted(String[] projectWhitelist, Project proj) {
        if (proj == null) {
            System.out.println("Project is null!");
            return false;
        }
        // Ids are compared as decimal strings, so an entry must equal Integer.toString of the id
        // exactly; an entry 05 does not match id 5.
        final String projId = Integer.toString(proj.getId());
        for (String id : projectWhitelist) {
            if (id.equals(projId)) {
                System.out.println("Project is whitelisted!");
                return true;
            }
        }
        return false;
    }

    public static boolean isRepoWhitelisted(String[] repoWhitelist, Repository repo) {
        if (repo == null) {
            System.out.println("Repo is null!");
            return false;
        }
        final String repoId = Integer.toString(repo.getId());
        for (String id : repoWhitelist) {
            if (id.equals(repoId)) {
                System.out.println("Repo is whitelisted!");
                return true;
            }
        }
        return false;
    }

    public static boolean isForkWhitelisted(String[] repoWhitelist, String[] projectWhitelist, Repository fork) {
        if (fork == null) {
            System.out.println("Repo is null!");
            return false;
        }
        if (!fork.isFork() || fork.getOrigin() == null) {
            System.out.println("Repo is not a fork!");
            return false;
        }
        // Only the origin counts: it passes if the origin's own id or its project's id is
        // whitelisted, whatever the fork itself is.
        final Repository origin = fork.getOrigin();
        return isRepoWhitelisted(repoWhitelist, origin) || isProjectWhitelisted(projectWhitelist, origin.getProject());
    }
}
