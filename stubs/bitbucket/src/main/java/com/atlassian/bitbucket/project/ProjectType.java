// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.project;

public enum ProjectType {
    NORMAL, PERSONAL
}
