/*
 * Serves GET /user for the logged-in user and runs the read, the issue and the save in one
 * transaction. It reads the stored token through UserConfigDao; only when there is none does it
 * fetch the key from AdminConfigDao, encrypt a new token and save it. A later call finds the saved
 * token and returns that same value.
 */
package com.talralio.plugins.user;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.talralio.plugins.admin.AdminConfigDao;
import com.talralio.plugins.utils.Encrypter;
import java.util.Base64;
import java.util.UUID;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Gives the calling user its token, issuing one when none is stored: the admin key encrypts
 * "username:userId:issued millis:random UUID", the four fields that TokenAuthenticationHandler reads.
 */
@Path("/user")
public class UserConfigResource {
    private final TransactionTemplate transactionTemplate;
    private final UserManager userManager;
    private final UserConfigDao userDao;
    private final AdminConfigDao adminDao;

    public UserConfigResource(TransactionTemplate transactionTemplate, UserManager userManager,
                              UserConfigDao userDao, AdminConfigDao adminDao) {
        this.transactionTemplate = transactionTemplate;
        this.userManager = userManager;
        this.userDao = userDao;
        this.adminDao = adminDao;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@Context HttpServletRequest request) {
        final UserProfile user = userManager.getRemoteUser();
        // With no remote user, such as a request that sent no credentials, the method answers 401
        // before any token is read or made.
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        UserConfig config = transactionTemplate.execute(new TransactionCallback<UserConfig>() {
            @Override
            public UserConfig doInTransaction() {
                UserConfig config = userDao.getUserConfig(user.getUsername());
                if (config.getToken() == null) {
                    // The stored key is Base64-decoded each time a token is issued. A key that is
                    // not Base64 throws here, and one that does not decode to an AES key size
                    // makes encrypt throw EncryptionException.
                    Encrypter encrypter = new Encrypter(Base64.getDecoder().decode(adminDao.getAdminConfig().getKey()));
                    // The UUID makes two tokens differ even for the same user in the same
                    // millisecond, and the random IV in Encrypter also makes the cipher text
                    // differ.
                    config.setToken(encrypter.encrypt(user.getUsername() + ":" + user.getUserKey().getStringValue() + ":"
                            + System.currentTimeMillis() + ":" + UUID.randomUUID()));
                    userDao.setUserConfig(user.getUsername(), config);
                }
                return config;
            }
        });
        return Response.ok(config).build();
    }
}
