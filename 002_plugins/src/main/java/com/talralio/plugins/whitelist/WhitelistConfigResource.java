/*
 * Exposes the whitelist configuration over REST at /whitelist. GET returns it as JSON, and PUT
 * replaces it from a JSON body. Both methods first require a logged-in admin and answer 401
 * otherwise, then pass storage to the DAO.
 */
package com.talralio.plugins.whitelist;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/whitelist")
public class WhitelistConfigResource {
    private static final Logger log = LoggerFactory.getLogger(WhitelistConfigResource.class);

    private final TransactionTemplate transactionTemplate;
    private final UserManager userManager;
    private final WhitelistConfigDao whitelistDao;

    public WhitelistConfigResource(
            TransactionTemplate transactionTemplate,
            UserManager userManager,
            WhitelistConfigDao whitelistDao) {
        this.transactionTemplate = transactionTemplate;
        this.userManager = userManager;
        this.whitelistDao = whitelistDao;
    }

    @GET
    @Produces("application/json")
    public Response get(@Context HttpServletRequest request) {
        UserProfile user = userManager.getRemoteUser();
        // A missing remote user and a non-admin user get the same 401 response.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        final WhitelistConfig config = whitelistDao.getWhitelistConfig();
        // The config is returned as the entity without copying, so after any write it is the same
        // instance the DAO caches.
        return Response.ok(config).build();
    }

    @PUT
    @Consumes("application/json")
    public Response put(final WhitelistConfig config,
                        @Context HttpServletRequest request) {
        UserProfile user = userManager.getRemoteUser();
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                // The deserialized body is passed on unchanged and becomes the DAO's cached
                // config, with the DAO's write running in its own callback inside this one.
                whitelistDao.setWhitelistConfig(config);
                return null;
            }
        });
        // Success answers 204 with no body.
        return Response.noContent().build();
    }
}
