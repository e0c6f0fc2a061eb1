/*
 * Holds a list of Gradle projects, starting empty, and renders itself as pretty-printed JSON.
 */
package com.talralio.plugins.model

import groovy.json.JsonOutput
import org.gradle.api.Project

class Android {

    ArrayList<Project> projects

    Android() {
        this.projects = []
    }

    String toString() {
        return JsonOutput.prettyPrint(JsonOutput.toJson(this))
    }
}
