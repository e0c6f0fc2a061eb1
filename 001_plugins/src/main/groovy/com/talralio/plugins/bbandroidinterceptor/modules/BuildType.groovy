/*
 * Reads a Gradle build type into a record with process, while configure reassigns a build type's
 * signing config from the available signing configs.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.talralio.plugins.bbandroidinterceptor.Shared

class BuildType {
  String name
  boolean minified
  boolean debuggable
  String application_id_suffix
  String version_name_suffix
  SigningConfig signing_config

  static BuildType process(def theBuildType) {
    def myBuildType = new BuildType(
        name: theBuildType.getName(),
        debuggable: theBuildType.isDebuggable(),
        minified: theBuildType.isMinifyEnabled(),
        application_id_suffix: theBuildType.getApplicationIdSuffix(),
        version_name_suffix: theBuildType.getVersionNameSuffix(),
        signing_config: SigningConfig.process(theBuildType.getSigningConfig()))

    return myBuildType
  }

  static void configure(def theBuildType, def defaultSigningConfig, def signingConfigs) {
    def isValidSigningConfig = SigningConfig.isSigningReady(theBuildType.getSigningConfig())

    // Nothing changes when the current config is signing-ready and at most one signing config
    // exists.
    if (!isValidSigningConfig || signingConfigs.size() > 1) {
      // The override is the config named after the build type: build type release with configs
      // debug and release gets release, while with only debug and an unready config it falls back
      // to the default.
      def signingConfigOverride = signingConfigs[theBuildType.name]
      Shared.Log.debug("Overriding signing config for buildType: ${theBuildType.name}. IsValid: ${isValidSigningConfig}. Override: ${signingConfigOverride}")

      if (signingConfigOverride) {
        theBuildType.signingConfig = signingConfigOverride
      } else if (signingConfigs.size() > 1) {
        // Several signing configs and none named after this build type: leave it unset
        theBuildType.signingConfig = null
      } else {
        // At most one signing config: use the default one
        theBuildType.signingConfig = defaultSigningConfig
      }
    }
  }
}
