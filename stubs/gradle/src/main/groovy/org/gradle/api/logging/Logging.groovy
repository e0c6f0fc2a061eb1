// Stand-in for Gradle's Logging: hands out loggers; debug output shows only when the runner got --debug.
package org.gradle.api.logging

class Logging {
    static boolean debugEnabled = false

    static Logger getLogger(String name) {
        return new Logger()
    }
}
