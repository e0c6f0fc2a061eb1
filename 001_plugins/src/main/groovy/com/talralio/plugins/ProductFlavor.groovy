/*
 * Turns a Gradle product flavor into a plain data object, and adjusts a live flavor in place.
 * process copies each flavor getter into the matching snake_case field and passes the signing
 * config to SigningConfig.process, which gives null when there is none. configure clears a signing
 * config that is not signing-ready and writes a non-empty version name property over the flavor's
 * own.
 */
package com.talralio.plugins

class ProductFlavor {

    String name
    String application_id
    String min_sdk_target_version
    String target_sdk_version
    String version_code
    String version_name
    SigningConfig signing_config

    /**
     * Copies a gradle productFlavor into a plain ProductFlavor object.
     * @param theProductFlavor The productFlavor to process
     * @return a productFlavor object
     */
    public static ProductFlavor process(def theProductFlavor) {
        def myFlavor = new ProductFlavor(
                name: theProductFlavor.getName(),
                application_id: theProductFlavor.getApplicationId(),
                min_sdk_target_version: theProductFlavor.getMinSdkVersion(),
                target_sdk_version: theProductFlavor.getTargetSdkVersion(),
                version_code: theProductFlavor.getVersionCode(),
                version_name: theProductFlavor.getVersionName(),
                signing_config: SigningConfig.process(theProductFlavor.getSigningConfig()))
        return myFlavor
    }

    /**
     * Drops a signing config that isn't ready and applies the version name override from the project properties.
     */
    public static void configure(def project, def theProductFlavor) {
        // A flavor without a signing config is skipped here, since isSigningReady would otherwise
        // be called on null.
        if (theProductFlavor.getSigningConfig() != null) {
            if (!theProductFlavor.getSigningConfig().isSigningReady()) {
                AndroidInterceptorPlugin.log.debug("Disabling signing config for productFavor: ${theProductFlavor.name} because it's invalid.")
                theProductFlavor.signingConfig = null
            }
        }

        def versionName = project.properties[AndroidInterceptorPlugin.TALRALIO_VERSION_NAME]
        // A missing property or an empty string leaves the flavor's own version name unchanged.
        if (versionName != null && versionName != "") {
            AndroidInterceptorPlugin.log.debug("Overriding version name for: ${theProductFlavor.name} to: ${versionName}")
            theProductFlavor.versionName = versionName
        }
    }
}
