// Stand-in helper for the Android plug-in's DSL objects: `property value` in a build script sets the property.
package com.android.build.gradle.internal.dsl

abstract class DslObject {
    def methodMissing(String name, args) {
        if (args.length == 1 && hasProperty(name)) {
            setProperty(name, args[0])
            return null
        }
        throw new MissingMethodException(name, getClass(), args)
    }
}
