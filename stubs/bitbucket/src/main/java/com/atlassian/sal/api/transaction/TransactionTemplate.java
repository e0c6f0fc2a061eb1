// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.sal.api.transaction;

/** Runs one callback at a time. */
public class TransactionTemplate {
    public synchronized <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
