/*
 * Turns an Android build variant output into a plain record of its name, assemble task name,
 * absolute path and file name. Outputs without an .apk file produce null, so callers must skip
 * null results.
 */
package com.talralio.plugins.androidinterceptor.modules

import java.io.File

class ApplicationVariantOutput {
    String name
    String absolute_path
    String file_name
    /**
     * Holds the name of the task returned by the output's getAssemble().
     */
    String assemble_name

    // Only outputs that produce an .apk file are recorded; anything else yields null.
    static ApplicationVariantOutput process(theAppVariantOutput) {
        File outputFile = theAppVariantOutput.outputFile
        if( outputFile!=null && outputFile.name.endsWith('.apk'))
        return new ApplicationVariantOutput (
                name: theAppVariantOutput.getName(),
                assemble_name: theAppVariantOutput.getAssemble().getName(),
                absolute_path: outputFile.getAbsolutePath(),
                file_name: outputFile.getName(),
        )
        else return null
    }
}
