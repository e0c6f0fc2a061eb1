// Stand-in for a Gradle project: only what 001_plugins, its build scripts and the runner call.
package org.gradle.api

import com.android.build.gradle.AppPlugin
import java.nio.file.FileSystems

class Project {
    String name
    File rootDir
    File projectDir
    File buildFile
    List<Project> subprojects = []
    /** The -P values of the command line. */
    Map<String, Object> projectProperties = [:]
    Map<String, Object> extensions = [:]
    Map<String, Task> tasks = [:]
    DependencyHandler dependencies = new DependencyHandler()
    List<Plugin> appliedPlugins = []
    List<Closure> afterEvaluateActions = []

    static Object configure(Object target, Closure action) {
        Closure copy = (Closure) action.clone()
        copy.resolveStrategy = Closure.DELEGATE_FIRST
        copy.delegate = target
        copy.call(target)
        return target
    }

    /**
     * Always <projectDir>/build here with no way to change it, while Gradle lets a build script
     * set buildDir.
     */
    File getBuildDir() {
        return new File(projectDir, 'build')
    }

    Map<String, Object> getProperties() {
        return [name: name, rootDir: rootDir, projectDir: projectDir, buildDir: getBuildDir(), buildFile: buildFile] + projectProperties + extensions
    }

    Project getPlugins() {
        return this
    }

    boolean hasPlugin(Class type) {
        return appliedPlugins.any { type.isInstance(it) }
    }

    /**
     * Only the com.android.application id maps to a class here, and a plugin applied twice runs
     * twice, while Gradle resolves any plugin id and applies each plugin once.
     */
    void apply(Map args) {
        def plugin = args.plugin == 'com.android.application' ? AppPlugin : args.plugin
        Plugin instance = ((Class) plugin).newInstance()
        appliedPlugins << instance
        instance.apply(this)
    }

    void allprojects(Closure action) {
        ([this] + subprojects).each { configure(it, action) }
    }

    void afterEvaluate(Closure action) {
        afterEvaluateActions << action
    }

    /**
     * A second task with the same name replaces the first here, while Gradle fails on a duplicate
     * task name.
     */
    Task task(String taskName) {
        return tasks[taskName] = new Task(name: taskName)
    }

    File file(Object path) {
        File file = new File(path.toString())
        return file.absolute ? file : new File(projectDir, path.toString())
    }

    FileTree fileTree(Map args) {
        return new FileTree(dir: file(args.dir))
    }

    def methodMissing(String name, args) {
        if (extensions.containsKey(name) && args.length == 1 && args[0] instanceof Closure) {
            return configure(extensions[name], args[0])
        }
        throw new MissingMethodException(name, getClass(), args)
    }

    def propertyMissing(String name) {
        Map all = getProperties()
        if (all.containsKey(name)) {
            return all[name]
        }
        throw new MissingPropertyException(name, getClass())
    }

    /** The dependencies of each configuration, by name. */
    static class DependencyHandler {
        Map<String, List> configurations = [:].withDefault { [] }

        void add(String configuration, Object notation) {
            configurations[configuration] << notation
        }
    }

    /** The files under a directory that match the included Ant-style patterns. */
    static class FileTree implements Iterable<File> {
        File dir
        List<String> patterns = []

        FileTree include(String pattern) {
            patterns << pattern
            // Gradle's ** also matches no directory at all.
            if (pattern.startsWith('**/')) {
                patterns << pattern.substring(3)
            }
            return this
        }

        Iterator<File> iterator() {
            def matchers = patterns.collect { FileSystems.default.getPathMatcher("glob:${it}") }
            List<File> files = []
            dir.eachFileRecurse(groovy.io.FileType.FILES) { file ->
                def relative = dir.toPath().relativize(file.toPath())
                if (matchers.any { it.matches(relative) }) {
                    files << file
                }
            }
            return files.sort().iterator()
        }
    }
}
