/*
 * Keeps lowercase allow and deny lists of names for a Gradle Android project, filled once in the
 * constructor and only read afterwards. Build type names enter the deny list only when product
 * flavors exist, and queries are lowercased too, so lookups ignore case.
 */
package com.talralio.plugins.model

import com.android.build.gradle.AppExtension
import com.android.builder.model.BuildType
import com.talralio.plugins.Shared
import org.gradle.api.Project

class ApplicationVariantValidator {
    private ArrayList<String> whitelist = []
    private ArrayList<String> blacklist = []

    ApplicationVariantValidator(Project project, Set<String> applicationVariantNames = null) {
        Shared.TALRALIO_APPLICATION_VARIANTS_WHITELIST.each {
            whitelist.add(normalize(it))
        }

        AppExtension androidProperties = project.properties['android']

        if (androidProperties.productFlavors.size() > 0) {
            Set<String> blackListedBuildTypeNames = []

            androidProperties.buildTypes.each { BuildType buildType ->
                String buildTypeName = normalize(buildType.name)
                // A null variant set denies every build type, while an empty set is falsy in
                // Groovy and so denies none.
                boolean blackListBuildType = applicationVariantNames == null

                if (applicationVariantNames) {
                    // For example, with variants freeDebug and release, debug sits at index 4 of
                    // freedebug and is denied, while release sits at index 0 and is kept.
                    blackListBuildType = applicationVariantNames.find { String applicationVariantName ->
                        normalize(applicationVariantName).indexOf(buildTypeName) > 0
                    } != null

                    // A build type is also denied when no variant name contains it at all.
                    blackListBuildType = blackListBuildType || applicationVariantNames.find { String applicationVariantName ->
                        normalize(applicationVariantName).indexOf(buildTypeName) > -1
                    } == null
                }

                if (blackListBuildType) {
                    blackListedBuildTypeNames.add(buildTypeName)
                }
            }

            blacklist.addAll(blackListedBuildTypeNames)
        }
    }

    private static def normalize(String name) {
        return name.toLowerCase()
    }

    ArrayList<String> getWhiteList() {
        return whitelist
    }

    boolean isWhiteListed(String name) {
        return whitelist.contains(normalize(name))
    }

    boolean isBlackListed(String name) {
        return blacklist.contains(normalize(name))
    }
}
