/*
 * Copies an Android variant output's name, output file path and file name, ABI and density
 * filters, and assemble task name into plain string fields. The constructor picks how to find the
 * output file from the Gradle version that Shared reports. On newer versions it joins a packaging
 * task's directory with outputFileName, then falls back step by step. A null input or unresolved
 * file leaves every field null.
 */
package com.talralio.plugins.model

import com.android.build.OutputFile
import com.android.build.VariantOutput
import com.talralio.plugins.Shared

/**
 * Serializable representation of VariantOutput.
 */
class BBVariantOutput {
    String name

    String absolute_path
    String file_name
    String assemble_name
    String abi
    String density

    BBVariantOutput(VariantOutput appVariantOutput) {
        // Guard against including `null` values.
        if (appVariantOutput == null) { return }

        // Sets this BBVariantOutput's variant output file if possible.
        File outputFile = null
        if (Shared.isGradleAboveVersion(Shared.GRADLE_VERSION_MAJOR_CHANGES)) {
            try {
                // Groovy's hasProperty decides the branch. Without packageApplication,
                // packageLibrary's destinationDir is used instead.
                if (!appVariantOutput.hasProperty('packageApplication')) {
                    outputFile = new File(appVariantOutput.packageLibrary.destinationDir, appVariantOutput.outputFileName)
                } else {
                    outputFile = new File(appVariantOutput.packageApplication.outputDirectory, appVariantOutput.outputFileName)
                }
            } catch (Exception ignore) {
                try {
                    // A bare file name resolves against the working directory. A null name throws
                    // here, which moves on to the older outputFile property.
                    outputFile = new File(appVariantOutput.outputFileName)
                } catch (Exception error) {
                    // Falls back to the outputFile property.
                    outputFile = appVariantOutput.outputFile
                }
            }
        } else {
            outputFile = appVariantOutput.outputFile
        }

        // Guard against including `null` values.
        if (outputFile == null) { return }

        this.name = appVariantOutput.getName()
        this.absolute_path = outputFile.getAbsolutePath()
        this.file_name = outputFile.getName()
        try {
            // If getFilter throws, abi stays null. Density below is handled the same way.
            this.abi = appVariantOutput.getFilter(OutputFile.ABI)
        } catch (Exception ignore) {
        }
        try {
            this.density = appVariantOutput.getFilter(OutputFile.DENSITY)
        } catch (Exception ignore) {
        }

        // Adds the assemble name if we can.
        if (appVariantOutput.getAssemble()) {
            this.assemble_name = appVariantOutput.getAssemble().getName()
        }
    }

}
