// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.event.pull;

import com.atlassian.bitbucket.pull.PullRequest;

public abstract class PullRequestEvent {
    private final PullRequest pullRequest;
    private final PullRequestAction action;

    protected PullRequestEvent(PullRequest pullRequest, PullRequestAction action) {
        this.pullRequest = pullRequest;
        this.action = action;
    }

    public PullRequest getPullRequest() {
        return pullRequest;
    }

    public PullRequestAction getAction() {
        return action;
    }
}
