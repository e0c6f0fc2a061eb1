/*
 * Holds a list of projects and renders the whole object as JSON text.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import groovy.json.JsonOutput

class Android {
    def projects = []

    String toString() {
        return JsonOutput.toJson(this)
    }
}
