/*
 * Copies an Android product flavor's name, ids, SDK and version values and its signing config into
 * a plain object, and separately changes a live flavor before the build uses it. process only
 * reads the flavor and hands its signing config to SigningConfig.process, while configure first
 * clears a signing config that is not ready and then applies the shared version code override.
 */
package com.talralio.plugins.androidinterceptor.modules

import com.talralio.plugins.androidinterceptor.Shared

class ProductFlavor {
    String name
    String application_id
    String min_sdk_target_version
    String target_sdk_version
    String version_code
    String version_name
    SigningConfig signing_config

    /**
     * The argument is untyped, so any object with these getters works, and a flavor with no
     * signing config gets a null signing_config.
     */
    static ProductFlavor process(theProductFlavor) {
        return new ProductFlavor(
                name:                    theProductFlavor.getName(),
                application_id:          theProductFlavor.getApplicationId(),
                min_sdk_target_version:  theProductFlavor.getMinSdkVersion(),
                target_sdk_version:      theProductFlavor.getTargetSdkVersion(),
                version_code:            theProductFlavor.getVersionCode(),
                version_name:            theProductFlavor.getVersionName(),
                signing_config:          SigningConfig.process(theProductFlavor.getSigningConfig()))
    }

    static void configure(theProductFlavor) {
        // If the product flavor has an invalid signing config, disable it
        if (theProductFlavor.getSigningConfig() != null && !theProductFlavor.getSigningConfig().isSigningReady()) {
            Shared.Log.debug("Disabling signing config for productFavor: ${theProductFlavor.name} because it's invalid.")
            theProductFlavor.signingConfig = null
        }

        // Set the version code if we have one
        if (Shared.TALRALIO_APP_VERSION_CODE != null) {
            Shared.Log.debug("Overriding version name for: ${theProductFlavor.name} to: ${Shared.TALRALIO_APP_VERSION_CODE}")
            // Integer.parseInt throws NumberFormatException on a non-integer value such as "1.2",
            // and the signing config already cleared above stays cleared.
            theProductFlavor.versionCode = Integer.parseInt(Shared.TALRALIO_APP_VERSION_CODE)
        }
    }
}
