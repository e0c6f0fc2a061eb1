// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.repository.Repository;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which hooks are enabled on which repository. */
public class RepositoryHookService {
    private final Set<String> enabled = ConcurrentHashMap.newKeySet();

    public RepositoryHook getByKey(Repository repository, String hookKey) {
        return new RepositoryHook(hookKey, enabled.contains(repository.getId() + ":" + hookKey));
    }

    public RepositoryHook enable(Repository repository, String hookKey) {
        enabled.add(repository.getId() + ":" + hookKey);
        return getByKey(repository, hookKey);
    }
}
