/*
 * Serves admin-only REST endpoints under /admin that read and change the stored admin
 * configuration, whose key is treated as a server secret behind user tokens. Each handler first
 * asks UserManager for the remote user and answers 401 unless that user exists and is an admin.
 * Writes run inside TransactionTemplate callbacks, so the config update and the clearing of every
 * user's token are done together in one transaction. Both PUT and POST /reset-tokens clear all
 * tokens when the key changes.
 */
package com.talralio.plugins.admin;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.talralio.plugins.user.UserConfig;
import com.talralio.plugins.user.UserConfigDao;
import com.talralio.plugins.utils.KeyGenerator;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/admin")
public class AdminConfigResource {
    private static final Logger log = LoggerFactory.getLogger(AdminConfigResource.class);

    private final TransactionTemplate transactionTemplate;
    private final UserManager userManager;
    private final AdminConfigDao adminDao;
    private final UserConfigDao userDao;

    public AdminConfigResource(TransactionTemplate transactionTemplate, UserManager userManager,
            AdminConfigDao adminDao, UserConfigDao userDao) {
        this.transactionTemplate = transactionTemplate;
        this.userManager = userManager;
        this.adminDao = adminDao;
        this.userDao = userDao;
    }

    /**
     * Returns the stored AdminConfig as JSON; an anonymous request (getRemoteUser gives null) and
     * a logged-in non-admin both get 401 with no body.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@Context HttpServletRequest request) {
        UserProfile user = userManager.getRemoteUser();
        if (user != null && userManager.isAdmin(user.getUserKey())) {
            return Response.ok(adminDao.getAdminConfig()).build();
        } else {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response put(final AdminConfig config, @Context HttpServletRequest request) {
        UserProfile user = userManager.getRemoteUser();
        if (user != null && userManager.isAdmin(user.getUserKey())) {
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction() {
                    // The stored config must be read before setAdminConfig runs; comparing after
                    // the save would always find the keys equal and never clear tokens.
                    AdminConfig current = adminDao.getAdminConfig();
                    // Objects.equals treats two null keys as equal, so going from no key to no key
                    // clears nothing, while null to a value, or any change of value, clears every
                    // token.
                    if (!Objects.equals(current.getKey(), config.getKey())) {
                        log.warn("Server secret was changed, removing all current tokens");
                        // tokens issued with the previous secret are no longer valid
                        for (UserConfig uc : userDao.getAllUserConfigs()) {
                            // Only the token field is changed before each user config is written
                            // back under its own username.
                            uc.setToken(null);
                            userDao.setUserConfig(uc.getUsername(), uc);
                        }
                    }
                    adminDao.setAdminConfig(config);
                    return null;
                }
            });
            return Response.noContent().build();
        } else {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    /**
     * POST /admin/reset-tokens rotates the key unconditionally: it saves a freshly constructed
     * AdminConfig with only a newly generated key set, then nulls the token of every user config,
     * all in one transaction callback.
     */
    @POST
    @Path("/reset-tokens")
    @Produces(MediaType.APPLICATION_JSON)
    public Response regenerateToken(@Context HttpServletRequest request) {
        UserProfile user = userManager.getRemoteUser();
        if (user != null && userManager.isAdmin(user.getUserKey())) {
            transactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction() {
                    log.warn("Changing server secret and removing all current tokens");
                    AdminConfig config = new AdminConfig();
                    config.setKey(new KeyGenerator().generateKey());
                    adminDao.setAdminConfig(config);

                    for (UserConfig uc : userDao.getAllUserConfigs()) {
                        uc.setToken(null);
                        userDao.setUserConfig(uc.getUsername(), uc);
                    }
                    return null;
                }
            });
            return Response.noContent().build();
        } else {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }
}
