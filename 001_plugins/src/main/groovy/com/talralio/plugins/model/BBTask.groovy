/*
 * Keeps a Gradle task's name and full project path as strings.
 */
package com.talralio.plugins.model

import org.gradle.api.Task

class BBTask {
    String name
    String path

    BBTask(Task task) {
        this.name = task.getName()
        this.path = task.getPath()
    }
}
