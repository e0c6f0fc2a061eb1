// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.util;

public interface Operation<T, E extends Throwable> {
    T perform() throws E;
}
