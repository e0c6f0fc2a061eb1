// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.pull;

public class PullRequest {
    private final long id;
    private final String title;
    private final PullRequestParticipant author;
    private final PullRequestRef fromRef;
    private final PullRequestRef toRef;
    private PullRequestState state = PullRequestState.OPEN;

    public PullRequest(long id, String title, PullRequestParticipant author, PullRequestRef fromRef, PullRequestRef toRef) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.fromRef = fromRef;
        this.toRef = toRef;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public PullRequestParticipant getAuthor() {
        return author;
    }

    public PullRequestRef getFromRef() {
        return fromRef;
    }

    public PullRequestRef getToRef() {
        return toRef;
    }

    public PullRequestState getState() {
        return state;
    }

    /**
     * Bitbucket Server's PullRequest has no setter; its state changes through PullRequestService
     * actions such as decline.
     */
    public void setState(PullRequestState state) {
        this.state = state;
    }

    public boolean isCrossRepository() {
        return fromRef.getRepository().getId() != toRef.getRepository().getId();
    }
}
