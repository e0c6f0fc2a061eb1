// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.setting;

import com.atlassian.bitbucket.repository.Repository;

public interface RepositorySettingsValidator {
    void validate(Settings settings, SettingsValidationErrors errors, Repository repository);
}
