/*
 * Copies a build-tool signing configuration into a plain SigningConfig snapshot with snake_case
 * fields, storing the store file as an absolute path and filling is_signing_ready from the static
 * readiness check; a null input gives null.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

class SigningConfig {
  String name
  boolean is_signing_ready
  String store_file
  String store_password
  String key_alias
  String key_password
  String store_type

  /**
   * Short-circuits, so a null config, a missing password or alias, or a store file absent on disk
   * yields false before the config's own isSigningReady is ever called.
   */
  public static boolean isSigningReady(theSigningConfig) {
    return theSigningConfig != null && theSigningConfig.getStoreFile() != null &&
    theSigningConfig.getStoreFile().exists() && theSigningConfig.getStorePassword() != null &&
    theSigningConfig.getKeyAlias() != null && theSigningConfig.getKeyPassword() != null &&
    // The config's own readiness check comes last
    theSigningConfig.isSigningReady()
  }

  public static SigningConfig process(theSigningConfig) {
    if (theSigningConfig == null) {
      return null
    }
    SigningConfig mySigningConfig = new SigningConfig(
      name: theSigningConfig.getName(),
      is_signing_ready: SigningConfig.isSigningReady(theSigningConfig),
      store_password: theSigningConfig.getStorePassword(),
      key_alias: theSigningConfig.getKeyAlias(),
      key_password: theSigningConfig.getKeyPassword(),
      store_type: theSigningConfig.getStoreType())
    // With no store file, store_file stays null instead of calling getAbsolutePath on null.
    if (theSigningConfig.getStoreFile() != null) {
      mySigningConfig.store_file = theSigningConfig.getStoreFile().getAbsolutePath()
    }
    return mySigningConfig
  }

}
