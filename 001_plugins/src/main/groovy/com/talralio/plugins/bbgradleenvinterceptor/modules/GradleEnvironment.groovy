/*
 * Holds build script info, and toString renders this object's properties as JSON.
 */
package com.talralio.plugins.bbgradleenvinterceptor.modules

import groovy.json.JsonOutput

/**
 * The Gradle environment that the project uses.
 */
class GradleEnvironment {

    def build_script_info

    @Override
    String toString() {
        return JsonOutput.toJson(this)
    }
}
