/*
 * Fills the fields shared by project records from a Gradle project, including its path, build
 * file, assemble task path and a record of each test task.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import org.gradle.api.tasks.testing.Test

class BaseProject {
  boolean is_root_project
  String name
  String type
  AndroidFile build_file
  String project_path
  String assemble_path
  def unit_tests_tasks = []

  protected void init(def type, def theProject) {
    this.type = type
    this.build_file = AndroidFile.process(theProject.buildFile)
    this.project_path = theProject.getPath()

    if (theProject.findProperty('assemble') != null) {
      this.assemble_path = theProject.assemble.getPath()
    }

    this.name = theProject.getName()
    if (theProject.rootDir == theProject.projectDir) {
      this.is_root_project = true
    }

    // withType with a closure also runs for test tasks added later, so those still land in
    // unit_tests_tasks.
    theProject.tasks.withType(Test) { theTestTask ->
      this.unit_tests_tasks << Task.process(theTestTask)
    }
  }
}
