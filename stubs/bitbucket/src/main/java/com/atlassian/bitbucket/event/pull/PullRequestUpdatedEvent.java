// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.event.pull;

import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestRef;

public class PullRequestUpdatedEvent extends PullRequestEvent {
    private final PullRequestRef previousToBranch;

    public PullRequestUpdatedEvent(PullRequest pullRequest, PullRequestRef previousToBranch) {
        super(pullRequest, PullRequestAction.UPDATED);
        this.previousToBranch = previousToBranch;
    }

    public PullRequestRef getPreviousToBranch() {
        return previousToBranch;
    }
}
