// Stand-in for Gradle's named containers: all {} runs for present and later elements, and
// `name { ... }` in a build script creates or configures the element of that name.
package org.gradle.api

class NamedDomainObjectContainer<T> implements Iterable<T> {
    private final Closure<T> factory
    private final Map<String, T> items = new LinkedHashMap<>()
    private final List<Closure> allActions = []

    NamedDomainObjectContainer(Closure<T> factory) {
        this.factory = factory
    }

    /**
     * An item with a name already held replaces the first one here, while Gradle's add keeps the
     * first and returns false.
     */
    T add(T item) {
        items[item.name] = item
        allActions.each { it.call(item) }
        return item
    }

    T maybeCreate(String name) {
        return items[name] ?: add(factory.call(name))
    }

    void all(Closure action) {
        allActions << action
        new ArrayList<T>(items.values()).each { action.call(it) }
    }

    Iterator<T> iterator() {
        return items.values().iterator()
    }

    def methodMissing(String name, args) {
        if (args.length == 1 && args[0] instanceof Closure) {
            T item = items[name]
            if (item == null) {
                item = factory.call(name)
                Project.configure(item, args[0])
                return add(item)
            }
            return Project.configure(item, args[0])
        }
        throw new MissingMethodException(name, getClass(), args)
    }

    def propertyMissing(String name) {
        if (items.containsKey(name)) {
            return items[name]
        }
        throw new MissingPropertyException(name, getClass())
    }
}
