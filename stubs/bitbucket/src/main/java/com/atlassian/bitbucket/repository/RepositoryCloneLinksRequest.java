// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.repository;

public class RepositoryCloneLinksRequest {
    private final String protocol;
    private final Repository repository;

    private RepositoryCloneLinksRequest(String protocol, Repository repository) {
        this.protocol = protocol;
        this.repository = repository;
    }

    public String getProtocol() {
        return protocol;
    }

    public Repository getRepository() {
        return repository;
    }

    public static class Builder {
        private String protocol;
        private Repository repository;

        public Builder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder repository(Repository repository) {
            this.repository = repository;
            return this;
        }

        public RepositoryCloneLinksRequest build() {
            return new RepositoryCloneLinksRequest(protocol, repository);
        }
    }
}
