/*
 * Captures a file's name, absolute path and parent path as strings at construction.
 */
package com.talralio.plugins.model

class AndroidFile {
    String name
    String absolute_path
    String parent

    AndroidFile(File file) {
        this.absolute_path = file.getAbsolutePath()
        this.name = file.getName()
        this.parent = file.getParent()
    }
}
