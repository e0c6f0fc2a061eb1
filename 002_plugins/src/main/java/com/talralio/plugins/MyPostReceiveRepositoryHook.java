/*
 * Runs after a push to a repository. It builds one JSON payload describing the repository, the ref
 * changes and the commit at the first change's target hash. It then posts that payload as a "PUSH"
 * event to every webhook URL registered for the repository. A failed post is recorded through the
 * errors store with its payload and endpoint, and the remaining webhooks are still tried.
 */
package com.talralio.plugins;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitRequest;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.commit.NoSuchCommitException;
import com.atlassian.bitbucket.hook.repository.AsyncPostReceiveRepositoryHook;
import com.atlassian.bitbucket.hook.repository.RepositoryHookContext;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.setting.RepositorySettingsValidator;
import com.atlassian.bitbucket.setting.Settings;
import com.atlassian.bitbucket.setting.SettingsValidationErrors;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.talralio.plugins.errors.ErrorsDao;
import com.talralio.plugins.utils.Utils;
import com.talralio.plugins.webhook.WebhookDao;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPostReceiveRepositoryHook implements AsyncPostReceiveRepositoryHook, RepositorySettingsValidator {

    private final WebhookDao webhookDao;
    private final CommitService commitService;
    private final ApplicationProperties applicationProperties;
    private final UserService userService;
    private final ErrorsDao errorsDao;

    public MyPostReceiveRepositoryHook(WebhookDao webhookDao, CommitService commitService, UserService userService,
                                       ApplicationProperties applicationProperties, ErrorsDao errorsDao) {
        this.webhookDao = webhookDao;
        this.commitService = commitService;
        this.applicationProperties = applicationProperties;
        this.userService = userService;
        this.errorsDao = errorsDao;
    }

    @Override
    public void postReceive(RepositoryHookContext context, Collection<RefChange> refChanges) {
        Repository repo = context.getRepository();
        String repoId = Integer.toString(repo.getId());
        System.out.println("Recieved post commit hook for " +
                repo.getProject().getKey() + "/" + repo.getSlug());

        // Webhooks are looked up by the repository's numeric id as a string. A null list means
        // none are registered, so the hook returns before any commit lookup or JSON building.
        List<String> webhookIds = this.webhookDao.getWebhooksForRepo(repoId);
        if (webhookIds == null) {
            return;
        }

        // Gson serializes this map whole, so its keys become the top-level fields of the JSON
        // body. "repo" and "refChanges" are always present; the commit fields appear only when the
        // lookup succeeds.
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("repo", repo);
        result.put("refChanges", refChanges);
        try {
            // get to hash from the first ref change
            RefChange refChange = refChanges.iterator().next();
            // Only the first ref change is described in detail. When several refs are pushed
            // together, the others appear only inside "refChanges".
            CommitRequest.Builder builder = new CommitRequest.Builder(repo, refChange.getToHash());
            Commit commit = commitService.getCommit(builder.build());
            // The link is built from the canonical base URL, e.g.
            // <base>/projects/PRJ/repos/app/commits/<commit id>.
            String commitUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL).toString() + "/projects/"+repo.getProject().getKey()
                    + "/repos/" + repo.getSlug() + "/commits/" + commit.getId();
            HashMap<String, Object> author = new HashMap<String, Object>();
            author.put("name", commit.getAuthor().getName());
            author.put("email", commit.getAuthor().getEmailAddress());
            // The commit author's email is used to find a matching Bitbucket user. When one is
            // found, its display name replaces the git name and its slug is added; otherwise the
            // map keeps only the git name and email.
            ApplicationUser applicationUser = userService.findUserByNameOrEmail(commit.getAuthor().getEmailAddress());
            if (applicationUser != null) {
                author.put("name", applicationUser.getDisplayName());
                author.put("slug", applicationUser.getSlug());
            }
            result.put("author", author);
            result.put("description", commit.getMessage());
            // getAuthorTimeStamp in millis, convert to seconds
            result.put("date", commit.getAuthorTimestamp().getTime() / 1000);
            result.put("url", commitUrl);
        } catch (NoSuchCommitException e) {
            System.out.println(e);
        }
        String jsonString = new Gson().toJson(result);

        for (String webhookId : webhookIds) {
            String url = this.webhookDao.getUrlForWebhook(webhookId);
            try {
            	// Each endpoint gets the same JSON. An exception from one post is saved against
            	// the repository id with the payload and endpoint, and the loop moves on to the
            	// next webhook.
            	Utils.postWebhook(url, "PUSH", jsonString);
            } catch (Exception e) {
                Map<String, String> data = new HashMap<>();
                data.put("payload", jsonString);
                data.put("endpoint", url);
                errorsDao.saveError(repo.getId(), e, data);
            }
        }
    }

    @Override
    public void validate(Settings settings, SettingsValidationErrors errors, Repository repository) {
    }
}
