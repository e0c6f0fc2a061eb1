/*
 * Copies an Android product flavor's identity, SDK, version, test runner and signing settings into
 * string fields, then, given a non-empty signing config map, overrides the flavor's own signing
 * config and possibly its version code. init runs before configure, so the copied fields keep the
 * values from before those changes.
 */
package com.talralio.plugins.model

import com.android.builder.model.ProductFlavor
import com.android.builder.model.SigningConfig
import com.talralio.plugins.Shared

class BBProductFlavor {
    String name
    String application_id
    String min_sdk_target_version
    String target_sdk_version
    String version_code
    String version_name
    BBSigningConfig signing_config
    String test_instrumentation_runner
    String test_instrumentation_runner_arguments
    String test_application_id

    BBProductFlavor(ProductFlavor productFlavor, HashMap<String, SigningConfig> signingConfigs = null, SigningConfig defaultSigningConfig = null) {
        // Copy the product flavor values
        init(productFlavor)

        if (signingConfigs) {
            configure(productFlavor, signingConfigs, defaultSigningConfig)
        }
    }

    private void init(ProductFlavor productFlavor) {
        name = productFlavor.getName()
        application_id = productFlavor.getApplicationId()
        min_sdk_target_version = productFlavor.getMinSdkVersion()
        target_sdk_version = productFlavor.getTargetSdkVersion()
        version_code = productFlavor.versionCode
        version_name = productFlavor.versionName
        test_application_id = productFlavor.testApplicationId
        test_instrumentation_runner = productFlavor.testInstrumentationRunner
        test_instrumentation_runner_arguments = Shared.invokeApi(productFlavor,'testInstrumentationRunnerArguments')
        signing_config = new BBSigningConfig(productFlavor.getSigningConfig())
    }

    private static void configure(ProductFlavor productFlavor, HashMap<String, SigningConfig> signingConfigs, SigningConfig defaultSigningConfig) {
        boolean isValidSigningConfig = BBSigningConfig.isSigningReady(productFlavor.getSigningConfig())
        // Prefix match on the key: flavor free matches freeRelease; the first hit the map
        // iteration yields wins, and a hit replaces even a ready config.
        Map.Entry signingConfigOverride = signingConfigs.find { it.key.startsWith(productFlavor.name) }

        if (!isValidSigningConfig || signingConfigOverride) {
            if (signingConfigOverride) {
                productFlavor.setSigningConfig(signingConfigOverride.value)
            } else {
                // Reached only when the flavor's config isn't ready and no key matched.
                productFlavor.setSigningConfig(defaultSigningConfig)
            }
        }

        // Applied only inside configure, so an empty or null map skips it; a non-numeric value
        // makes parseInt throw NumberFormatException.
        if (Shared.TALRALIO_APP_VERSION_CODE != null) {
            productFlavor.setVersionCode(Integer.parseInt(Shared.TALRALIO_APP_VERSION_CODE))
        }
    }
}
