// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory {
    private final PluginSettings global = new PluginSettings();

    public PluginSettings createGlobalSettings() {
        return global;
    }
}
