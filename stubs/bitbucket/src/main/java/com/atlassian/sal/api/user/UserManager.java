// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.sal.api.user;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;

/** The user of the current request, as the host's authentication set it. */
public class UserManager {
    private final UserService userService;

    public UserManager(UserService userService) {
        this.userService = userService;
    }

    public UserProfile getRemoteUser() {
        ApplicationUser user = SecurityService.currentUser();
        return user == null ? null : new UserProfile(new UserKey(Integer.toString(user.getId())), user.getName());
    }

    public boolean isAdmin(UserKey userKey) {
        ApplicationUser user = userService.getUserById(Integer.parseInt(userKey.getStringValue()));
        return user != null && user.isAdmin();
    }
}
