// Stand-in for Gradle's Plugin type: only what 001_plugins calls.
package org.gradle.api

interface Plugin<T> {
    void apply(T target)
}
