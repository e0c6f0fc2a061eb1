/*
 * Listens for pull request opened, updated, declined, approved and reopened events and forwards
 * each as a "PULL" webhook call. Every listener turns the pull request into a payload map whose
 * "action" is the event's simple class name. postWebhooks then serializes that map once with Gson
 * and posts it to every webhook registered for the target repository. The updated event also
 * carries the previous target branch. A failed post is saved through the errors store, and the
 * remaining webhooks are still tried.
 */
package com.talralio.plugins;

import com.atlassian.bitbucket.event.pull.PullRequestDeclinedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestOpenedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestParticipantApprovedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestReopenedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestUpdatedEvent;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.event.api.EventListener;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.talralio.plugins.errors.ErrorsDao;
import com.talralio.plugins.utils.Utils;
import com.talralio.plugins.webhook.WebhookDao;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PullRequestEventListener {

    private final WebhookDao webhookDao;
    private final ApplicationProperties applicationProperties;
    private final ErrorsDao errorsDao;

    public PullRequestEventListener(WebhookDao webhookDao, ApplicationProperties applicationProperties, ErrorsDao errorsDao) {
        this.webhookDao = webhookDao;
        this.applicationProperties = applicationProperties;
        this.errorsDao = errorsDao;
    }

    @EventListener
    public void openListener(PullRequestOpenedEvent event) {
        // The action is only printed; the payload's "action" comes from the event class name
        // instead, e.g. "PullRequestOpenedEvent".
        System.out.println(event.getAction());
        PullRequest pr = event.getPullRequest();

        HashMap<String, Object> payload = payload(pr, event.getClass().getSimpleName());
        this.postWebhooks(pr, payload);
    }

    @EventListener
    public void updatedListener(PullRequestUpdatedEvent event) {
        System.out.println(event.getAction());
        PullRequest pr = event.getPullRequest();

        HashMap<String, Object> extraData = new HashMap<>();
        // An update can retarget the pull request, so the branch it pointed at before is passed as
        // an extra field and merged into the pull request map.
        extraData.put("previousToBranch", event.getPreviousToBranch());
        HashMap<String, Object> payload = payload(pr, event.getClass().getSimpleName(), extraData);
        this.postWebhooks(pr, payload);
    }

    @EventListener
    public void declinedListener(PullRequestDeclinedEvent event) {
        System.out.println(event.getAction());
        PullRequest pr = event.getPullRequest();

        HashMap<String, Object> payload = payload(pr, event.getClass().getSimpleName());
        this.postWebhooks(pr, payload);
    }

    @EventListener
    public void approvedListener(PullRequestParticipantApprovedEvent event) {
        System.out.println(event.getAction());
        PullRequest pr = event.getPullRequest();

        HashMap<String, Object> payload = payload(pr, event.getClass().getSimpleName());
        this.postWebhooks(pr, payload);
    }

    @EventListener
    public void reopenedListener(PullRequestReopenedEvent event) {
        System.out.println(event.getAction());
        PullRequest pr = event.getPullRequest();

        HashMap<String, Object> payload = payload(pr, event.getClass().getSimpleName());
        this.postWebhooks(pr, payload);
    }

    private void postWebhooks(PullRequest pr, HashMap<String, Object> payload) {
        // Webhooks are looked up on the target repository, so for a pull request from a fork the
        // source repository's webhooks are not called.
        Repository repo = pr.getToRef().getRepository();
        String repoId = Integer.toString(repo.getId());
        List<String> webhookIds = this.webhookDao.getWebhooksForRepo(repoId);

        // A null list means no webhooks are registered, and nothing is serialized or sent.
        if (webhookIds == null) {
            return;
        }

        String jsonString = new Gson().toJson(payload);

        for (String webhookId : webhookIds) {
            String url = this.webhookDao.getUrlForWebhook(webhookId);
            try {
                // Every endpoint receives the same JSON. An exception from one post is saved
                // against the target repository id with the payload and endpoint, and the loop
                // continues.
                Utils.postWebhook(url, "PULL", jsonString);
            } catch (Exception e) {
                Map<String, String> data = new HashMap<>();
                data.put("payload", jsonString);
                data.put("endpoint", url);
                errorsDao.saveError(repo.getId(), e, data);
            }
        }
    }

    /**
     * Used by events without extra fields; passing null skips the merge step below.
     */
    private HashMap<String, Object> payload(PullRequest pullRequest, String eventType) {
        return payload(pullRequest, eventType, null);
    }

    private HashMap<String, Object> payload(PullRequest pullRequest, String eventType, HashMap<String, Object> extraData) {
        Repository toRefRepo = pullRequest.getToRef().getRepository();
        // Points at the pull request in the target repository, e.g.
        // <base>/projects/PRJ/repos/app/pull-requests/42.
        String prUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL).toString() + "/projects/" + toRefRepo.getProject().getKey() +
                "/repos/" + toRefRepo.getSlug() + "/pull-requests/" + pullRequest.getId();

        HashMap<String, Object> pr = new HashMap<>();
        pr.put("state", pullRequest.getState());
        pr.put("id", pullRequest.getId());
        pr.put("title", pullRequest.getTitle());
        pr.put("author", pullRequest.getAuthor().getUser().getDisplayName());
        pr.put("fromRef", pullRequest.getFromRef());
        pr.put("toRef", pullRequest.getToRef());
        pr.put("isCrossRepository", pullRequest.isCrossRepository());

        pr.put("action", eventType);
        pr.put("url", prUrl);

        // Extra entries are copied after the standard fields, so an extra key equal to a standard
        // one, such as "url", replaces it.
        if (extraData != null) {
            for (String key : extraData.keySet()) {
                pr.put(key, extraData.get(key));
            }
        }

        HashMap<String, Object> result = new HashMap<>();
        // All fields are nested under a single "pullrequest" key, giving a JSON body of the form
        // {"pullrequest": {...}}.
        result.put("pullrequest", pr);
        return result;
    }
}
