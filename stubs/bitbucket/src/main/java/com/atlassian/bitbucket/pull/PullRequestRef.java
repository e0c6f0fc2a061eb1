// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.repository.Repository;

public class PullRequestRef {
    private final String id;
    private final String displayId;
    private final Repository repository;

    public PullRequestRef(String id, Repository repository) {
        this.id = id;
        // Only refs/heads/ is stripped; Bitbucket Server shortens tag refs too.
        this.displayId = id.replaceFirst("^refs/heads/", "");
        this.repository = repository;
    }

    public String getId() {
        return id;
    }

    public String getDisplayId() {
        return displayId;
    }

    public Repository getRepository() {
        return repository;
    }
}
