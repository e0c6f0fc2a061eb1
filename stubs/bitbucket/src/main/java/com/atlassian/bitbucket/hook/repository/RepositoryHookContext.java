// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.setting.Settings;

public class RepositoryHookContext {
    private final Repository repository;
    private final Settings settings;

    public RepositoryHookContext(Repository repository, Settings settings) {
        this.repository = repository;
        this.settings = settings;
    }

    public Repository getRepository() {
        return repository;
    }

    public Settings getSettings() {
        return settings;
    }
}
