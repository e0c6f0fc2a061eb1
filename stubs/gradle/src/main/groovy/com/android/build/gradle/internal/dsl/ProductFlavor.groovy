// Stand-in for the Android plug-in's product flavor (also the default config and a variant's
// merged flavor).
package com.android.build.gradle.internal.dsl

class ProductFlavor extends DslObject {
    String name
    String applicationId
    Integer minSdkVersion
    Integer targetSdkVersion
    Integer versionCode
    String versionName
    Boolean multiDexEnabled
    SigningConfig signingConfig
    Map<String, ClassField> resValues = [:]

    void resValue(String type, String name, String value) {
        resValues[name] = new ClassField(type: type, name: name, value: value)
    }

    /** This flavor's values over the given defaults. */
    ProductFlavor mergeOver(ProductFlavor defaults) {
        ProductFlavor merged = new ProductFlavor(name: name, resValues: defaults.resValues + resValues)
        ['applicationId', 'minSdkVersion', 'targetSdkVersion', 'versionCode', 'versionName', 'multiDexEnabled', 'signingConfig'].each {
            merged[it] = this[it] != null ? this[it] : defaults[it]
        }
        return merged
    }

    static class ClassField {
        String type
        String name
        String value
    }
}
