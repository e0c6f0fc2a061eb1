// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.util;

public interface PageRequest {
    int getStart();

    int getLimit();
}
