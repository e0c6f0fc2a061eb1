/*
 * Copies an Android build type's name, flags, suffixes and signing config into plain fields, then,
 * given a non-empty signing config map, rewrites the signing config on the passed build type
 * itself.
 */
package com.talralio.plugins.model

import com.android.builder.model.BuildType
import com.android.builder.model.SigningConfig

class BBBuildType {
    String name
    boolean minified
    boolean debuggable
    String application_id_suffix
    String version_name_suffix
    BBSigningConfig signing_config

    BBBuildType(BuildType buildType, HashMap<String, SigningConfig> signingConfigs = null, SigningConfig defaultSigningConfig = null) {
        this.name = buildType.getName()
        this.debuggable = buildType.isDebuggable()
        this.minified = buildType.isMinifyEnabled()
        this.application_id_suffix = buildType.getApplicationIdSuffix()
        this.version_name_suffix = buildType.getVersionNameSuffix()
        // Taken before configure runs, so it keeps the build type's own config, not an override
        // set below.
        this.signing_config = new BBSigningConfig(buildType.getSigningConfig())

        if (signingConfigs) {
            configure(buildType, signingConfigs, defaultSigningConfig)
        }
    }

    private static void configure(BuildType buildType, HashMap<String, SigningConfig> signingConfigs, SigningConfig defaultSigningConfig) {
        boolean isValidSigningConfig = BBSigningConfig.isSigningReady(buildType.getSigningConfig())
        int buildTypeNum = signingConfigs.size()

        // Left alone only if its config is ready and the map has one entry; e.g. debug without a
        // usable config and map {release}: lookup misses, size 1, so default; with two entries,
        // null.
        if (!isValidSigningConfig || (buildTypeNum > 1)) {
            SigningConfig signingConfigOverride = signingConfigs[(buildType.name)]

            if (signingConfigOverride) {
                buildType.signingConfig = signingConfigOverride
            } else if (buildTypeNum > 1) {
                buildType.signingConfig = null
            } else {
                buildType.signingConfig = defaultSigningConfig
            }
        }
    }
}
