/*
 * Gradle plugin that, applied to a root project, hands each Android application project to
 * AppProject.process after it is evaluated, collecting results into one shared Android object.
 * Settings load before any hooks register. A dumpAndroid task then writes that object's string
 * form to the log and to a dump file.
 */
package com.talralio.plugins.androidinterceptor

import com.android.build.gradle.AppPlugin
import com.talralio.plugins.androidinterceptor.modules.Android
import com.talralio.plugins.androidinterceptor.modules.AppProject
import groovy.json.JsonOutput
import org.gradle.api.Plugin
import org.gradle.api.Project

class AndroidInterceptorPlugin implements Plugin<Project> {
    @Override
    void apply(Project baseProject) {
        Shared.Log.debug("Beginning gradle project analysis at ${baseProject.projectDir}")
        Shared.loadSettings(baseProject)
        Android android = new Android()

        baseProject.allprojects{
            // Checking after evaluation lets plugins applied in the project's build script show up
            // in hasPlugin.
            afterEvaluate { project ->
                Shared.Log.debug(project.name)

                // Look for android apps
                if(project.plugins.hasPlugin(AppPlugin)) {
                    return AppProject.process(android, project)
                }
                return null
            }
        }

        // The << form adds a doLast action, so the dump runs at execution time, after every
        // afterEvaluate hook has filled android.
        baseProject.task('dumpAndroid') << {
            String dump = android.toString()
            Shared.Log.debug(JsonOutput.prettyPrint(dump))
            Shared.Log.lifecycle(dump)

            Shared.Log.debug("Dumping to file: ${Shared.TALRALIO_ANDROID_DUMP_FILE}")
            File dumpFile = new File(Shared.TALRALIO_ANDROID_DUMP_FILE)
            // This replaces any existing file content.
            dumpFile.text = dump

            return dump
        }
    }

    /**
     * Debug helper that prints an object's properties and unique method names, and retries on its
     * class when metaClass or class is falsy.
     */
    void printAllMethods(obj) {
        if (!obj) println "Object is null\r\n"
        else {
            if (obj.metaClass && obj.getClass()) {
                obj.properties.each{println "$it.key -> $it.value"}

                String s = "class ${obj.getClass().name} functions:\r\n"
                obj.metaClass.methods.name.unique().each{s += "${it}(); "}
                println "${s}\r\n"
            } else printAllMethods(obj.getClass())
        }
    }
}
