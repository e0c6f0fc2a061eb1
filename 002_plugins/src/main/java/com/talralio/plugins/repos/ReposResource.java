/*
 * Lists repositories page by page, keeping only those allowed by the whitelist configuration and
 * describing each as a JSON object with project details, clone links and a browse link. get
 * fetches one page from RepositoryService and filters it against the whitelist. It turns each kept
 * repository into JSON through createRepoJson, then wraps the results in paging fields taken from
 * the unfiltered page.
 */
package com.talralio.plugins.repos;

import com.atlassian.bitbucket.project.PersonalProject;
import com.atlassian.bitbucket.project.ProjectType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryCloneLinksRequest;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.NamedLink;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.talralio.plugins.whitelist.WhitelistConfigDao;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/repos")
public class ReposResource {
  private static final Logger log = LoggerFactory.getLogger(ReposResource.class);

  private final UserService userService;
  private final UserManager userManager;
  private final RepositoryService repoService;
  private final WhitelistConfigDao whitelistDao;
  private final ApplicationProperties applicationProperties;

  public ReposResource(
      UserService userService,
      UserManager userManager,
      ApplicationProperties applicationProperties,
      RepositoryService repoService,
      WhitelistConfigDao whitelistDao) {
    this.userService = userService;
    this.userManager = userManager;
    this.repoService = repoService;
    this.whitelistDao = whitelistDao;
    this.applicationProperties = applicationProperties;
  }

  /**
   * Starts from Gson's reflective serialization of the repository and adds a separately serialized
   * project under project, replacing any project field the repository tree already had; for a
   * personal project the name is overwritten with the owner's display name.
   */
  private JsonObject createRepoJson(Repository repo) {
    Gson gson = new Gson();

    // repo data
    JsonObject repoJson = gson.toJsonTree(repo).getAsJsonObject();
    // project data
    JsonObject projectJson = gson.toJsonTree(repo.getProject()).getAsJsonObject();
    repoJson.add("project", projectJson);
    if (repo.getProject().getType() == ProjectType.PERSONAL) {
      // for personal project
      PersonalProject project = (PersonalProject) repo.getProject();
      projectJson.addProperty("name", project.getOwner().getDisplayName());
    }

    // links
    JsonObject links = new JsonObject();
    repoJson.add("links", links);

    JsonArray clone = new JsonArray();
    links.add("clone", clone);

    // A set merges the http and ssh clone links, so a link returned by both requests appears once,
    // and the order of the clone array is not fixed.
    Set<NamedLink> namedLinks = new HashSet<NamedLink>();
    RepositoryCloneLinksRequest linksRequest;

    linksRequest = new RepositoryCloneLinksRequest.Builder().protocol("http").repository(repo).build();
    namedLinks.addAll(repoService.getCloneLinks(linksRequest));

    linksRequest = new RepositoryCloneLinksRequest.Builder().protocol("ssh").repository(repo).build();
    namedLinks.addAll(repoService.getCloneLinks(linksRequest));

    for (NamedLink link : namedLinks) {
      JsonObject jsonLink = new JsonObject();
      jsonLink.addProperty("name", link.getName());
      jsonLink.addProperty("href", link.getHref());
      clone.add(jsonLink);
    }

    JsonArray self = new JsonArray();
    links.add("self", self);

    JsonObject href = new JsonObject();

    // The browse URL is built on the canonical base URL, e.g. base B, project key PRJ and slug
    // demo give B/projects/PRJ/repos/demo/browse.
    href.addProperty(
        "href",
        applicationProperties.getBaseUrl(UrlMode.CANONICAL)
            + "/projects/"
            + repo.getProject().getKey()
            + "/repos/"
            + repo.getSlug()
            + "/browse");
    self.add(href);

    return repoJson;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response get(
      @QueryParam("limit") int limit,
      @QueryParam("start") int start,
      @Context HttpServletRequest request) {
    // A missing or non-positive limit becomes 25, since an absent int query parameter arrives as
    // 0; a missing start likewise means 0.
    Page<Repository> reposPage =
        repoService.findAll(new PageRequestImpl(start, (limit > 0) ? limit : 25));

    boolean includeAllRepos = whitelistDao.getWhitelistConfig().getWhitelistAllRepos();
    List<String> projWhitelist =
        Arrays.asList(whitelistDao.getWhitelistConfig().getProjectWhitelist());
    List<String> repoWhitelist =
        Arrays.asList(whitelistDao.getWhitelistConfig().getRepoWhitelist());

    ArrayList<JsonObject> repos = new ArrayList<JsonObject>();
    for (Repository repo : reposPage.getValues()) {
      // Ids are compared as decimal strings because the whitelists hold strings, e.g. project id 7
      // matches the entry "7".
      String projId = Integer.toString(repo.getProject().getId());
      String repoId = Integer.toString(repo.getId());

      // A repository is kept if all repos are whitelisted, if its project is listed, or if the
      // repository itself is listed.
      if (includeAllRepos || projWhitelist.contains(projId) || repoWhitelist.contains(repoId)) {
        repos.add(createRepoJson(repo));
      }
    }
    // create result
    HashMap<String, Object> result = new HashMap<String, Object>();
    // size counts only the repositories that passed the filter, while limit, start, isLastPage and
    // nextPageStart describe the unfiltered page; e.g. start 0 and limit 25 with 10 allowed repos
    // give size 10, and nextPageStart 25 if more remain.
    result.put("size", repos.size());
    result.put("limit", reposPage.getLimit());
    result.put("isLastPage", reposPage.getIsLastPage());
    result.put("values", repos);
    result.put("start", reposPage.getStart());
    PageRequest nextPageRequest = reposPage.getNextPageRequest();
    // nextPageStart is left out on the last page, where getNextPageRequest returns null.
    if (nextPageRequest != null) {
      result.put("nextPageStart", nextPageRequest.getStart());
    }

    // Gson writes the whole map, including the JsonObject values, into the response string.
    return Response.ok(new Gson().toJson(result)).build();
  }
}
