/*
 * Reads a keystore description file named by Shared.TALRALIO_KEYSTORES_FILE, registers one
 * Android signing config per keystore on the project's android extension, and maps application
 * variant names to those configs. Instances of the class hold a flat snapshot of an existing
 * SigningConfig, including whether it can actually sign. The builder first collects every variant
 * name across all keystores, so the validator can see the whole set before any name is assigned.
 */
package com.talralio.plugins.model

import com.android.build.gradle.AppExtension
import com.android.builder.model.SigningConfig
import com.talralio.plugins.Shared
import groovy.json.JsonSlurper
import groovy.json.internal.LazyMap
import org.gradle.api.Project

class BBSigningConfig {

    String name
    boolean is_signing_ready
    String store_file
    String store_password
    String key_alias
    String key_password
    String store_type

    /**
     * A null config leaves every field at its default, so the names stay null and is_signing_ready
     * is false.
     */
    BBSigningConfig(SigningConfig signingConfig) {
        if (signingConfig == null) {
            return
        }

        this.name = signingConfig.getName()
        this.store_password =  signingConfig.getStorePassword()
        this.key_alias = signingConfig.getKeyAlias()
        this.key_password = signingConfig.getKeyPassword()
        this.store_type = signingConfig.getStoreType()

        // The store file is kept as an absolute path, so the value does not depend on the working
        // directory.
        File storeFile = signingConfig.getStoreFile()
        if (storeFile != null) {
            this.store_file = storeFile.getAbsolutePath()
        }
        // Readiness is computed once here and is not refreshed if the keystore file appears or
        // disappears later.
        this.is_signing_ready = isSigningReady(signingConfig)
    }

    /**
     * Every credential must be non-null, the keystore must exist on disk, and the config must
     * report itself ready; the && order checks getStoreFile() for null before exists() is called
     * on it.
     */
    public static boolean isSigningReady(SigningConfig signingConfig) {
        return signingConfig != null
                && signingConfig.getStoreFile() != null
                && signingConfig.getStoreFile().exists()
                && signingConfig.getStorePassword() != null
                && signingConfig.getKeyAlias() != null
                && signingConfig.getKeyPassword() != null
                && signingConfig.isSigningReady()
    }

    /**
     * Returns variant name, or 'default', mapped to a registered signing config; the map is empty
     * when no keystore file is configured or it is missing, and for the same key a later keystore
     * overwrites an earlier one.
     */
    public static HashMap buildSigningConfigs(Project project ) {
        HashMap signingConfigs = [:]
        try {
            if (Shared.TALRALIO_KEYSTORES_FILE != null) {
                AppExtension android = project.properties['android']

                JsonSlurper jsonSlurper = new JsonSlurper()
                File jsonKeystoreFile = new File(Shared.TALRALIO_KEYSTORES_FILE)
                if (jsonKeystoreFile.exists()) {
                    ArrayList jsonKeystores = jsonSlurper.parseText(jsonKeystoreFile.text)
                    // Collect every variant name mentioned by any keystore
                    Set applicationVariantNames = []
                    jsonKeystores.each { LazyMap jsonKeystore ->
                        if (jsonKeystore.containsKey("application_variant_names")) {
                            applicationVariantNames.addAll(jsonKeystore.get("application_variant_names"))
                        }
                    }
                    ApplicationVariantValidator applicationVariantValidator = new ApplicationVariantValidator(project, applicationVariantNames)
                    jsonKeystores.each { jsonKeystore ->
                        // Register a signing config named after the key alias
                        android.signingConfigs {
                            "${jsonKeystore.keystore_keyalias}" {
                                keyAlias jsonKeystore.keystore_keyalias
                                keyPassword jsonKeystore.keystore_keypassword
                                storeFile = new File(jsonKeystore.filepath)
                                storePassword = jsonKeystore.keystore_password
                            }
                        }
                        if (jsonKeystore.application_variant_names != null) {
                            jsonKeystore.application_variant_names.each { String appVariantName ->
                                if (applicationVariantValidator.isBlackListed(appVariantName)) {
                                    return
                                }
                                Shared.Log.debug("Assigning keystore: ${jsonKeystore.keystore_keyalias} for appVariantName: ${appVariantName}")
                                // Looks up by key alias the config just registered above.
                                signingConfigs[appVariantName] = android.signingConfigs."${jsonKeystore.keystore_keyalias}"
                            }
                        } else {
                            // A keystore without a variant list becomes the fallback; if several
                            // lack one, the last keystore in the file wins.
                            signingConfigs['default'] = android.signingConfigs."${jsonKeystore.keystore_keyalias}"
                        }
                    }
                } else {
                    Shared.Log.lifecycle("Failed to parse keystore json file: ${Shared.TALRALIO_KEYSTORES_FILE}")
                }
            }
        } catch (Exception ex) {
            // On an exception, whatever mappings were already added are still logged and returned.
            ex.printStackTrace()
        }
        Shared.Log.debug("Final set of signing configs are: ${signingConfigs}")
        return signingConfigs
    }
}
