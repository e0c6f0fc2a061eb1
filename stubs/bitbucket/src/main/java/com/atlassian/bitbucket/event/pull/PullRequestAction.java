// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.event.pull;

public enum PullRequestAction {
    OPENED, UPDATED, DECLINED, APPROVED, REOPENED
}
