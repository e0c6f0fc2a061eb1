// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.repository.RefChange;
import java.util.Collection;

public interface AsyncPostReceiveRepositoryHook {
    void postReceive(RepositoryHookContext context, Collection<RefChange> refChanges);
}
