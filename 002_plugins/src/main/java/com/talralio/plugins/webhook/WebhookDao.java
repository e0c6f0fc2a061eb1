/*
 * Keeps two maps in memory, webhook id to URL and repository id to that repository's webhook ids.
 * Both are loaded from global plugin settings once in the constructor and written back in full
 * after each change. The URL map is stored as is. The repository map is stored with each id list
 * joined by commas, because the stored value is a string-to-string map. Public create and delete
 * wrap the synchronized private mutators in a transaction, and the synchronized readers return
 * copies or plain strings.
 */
package com.talralio.plugins.webhook;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WebhookDao {

    private static final String MAPPING_KEY = "com.talralio.bitbucket.server.plugin:webhook_mappings";
    private static final String ID_KEY = "com.talralio.bitbucket.server.plugin:webhook_ids";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final TransactionTemplate transactionTemplate;

    // Webhook id to URL, and repo id to the ids of its webhooks
    private HashMap<String, String> webhook_id_to_url;
    private HashMap<String, ArrayList<String>> repo_id_to_webhooks;

    public WebhookDao(PluginSettingsFactory pluginSettingsFactory, TransactionTemplate transactionTemplate) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.transactionTemplate = transactionTemplate;
        initCaches();
    }

    private void initCaches() {
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();

        webhook_id_to_url = new HashMap<>();
        //noinspection unchecked
        Map<String, String> webhook_ids = (Map<String, String>) settings.get(ID_KEY);

        // When a key is missing, an empty map is stored under it, so the settings hold both keys
        // from the first load on.
        if (webhook_ids == null) {
            webhook_ids = new HashMap<>();
            settings.put(ID_KEY, webhook_ids);
        }

        // Entries are copied into a fresh HashMap that this class owns and mutates.
        for (String id : webhook_ids.keySet()) {
            webhook_id_to_url.put(id, webhook_ids.get(id));
        }

        repo_id_to_webhooks = new HashMap<>();
        //noinspection unchecked
        Map<String, String> mappings = (Map<String, String>) settings.get(MAPPING_KEY);

        if (mappings == null) {
            mappings = new HashMap<>();
            settings.put(MAPPING_KEY, mappings);
        }

        for (String repoId : mappings.keySet()) {
            // Reverses the join in saveSettings: stored value a,b for repo 12 becomes the list [a,
            // b]; UUIDs contain no commas, so ids split back unchanged.
            ArrayList<String> webhook_ids_for_repo = new ArrayList<>(Arrays.asList(mappings.get(repoId).split(",")));
            repo_id_to_webhooks.put(repoId, webhook_ids_for_repo);
        }
        System.out.println(webhook_id_to_url);
        System.out.println(repo_id_to_webhooks);
    }

    /**
     * Rewrites both keys from the current caches; it is called only after a create or remove has
     * changed them.
     */
    private void saveSettings() {
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        settings.put(ID_KEY, webhook_id_to_url);

        Map<String, String> mappings = new HashMap<>();
        for (String repoId : repo_id_to_webhooks.keySet()) {
            mappings.put(repoId, String.join(",", repo_id_to_webhooks.get(repoId)));
        }

        settings.put(MAPPING_KEY, mappings);
    }

    /**
     * Returns the existing id when this repository already has a webhook with the same URL, so
     * registering twice gives one id; the same URL on another repository gets its own id.
     */
    private synchronized String createWebhook(String repoId, String url) {
        ArrayList<String> webhooks_for_repo = repo_id_to_webhooks.get(repoId);
        if (webhooks_for_repo == null) {
            // A new list is only put into the map once an id is added to it below.
            webhooks_for_repo = new ArrayList<>();
        }

        for (String id : webhooks_for_repo) {
            String urlForId = webhook_id_to_url.get(id);
            if (urlForId != null && urlForId.equals(url)) {
                return id;
            }
        }

        String uuid = UUID.randomUUID().toString();
        webhook_id_to_url.put(uuid, url);
        webhooks_for_repo.add(uuid);
        repo_id_to_webhooks.put(repoId, webhooks_for_repo);
        saveSettings();
        return uuid;
    }

    /**
     * An id not listed under this repository is left untouched; a list emptied by removal is
     * dropped, so no empty entry is persisted.
     */
    private synchronized void removeWebhook(String repoId, String id) {
        if (!repo_id_to_webhooks.containsKey(repoId))  {
            return;
        }

        if (repo_id_to_webhooks.get(repoId).remove(id)) {
            if (repo_id_to_webhooks.get(repoId).size() == 0) {
                repo_id_to_webhooks.remove(repoId);
            }
            webhook_id_to_url.remove(id);
            saveSettings();
        }
    }

    public synchronized List<String> getWebhooksForRepo(String repoId) {
        if (!repo_id_to_webhooks.containsKey(repoId)) {
            return new ArrayList<>();
        }
        // Returns a copy, so callers cannot change the cached list.
        return new ArrayList<>(repo_id_to_webhooks.get(repoId));
    }

    public synchronized String getUrlForWebhook(String webhookId) {
        return webhook_id_to_url.get(webhookId);
    }

    public String createWebhookForRepo(final String repoId, final String url) {
        return transactionTemplate.execute(new TransactionCallback<String>()
        {
            public String doInTransaction()
            {
                System.out.println("createWebhookForRepo for " + repoId + ": " + url);
                String uuid = createWebhook(repoId, url);
                System.out.println(webhook_id_to_url);
                System.out.println(repo_id_to_webhooks);
                return uuid;
            }
        });
    }

    public void deleteWebhookForRepo(final String repoId, final String id) {
        transactionTemplate.execute(new TransactionCallback<Void>()
        {
            public Void doInTransaction()
            {
                System.out.println("deleteWebhookForRepo for " + repoId + ": " + id);
                removeWebhook(repoId, id);
                System.out.println(webhook_id_to_url);
                System.out.println(repo_id_to_webhooks);
                return null;
            }
        });
    }
}
