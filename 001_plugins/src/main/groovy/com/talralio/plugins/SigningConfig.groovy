/*
 * Copies a Gradle signing config into a plain object whose fields mirror its getters, with the
 * store file reduced to an absolute path string.
 */
package com.talralio.plugins

class SigningConfig {

    String name
    boolean is_signing_ready
    String store_file
    String store_password
    String key_alias
    String key_password
    String store_type

    /**
     * Copies a gradle signing config into a plain SigningConfig object.
     * @param theSigningConfig The signing config to process
     * @return a signing config object, or null when there is none
     */
    public static SigningConfig process(def theSigningConfig) {
        // Lets a flavor with no signing config map straight to a null signing_config field.
        if (theSigningConfig == null) {
            return null
        }

        def mySigningConfig = new SigningConfig(
                name: theSigningConfig.getName(),
                is_signing_ready: theSigningConfig.isSigningReady(),
                store_password: theSigningConfig.getStorePassword(),
                key_alias: theSigningConfig.getKeyAlias(),
                key_password: theSigningConfig.getKeyPassword(),
                store_type: theSigningConfig.getStoreType())

        // Without a store file, store_file stays null; otherwise the File is stored as its
        // absolute path string.
        if (theSigningConfig.getStoreFile() != null) {
            mySigningConfig.store_file = theSigningConfig.getStoreFile().getAbsolutePath()
        }

        return mySigningConfig
    }
}
