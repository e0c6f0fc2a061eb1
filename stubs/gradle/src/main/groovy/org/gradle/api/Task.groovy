// Stand-in for a Gradle task: a name and doLast actions run in order.
package org.gradle.api

class Task {
    String name
    /** Where a merge task writes its result. */
    File outputDir
    List<Closure> actions = []

    Task doLast(Closure action) {
        actions << action
        return this
    }

    Task leftShift(Closure action) {
        return doLast(action)
    }

    void execute() {
        actions.each { it.call(this) }
    }
}
