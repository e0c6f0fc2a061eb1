/*
 * Exposes a REST collection of webhooks under a project key and repository slug: list, register,
 * fetch one and delete. Each handler resolves the slug to a repository, turns its numeric id into
 * the string key WebhookDao uses, and reads or changes webhooks through that DAO. Registering also
 * enables the repository hook named by HOOK_KEY. The active flag reported for each webhook is that
 * hook's enabled state, shared by all webhooks of the repository. Register and delete run inside a
 * transaction callback.
 */
package com.talralio.plugins.webhook;

import com.atlassian.bitbucket.hook.repository.RepositoryHook;
import com.atlassian.bitbucket.hook.repository.RepositoryHookService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/projects/{projKey}/repos/{repoSlug}/webhooks")
public class WebhookResource {
    /**
     * Key of the repository hook whose enabled state backs the active flag; registration enables
     * it, and deletion leaves it as it is.
     */
    private static final String HOOK_KEY = "talralio-bitbucket:my-post-receive-repository-hook";

    private static final Logger log = LoggerFactory.getLogger(WebhookResource.class);

    private final TransactionTemplate transactionTemplate;
    private final RepositoryService repoService;
    private final WebhookDao webhookDao;
    private final RepositoryHookService repoHookService;

    public WebhookResource(TransactionTemplate transactionTemplate, RepositoryService repoService,
                           WebhookDao webhookDao, RepositoryHookService repoHookService) {
        this.transactionTemplate = transactionTemplate;
        this.repoService = repoService;
        this.webhookDao = webhookDao;
        this.repoHookService = repoHookService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("projKey") String projKey,
                        @PathParam("repoSlug") String repoSlug,
                        @Context HttpServletRequest request) {
        // An unknown project or slug yields 404 with no body.
        Repository repo = repoService.getBySlug(projKey, repoSlug);
        if (repo == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // The DAO is keyed by the repository's numeric id as a string, not by project key and
        // slug.
        String repoId = Integer.toString(repo.getId());

        RepositoryHook repoHook = repoHookService.getByKey(repo, HOOK_KEY);

        // Each entry holds uuid, url and active; a repository without webhooks gives an empty
        // webhooks list.
        ArrayList<Object> webhooks = new ArrayList<>();
        for (String webhookId : webhookDao.getWebhooksForRepo(repoId)) {
            HashMap<String, Object> webhook = new HashMap<>();
            webhook.put("uuid", webhookId);
            webhook.put("url", webhookDao.getUrlForWebhook(webhookId));
            webhook.put("active", repoHook.isEnabled());
            webhooks.add(webhook);
        }

        HashMap<String, Object> result = new HashMap<>();
        result.put("webhooks", webhooks);
        return Response.ok(result).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response registerWebhook(final Webhook webhook,
                                    @PathParam("projKey") final String projKey,
                                    @PathParam("repoSlug") final String repoSlug,
                                    @Context HttpServletRequest request) {
        return transactionTemplate.execute(new TransactionCallback<Response>() {
            @Override
            public Response doInTransaction() {
                System.out.println("Received request to register webhook for " + projKey + "/" + repoSlug);
                Repository repo = repoService.getBySlug(projKey, repoSlug);
                if (repo == null) {
                    System.out.println("Could not find repo for " + projKey + "/" + repoSlug);
                    return Response.status(Response.Status.NOT_FOUND).build();
                }

                String repoId = Integer.toString(repo.getId());
                String url = webhook.getUrl();
                // Returns the existing id when this repository already has the same URL, so
                // posting it twice yields the same uuid.
                String id = webhookDao.createWebhookForRepo(repoId, url);

                // Enabled on every successful registration, including when the id was reused.
                repoHookService.enable(repo, HOOK_KEY);

                HashMap<String, Object> result = new HashMap<>();
                result.put("uuid", id);
                // The body is the JSON text {"uuid": id} built by Gson.
                return Response.ok(new Gson().toJson(result)).build();
            }
        });
    }

    @GET
    @Path("/{webhook_id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getWebhook(@PathParam("projKey") String projKey,
                               @PathParam("repoSlug") String repoSlug,
                               @PathParam("webhook_id") String webhookId,
                               @Context HttpServletRequest request) {
        Repository repo = repoService.getBySlug(projKey, repoSlug);
        if (repo == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        String repoId = Integer.toString(repo.getId());

        // Both lookups are needed: the id must be listed under this repository and still map to a
        // URL, otherwise an id belonging to another repository would be shown.
        List<String> webhooksForRepo = webhookDao.getWebhooksForRepo(repoId);
        String webhookUrl = webhookDao.getUrlForWebhook(webhookId);

        JsonObject webhookJson = new JsonObject();
        if (webhooksForRepo.contains(webhookId) && webhookUrl != null) {
            RepositoryHook repoHook = repoHookService.getByKey(repo, HOOK_KEY);
            webhookJson.addProperty("uuid", webhookId);
            webhookJson.addProperty("url", webhookUrl);
            webhookJson.addProperty("active", repoHook.isEnabled());
        }

        // An unknown id, or one from another repository, still answers 200 with the empty JSON
        // object {}.
        return Response.ok(new Gson().toJson(webhookJson)).build();
    }

    @DELETE
    @Path("/{webhook_id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteWebhook(@PathParam("projKey") final String projKey,
                                  @PathParam("repoSlug") final String repoSlug,
                                  @PathParam("webhook_id") final String webhookId,
                                  @Context HttpServletRequest request) {
        // WebhookDao.deleteWebhookForRepo runs its own transaction callback inside this one.
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                System.out.println("Received request to delete webhook for " + projKey + "/" + repoSlug + " (" + webhookId + ")");
                Repository repo = repoService.getBySlug(projKey, repoSlug);
                if (repo == null) {
                    System.out.println("Could not find repo for " + projKey + "/" + repoSlug);
                    // A missing repository only skips the delete; the response below is still 204.
                    return null;
                }

                String repoId = Integer.toString(repo.getId());
                webhookDao.deleteWebhookForRepo(repoId, webhookId);
                return null;
            }
        });
        // Always answers 204 No Content, whether or not a webhook was actually removed.
        return Response.noContent().build();
    }
}
