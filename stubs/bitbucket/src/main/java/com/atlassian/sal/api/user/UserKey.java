// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.sal.api.user;

public class UserKey {
    private final String stringValue;

    public UserKey(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
