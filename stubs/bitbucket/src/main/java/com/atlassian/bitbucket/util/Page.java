// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.util;

import java.util.List;

/** One page of a list: the values from the request's start, at most its limit. */
public class Page<T> {
    private final List<T> values;
    private final int start;
    private final int limit;
    private final boolean lastPage;

    public Page(List<T> all, PageRequest request) {
        this.start = request.getStart();
        this.limit = request.getLimit();
        int from = Math.min(start, all.size());
        int to = Math.min(from + limit, all.size());
        this.values = all.subList(from, to);
        this.lastPage = to >= all.size();
    }

    public List<T> getValues() {
        return values;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public boolean getIsLastPage() {
        return lastPage;
    }

    public PageRequest getNextPageRequest() {
        return lastPage ? null : new PageRequestImpl(start + values.size(), limit);
    }
}
