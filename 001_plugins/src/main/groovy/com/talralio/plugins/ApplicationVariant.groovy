/*
 * Builds a snapshot of one Android application variant from the Gradle variant object and the
 * files in its source sets. The static process entry point creates the instance, parses each
 * existing manifest with XmlSlurper to fill label, icon, main activities and manifest files,
 * gathers outputs, then copies identifiers, versions and signing state from the variant. Label and
 * icon references of the form @type/name are resolved by scanning resource directories. Main
 * activity class names become file-tree include patterns over the Java source directories. A later
 * manifest overwrites label or icon only when it yields a non-empty value, while manifest and
 * activity files accumulate in lists.
 */
package com.talralio.plugins

import groovy.io.FileType

/**
 * Captures instances of application variants that are present in the Android Studio project.
 */
class ApplicationVariant {

    String name
    boolean is_signing_ready
    String assemble_name
    String application_id
    /**
     * Both stay null unless some manifest yields a non-empty value; when the manifest uses a
     * resource reference, the icon holds the absolute path of a matching file.
     */
    String android_label
    String android_icon
    ProductFlavor product_flavor
    BuildType build_type
    String version_name
    String version_code
    /**
     * Filled by processOutputs, with null results from ApplicationVariantOutput.process left out.
     */
    def outputs = []
    def manifests = []
    /**
     * Appended to once for each manifest that names a main activity, so the same source file can
     * appear more than once.
     */
    def main_activities = []

    /**
     * Manifest parsing and output collection run first; the remaining fields are read directly
     * from the Gradle variant and its merged flavor and build type.
     */
    static ApplicationVariant process(def theProject, def theAppVariant) {
        def myAppVariant = new ApplicationVariant()
        myAppVariant.processManifests(theProject, theAppVariant)
        myAppVariant.processOutputs(theAppVariant)

        myAppVariant.name = theAppVariant.getName()
        myAppVariant.version_code = theAppVariant.getVersionCode()
        myAppVariant.version_name = theAppVariant.getVersionName()
        myAppVariant.application_id = theAppVariant.getApplicationId()
        myAppVariant.is_signing_ready = theAppVariant.isSigningReady()
        myAppVariant.product_flavor = ProductFlavor.process(theAppVariant.getMergedFlavor())
        myAppVariant.build_type = BuildType.process(theAppVariant.getBuildType())
        myAppVariant.assemble_name = theAppVariant.getAssemble().name
        return myAppVariant
    }

    void processManifests(def theProject, def theAppVariant) {
        // Turns a missing node into null instead of failing on text().
        def getXmlNodeText = { node ->
            if (node != null) {
                return node.text()
            }
            return null
        }

        def isNullOrEmpty = { text->
            return (text == null || text == '')
        }

        // The main activity is the one whose intent filter has the MAIN action and the LAUNCHER category
        def getMainActivityXmlNodeFromManifest = { manifest ->
            def mainActivityXmlNode = manifest.application.activity.find {
                // The MAIN action and the LAUNCHER category must sit in the same intent filter.
                return it.'intent-filter'.find { intentFilter->
                    return (intentFilter.action.find {
                        it.'@android:name'.text() == 'android.intent.action.MAIN' } && intentFilter.category.find {
                        it.'@android:name'.text() == 'android.intent.category.LAUNCHER'
                    })
                }
            }
            return mainActivityXmlNode
        }

        def parseAndroidIconFromManifest = { manifest ->
            return getXmlNodeText(manifest.application.'@android:icon')
        }

        def parseStringResourceFromResourceDirs = { resourceName ->
            def resourceValue = null
            theAppVariant.sourceSets.res.srcDirs.flatten().each { resDir ->
                def stringResourcesDir = new File("${resDir}/values")
                if (stringResourcesDir.exists()) {
                    // Returning from these closures does not stop the traversal, so every file is
                    // parsed and the last non-empty match wins.
                    return stringResourcesDir.eachFileRecurse(FileType.FILES) { stringResourcesFile ->
                        AndroidInterceptorPlugin.log.debug("Parsing string resources file: " + stringResourcesFile)

                        def resources = new XmlSlurper().parse(stringResourcesFile)
                        def foundResourceValue = resources.string.find { node ->
                            node.@name.text() == resourceName
                        }
                        def tmpResourceValue = getXmlNodeText(foundResourceValue)
                        if (!isNullOrEmpty(tmpResourceValue)) {
                            resourceValue = tmpResourceValue
                            return tmpResourceValue
                        }
                        return null
                    }
                }
                return null
            }
            return resourceValue
        }

        def parseMainActivityFromManifest = { manifest ->
            def mainActivityXmlNode = getMainActivityXmlNodeFromManifest(manifest)
            return getXmlNodeText(mainActivityXmlNode.'@android:name')
        }

        // Falls back to the application label when the main activity has none
        def parseAndroidLabelFromManifest = { manifest ->
            def mainActivityXmlNode = getMainActivityXmlNodeFromManifest(manifest)
            def androidLabel = mainActivityXmlNode.'@android:label'
            if (androidLabel == null || androidLabel.text() == '') {
                // An absent activity label shows up as empty text, which is what triggers this
                // fallback.
                androidLabel = manifest.application.'@android:label'
            }
            return getXmlNodeText(androidLabel)
        }

        def findDrawablePathFromResourceDirs = { drawableName ->
            def drawablePath = null
            theAppVariant.sourceSets.res.srcDirs.each { resDirs ->
                resDirs.each { resDir ->
                    def resourcesDir = new File("${resDir}")
                    if (resourcesDir.exists()) {
                        // Visits subdirectories such as drawable-hdpi but not the res directory
                        // itself. The pattern matches the drawable name plus an extension, so
                        // ic_launcher does not match ic_launcher_round.png. The last file visited
                        // wins.
                        return resourcesDir.eachDirRecurse { dir ->
                            dir.eachFileMatch(~/${drawableName}\..*/) { file ->
                                drawablePath = file.getAbsolutePath()
                                return drawablePath
                            }
                        }
                    }
                    return null
                }
            }
            return drawablePath
        }

        def resolveMainActivityFromManifest = { manifest ->
            def mainActivity = parseMainActivityFromManifest(manifest)
            if (!isNullOrEmpty(mainActivity)) {
                mainActivity = mainActivity.replace('.', '/')
                //Remove any leading '/'
                mainActivity = mainActivity.replaceFirst ("^/","")
                mainActivity += ".java"
                mainActivity = "**/" + mainActivity
                AndroidInterceptorPlugin.log.debug("Searching for main activity:  ${mainActivity}")

                return theAppVariant.sourceSets.java.srcDirs.each { srcDirs ->
                    srcDirs.each { srcDir ->
                        if (srcDir.exists()) {
                            AndroidInterceptorPlugin.log.lifecycle("Source dir:  ${srcDir}")
                            // The Ant-style include pattern lets the class be found at any depth
                            // below each existing source directory.
                            def srcTree = theProject.fileTree(dir: srcDir)
                            srcTree.include(mainActivity)
                            return srcTree.each { srcFile ->
                                AndroidInterceptorPlugin.log.debug("Found main activity:  ${srcFile}")
                                return main_activities << ApplicationVariantFile.process(srcFile)
                            }
                        }
                        return null
                    }
                }
            }
            return null
        }

        def resolveAndroidLabelFromManifest = { manifest ->
            def androidLabel = parseAndroidLabelFromManifest(manifest)
            if (androidLabel != null && androidLabel.startsWith('@')) {
                // For example, @string/app_name splits into two parts, and app_name is looked up
                // among the string resources. The type part is not checked.
                def resourceSplit = androidLabel.split('/')
                androidLabel = null
                // A reference that does not split into exactly two parts leaves the label null, so
                // the field keeps any earlier value.
                if (resourceSplit.length == 2) {
                    androidLabel = parseStringResourceFromResourceDirs(resourceSplit[1])
                }
            }
            if (!isNullOrEmpty(androidLabel)) {
                android_label = androidLabel
                return AndroidInterceptorPlugin.log.debug("Parsed android label: ${android_label}")
            }
            return null
        }

        def resolveAndroidIconFromManifest = { manifest ->
            def androidIcon = parseAndroidIconFromManifest(manifest)
            if (androidIcon != null && androidIcon.startsWith('@')) {
                def resourceSplit = androidIcon.split('/')
                androidIcon = null
                if (resourceSplit.length == 2) {
                    // Only the name after the slash is used, so the same lookup serves @drawable
                    // and @mipmap references.
                    androidIcon = findDrawablePathFromResourceDirs(resourceSplit[1])
                }
            }
            if (!isNullOrEmpty(androidIcon)) {
                android_icon = androidIcon
                return AndroidInterceptorPlugin.log.debug("Parsed android icon: ${androidIcon}")
            }
            return null
        }

        // Holds one manifest file per source set, in the variant's source set order. Missing files
        // are skipped.
        def androidManifests = theAppVariant.sourceSets.manifest.srcFile
        androidManifests.each { androidManifest ->
            if (androidManifest.exists()) {
                AndroidInterceptorPlugin.log.debug("Parsing Android Manifest: " + androidManifest)

                def slurpedAndroidManifest = new XmlSlurper().parse(androidManifest)
                // Label and icon only overwrite their fields when the lookup succeeds, so an
                // earlier manifest's value survives a later manifest without one.
                resolveAndroidLabelFromManifest(slurpedAndroidManifest)
                resolveAndroidIconFromManifest(slurpedAndroidManifest)
                resolveMainActivityFromManifest(slurpedAndroidManifest)

                return manifests << ApplicationVariantFile.process(androidManifest)
            }
            return null
        }
    }

    void processOutputs(def theAppVariant) {
        // Any output that ApplicationVariantOutput.process maps to null is dropped rather than
        // stored.
        theAppVariant.outputs.each { output ->
            def parsedOutput = ApplicationVariantOutput.process(output)
            if(parsedOutput != null) {
                return outputs << parsedOutput
            }
            return null
        }
    }

}
