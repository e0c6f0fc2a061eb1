// Stand-in for Gradle's Logger: lifecycle and warn always print, debug only with --debug.
package org.gradle.api.logging

class Logger {
    void lifecycle(String message) {
        println message
    }

    void warn(String message) {
        System.err.println message
    }

    void debug(String message) {
        if (Logging.debugEnabled) {
            println message
        }
    }
}
