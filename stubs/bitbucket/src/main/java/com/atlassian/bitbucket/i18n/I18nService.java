// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.i18n;

import java.util.ResourceBundle;

/** Reads the text of a key from the plug-in's i18n bundle; an unknown key gives the key itself. */
public class I18nService {
    private final ResourceBundle bundle;

    public I18nService(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public KeyedMessage getKeyedText(I18nKey key) {
        String text = bundle.containsKey(key.getKey()) ? bundle.getString(key.getKey()) : key.getKey();
        return new KeyedMessage(key.getKey(), text);
    }
}
