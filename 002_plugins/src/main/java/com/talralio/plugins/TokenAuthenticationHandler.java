package com.talralio.plugins;

import com.atlassian.bitbucket.auth.HttpAuthenticationContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.i18n.I18nKey;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Operation;
import com.talralio.plugins.admin.AdminConfig;
import com.talralio.plugins.admin.AdminConfigDao;
import com.talralio.plugins.user.UserConfigDao;
import com.talralio.plugins.utils.Encrypter;
import com.talralio.plugins.utils.EncryptionException;
import com.talralio.plugins.utils.PathMatcher;
import com.talralio.plugins.utils.Utils;
import com.talralio.plugins.utils.WhitelistHelper;
import com.talralio.plugins.whitelist.WhitelistConfigDao;

import java.util.Base64;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates requests carrying the X-BB-Auth-Token header as the user named in the token.
 * Access is limited to /scm/ paths and the REST patterns in PATHS, and repository paths must also
 * pass the whitelist.
 */
public class TokenAuthenticationHandler implements HttpAuthenticationHandler {

    public static final String TOKEN_HEADER = "X-BB-Auth-Token";

    public static final String[] PATHS = {
            "/rest/api/1.0/admin/groups/more-members",
            "/rest/api/1.0/admin/permissions/users",
            "/rest/api/1.0/admin/permissions/groups",
            "/rest/api/1.0/repos",
            "/rest/api/1.0/projects",
            "/rest/api/1.0/users/**",
            "/rest/api/1.0/projects/*/permissions/groups",
            "/rest/api/1.0/projects/*/permissions/users",
            "/rest/api/1.0/projects/*/repos",
            "/rest/api/1.0/projects/*/repos/*",
            "/rest/api/1.0/projects/*/repos/*/branches/**",
            "/rest/api/1.0/projects/*/repos/*/changes/**",
            "/rest/api/1.0/projects/*/repos/*/commits/**",
            "/rest/api/1.0/projects/*/repos/*/compare/**",
            "/rest/api/1.0/projects/*/repos/*/diff/**",
            "/rest/api/1.0/projects/*/repos/*/tags/**",
            "/rest/api/1.0/projects/*/repos/*/pull-requests/**",
            "/rest/api/1.0/projects/*/repos/*/settings/**",
            "/rest/api/1.0/projects/*/repos/*/permissions/groups",
            "/rest/api/1.0/projects/*/repos/*/permissions/users",
            "/rest/api/1.0/projects/*/repos/*/browse/**",
            "/rest/api/1.0/projects/*/repos/*/files/**",
            "/rest/api/1.0/projects/*/repos/*/forks",
            "/rest/branch-permissions/1.0/projects/*/repos/*/permitted",
            "/rest/branch-permissions/1.0/projects/*/repos/*/restricted",
            "/rest/branch-permissions/1.0/projects/*/repos/*/restricted/*",
            "/rest/build-status/1.0/commits/**",
            "/rest/talralio/1.0/user",
            "/rest/talralio/1.0/repos",
            "/rest/talralio/1.0/projects/*/repos/*/webhooks/**",
            "/rest/talralio/1.0/projects/*/repos/*/errors"
    };

    private static final Logger log = LoggerFactory.getLogger(TokenAuthenticationHandler.class);

    private final UserService userService;
    private final SecurityService securityService;
    private final RepositoryService repoService;
    private final ProjectService projService;
    private final I18nService i18nService;
    private final UserConfigDao userDao;
    private final AdminConfigDao adminDao;
    private final WhitelistConfigDao whitelistDao;

    private final PathMatcher pathMatcher;

    public TokenAuthenticationHandler(UserService userService, ProjectService projService, RepositoryService repoService,
                                      I18nService i18nService, Utils utils, UserConfigDao userDao, AdminConfigDao adminDao,
                                      WhitelistConfigDao whitelistDao, SecurityService securityService) {
        this.userService = userService;
        this.securityService = securityService;
        this.projService = projService;
        this.repoService = repoService;
        this.i18nService = i18nService;
        this.userDao = userDao;
        this.adminDao = adminDao;
        this.whitelistDao = whitelistDao;

        // The matcher is built once from the fixed PATHS array.
        this.pathMatcher = new PathMatcher(PATHS);
    }

    /**
     * Begin the process of authentication.
     * Firstly, we look at the X-BB-Auth-Token header. Provided a token is set, we
     * decrypt it and perform some lookups to see if the token is valid. If so, we return the
     * requested user object.
     * <p>
     * We then check to see if the request path is actually one that we need to authenticate on.
     * Do this, we use the configured key to decrypt the provided string and split it to pull out the
     * username
     *
     * @param ctx An object containing the current request and other useful data
     * @return an ApplicationUser object (aka the requested user)
     */
    @Nullable
    public ApplicationUser authenticate(HttpAuthenticationContext ctx) {

        HttpServletRequest request = ctx.getRequest();
        String token = request.getHeader(TOKEN_HEADER);

        // Without the header this handler returns null before any configuration or user lookup.
        if(StringUtils.isEmpty(token)) return null;

        // decrypt the token to pull out the username
        ApplicationUser user = this.getUserForValidToken(token);

        // if the token does not match a user, return null
        if (null == user) return null;

        // The container's decoded and normalized application-relative path, the one it routes, so
        // the patterns match it, e.g. "/bitbucket/rest/api/1.0/repos" becomes "/rest/api/1.0/repos".
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        System.out.println("TokenAuthenticationHandler.authenticate path: " + path);
        // "Whitelist all repos" skips the per-repository checks on both SCM and REST paths. REST
        // paths must still match PATHS.
        boolean allReposWhitelisted = whitelistDao.getWhitelistConfig().getWhitelistAllRepos();
        // An /scm/ path that fails the whitelist falls through to isValidRestPath, which rejects
        // it because it does not start with /rest/.
        if (path.startsWith("/scm/") && (allReposWhitelisted || this.isWhitelistedRepoScm(user, path))) {
            return user;
        } else if (this.isValidRestPath(path)) {
            // REST paths not tied to a repository only need to match PATHS; the whitelist applies
            // only to repository paths.
            if (!WhitelistHelper.isRestRepoPath(path)) {
                return user;
            } else if (allReposWhitelisted || this.isWhitelistedRepoRest(user, path)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Determines whether the path requested is within the specified paths.
     * If a match is found for the path we return true.
     * 
     * Paths may be specified in the form /path/to/whatever/** to allow sub paths.
     * 
     * @param path the context relative path of the request e.g. /rest/api/1.0/abc/def/ghi/
     * @return boolean
     */
    private boolean isValidRestPath(String path) {

    	System.out.println("TokenAuthenticationHandler.isValidRestPath path: " + path);
    	
        if (!path.startsWith("/rest/")) return false;

        // Only one trailing slash is removed, so "/rest/api/1.0/repos/" matches like
        // "/rest/api/1.0/repos".
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        
        
        boolean pathAllowed = pathMatcher.pathAllowed(path);

        if (!pathAllowed) {
        	System.out.println("Path not allowed: " + path);
        }
        return pathAllowed;
    }
    
    /**
     * Returns null when the decrypted token has the wrong field count or differs from the token
     * stored for that user. Throws only when decryption fails.
     */
    private ApplicationUser getUserForValidToken(String token) {
        try {
            AdminConfig config = this.adminDao.getAdminConfig();
            // The key is stored Base64-encoded and read on every call, so a changed key applies to
            // the next request.
            Encrypter encrypter = new Encrypter(Base64.getDecoder().decode(config.getKey()));

            String unencrypted = encrypter.decrypt(token);
            /*
             * Four colon-separated fields are expected, the first being the Bitbucket username.
             */
            String[] split = unencrypted.split(":");
            // split drops trailing empty fields, so "alice:b:c:" yields three fields and is
            // rejected. A username containing ':' can never pass.
            if (split.length != 4) return null;

            String username = split[0];

            // Check here that the token stored against the user is the same token provided by the request
            if (!Objects.equals(this.userDao.getUserConfig(username).getToken(), token)) return null;

            return userService.getUserByName(username);
        } catch (EncryptionException e) {
            log.debug("Could not decrypt provided token", e);
            // The cause is logged only at debug, and the caller sees the localized
            // "bb.auth.exception.message" text.
            throw new TokenAuthenticationException(i18nService.getKeyedText(new I18nKey("bb.auth.exception.message")));
        }
    }

    /**
     * Makes no checks beyond those already done in authenticate.
     */
    public void validateAuthentication(HttpAuthenticationContext httpAuthenticationContext) {
        // do nothing
    }

    /**
     * The project whitelist is checked first, and the repository lookup is skipped when the
     * project already passes.
     */
    private boolean isWhitelistedRepoScm(ApplicationUser user, String path) {
        System.out.println("TokenAuthenticationHandler.isWhitelistedRepoScm path: " + path);

        String projKey  = WhitelistHelper.getProjKeyFromScmPath(path);
        System.out.println("ProjKey: " + projKey);

        if (this.isWhitelistedProject(user, projKey)) return true;

        String repoSlug = WhitelistHelper.getRepoSlugFromScmPath(path);
        System.out.println("RepoSlug: " + repoSlug);

        return this.isWhitelistedRepo(user, projKey, repoSlug);
    }

    private boolean isWhitelistedRepoRest(ApplicationUser user, String path) {
        System.out.println("TokenAuthenticationHandler.isWhitelistedRepoRest path: " + path);

        String projKey = WhitelistHelper.getProjKeyFromRestPath(path);
        System.out.println("ProjKey: " + projKey);

        if (this.isWhitelistedProject(user, projKey)) return true;

        String repoSlug = WhitelistHelper.getRepoSlugFromRestPath(path);
        System.out.println("RepoSlug: " + repoSlug);

        return this.isWhitelistedRepo(user, projKey, repoSlug);
    }

    private boolean isWhitelistedProject(ApplicationUser user, final String projKey) {
        System.out.println("TokenAuthenticationHandler.isWhitelistedProject projKey: " + projKey);

        // Either value being null denies access without a lookup. A null project from getProject
        // is passed to WhitelistHelper as is.
        if (user == null || projKey == null) return false;

        Project proj = getProject(user, projKey);
        System.out.println(proj);

        return WhitelistHelper.isProjectWhitelisted(this.whitelistDao.getWhitelistConfig().getProjectWhitelist(), proj);
    }

    /**
     * Retrieves the specified project while impersonating the user.
     * This is important because if we don't perform this action as the specified user, then we will always receive a
     * null response (this is exactly what we need to determine if the user actually has access to the project).
     */
    private Project getProject(ApplicationUser user, final String projKey) {
        try {
            // Any exception from the lookup is printed and treated like no access, yielding null.
            return securityService.impersonating(user, "").call(new Operation<Project, Throwable>() {
                @Override
                public Project perform() {
                    return projService.getByKey(projKey);
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * A repository passes when it is listed itself, or else through the fork rule using both the
     * repository and project whitelists.
     */
    private boolean isWhitelistedRepo(ApplicationUser user, final String projKey, final String repoSlug) {
        System.out.println("TokenAuthenticationHandler.isWhitelistedRepo repoSlug: " + repoSlug);

        if (user == null || projKey == null || repoSlug == null) return false;

        final Repository repo = getRepository(user, projKey, repoSlug);
        System.out.println(repo);

        final String[] repoWhitelist = this.whitelistDao.getWhitelistConfig().getRepoWhitelist();

        if (WhitelistHelper.isRepoWhitelisted(repoWhitelist, repo)) return true;

        final String[] projectWhitelist = this.whitelistDao.getWhitelistConfig().getProjectWhitelist();

        return WhitelistHelper.isForkWhitelisted(repoWhitelist, projectWhitelist, repo);
    }

    /**
     * Retrieves the specified repository while impersonating the user.
     * This is important because if we don't perform this action as the specified user, then we will always receive a
     * null response (this is exactly what we need to determine if the user actually has access to the repository).
     */
    private Repository getRepository(ApplicationUser user, final String projKey, final String repoSlug) {
        try {
            // As in getProject, any failure yields null, the same result as the user lacking
            // access.
            return securityService.impersonating(user, "").call(new Operation<Repository, Throwable>() {
                @Override
                public Repository perform() {
                    return repoService.getBySlug(projKey, repoSlug);
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }
}
