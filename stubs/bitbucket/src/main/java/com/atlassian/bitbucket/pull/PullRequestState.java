// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.pull;

public enum PullRequestState {
    OPEN, DECLINED
}
