// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.user;

public class ApplicationUser extends Person {
    private final int id;
    private final String displayName;
    private final transient boolean admin;

    public ApplicationUser(int id, String name, String displayName, String emailAddress, boolean admin) {
        super(name, emailAddress);
        this.id = id;
        this.displayName = displayName;
        this.admin = admin;
    }

    public int getId() {
        return id;
    }

    public String getSlug() {
        return getName();
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Bitbucket Server users carry no admin flag; permissions decide that.
     */
    public boolean isAdmin() {
        return admin;
    }
}
