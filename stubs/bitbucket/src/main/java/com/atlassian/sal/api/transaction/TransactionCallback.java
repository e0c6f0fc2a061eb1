// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
