/*
 * Copies a file-like object's name and absolute path into a plain record of two strings.
 */
package com.talralio.plugins

class ApplicationVariantFile {
    String file_name
    String absolute_path

    /**
     * The untyped argument is duck-typed, so any object with getAbsolutePath() and getName()
     * works, such as java.io.File.
     */
    static ApplicationVariantFile process(def theAppVariantFile) {
        return new ApplicationVariantFile(
                absolute_path: theAppVariantFile.getAbsolutePath(),
                file_name: theAppVariantFile.getName()
        )
    }
}
