/*
 * Holds buildscript details and renders them as a JSON string through toString.
 */
package com.talralio.plugins.model

import groovy.json.JsonOutput

/**
 * Serializeable representation of the gradle environment.
 */
class GradleEnvironment {
    BuildScriptInfo build_script_info

    @Override
    String toString() {
        return JsonOutput.toJson(this)
    }
}
