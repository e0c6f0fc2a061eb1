// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.i18n;

public class KeyedMessage {
    private final String key;
    private final String localisedMessage;

    public KeyedMessage(String key, String localisedMessage) {
        this.key = key;
        this.localisedMessage = localisedMessage;
    }

    public String getKey() {
        return key;
    }

    public String getLocalisedMessage() {
        return localisedMessage;
    }
}
