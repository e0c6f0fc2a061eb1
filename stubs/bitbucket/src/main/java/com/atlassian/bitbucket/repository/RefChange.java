// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.repository;

/**
 * Carries no change type, unlike Bitbucket Server's RefChange.
 */
public class RefChange {
    private final String refId;
    private final String fromHash;
    private final String toHash;

    public RefChange(String refId, String fromHash, String toHash) {
        this.refId = refId;
        this.fromHash = fromHash;
        this.toHash = toHash;
    }

    public String getRefId() {
        return refId;
    }

    public String getFromHash() {
        return fromHash;
    }

    public String getToHash() {
        return toHash;
    }
}
