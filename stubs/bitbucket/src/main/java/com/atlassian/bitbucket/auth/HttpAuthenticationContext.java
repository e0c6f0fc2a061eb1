// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.auth;

import javax.servlet.http.HttpServletRequest;

public class HttpAuthenticationContext {
    private final HttpServletRequest request;

    public HttpAuthenticationContext(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
