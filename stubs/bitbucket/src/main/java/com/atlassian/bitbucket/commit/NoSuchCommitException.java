// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.commit;

public class NoSuchCommitException extends RuntimeException {
    public NoSuchCommitException(String message) {
        super(message);
    }
}
