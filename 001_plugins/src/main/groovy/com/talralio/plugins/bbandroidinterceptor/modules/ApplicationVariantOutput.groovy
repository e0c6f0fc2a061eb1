/*
 * Copies a Gradle Android variant output's name, assemble task name and APK file location into a
 * plain record, skipping outputs whose file is missing or isn't an .apk.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

class ApplicationVariantOutput {
    String name
    String absolute_path
    String file_name
    String assemble_name

    // Only variant outputs that produce an .apk are described; anything else yields null
    static ApplicationVariantOutput process(def appVariantOutput) {
        // Read through Groovy dynamic dispatch, so the untyped argument only needs an outputFile
        // property.
        File outputFile = appVariantOutput.outputFile
        if (outputFile != null && outputFile.name.endsWith('.apk')) {
            // For an output file named app-debug.apk, file_name becomes "app-debug.apk" and
            // absolute_path becomes its full path.
            return new ApplicationVariantOutput(
                    name: appVariantOutput.getName(), assemble_name: appVariantOutput.getAssemble().getName(), absolute_path: outputFile.getAbsolutePath(), file_name: outputFile.getName())
        }

        return null
    }
}
