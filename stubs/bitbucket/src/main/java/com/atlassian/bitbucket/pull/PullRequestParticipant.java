// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.user.ApplicationUser;

public class PullRequestParticipant {
    private final ApplicationUser user;

    public PullRequestParticipant(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
