// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.user;

import java.util.List;

public class UserService {
    private final List<ApplicationUser> users;

    /**
     * Looks up only this fixed list; Bitbucket queries its configured user directories.
     */
    public UserService(List<ApplicationUser> users) {
        this.users = users;
    }

    public ApplicationUser getUserByName(String name) {
        return users.stream().filter(u -> u.getName().equals(name)).findFirst().orElse(null);
    }

    public ApplicationUser getUserById(int id) {
        return users.stream().filter(u -> u.getId() == id).findFirst().orElse(null);
    }

    public ApplicationUser findUserByNameOrEmail(String value) {
        return users.stream().filter(u -> u.getName().equals(value) || value.equalsIgnoreCase(u.getEmailAddress())).findFirst().orElse(null);
    }
}
