// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.event.pull;

import com.atlassian.bitbucket.pull.PullRequest;

public class PullRequestReopenedEvent extends PullRequestEvent {
    public PullRequestReopenedEvent(PullRequest pullRequest) {
        super(pullRequest, PullRequestAction.REOPENED);
    }
}
