/*
 * Once Gradle's task graph is ready, disables every scheduled task whose name fully matches any
 * regex pattern in Shared's blacklist.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.talralio.plugins.bbandroidinterceptor.Shared

class GradleConfigurator {

  public static void configureTasks(final theProject) {
    // With an empty blacklist, no task-graph hook is registered at all.
    if (Shared.TALRALIO_TASKS_BLACKLIST.length > 0) {
      // The ==~ operator needs the whole task name to match, so the pattern lint disables lint but
      // not lintDebug.
      theProject.gradle.taskGraph.whenReady { taskGraph ->
        taskGraph.getAllTasks().findAll { task ->
          Shared.TALRALIO_TASKS_BLACKLIST.find { taskBlacklist ->
            return task.name ==~ ~"$taskBlacklist"
          }
        }.each { task ->
          Shared.Log.debug("Found a task $task that matches blacklist $Shared.TALRALIO_TASKS_BLACKLIST")
          task.enabled = false
          return false
        }
      }
    }
  }
}
