// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.project;

import com.atlassian.bitbucket.user.ApplicationUser;

/** A user's own project, key ~USERNAME, seen only by its owner and admins. */
public class PersonalProject extends Project {
    private final ApplicationUser owner;

    public PersonalProject(int id, ApplicationUser owner) {
        super(id, "~" + owner.getName().toUpperCase(), owner.getDisplayName());
        this.owner = owner;
    }

    public ApplicationUser getOwner() {
        return owner;
    }

    @Override
    public ProjectType getType() {
        return ProjectType.PERSONAL;
    }
}
