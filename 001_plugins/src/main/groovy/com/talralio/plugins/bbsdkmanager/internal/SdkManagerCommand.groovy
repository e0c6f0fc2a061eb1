/*
 * Runs the Android SDK's sdkmanager tool from the SDK's tools/bin folder to install or update
 * packages. The executable path is fixed at construction, with the file name picked from the OS
 * name. update builds the argument list, adding any HTTP proxy settings, answers the licence
 * prompt with "y", logs the merged output line by line and returns the exit code.
 */
package com.talralio.plugins.bbsdkmanager.internal

import com.android.SdkConstants

import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

interface SdkManagerCommand {

    /**
     * Runs the sdkmanager command for the given packages.
     * @param packages The packages to be updated.
     * @return The exit value of the sdkmanager process.
     */
    int update(String... packages)

    final class Real implements SdkManagerCommand {
        final Logger log = Logging.getLogger(SdkManagerCommand.Real)
        final File sdkManagerExecutable
        final System system

        Real(File sdk, System system) {
            this.system = system
            def toolsDir = new File(sdk, SdkConstants.FD_TOOLS)
            def toolsBinDir = new File(toolsDir, "bin")
            this.sdkManagerExecutable = new File(toolsBinDir, getSdkManagerCmdName())
        }

        @Override
        int update(String... packages) {
            def cmd = generateCommand(packages)
            log.lifecycle("Running Command: ${cmd.join(" ")}")

            // Merging stderr into stdout lets the single read loop below drain all output.
            def process = new ProcessBuilder(cmd).redirectErrorStream(true).start()
            // Answer the licence prompt
            def output = new OutputStreamWriter(process.out)
            output.write("y\n")
            // Closing the stream ends the process's input, so only the first prompt gets an
            // answer.
            output.close()

            def input = new InputStreamReader(process.in)
            def line
            while((line = input.readLine()) != null) {
                log.lifecycle(line)
            }

            return process.waitFor()
        }

        def generateCommand(commands) {
            def result = ([sdkManagerExecutable.absolutePath] + commands).flatten()
            def proxyHost = system.property("http.proxyHost")
            def proxyPort = system.property("http.proxyPort")
            // Proxy flags are added only when both host and port are set.
            if (proxyHost != null && proxyPort != null) {
                result += ["--proxy_host", proxyHost, "--proxy_port", proxyPort]
            }
            result
        }

        String getSdkManagerCmdName() {
            String os = system.property("os.name")

            // On Windows, the filename is 'sdkmanager.bat'. For any other decent OS, it's just 'sdkmanager'
            String cmd = "sdkmanager"
            // If os.name is null or empty, the name stays "sdkmanager".
            if (os && os.startsWith("Windows")) {
                cmd += ".bat"
            }
            cmd
        }
    }
}
