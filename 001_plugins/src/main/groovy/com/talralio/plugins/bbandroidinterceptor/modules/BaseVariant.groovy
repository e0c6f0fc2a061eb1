/*
 * Collects a description of one Android build variant into plain fields: its identity, merged
 * flavor, build type, outputs and facts read from its manifests. init fills the identity fields
 * and wraps the build file, flavor, build type and mapping file through the process helpers of
 * AndroidFile, ProductFlavor and BuildType. processOutputs gathers the variant outputs.
 * processManifests parses each existing manifest with XmlSlurper and resolves the app label, icon,
 * main activity source, Application class source and package name. It follows placeholders and
 * @resource references into the res directories and finds source files by walking directories with
 * case-insensitive path patterns.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.talralio.plugins.bbandroidinterceptor.Shared

import java.util.regex.Pattern

import groovy.io.FileType

class BaseVariant {

    /**
     * MD5 of the build file path joined with the variant name, set by init.
     */
    String hash
    AndroidFile build_file
    String name

    boolean is_signing_ready
    String assemble_name
    String assemble_path
    String application_id

    String android_label
    String android_icon

    SigningConfig signing_config
    ProductFlavor product_flavor
    BuildType build_type

    String version_name
    String version_code

    AndroidFile application
    AndroidFile mapping_file
    String package_name

    /**
     * Filled by processOutputs with every non-null VariantOutput.process result.
     */
    def outputs = []
    /**
     * Gets one entry per existing manifest that processManifests parses, in source-set order.
     */
    def manifests = []
    /**
     * Grows across manifests; every matching source file is added, so one activity name can yield
     * several files.
     */
    def main_activities = []

    protected boolean isAResourceIdentifier(def str) {
        // Any string starting with @ counts, such as @string/app_name or @mipmap/ic_launcher. Null
        // or empty gives false.
        str && str.startsWith("@")
    }

    protected String getXmlNodeText(def node) {
        // Lets callers pass a missing node and get null back instead of calling text() on it.
        if (node != null) {
            return node.text()
        }
        return null
    }

    protected boolean isAManifestPlaceholder(def str) {
        // Only checks for the ${ opener; whether the closing brace is present is left to the regex
        // in replaceManifestPlaceholders.
        str && str.contains('${')
    }

    protected Map accumulateManifestPlaceholders(def theVariant) {
        // Merge order decides precedence: build type values go in first, merged flavor values
        // overwrite equal keys, and applicationId always overwrites last.
        def manifestPlaceholders = [:]
        manifestPlaceholders << theVariant.getBuildType().manifestPlaceholders
        manifestPlaceholders << theVariant.getMergedFlavor().manifestPlaceholders
        manifestPlaceholders['applicationId'] = theVariant.getApplicationId()
        manifestPlaceholders
    }

    protected String replaceManifestPlaceholders(def str, def theVariant) {
        def manifestPlaceholders = accumulateManifestPlaceholders(theVariant)
        // Group 1 captures the name between ${ and }, without nested braces. For ${appName} the
        // group is appName.
        def manifestPlaceholderRegex = ~'\\$\\{([^\\{]*)\\}'
        def matcher = manifestPlaceholderRegex.matcher(str)
        matcher.each {
            Shared.Log.debug("Found a placeholder in the string: ${str}, $it")
            // Unknown names are left in the string unchanged. With appName=Foo, "${appName} Beta"
            // becomes "Foo Beta".
            if (manifestPlaceholders.containsKey(it[1])) {
                str = str.replace(it[0], manifestPlaceholders[it[1]])
                Shared.Log.debug("Replacing placeholder ${it} resulted in: ${str}")
            }
        }
        str
    }

    /**
     * Pulls context out of the Android Manifest(s).
     */
    protected void processManifests(def theProject, def theVariant, def theProjectDeps) {
        /**
         * Turns @string/app_name -> app_name.
         */
        def getResourceIdentifierName = { str ->
            if (isAResourceIdentifier(str)) {
                // Only a single slash is accepted. @string/app_name gives app_name, while a value
                // with a package prefix that adds a second slash is returned unchanged.
                def strSplit = str.split("/")
                if (strSplit.length == 2) {
                    return strSplit[1]
                }
            }
            return str
        }

        /**
         * Converts: something.icon -> something/icon,
         * dropping a leading slash and a trailing underscore.
         */
        def convertManifestDotValueToPath = { str ->
            def convStr = str.replace('.', '/')
            convStr = convStr.replaceFirst('^/', '')
            convStr = convStr.replaceFirst('_\\s*$', '')
            convStr
        }

        /**
         * Strips backslashes from resource values.
         */
        def sanitizeResourceValue = { str ->
            if (str) {
                // Removes every backslash, so an escaped apostrophe such as Bob\'s becomes Bob's.
                return str.replaceAll('\\\\', "")
            }
            return str
        }


        // Matches the pattern against the whole absolute path, so patterns must start with .* to
        // match a file anywhere under dir. A missing dir gives an empty list.
        def searchDirRecursively = { dir, searchPattern ->
            def list = []
            if (dir.exists()) {
                Shared.Log.debug("Dir:  ${dir}, searchPattern: ${searchPattern}")
                dir.eachFileRecurse(FileType.FILES) { file ->
                    if ((file.absolutePath =~ ~"${searchPattern}").matches()) {
                        Shared.Log.debug("Found: ${file.absolutePath} for searchPattern: ${searchPattern}")
                        list << file
                    }
                }
            }
            return list
        }

        // Prefers an activity whose intent filter has both the MAIN action and the LAUNCHER
        // category. If none has both, it takes the first activity with only MAIN.
        def getMainActivityXmlNodeFromManifest = { manifest ->
            def isIntentActionMain = { action ->
                action.'@android:name'.text() == 'android.intent.action.MAIN'
            }
            def isIntentCategoryLauncher = { category ->
                category.'@android:name'.text() == 'android.intent.category.LAUNCHER'
            }

            def mainActivityXmlNode = manifest.application.activity.find {
                it.'intent-filter'.find { filter ->
                    filter.action.find {
                        isIntentActionMain(it)
                    } && filter.category.find { isIntentCategoryLauncher(it) }
                }
            }

            if (mainActivityXmlNode == null || mainActivityXmlNode.isEmpty()) {  // Fallback
                mainActivityXmlNode = manifest.application.activity.find {
                    it.'intent-filter'.find { filter ->
                        filter.action.find {
                            isIntentActionMain(it)
                        }
                    }
                }
            }

            return mainActivityXmlNode
        }

        def getApplicationXmlNodeFromManifest = { manifest ->
            return manifest.application
        }

        def parseAndroidIconFromManifest = { manifest ->
            def androidIconNode = manifest.application.'@android:icon'
            return getXmlNodeText(androidIconNode)
        }

        def parseStringResourceFromResourceDirs = { resourceName ->
            def resourceValue = null
            theVariant.sourceSets.res.srcDirs.flatten().each { resDir ->
                def stringResourcesDir = new File("${resDir}/values")
                Shared.Log.debug("Searching in ${stringResourcesDir.toString()}")
                if (stringResourcesDir.exists()) {
                    stringResourcesDir.eachFileRecurse(FileType.FILES) { stringResourcesFile ->
                        Shared.Log.debug("Parsing string resources file: ${stringResourcesFile}")
                        try {
                            // Each file is searched on its own. If several files define the name,
                            // the last one parsed wins because resourceValue is overwritten.
                            def resources = new XmlSlurper().parse(stringResourcesFile)

                            def currResourceName = resourceName
                            Shared.Log.debug("Resources: ${resources}, resourceValue:${resourceValue}, currResourceName: ${currResourceName}")
                            // Follows chains within one file. For example, app_name may hold
                            // @string/base_name, and base_name may hold My App: the first pass
                            // sets currResourceName to base_name and the second stores My App. A
                            // missing name gives null, which ends the loop.
                            while (currResourceName) {    // Follow resource references until a value is found
                                def foundResourceValue = resources.string.find { node -> node.@name.text() == currResourceName }
                                def tmpResourceValue = getXmlNodeText(foundResourceValue)
                                Shared.Log.debug("Resource: ${currResourceName}, tmpResourceValue: ${tmpResourceValue}, stringResourcesFile: ${stringResourcesFile}")
                                if (tmpResourceValue && !isAResourceIdentifier(tmpResourceValue)) {
                                    resourceValue = tmpResourceValue
                                    currResourceName = null
                                } else {
                                    currResourceName = getResourceIdentifierName(tmpResourceValue)
                                }
                            }
                        } catch (Exception ex) {
                            // A malformed values file is logged and skipped so the other files can
                            // still supply the value.
                            Shared.Log.warn("Failed parsing string resources file: ${stringResourcesFile} due to: ${ex}")
                        }
                    }
                }
            }

            return resourceValue
        }

        def parseMainActivityFromManifest = { manifest ->
            def mainActivityXmlNode = getMainActivityXmlNodeFromManifest(manifest)
            return getXmlNodeText(mainActivityXmlNode.'@android:name')
        }

        def parseApplicationFromManifest = { manifest ->
            def applicationXmlNode = getApplicationXmlNodeFromManifest(manifest)
            return getXmlNodeText(applicationXmlNode.'@android:name')
        }

        def parseAndroidLabelFromManifest = { manifest ->
            def androidLabel = manifest.application.'@android:label'
            if (androidLabel == null || androidLabel.text() == '') {  // Fallback
                def mainActivityXmlNode = getMainActivityXmlNodeFromManifest(manifest)
                androidLabel = mainActivityXmlNode.'@android:label'
            }
            return getXmlNodeText(androidLabel)
        }

        def findDrawablePathFromResourceDirs = { drawableName ->
            def drawablePath = null
            theVariant.sourceSets.res.srcDirs.each { resDirs ->
                resDirs.each { resDir ->
                    def resFiles = searchDirRecursively(resDir, "(?i).*/${Pattern.quote(drawableName)}\\.(png|jpg)")
                    resFiles.each { resFile ->
                        Shared.Log.debug("Found resource file:  ${resFile}")
                        drawablePath = resFile.getAbsolutePath()
                    }
                }
            }
            return drawablePath
        }

        // Replaces placeholders before and after resource lookup, because either the attribute or
        // the string resource it points to may contain ${...}. If res/values has no value,
        // resValue entries from the merged flavor are tried.
        def resolveAndroidLabelFromManifest = { manifest ->
            def androidLabel = parseAndroidLabelFromManifest(manifest)
            if (isAManifestPlaceholder(androidLabel)) {
                androidLabel = replaceManifestPlaceholders(androidLabel, theVariant)
            }
            if (isAResourceIdentifier(androidLabel)) {
                def resIdName = getResourceIdentifierName(androidLabel)
                androidLabel = parseStringResourceFromResourceDirs(resIdName)
                if (!androidLabel) {
                    def productFlavor = theVariant.getMergedFlavor()
                    if (productFlavor.getResValues().containsKey(resIdName)) {
                        androidLabel = productFlavor.getResValues().get(resIdName).getValue()
                    }
                }
            }
            // Resolve placeholders that the resource value may contain
            if (isAManifestPlaceholder(androidLabel)) {
                androidLabel = replaceManifestPlaceholders(androidLabel, theVariant)
            }

            if (androidLabel) {
                this.android_label = sanitizeResourceValue(androidLabel)
                Shared.Log.debug("Parsed android label: ${android_label}")
            }
        }

        def resolveAndroidIconFromManifest = { manifest ->
            def androidIcon = parseAndroidIconFromManifest(manifest)
            if (isAManifestPlaceholder(androidIcon)) {
                androidIcon = replaceManifestPlaceholders(androidIcon, theVariant)
            }
            if (isAResourceIdentifier(androidIcon)) {
                // An unresolved drawable leaves androidIcon null, so android_icon keeps any value
                // from an earlier manifest.
                androidIcon = findDrawablePathFromResourceDirs(getResourceIdentifierName(androidIcon))
            }

            if (androidIcon) {
                if (androidIcon.contains("${theProject.projectDir}/src/")) {
                    androidIcon = androidIcon.replace("${theProject.projectDir}/src/", '')
                }
                this.android_icon = androidIcon
                Shared.Log.lifecycle("android_icon: ${androidIcon}\n")
            }
        }

        def resolveMainActivityFromManifest = { manifest ->
            def mainActivity = parseMainActivityFromManifest(manifest)
            if (mainActivity) {
                // A relative name such as .MainActivity becomes MainActivity, and
                // com.example.MainActivity becomes com/example/MainActivity, so it can match the
                // end of a file path.
                mainActivity = convertManifestDotValueToPath(mainActivity)
                Shared.Log.debug("Searching for main activity:  ${mainActivity}")
                theVariant.sourceSets.java.srcDirs.each { srcDirs ->
                    srcDirs.each { srcDir ->
                        def srcFiles = searchDirRecursively(srcDir, "(?i).*/${Pattern.quote(mainActivity)}\\.(java|kt)")
                        srcFiles.each { srcFile ->
                            Shared.Log.debug("Found main activity: ${srcFile}")
                            main_activities << AndroidFile.process(srcFile)
                        }
                    }
                }
            }
        }

        def resolveApplicationFromManifest = { manifest ->
            def mainApplication = parseApplicationFromManifest(manifest)

            def checkApplicationFile = { applicationFile ->
                if (applicationFile.exists() && mainApplication) {
                    String applicationText = applicationFile.getText('UTF-8')
                    def className = mainApplication.tokenize('/').last()
                    // Counts matches of class followed by whitespace and the quoted simple name,
                    // which confirms the file declares that class.
                    if ((applicationText =~ ~"(\$?)class\\s+${Pattern.quote(className)}").getCount() > 0) {
                        Shared.Log.debug("Found ${className} in application file: ${applicationFile}")
                        return true
                    }
                }
                return false
            }

            def searchSrcDir = { project, srcDir, searchPattern, predicate = null ->
                def srcFiles = searchDirRecursively(srcDir, searchPattern)
                srcFiles.each { srcFile ->
                    if (predicate == null || predicate(srcFile)) {
                        Shared.Log.debug("Found main application: ${srcFile}")
                        // Each match overwrites application, so the last matching file found is
                        // kept.
                        this.application = AndroidFile.process(srcFile)
                    }
                }
            }

            if (mainApplication) {
                mainApplication = convertManifestDotValueToPath(mainApplication)
                Shared.Log.debug("Searching for main application:  ${mainApplication}")

                theVariant.sourceSets.java.srcDirs.each { srcDirs ->
                    srcDirs.each { srcDir ->
                        searchSrcDir(theProject, srcDir, "(?i).*/${Pattern.quote(mainApplication)}\\.(java|kt)")
                    }
                }

                // Dependency projects are searched only when the variant source dirs gave no
                // match.
                if (!application) {
                    theProjectDeps.each { projectDep ->
                        searchSrcDir(projectDep.dependencyProject,
                                projectDep.dependencyProject.projectDir, "(?i).*/${Pattern.quote(mainApplication)}\\.(java|kt)")
                    }
                }

                // As a last resort, any file ending in Application.java or .kt is accepted, but
                // only if it declares the class named in the manifest.
                if (!application) { /* Last ditch effort to find an *Application class */
                    theVariant.sourceSets.java.srcDirs.each { srcDirs ->
                        srcDirs.each { srcDir ->
                            searchSrcDir(theProject, srcDir, "(?i).*Application\\.(java|kt)", checkApplicationFile)
                        }
                    }
                }
            }
        }

        def resolvePackageNameFromManifest = { manifest ->
            this.package_name = getXmlNodeText(manifest.'@package')
            Shared.Log.debug("Searching for package name: ${package_name}")
        }

        /* Start of main manifest parsing routine */
        def androidManifests = theVariant.sourceSets.manifest.srcFile
        // Manifests are handled in source-set order, and every resolver runs on each one. The
        // label and icon are only overwritten when a value resolves, while activity files and
        // manifests accumulate.
        androidManifests.each { androidManifest ->
            if (androidManifest.exists()) {
                Shared.Log.lifecycle("Parsing Android Manifest: ${androidManifest}")
                def slurpedAndroidManifest = new XmlSlurper().parse(androidManifest)
                resolveAndroidLabelFromManifest(slurpedAndroidManifest)
                resolveAndroidIconFromManifest(slurpedAndroidManifest)
                resolveMainActivityFromManifest(slurpedAndroidManifest)
                resolveApplicationFromManifest(slurpedAndroidManifest)
                resolvePackageNameFromManifest(slurpedAndroidManifest)
                manifests << AndroidFile.process(androidManifest)
            }
        }
    }

    protected void processOutputs(def theVariant) {
        try {
            // outputs.all also reaches outputs added later to a live Gradle collection. If that
            // call throws, the code falls back to a plain one-time iteration.
            theVariant.outputs.all { output ->
                def parsedOutput = VariantOutput.process(output)
                if (parsedOutput != null) {
                    outputs << parsedOutput
                }
            }
        } catch (Exception e) {
            theVariant.outputs.each { output ->
                def parsedOutput = VariantOutput.process(output)
                if (parsedOutput != null) {
                    outputs << parsedOutput
                }
            }
        }
    }

    protected void init(def theProject, def theVariant) {
        // Joining the build file path with the variant name gives different hashes to same-named
        // variants in different projects.
        this.hash = Shared.generateMD5(theProject.buildFile.toString() + theVariant.name)
        this.build_file = AndroidFile.process(theProject.buildFile)
        this.name = theVariant.getName()
        this.application_id = theVariant.getApplicationId()

        this.product_flavor = ProductFlavor.process(theVariant.getMergedFlavor())
        this.build_type = BuildType.process(theVariant.getBuildType())

        // The name and the Gradle task path of the variant's assemble task are stored separately,
        // so the path includes the project prefix.
        this.assemble_name = theVariant.getAssemble().name
        this.assemble_path = theVariant.getAssemble().path

        this.mapping_file = AndroidFile.process(theVariant.getMappingFile())
    }

}
