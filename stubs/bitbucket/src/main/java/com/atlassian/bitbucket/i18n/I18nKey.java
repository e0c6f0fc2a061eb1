// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.i18n;

public class I18nKey {
    private final String key;

    public I18nKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
