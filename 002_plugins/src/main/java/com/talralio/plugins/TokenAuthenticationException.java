/*
 * Authentication failure carrying a keyed localized message, thrown by the token handler when a
 * token fails decryption.
 */
package com.talralio.plugins;

import com.atlassian.bitbucket.auth.AuthenticationException;
import com.atlassian.bitbucket.i18n.KeyedMessage;

public class TokenAuthenticationException extends AuthenticationException {
    public TokenAuthenticationException(KeyedMessage message) {
        super(message);
    }
}
