/*
 * Before each test it starts a BitbucketHost and a small HTTP receiver, each on a free port. The
 * tests then drive the plug-in through the host's REST paths, its /scm paths and its event lines,
 * and check status codes, JSON bodies and the webhook posts the receiver records. call is the
 * single HTTP path, and status, json, token and registerWebhook wrap it. The tests rely on the
 * host's fixed data: projects PROJ (1), OPS (2) and alice's personal project, and repositories
 * PROJ/repo (1), PROJ/website (2), OPS/deploy (3) and alice's fork of PROJ/repo (4).
 */
package com.talralio.plugins;

import bitbucket.host.BitbucketHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Each job of the plug-in, through the stand-in host's wiring and HTTP.
 */
public class PluginHostTest {
    private static final String REST = "/rest/talralio/1.0";
    /**
     * In the host each password equals the username, so these headers log in as admin and as
     * alice.
     */
    private static final String ADMIN = basic("admin");
    private static final String ALICE = basic("alice");

    private BitbucketHost host;
    private HttpServer receiver;
    /**
     * The receiver's handler fills this with the X-Talralio-Event header and the body of each
     * post, in arrival order; JUnit gives each test a new instance, so the list starts empty.
     */
    private final List<String[]> received = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new BitbucketHost(0);
        receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/hook", exchange -> {
            received.add(new String[]{exchange.getRequestHeaders().getFirst("X-Talralio-Event"), read(exchange.getRequestBody())});
            // A length of -1 sends a 200 with no body, which passes the 2xx check in postWebhook.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
    }

    @After
    public void stop() throws Exception {
        receiver.stop(0);
        host.stop();
    }

    private static String basic(String user) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws java.io.IOException {
        // getErrorStream can return null when the server sent no body, so this gives an empty
        // string instead.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /** Returns the status and the body; auth is an Authorization value or "token:<token>". */
    private Object[] call(String method, String path, String auth, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        // The six characters of the token: prefix are stripped, and the rest goes in
        // X-BB-Auth-Token, the header for which the host's filter asks the plug-in's auth handler.
        if (auth != null && auth.startsWith("token:")) connection.setRequestProperty("X-BB-Auth-Token", auth.substring(6));
        else if (auth != null) connection.setRequestProperty("Authorization", auth);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // getInputStream throws for a status of 400 or above, so for those the body is read from
        // the error stream.
        return new Object[]{status, read(status < 400 ? connection.getInputStream() : connection.getErrorStream())};
    }

    private int status(String method, String path, String auth) throws Exception {
        return (Integer) call(method, path, auth, null)[0];
    }

    private JsonObject json(String method, String path, String auth, String body) throws Exception {
        Object[] response = call(method, path, auth, body);
        // The body is the assertion message, so a failing call shows what the server answered.
        assertEquals(response[1].toString(), 200, response[0]);
        return JsonParser.parseString((String) response[1]).getAsJsonObject();
    }

    private String token(String auth) throws Exception {
        // The returned value keeps the token: prefix, so it can be passed straight back to call as
        // auth.
        return "token:" + json("GET", REST + "/user", auth, null).get("token").getAsString();
    }

    private String registerWebhook(String repo, String url) throws Exception {
        return json("POST", REST + "/projects/" + repo + "/webhooks", ADMIN, "{\"url\":\"" + url + "\"}").get("uuid").getAsString();
    }

    private String hookUrl() {
        return "http://localhost:" + receiver.getAddress().getPort() + "/hook";
    }

    @Test
    public void pushPostsThePayloadToEachWebhookAndSavesFailures() throws Exception {
        // Before any webhook is registered the push is refused with this message, so the test
        // relies on registration to enable the hook.
        assertTrue(host.handle("push PROJ/repo refs/heads/main 000 abc alice@example.com Fix").startsWith("hook not enabled"));
        registerWebhook("PROJ/repos/repo", hookUrl());
        // Nothing is expected to answer on port 1, so this webhook fails and an error is recorded
        // for the repository.
        registerWebhook("PROJ/repos/repo", "http://localhost:1/down");

        // handle splits the line into at most seven words, so the message keeps its spaces:
        // words[4] abc is the commit, words[5] resolves to alice, and words[6] is "Fix the build".
        host.handle("push PROJ/repo refs/heads/main 000 abc alice@example.com Fix the build");

        // Only the working webhook reaches the receiver; the failed one shows up in the errors
        // list below.
        assertEquals(1, received.size());
        assertEquals("PUSH", received.get(0)[0]);
        JsonObject payload = JsonParser.parseString(received.get(0)[1]).getAsJsonObject();
        assertEquals("alice", payload.getAsJsonObject("author").get("slug").getAsString());
        assertEquals("Fix the build", payload.get("description").getAsString());
        assertEquals(host.getBaseUrl() + "/projects/PROJ/repos/repo/commits/abc", payload.get("url").getAsString());
        assertEquals("abc", payload.getAsJsonArray("refChanges").get(0).getAsJsonObject().get("toHash").getAsString());

        JsonArray errors = json("GET", REST + "/projects/PROJ/repos/repo/errors", ADMIN, null).getAsJsonArray("errors");
        assertEquals(1, errors.size());
        assertEquals("http://localhost:1/down", errors.get(0).getAsJsonObject().getAsJsonObject("data").get("endpoint").getAsString());
        // Errors are kept per repository, so PROJ/website has none.
        assertEquals(0, json("GET", REST + "/projects/PROJ/repos/website/errors", ADMIN, null).getAsJsonArray("errors").size());
    }

    @Test
    public void pullRequestEventsPostAPullPayload() throws Exception {
        registerWebhook("PROJ/repos/repo", hookUrl());
        // Pull request 5 is created by the first line and reused by the next two, so all three
        // events post for the same request.
        host.handle("pr opened PROJ/repo 5");
        host.handle("pr updated PROJ/repo 5");
        host.handle("pr declined PROJ/repo 5");

        assertEquals(3, received.size());
        assertEquals("PULL", received.get(0)[0]);
        JsonObject updated = JsonParser.parseString(received.get(1)[1]).getAsJsonObject().getAsJsonObject("pullrequest");
        assertEquals("PullRequestUpdatedEvent", updated.get("action").getAsString());
        // The host's updated event passes the request's target ref as the previous one, which
        // gives refs/heads/main.
        assertEquals("refs/heads/main", updated.getAsJsonObject("previousToBranch").get("id").getAsString());
        JsonObject declined = JsonParser.parseString(received.get(2)[1]).getAsJsonObject().getAsJsonObject("pullrequest");
        assertEquals("DECLINED", declined.get("state").getAsString());
        assertEquals("Alice Example", declined.get("author").getAsString());
        assertEquals(host.getBaseUrl() + "/projects/PROJ/repos/repo/pull-requests/5", declined.get("url").getAsString());
    }

    @Test
    public void tokenAuthenticatesOnAllowedPathsAndWhitelistedRepos() throws Exception {
        String token = token(ALICE);
        assertEquals(200, status("GET", REST + "/projects/PROJ/repos/repo/webhooks", token));
        assertEquals(200, status("GET", "/scm/proj/repo.git", token));
        // path parameters are matched as the container routes the path
        assertEquals(200, status("GET", REST + "/user;jsessionid=abc", token));
        assertEquals(401, status("GET", "/scm/proj/repo.git", null));
        // a path not in PATHS: the token gives no user
        assertEquals(401, status("GET", REST + "/whitelist", "token:" + token.substring(6)));
        // A Base64 value that is not a token made with the server key also gives 401.
        assertEquals(401, status("GET", REST + "/repos", "token:bm90IGEgdG9rZW4="));

        // Project 2 is OPS and repository 1 is PROJ/repo. So OPS/deploy passes by its project and
        // PROJ/repo by its repository, while PROJ/website, repository 2 in project 1, matches
        // neither and gives 404.
        call("PUT", REST + "/whitelist", ADMIN, "{\"whitelistAllRepos\":false,\"projectWhitelist\":[\"2\"],\"repoWhitelist\":[\"1\"]}");
        assertEquals(200, status("GET", REST + "/projects/OPS/repos/deploy/errors", token));
        assertEquals(200, status("GET", REST + "/projects/PROJ/repos/repo/errors", token));
        assertEquals(404, status("GET", REST + "/projects/PROJ/repos/website/errors", token));
        // a fork of a whitelisted repository
        assertEquals(200, status("GET", REST + "/projects/~ALICE/repos/repo/errors", token));
    }

    @Test
    public void userGetsOneTokenThatNamesIt() throws Exception {
        String token = token(ALICE);
        // The second call finds the stored token and returns it unchanged.
        assertEquals(token, token(ALICE));
        assertNotEquals(token, token(ADMIN));
        assertEquals("alice", json("GET", REST + "/user", token, null).get("username").getAsString());
        assertEquals(401, status("GET", REST + "/user", null));
    }

    @Test
    public void adminReadsAndResetsTheServerSecret() throws Exception {
        // alice is not an administrator in the host, so /admin answers 401.
        assertEquals(401, status("GET", REST + "/admin", ALICE));
        String key = json("GET", REST + "/admin", ADMIN, null).get("key").getAsString();
        String token = token(ALICE);

        assertEquals(405, status("GET", REST + "/admin/reset-tokens", ADMIN));
        assertEquals(204, status("POST", REST + "/admin/reset-tokens", ADMIN));
        // The reset also replaces the server key, and the token issued before it stops
        // authenticating.
        assertNotEquals(key, json("GET", REST + "/admin", ADMIN, null).get("key").getAsString());
        assertEquals(401, status("GET", REST + "/user", token));
        assertNotEquals(token, token(ALICE));

        String newToken = token(ALICE);
        // Putting the first key back makes the token issued under the second key fail in turn.
        assertEquals(204, (int) (Integer) call("PUT", REST + "/admin", ADMIN, "{\"key\":\"" + key + "\"}")[0]);
        assertEquals(401, status("GET", REST + "/user", newToken));
    }

    @Test
    public void whitelistIsReadAndWrittenByAdminsOnly() throws Exception {
        // With nothing stored, all repositories are whitelisted.
        assertTrue(json("GET", REST + "/whitelist", ADMIN, null).get("whitelistAllRepos").getAsBoolean());
        assertEquals(401, (int) (Integer) call("PUT", REST + "/whitelist", ALICE, "{\"whitelistAllRepos\":false}")[0]);
        call("PUT", REST + "/whitelist", ADMIN, "{\"whitelistAllRepos\":false,\"projectWhitelist\":[\"2\"],\"repoWhitelist\":[]}");
        JsonObject whitelist = json("GET", REST + "/whitelist", ADMIN, null);
        assertFalse(whitelist.get("whitelistAllRepos").getAsBoolean());
        assertEquals("2", whitelist.getAsJsonArray("projectWhitelist").get(0).getAsString());
    }

    @Test
    public void reposArePagedFilteredAndLinked() throws Exception {
        // The host has four repositories, so a page of three leaves one: alice's fork, which
        // begins the last page at index 3.
        JsonObject page = json("GET", REST + "/repos?limit=3", ALICE, null);
        assertEquals(3, page.get("size").getAsInt());
        assertEquals(3, page.get("nextPageStart").getAsInt());
        JsonObject last = json("GET", REST + "/repos?start=3", ALICE, null);
        assertTrue(last.get("isLastPage").getAsBoolean());
        JsonObject fork = last.getAsJsonArray("values").get(0).getAsJsonObject();
        assertEquals("Alice Example", fork.getAsJsonObject("project").get("name").getAsString());
        assertEquals(2, fork.getAsJsonObject("links").getAsJsonArray("clone").size());
        // without a user, nothing is visible
        assertEquals(0, json("GET", REST + "/repos", null, null).get("size").getAsInt());

        // Project 2 (OPS) and repository 2 (PROJ/website) leave website and deploy, in the host's
        // repository order.
        call("PUT", REST + "/whitelist", ADMIN, "{\"whitelistAllRepos\":false,\"projectWhitelist\":[\"2\"],\"repoWhitelist\":[\"2\"]}");
        List<String> slugs = new ArrayList<>();
        for (JsonElement repo : json("GET", REST + "/repos", ALICE, null).getAsJsonArray("values")) {
            slugs.add(repo.getAsJsonObject().get("slug").getAsString());
        }
        assertEquals(java.util.Arrays.asList("website", "deploy"), slugs);
    }

    @Test
    public void webhooksAreRegisteredOnceListedAndDeleted() throws Exception {
        String id = registerWebhook("PROJ/repos/repo", hookUrl());
        // Registering the same URL again returns the existing webhook's uuid instead of adding a
        // second one, as the count of 1 below confirms.
        assertEquals(id, registerWebhook("PROJ/repos/repo", hookUrl()));
        String path = REST + "/projects/PROJ/repos/repo/webhooks";
        JsonObject webhook = json("GET", path + "/" + id, ADMIN, null);
        assertEquals(hookUrl(), webhook.get("url").getAsString());
        assertTrue(webhook.get("active").getAsBoolean());
        assertEquals(1, json("GET", path, ADMIN, null).getAsJsonArray("webhooks").size());
        assertEquals(404, status("GET", REST + "/projects/PROJ/repos/missing/webhooks", ADMIN));

        assertEquals(204, status("DELETE", path + "/" + id, ADMIN));
        assertEquals(0, json("GET", path, ADMIN, null).getAsJsonArray("webhooks").size());
        // A deleted webhook is answered with an empty JSON object rather than with 404.
        assertEquals(0, json("GET", path + "/" + id, ADMIN, null).size());
    }
}
