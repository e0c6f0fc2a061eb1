/*
 * Applies talralio flags from `Shared` to a Gradle project that has the Android plugin applied.
 * Both methods read the `android` extension through project properties. `configureLint` ties
 * release lint checks and abort-on-error to one flag. When a second flag is set, it also turns off
 * fatal-only mode on `Lint` tasks just before they run. `configureJumboMode` enables dex jumbo
 * mode only when its flag is set, and otherwise leaves the options untouched.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.android.build.gradle.tasks.Lint
import com.talralio.plugins.bbandroidinterceptor.Shared

class ProjectConfigurator {
    static void configureLint(def theProject) {
        def androidProp = theProject.properties['android']

        Shared.Log.debug("Setting Lint Option for project to : ${theProject.buildFile}, ${Shared.TALRALIO_ENABLE_LINT}")
        androidProp.lintOptions {
            checkReleaseBuilds(Shared.TALRALIO_ENABLE_LINT)
            abortOnError(Shared.TALRALIO_ENABLE_LINT)
        }

        if (Shared.TALRALIO_DISABLE_LINT_FATAL_ONLY) {
            //Configure the lint task to not be fatal only.
            theProject.tasks.withType(Lint) { theLintTask ->
                Shared.Log.debug("Configuring Lint task: ${theLintTask.name} to setFatalOnly ${Shared.TALRALIO_DISABLE_LINT_FATAL_ONLY}")

                // This runs at execution time, so it overrides any fatal-only value set during
                // configuration. A failure is logged as a warning and does not stop the task.
                theLintTask.doFirst { otherTask ->
                    try {
                        otherTask.setFatalOnly(false)
                    } catch (Exception ex) {
                        Shared.Log.warn("Failed setting fatal only: ${otherTask.name} due to: ${ex}")
                    }
                }
            }
        }
    }

    static void configureJumboMode(def theProject) {
        if (Shared.TALRALIO_ENABLE_JUMBOMODE) {
            def androidProp = theProject.properties['android']

            Shared.Log.debug("Enabling jumbo mode for project: ${theProject.buildFile}")

            androidProp.dexOptions {
                jumboMode = true
            }
        }
    }
}
