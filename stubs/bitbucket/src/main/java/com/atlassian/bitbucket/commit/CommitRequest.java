// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.repository.Repository;

public class CommitRequest {
    private final Repository repository;
    private final String commitId;

    private CommitRequest(Repository repository, String commitId) {
        this.repository = repository;
        this.commitId = commitId;
    }

    public Repository getRepository() {
        return repository;
    }

    public String getCommitId() {
        return commitId;
    }

    public static class Builder {
        private final Repository repository;
        private final String commitId;

        public Builder(Repository repository, String commitId) {
            this.repository = repository;
            this.commitId = commitId;
        }

        public CommitRequest build() {
            return new CommitRequest(repository, commitId);
        }
    }
}
