// Stand-in for the Android plug-in's signing config: ready when its store file exists and its
// passwords and alias are set.
package com.android.build.gradle.internal.dsl

class SigningConfig extends DslObject {
    String name
    File storeFile
    String storePassword
    String keyAlias
    String keyPassword
    String storeType = 'jks'

    boolean isSigningReady() {
        return storeFile != null && storeFile.exists() && storePassword && keyAlias && keyPassword
    }
}
