/*
 * Keeps the single server key in the global SAL plugin settings under KEY_KEY, and runs each read
 * and write through the TransactionTemplate. Reads go only through getAdminConfig, which also
 * creates the key on first use, so callers such as UserConfigResource can Base64-decode the result
 * without a null check. setAdminConfig overwrites the stored value.
 */
package com.talralio.plugins.admin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.talralio.plugins.utils.KeyGenerator;

/**
 * Stores the AdminConfig in the global plugin settings. With no key stored yet, getAdminConfig
 * generates and stores one, so tokens can be issued on a fresh install.
 */
public class AdminConfigDao {
    public static final String KEY_KEY = "talralio." + AdminConfig.class.getName() + ".key";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final TransactionTemplate transactionTemplate;

    public AdminConfigDao(PluginSettingsFactory pluginSettingsFactory, TransactionTemplate transactionTemplate) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.transactionTemplate = transactionTemplate;
    }

    public AdminConfig getAdminConfig() {
        return transactionTemplate.execute(new TransactionCallback<AdminConfig>() {
            @Override
            public AdminConfig doInTransaction() {
                PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
                String key = (String) settings.get(KEY_KEY);
                // Only the first call on a fresh install reaches here; every later call reads back
                // the key stored here unchanged, until setAdminConfig replaces it.
                if (key == null) {
                    key = new KeyGenerator().generateKey();
                    settings.put(KEY_KEY, key);
                }
                AdminConfig config = new AdminConfig();
                config.setKey(key);
                return config;
            }
        });
    }

    public void setAdminConfig(final AdminConfig config) {
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                // Once the key is replaced, tokens encrypted under the old key can no longer be
                // decrypted with the new one.
                pluginSettingsFactory.createGlobalSettings().put(KEY_KEY, config.getKey());
                return null;
            }
        });
    }
}
