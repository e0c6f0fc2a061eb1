/*
 * Keeps all tokens in one map stored under TOKENS_KEY, so every read loads the whole map and every
 * write replaces it. getTokens hands out a copy, and the two getters turn its entries into
 * UserConfig objects. setUserConfig is the only writer and does its read-modify-write inside the
 * TransactionTemplate.
 */
package com.talralio.plugins.user;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores each user's token in the global plugin settings, as one map of username to token.
 */
public class UserConfigDao {
    public static final String TOKENS_KEY = "talralio." + UserConfig.class.getName() + ".tokens";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final TransactionTemplate transactionTemplate;

    public UserConfigDao(PluginSettingsFactory pluginSettingsFactory, TransactionTemplate transactionTemplate) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.transactionTemplate = transactionTemplate;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getTokens() {
        // A missing map means no user has a token yet, and it gives an empty map. The stored map
        // is copied, so callers can change the result without touching the stored object until
        // setUserConfig puts it back.
        Map<String, String> tokens = (Map<String, String>) pluginSettingsFactory.createGlobalSettings().get(TOKENS_KEY);
        return tokens == null ? new HashMap<String, String>() : new HashMap<>(tokens);
    }

    /**
     * Never null: a user without a token gets a config with a null token.
     */
    public UserConfig getUserConfig(String username) {
        return userConfig(username, getTokens().get(username));
    }

    private static UserConfig userConfig(String username, String token) {
        UserConfig config = new UserConfig();
        config.setUsername(username);
        config.setToken(token);
        return config;
    }

    /**
     * The order follows HashMap iteration and is not fixed; an empty store gives an empty list.
     */
    public List<UserConfig> getAllUserConfigs() {
        List<UserConfig> configs = new ArrayList<>();
        for (Map.Entry<String, String> entry : getTokens().entrySet()) {
            configs.add(userConfig(entry.getKey(), entry.getValue()));
        }
        return configs;
    }

    public void setUserConfig(final String username, final UserConfig config) {
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
                Map<String, String> tokens = getTokens();
                // A null token removes the entry instead of storing null: {alice=T1} with (bob,
                // T2) becomes {alice=T1, bob=T2}, and then (alice, null) leaves {bob=T2}. The
                // entry is keyed by the username argument, not by config.getUsername().
                if (config.getToken() == null) {
                    tokens.remove(username);
                } else {
                    tokens.put(username, config.getToken());
                }
                settings.put(TOKENS_KEY, tokens);
                return null;
            }
        });
    }
}
