/*
 * Copies a build type's name, debuggable flag, suffixes and signing config into a plain record.
 * configure, by contrast, changes the build type it is given: it removes a signing config that is
 * not ready for signing.
 */
package com.talralio.plugins.androidinterceptor.modules

import com.talralio.plugins.androidinterceptor.Shared

/**
 *  buildType gives the facet of a build that is used to determine how to build and package the application.
 *  Typically, a buildType is configured for a development lifecycle phase, for example debug and release.
 **/
class BuildType {
    String name                 // name, used to distinguish and identify the type.
    /**
     * Groovy stores isDebuggable()'s boolean here as the text "true" or "false".
     */
    String debuggable
    String application_id_suffix
    String version_name_suffix
    SigningConfig signing_config

    static BuildType process(theBuildType) {
        return new BuildType (
                name: theBuildType.getName(),
                debuggable: theBuildType.isDebuggable(),
                application_id_suffix: theBuildType.getApplicationIdSuffix(),
                version_name_suffix: theBuildType.getVersionNameSuffix(),
                signing_config: SigningConfig.process(theBuildType.getSigningConfig()),
        )
    }

    static void configure(theBuildType) {
        // Build types without a signing config are left unchanged.
        if (theBuildType.getSigningConfig() != null) {
            if (!theBuildType.getSigningConfig().isSigningReady()) {
                Shared.Log.debug("Disabling signing config for buildType: ${theBuildType.name} because it's invalid.")
                // If process runs after this, it passes null to SigningConfig.process.
                theBuildType.signingConfig = null
            }
        }
    }
}
