// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.sal.api;

import java.net.URI;

public class ApplicationProperties {
    private final URI baseUrl;

    public ApplicationProperties(URI baseUrl) {
        this.baseUrl = baseUrl;
    }

    public URI getBaseUrl(UrlMode mode) {
        return baseUrl;
    }
}
