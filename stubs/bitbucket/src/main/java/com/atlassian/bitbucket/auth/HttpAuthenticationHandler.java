// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface HttpAuthenticationHandler {
    ApplicationUser authenticate(HttpAuthenticationContext context);

    void validateAuthentication(HttpAuthenticationContext context);
}
