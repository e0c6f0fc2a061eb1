// Stand-in for the Android plug-in's application variant: one build type with at most one flavor.
package com.android.build.gradle.api

import com.android.build.gradle.internal.dsl.BuildType
import com.android.build.gradle.internal.dsl.ProductFlavor
import org.gradle.api.Task

class ApplicationVariant {
    String name
    BuildType buildType
    ProductFlavor mergedFlavor
    /** Android's order: main, flavor, build type, variant. */
    List<AndroidSourceSet> sourceSets
    List<Output> outputs = []
    Task assemble
    Task mergeAssets

    Integer getVersionCode() {
        return mergedFlavor.versionCode
    }

    String getVersionName() {
        return (mergedFlavor.versionName ?: '') + (buildType.versionNameSuffix ?: '')
    }

    String getApplicationId() {
        return (mergedFlavor.applicationId ?: '') + (buildType.applicationIdSuffix ?: '')
    }

    boolean isSigningReady() {
        def signingConfig = buildType.signingConfig ?: mergedFlavor.signingConfig
        return signingConfig != null && signingConfig.isSigningReady()
    }

    static class Output {
        String name
        File outputFile
        Task assemble
    }
}
