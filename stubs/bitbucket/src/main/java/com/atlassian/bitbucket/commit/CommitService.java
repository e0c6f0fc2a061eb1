// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.commit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The commits that pushes brought, by repository and id. */
public class CommitService {
    private final Map<String, Commit> commits = new ConcurrentHashMap<>();

    public void addCommit(int repositoryId, Commit commit) {
        commits.put(repositoryId + ":" + commit.getId(), commit);
    }

    public Commit getCommit(CommitRequest request) {
        Commit commit = commits.get(request.getRepository().getId() + ":" + request.getCommitId());
        if (commit == null) {
            throw new NoSuchCommitException("No commit " + request.getCommitId() + " in " + request.getRepository());
        }
        return commit;
    }
}
