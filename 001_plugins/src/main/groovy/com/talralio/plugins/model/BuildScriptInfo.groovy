/*
 * Finds the version of the com.android.tools.build dependency declared on a buildscript classpath.
 * The constructor checks the given project first. If nothing is found, it hooks afterEvaluate on
 * every project, and those hooks keep checking until one succeeds. Failures during the first check
 * or the hook setup are logged at debug level and swallowed.
 */
package com.talralio.plugins.model

import com.talralio.plugins.Shared
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.result.DependencyResult
import org.gradle.api.artifacts.result.ResolutionResult

/**
 * Serializeable representation of details related to the buildscript.
 */
class BuildScriptInfo {
    String android_build_tools_version

    BuildScriptInfo(Project project) {
        try {
            update(project)

            if (!this.android_build_tools_version) {
                project.allprojects {
                    afterEvaluate { Project currentProject ->
                        update(currentProject)
                    }
                }
            }
        } catch(Exception error) {
            Shared.Log.debug("Failed to process gradleInfo due to : $error")
        }
    }

    private void update(Project project) {
        // Once a version is set, later hooks return here, so the first match wins and no further
        // resolution runs.
        if (this.android_build_tools_version) {
            return
        }

        Configuration classpathConfiguration = project.buildscript.configurations.getByName("classpath")
        // Resolving a copy leaves the project's own classpath configuration unresolved.
        Configuration copiedConfiguration = classpathConfiguration.copy()
        ResolutionResult resolutionResult = copiedConfiguration.getIncoming().getResolutionResult()
        // Only direct dependencies of the root are scanned, not transitive ones.
        for (DependencyResult dependency in resolutionResult.getRoot().getDependencies()) {
            if (dependency.requested.group == "com.android.tools.build") {
                // This is the requested version, which may differ from the one finally selected.
                this.android_build_tools_version = dependency.requested.version
                break
            }
        }
    }
}
