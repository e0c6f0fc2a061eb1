// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.i18n.KeyedMessage;

public class AuthenticationException extends RuntimeException {
    private final KeyedMessage keyedMessage;

    public AuthenticationException(KeyedMessage message) {
        super(message.getLocalisedMessage());
        this.keyedMessage = message;
    }

    public KeyedMessage getKeyedMessage() {
        return keyedMessage;
    }
}
