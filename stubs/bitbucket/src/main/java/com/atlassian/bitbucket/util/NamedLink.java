// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.util;

import java.util.Objects;

public class NamedLink {
    private final String name;
    private final String href;

    public NamedLink(String name, String href) {
        this.name = name;
        this.href = href;
    }

    public String getName() {
        return name;
    }

    public String getHref() {
        return href;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamedLink && Objects.equals(name, ((NamedLink) o).name) && Objects.equals(href, ((NamedLink) o).href);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, href);
    }
}
