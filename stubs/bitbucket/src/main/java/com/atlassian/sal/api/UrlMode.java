// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.sal.api;

public enum UrlMode {
    CANONICAL
}
