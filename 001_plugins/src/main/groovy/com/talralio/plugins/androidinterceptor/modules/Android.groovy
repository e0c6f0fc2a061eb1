/*
 * Holds lists of Android build settings from a Gradle project and renders them as JSON text
 * through toString.
 */
package com.talralio.plugins.androidinterceptor.modules

import groovy.json.JsonOutput

/**
 *
 * Class detailing Android info for Gradle projects
 *
 */
class Android {
    def build_types = []
    def product_flavors = []
    def signing_configs = []
    def application_variants = []
    def projects = []

    @Override
    String toString() {
        // JsonOutput serializes the object's properties, so each list field becomes a JSON array
        // under its own name.
        return JsonOutput.toJson(this)
    }
}
