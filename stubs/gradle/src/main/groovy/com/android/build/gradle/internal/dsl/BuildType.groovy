// Stand-in for the Android plug-in's build type.
package com.android.build.gradle.internal.dsl

class BuildType extends DslObject {
    String name
    boolean debuggable
    boolean minifyEnabled
    String applicationIdSuffix
    String versionNameSuffix
    SigningConfig signingConfig
    List<File> proguardFiles = []

    /**
     * A relative path stays as is here; Android resolves it against the project dir.
     */
    void proguardFile(Object file) {
        proguardFiles << (file as File)
    }
}
