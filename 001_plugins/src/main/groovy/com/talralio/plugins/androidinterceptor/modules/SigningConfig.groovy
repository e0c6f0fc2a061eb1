/*
 * Copies a signing config's name, readiness, passwords, key alias, store type and store file path
 * into a plain object, and returns null for a null config so callers can pass a missing one
 * straight through.
 */
package com.talralio.plugins.androidinterceptor.modules

class SigningConfig {
    String name
    boolean is_signing_ready
    String store_file
    String store_password
    String key_alias
    String key_password
    String store_type

    static SigningConfig process(theSigningConfig) {
        if (theSigningConfig == null) {
            return null
        }
        def mySigningConfig = new SigningConfig(
                name:                    theSigningConfig.getName(),
                is_signing_ready:        theSigningConfig.isSigningReady(),
                store_password:          theSigningConfig.getStorePassword(),
                key_alias:               theSigningConfig.getKeyAlias(),
                key_password:            theSigningConfig.getKeyPassword(),
                store_type:              theSigningConfig.getStoreType())
        // store_file stays null when there is no store file, and otherwise holds the absolute path
        // as a String rather than the File itself.
        if (theSigningConfig.getStoreFile() != null) {
            mySigningConfig.store_file = theSigningConfig.getStoreFile().getAbsolutePath()
        }
        return mySigningConfig
    }
}
