// Stand-in for the Android application plug-in: adds the `android` extension and creates the
// variants after the project is evaluated.
package com.android.build.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class AppPlugin implements Plugin<Project> {
    void apply(Project project) {
        AppExtension android = new AppExtension(project)
        project.extensions.android = android
        project.afterEvaluate { android.createVariants() }
    }
}
