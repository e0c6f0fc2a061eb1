/*
 * Finds the Android build tools version on the build script classpath by resolving a copy of the
 * classpath configuration and taking the requested version of the first direct dependency in group
 * com.android.tools.build. process tries this at once, and if nothing is found it registers
 * afterEvaluate hooks on all projects that retry on the same instance. Any exception during setup
 * yields null.
 */
package com.talralio.plugins.bbgradleenvinterceptor.modules

import org.gradle.api.artifacts.result.DependencyResult
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

/**
 * The build script configuration info
 */
class BuildScriptInfo {

    private static final Logger log = Logging.getLogger(BuildScriptInfo)

    String android_build_tools_version

    /**
     * Update this instance and re-process the required information
     * @param theProject
     */
    private void update(theProject) {

        // Once a version is set, later hook calls return here, so the first match wins.
        if (android_build_tools_version) {
            return
        }

        def configuration = theProject.buildscript.configurations.getByName('classpath')
        // Resolving a copy leaves the real classpath configuration unresolved and still
        // changeable.
        def detachedConfiguration = configuration.copy()
        def resolutionResult = detachedConfiguration.getIncoming().getResolutionResult()
        def android_tool_dependency = null
        // Only direct root dependencies are checked, and the declared version is kept, not the
        // resolved one.
        for (DependencyResult dependency in resolutionResult.getRoot().getDependencies()) {
            if (dependency.requested.group == 'com.android.tools.build') {
                android_tool_dependency = dependency
                break
            }
        }
        if (android_tool_dependency != null) {
            android_build_tools_version = android_tool_dependency.requested.version
        }
    }

    /**
     * Process buildScript information.
     * @param theProject
     * @return the build script info, or null if processing failed
     */
    static BuildScriptInfo process(theProject) {
        try {
            def info = new BuildScriptInfo()
            info.update(theProject)
            if (!info.android_build_tools_version) {
                // Retry once each project has been evaluated
                theProject.allprojects {
                    afterEvaluate { project ->
                        info.update(project)
                    }
                }
            }
            // Returned even when empty, so the version may still be null until a hook fills it.
            return info
        } catch (Exception ex) {
            log.debug("Failed to process gradleInfo due to : $ex")
        }

        return null
    }
}
