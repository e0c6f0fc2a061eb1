/*
 * Serves GET /projects/{projKey}/repos/{repoSlug}/errors: the project key and slug are resolved to
 * a repository, and that repository's numeric id selects the errors ErrorsDao holds for it.
 */
package com.talralio.plugins.errors;

import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/projects/{projKey}/repos/{repoSlug}/errors")
public class ErrorsResource {
    private final ErrorsDao errorsDao;
    private final RepositoryService repoService;

    public ErrorsResource(ErrorsDao errorsDao, RepositoryService repoService) {
        this.errorsDao = errorsDao;
        this.repoService = repoService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("projKey") String projKey,
                        @PathParam("repoSlug") String repoSlug,
                        @Context HttpServletRequest request) {
        Repository repo = repoService.getBySlug(projKey, repoSlug);
        // An unknown project key or slug gives 404 instead of an empty list.
        if (repo == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        HashMap<String, Object> result = new HashMap<>();

        // The body is a JSON object with a single field, errors, holding the array in recording
        // order, e.g. {"errors": []} for a repository with no errors.
        result.put("errors", errorsDao.getErrors(repo.getId()));

        return Response.ok(result).build();
    }
}
