// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.project;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import java.util.List;

public class ProjectService {
    private final List<Project> projects;

    public ProjectService(List<Project> projects) {
        this.projects = projects;
    }

    /** Whether the user may see the project: any signed-in user sees normal projects. */
    public static boolean canSee(ApplicationUser user, Project project) {
        return user != null && (user.isAdmin() || project.getType() != ProjectType.PERSONAL
                || ((PersonalProject) project).getOwner().getId() == user.getId());
    }

    public Project getByKey(String key) {
        return projects.stream().filter(p -> p.getKey().equalsIgnoreCase(key) && canSee(SecurityService.currentUser(), p))
                .findFirst().orElse(null);
    }
}
