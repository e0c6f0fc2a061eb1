/*
 * Loads and saves the whitelist configuration in global plugin settings, with each field under its
 * own key built from BASE. Reads and writes run inside the transaction template. A write also
 * stores the object in an in-memory cache, and later reads return that cached object instead of
 * reading the settings. Construction fills in defaults and writes them back, so after the
 * constructor the cache holds a config whose three fields are all non-null.
 */
package com.talralio.plugins.whitelist;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Arrays;
import java.util.List;

public class WhitelistConfigDao {
    public static final String BASE = "talralio." + WhitelistConfig.class.getName();
    public static final String WHITELIST_ALL_KEY = BASE + ".whitelist_all.key";
    public static final String PROJECTS_KEY = BASE + ".projects.key";
    public static final String REPOS_KEY = BASE + ".repos.key";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final TransactionTemplate transactionTemplate;
    /**
     * Set only by setWhitelistConfig, so it stays null until the first write, and every read
     * before that goes to settings.
     */
    private WhitelistConfig cachedConfig;

    public WhitelistConfigDao(
            PluginSettingsFactory pluginSettingsFactory,
            TransactionTemplate transactionTemplate) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.transactionTemplate = transactionTemplate;
        setDefaults();
    }

    private void setDefaults() {
        // Stored values are read first, so any saved setting is kept and only missing ones get
        // defaults: allow-all true and empty project and repo lists.
        WhitelistConfig config = getWhitelistConfig();
        if (config.getWhitelistAllRepos() == null) {
            config.setWhitelistAllRepos(true);
        }
        if (config.getProjectWhitelist() == null) {
            config.setProjectWhitelist(new String[]{});
        }
        if (config.getRepoWhitelist() == null) {
            config.setRepoWhitelist(new String[]{});
        }
        // Writing back persists the defaults and also primes the cache.
        setWhitelistConfig(config);
    }

    public WhitelistConfig getWhitelistConfig() {
        WhitelistConfig config = getCache();
        if (config != null) {
           return config;
        }
        return transactionTemplate.execute(new TransactionCallback<WhitelistConfig>() {
            @Override
            public WhitelistConfig doInTransaction() {
                final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
                final WhitelistConfig config = new WhitelistConfig();
                // Stored as text, and only the exact string "true" reads as true; any other
                // non-null string reads as false.
                final String whitelistAll = (String) settings.get(WHITELIST_ALL_KEY);
                if (whitelistAll != null) {
                    config.setWhitelistAllRepos(whitelistAll.equals("true"));
                }
                // Lists are stored in settings and are converted back to arrays here for the bean;
                // a missing key leaves that field null.
                final List<String> projectWhitelist = (List<String>) settings.get(PROJECTS_KEY);
                if (projectWhitelist != null) {
                    final String[] projectWhitelistArray = projectWhitelist.toArray(new String[projectWhitelist.size()]);
                    config.setProjectWhitelist(projectWhitelistArray);
                }
                final List<String> repoWhitelist = (List<String>) settings.get(REPOS_KEY);
                if (repoWhitelist != null) {
                    final String[] repoWhitelistArray = repoWhitelist.toArray(new String[repoWhitelist.size()]);
                    config.setRepoWhitelist(repoWhitelistArray);
                }
                return config;
            }
        });
    }

    public void setWhitelistConfig(final WhitelistConfig config) {
        transactionTemplate.execute(new TransactionCallback<WhitelistConfig>() {
            @Override
            public WhitelistConfig doInTransaction() {
                final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
                // String.valueOf writes "true" or "false", which matches the equals check on read.
                settings.put(WHITELIST_ALL_KEY, String.valueOf(config.getWhitelistAllRepos()));
                settings.put(PROJECTS_KEY, Arrays.asList(config.getProjectWhitelist()));
                settings.put(REPOS_KEY, Arrays.asList(config.getRepoWhitelist()));
                // The cache is updated only after all three puts, so a put that throws leaves the
                // previous cached config in place.
                setCache(config);
                return config;
            }
        });
    }

    private synchronized void setCache(WhitelistConfig config) {
        cachedConfig = config;
    }

    private synchronized WhitelistConfig getCache() {
        return cachedConfig;
    }
}
