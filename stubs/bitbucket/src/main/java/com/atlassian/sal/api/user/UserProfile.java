// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.sal.api.user;

public class UserProfile {
    private final UserKey userKey;
    private final String username;

    public UserProfile(UserKey userKey, String username) {
        this.userKey = userKey;
        this.username = username;
    }

    public UserKey getUserKey() {
        return userKey;
    }

    public String getUsername() {
        return username;
    }
}
