// Stand-in for the gradle command: `<project dir> [-PKEY=VALUE]... [--debug] [task]...`. Evaluates
// <dir>/build.gradle and <dir>/<sub>/build.gradle with the project as delegate, fires each
// project's afterEvaluate hooks after its script, then runs the named tasks.
package org.gradle.launcher

import org.codehaus.groovy.control.CompilerConfiguration
import org.gradle.api.Project
import org.gradle.api.logging.Logging

class Main {
    static void main(String[] args) {
        run(args)
    }

    static Project run(String... args) {
        File dir = new File(args.find { !it.startsWith('-') }).absoluteFile
        List<String> taskNames = args.findAll { !it.startsWith('-') }.drop(1)
        Map<String, Object> properties = args.findAll { it.startsWith('-P') }.collectEntries {
            String[] pair = it.substring(2).split('=', 2)
            [(pair[0]): pair.length > 1 ? pair[1] : '']
        }
        Logging.debugEnabled = args.contains('--debug')

        Project root = project(dir, dir, properties)
        // Each direct child with a build.gradle becomes a subproject, while Gradle takes
        // subprojects from settings.gradle.
        dir.listFiles().findAll { new File(it, 'build.gradle').file }.sort().each {
            root.subprojects << project(it, dir, properties)
        }
        ([root] + root.subprojects).each { Project project ->
            CompilerConfiguration config = new CompilerConfiguration(scriptBaseClass: DelegatingScript.name)
            DelegatingScript script = (DelegatingScript) new GroovyShell(Main.classLoader, config).parse(project.buildFile)
            script.setDelegate(project)
            script.run()
            project.afterEvaluateActions.each { it.call(project) }
        }
        taskNames.each { String taskName ->
            def tasks = ([root] + root.subprojects).collect { it.tasks[taskName] }.findAll()
            if (!tasks) {
                throw new IllegalArgumentException("Task '${taskName}' not found")
            }
            // Tasks run only their own actions here; Gradle first runs the tasks they depend on.
            tasks.each { it.execute() }
        }
        return root
    }

    private static Project project(File dir, File rootDir, Map<String, Object> properties) {
        return new Project(name: dir.name, projectDir: dir, rootDir: rootDir, buildFile: new File(dir, 'build.gradle'), projectProperties: properties)
    }
}
