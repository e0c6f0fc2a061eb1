// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Operation;

/** Holds the user that the current thread acts as; the services show that user only what it may see. */
public class SecurityService {
    private static final ThreadLocal<ApplicationUser> CURRENT = new ThreadLocal<>();

    public static ApplicationUser currentUser() {
        return CURRENT.get();
    }

    public static void setCurrentUser(ApplicationUser user) {
        CURRENT.set(user);
    }

    public EscalatedSecurityContext impersonating(ApplicationUser user, String reason) {
        return new EscalatedSecurityContext(user);
    }

    public static class EscalatedSecurityContext {
        private final ApplicationUser user;

        EscalatedSecurityContext(ApplicationUser user) {
            this.user = user;
        }

        public <T, E extends Throwable> T call(Operation<T, E> operation) throws E {
            ApplicationUser previous = CURRENT.get();
            CURRENT.set(user);
            try {
                return operation.perform();
            } finally {
                CURRENT.set(previous);
            }
        }
    }
}
