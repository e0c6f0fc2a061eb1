// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.user.Person;
import java.util.Date;

public class Commit {
    private final String id;
    private final Person author;
    private final String message;
    private final Date authorTimestamp;

    public Commit(String id, Person author, String message, Date authorTimestamp) {
        this.id = id;
        this.author = author;
        this.message = message;
        this.authorTimestamp = authorTimestamp;
    }

    public String getId() {
        return id;
    }

    public Person getAuthor() {
        return author;
    }

    public String getMessage() {
        return message;
    }

    public Date getAuthorTimestamp() {
        return authorTimestamp;
    }
}
