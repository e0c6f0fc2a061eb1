/*
 * Copies an Android Gradle product flavor into a plain record with `process`, and adjusts the live
 * flavor for the build with `configure`. `configure` may replace the flavor's signing config and,
 * when `Shared` supplies one, its version code. `process` reads whatever the flavor holds at call
 * time, so calling it after `configure` records the overridden values. The nested signing config
 * is converted by `SigningConfig.process`.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.talralio.plugins.bbandroidinterceptor.Shared

class ProductFlavor {
    String name
    String application_id
    String min_sdk_target_version
    String target_sdk_version
    String version_code
    String version_name
    SigningConfig signing_config
    String test_instrumentation_runner
    String test_instrumentation_runner_arguments
    String test_application_id

    static ProductFlavor process(def theProductFlavor) {
        return new ProductFlavor(
                name: theProductFlavor.getName(),
                application_id: theProductFlavor.getApplicationId(),
                min_sdk_target_version: theProductFlavor.getMinSdkVersion(),
                target_sdk_version: theProductFlavor.getTargetSdkVersion(),
                version_code: theProductFlavor.versionCode,
                version_name: theProductFlavor.versionName,
                test_application_id: theProductFlavor.testApplicationId,
                test_instrumentation_runner: theProductFlavor.testInstrumentationRunner,
                test_instrumentation_runner_arguments: Shared.invokeApi(theProductFlavor, 'testInstrumentationRunnerArguments'),
                signing_config: SigningConfig.process(theProductFlavor.getSigningConfig())
        )
    }

    static void configure(def theProductFlavor, def defaultSigningConfig, def signingConfigs) {
        def isValidSigningConfig = SigningConfig.isSigningReady(theProductFlavor.getSigningConfig())
        // Finds the first map entry whose key starts with the flavor name. Because this is a
        // prefix match, flavor "free" also matches keys such as "freeRelease"; when several keys
        // match, map iteration order decides.
        def signingConfigOverride = signingConfigs.find {
            return it.key.startsWith(theProductFlavor.name)
        }

        // An override wins even over a signing-ready config. With no override, an unready config
        // falls back to the default. A ready config with no override is left unchanged.
        if (!isValidSigningConfig || signingConfigOverride) {
            Shared.Log.debug("Overriding signing config for productFlavor: ${theProductFlavor.name}. IsValid: ${isValidSigningConfig}. Override: ${signingConfigOverride}")

            if (signingConfigOverride) {
                theProductFlavor.signingConfig = signingConfigOverride.value
            } else {
                theProductFlavor.signingConfig = defaultSigningConfig
            }
        }

        //Override Version Code if one is provided.
        if (Shared.TALRALIO_APP_VERSION_CODE != null) {
            Shared.Log.debug("Overriding version name for: ${theProductFlavor.name} to: ${Shared.TALRALIO_APP_VERSION_CODE}")
            // A non-numeric value makes `parseInt` throw and aborts configuration.
            theProductFlavor.versionCode = Integer.parseInt(Shared.TALRALIO_APP_VERSION_CODE)
        }
    }
}
