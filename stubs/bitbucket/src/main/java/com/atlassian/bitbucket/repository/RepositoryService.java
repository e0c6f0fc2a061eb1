// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.NamedLink;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The repositories that the current user may see. */
public class RepositoryService {
    private final List<Repository> repositories;
    private final URI baseUrl;

    public RepositoryService(List<Repository> repositories, URI baseUrl) {
        this.repositories = repositories;
        this.baseUrl = baseUrl;
    }

    /**
     * Visibility follows the project alone; Bitbucket Server also honours permissions granted on a
     * single repository.
     */
    private List<Repository> visible() {
        return repositories.stream().filter(r -> ProjectService.canSee(SecurityService.currentUser(), r.getProject()))
                .collect(Collectors.toList());
    }

    public Page<Repository> findAll(PageRequest request) {
        return new Page<>(visible(), request);
    }

    public Repository getBySlug(String projectKey, String slug) {
        return visible().stream().filter(r -> r.getProject().getKey().equalsIgnoreCase(projectKey) && r.getSlug().equals(slug))
                .findFirst().orElse(null);
    }

    public Set<NamedLink> getCloneLinks(RepositoryCloneLinksRequest request) {
        Repository repo = request.getRepository();
        String path = "/scm/" + repo.getProject().getKey().toLowerCase() + "/" + repo.getSlug() + ".git";
        if ("ssh".equals(request.getProtocol())) {
            // Port 7999 is fixed here, not read from the server's SSH settings.
            return Collections.singleton(new NamedLink("ssh", "ssh://git@" + baseUrl.getHost() + ":7999" + path));
        }
        return Collections.singleton(new NamedLink(request.getProtocol(), baseUrl + path));
    }
}
