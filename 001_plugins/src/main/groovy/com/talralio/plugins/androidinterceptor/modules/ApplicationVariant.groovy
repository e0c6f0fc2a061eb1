/*
 * Builds a flat description of one Android build variant from a Gradle project and that variant's
 * object. `process` creates the instance, parses every existing manifest of the variant's source
 * sets, collects the parsed outputs, and then copies the hash, build file, names, version, signing
 * flag, merged flavor, build type and assemble task name. `processManifests` defines local
 * closures that read the launcher label, icon, launcher activity, application class and package
 * from each manifest. They follow `@type/name` references through the variant's res directories
 * and find matching source files. These closures write the instance fields directly: `manifests`
 * and `main_activities` grow with each manifest, while label, icon, application and package take
 * the value from whichever manifest supplies one last.
 */
package com.talralio.plugins.androidinterceptor.modules

import com.talralio.plugins.androidinterceptor.Shared
import groovy.io.FileType
import com.talralio.plugins.androidinterceptor.StringExtensions

class ApplicationVariant {
    /**
     * MD5 of the project's build file path joined with the variant name, so two variants of one
     * project get different hashes.
     */
    String hash
    AndroidFile build_file

    String name
    boolean is_signing_ready
    String assemble_name
    String application_id

    String android_label
    String android_icon

    ProductFlavor product_flavor
    BuildType build_type

    String version_name
    String version_code

    AndroidFile application
    String package_name
    def outputs = []
    /**
     * One entry per manifest file that exists, in the order the variant's source sets list them.
     */
    def manifests = []

    /**
     * Every source file matching a launcher activity, across all manifests and Java source dirs,
     * so the same activity can appear more than once.
     */
    def main_activities = []

    static ApplicationVariant process(def theProject, def theAppVariant) {
        def myAppVariant = new ApplicationVariant()

        // Manifest parsing uses only the project and variant arguments, not the fields set below,
        // so it can run first.
        myAppVariant.processManifests(theProject, theAppVariant)
        myAppVariant.processOutputs(theAppVariant)

        // set hash
        myAppVariant.hash = Shared.generateMD5(theProject.buildFile.toString() + theAppVariant.name)

        // build file
        myAppVariant.build_file = AndroidFile.process(theProject.buildFile)

        // main info
        myAppVariant.name = theAppVariant.getName()
        // Assigning to a String field keeps the value in its string form.
        myAppVariant.version_code = theAppVariant.getVersionCode()
        myAppVariant.version_name = theAppVariant.getVersionName()
        myAppVariant.application_id = theAppVariant.getApplicationId()
        myAppVariant.is_signing_ready = theAppVariant.isSigningReady()

        myAppVariant.product_flavor = ProductFlavor.process(theAppVariant.getMergedFlavor())
        myAppVariant.build_type = BuildType.process(theAppVariant.getBuildType())

        myAppVariant.assemble_name = theAppVariant.getAssemble().name

        return myAppVariant
    }

    // XML parser that does not resolve external entities or DTDs
    private static XmlSlurper createSafeXmlSlurper() {
        def slurper = new XmlSlurper()
        // External general and parameter entities and external DTD loading are turned off, so
        // parsing a manifest or values file never pulls in files or URLs it references.
        slurper.setFeature("http://xml.org/sax/features/external-general-entities", false)
        slurper.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        slurper.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        return slurper
    }

    private void processManifests(def theProject, def theAppVariant) {
        def getXmlNodeText = { node ->
            if (node != null) {
                return node.text()
            }

            return null
        }

        // True only for non-empty strings starting with "@", such as "@string/app_name".
        def isResourceIdentifier = { str ->
            return !StringExtensions.isNullOrEmpty(str) && str.startsWith("@")
        }

        // Takes the part after the single slash: "@string/app_name" gives "app_name" and
        // "@android:string/ok" gives "ok". Non-references, and references with no slash or with
        // more than one, come back unchanged.
        def getResourceIdentifierName = { str ->
            if (isResourceIdentifier(str)) {
                def strSplit = str.split("/")
                if (strSplit.length == 2) {
                    // this should be the case usually
                    // @[<package_name>:]<resource_type>/<resource_name>
                    return strSplit[1]
                }
            }

            return str
        }

        // Picks the first activity that has one intent-filter with both the MAIN action and the
        // LAUNCHER category. If none matches, GPath `find` returns an empty result rather than
        // null, so attribute reads on it give empty text.
        def getMainActivityXmlNodeFromManifest = { manifest ->
            def mainActivityXmlNode = manifest.application.activity.find {
                it."intent-filter".find {
                    it.action.find {
                        it.@"android:name".text() == "android.intent.action.MAIN"
                    } &&
                    it.category.find {
                        it.@"android:name".text() == "android.intent.category.LAUNCHER"
                    }
                }
            }

            return mainActivityXmlNode
        }

        def getApplicationXmlNodeFromManifest = { manifest ->
            return manifest.application
        }

        def parseAndroidIconFromManifest = { manifest ->
            return getXmlNodeText(manifest.application.@"android:icon")
        }

        // Every res directory of every source set is used, and every file under its `values`
        // folder is parsed. Once `resourceValue` is set, the lookup is skipped for all later
        // files.
        def parseStringResourceFromResourceDirs
        parseStringResourceFromResourceDirs = { resourceName ->
            def resourceValue = null
            theAppVariant.sourceSets.res.srcDirs.flatten().each {
                def stringResourcesDir = new File("${it}/values")
                if (stringResourcesDir.exists()) {
                    stringResourcesDir.eachFileRecurse(FileType.FILES) { stringResourcesFile ->
                        Shared.Log.debug("Parsing string resources file: " + stringResourcesFile)
                        def resources = createSafeXmlSlurper().parse(stringResourcesFile)

                        // Follows reference chains. For example, "app_name" holds
                        // "@string/real_name", so "real_name" is looked up in all values files,
                        // wherever it is defined, and its "My App" is the value. A missing string
                        // gives empty text and leaves the value unset.
                        if (StringExtensions.isNullOrEmpty(resourceValue) && !StringExtensions.isNullOrEmpty(resourceName)) {
                            def foundResourceValue = resources.string.find{it.@name.text() == resourceName}
                            def tmpResourceValue = getXmlNodeText(foundResourceValue)

                            if (!StringExtensions.isNullOrEmpty(tmpResourceValue) && !isResourceIdentifier(tmpResourceValue)) {
                                // if there is a value then set, else do a recursive search for the value by using the receieved value
                                resourceValue = tmpResourceValue
                            } else if (isResourceIdentifier(tmpResourceValue)) {
                                resourceValue = parseStringResourceFromResourceDirs(getResourceIdentifierName(tmpResourceValue))
                            }
                        }
                    }
                }
            }

            return resourceValue
        }

        def parseMainActivityFromManifest = { manifest ->
            def mainActivityXmlNode = getMainActivityXmlNodeFromManifest(manifest)
            return getXmlNodeText(mainActivityXmlNode.@"android:name")
        }

        def parseApplicationFromManifest = { manifest ->
            def applicationXmlNode = getApplicationXmlNodeFromManifest(manifest)
            return getXmlNodeText(applicationXmlNode.@"android:name")
        }

        // Falls back to the application element's label when the launcher activity is absent or
        // has an empty label.
        def parseAndroidLabelFromManifest = { manifest ->
            // first try to find via main activity
            def mainActivityXmlNode = getMainActivityXmlNodeFromManifest(manifest)
            def androidLabel = mainActivityXmlNode.@"android:label"

            if (androidLabel == null || androidLabel.text() == "") {
                // second try to find via manifest
                androidLabel = manifest.application.@"android:label"
            }

            return getXmlNodeText(androidLabel)
        }

        // `eachDirRecurse` visits only subdirectories of each res dir. A file matches when its name
        // is the drawable name plus an extension, so "ic_launcher" does not match
        // "ic_launcher_round.png"; of the densities found, the last visited is kept.
        def findDrawablePathFromResourceDirs = { drawableName ->
            def drawablePath = null

            theAppVariant.sourceSets.res.srcDirs.each { resDirs ->
                resDirs.each { resDir ->
                    def resourcesDir = new File("${resDir}")

                    if (resourcesDir.exists()) {
                        resourcesDir.eachDirRecurse { dir ->
                            dir.eachFileMatch(~/$drawableName\..*/) {
                                drawablePath = it.getAbsolutePath()
                            }
                        }
                    }
                }
            }

            return drawablePath
        }

        // Resolution order is the literal manifest label, then a string resource, then a
        // `resValue` of the merged flavor. The field changes only when one of these gives
        // non-empty text.
        def resolveAndroidLabel = { slurpedAndroidManifest ->
            def androidLabel = parseAndroidLabelFromManifest(slurpedAndroidManifest)

            if (isResourceIdentifier(androidLabel)) {
                def resIdName = getResourceIdentifierName(androidLabel)

                androidLabel = parseStringResourceFromResourceDirs(resIdName)

                // try to check if it is a build variant resource, but only if we didnt succeed find the resource yet
                if (StringExtensions.isNullOrEmpty(androidLabel)) {
                    def productFlavor = theAppVariant.getMergedFlavor()
                    // Checked only when the res files gave no value for the referenced name.
                    if (productFlavor.getResValues().containsKey(resIdName)) {
                        androidLabel = productFlavor.getResValues()[resIdName].getValue()
                    }
                }
            }

            if (!StringExtensions.isNullOrEmpty(androidLabel)) {
                android_label = androidLabel

                Shared.Log.debug("Parsed android label: ${android_label}")
            }
        }

        // A literal icon value is stored as is. A reference becomes the absolute path of a
        // matching drawable file, or leaves the field untouched when no file matches.
        def resolveAndroidIconFromManifest = { slurpedAndroidManifest ->
            def androidIcon = parseAndroidIconFromManifest(slurpedAndroidManifest)

            if (isResourceIdentifier(androidIcon)) {
                def iconResIdName = getResourceIdentifierName(androidIcon)
                androidIcon = findDrawablePathFromResourceDirs(iconResIdName)
            }

            if (!StringExtensions.isNullOrEmpty(androidIcon)) {
                android_icon = androidIcon

                Shared.Log.debug("Parsed android icon: ${androidIcon}")
            }
        }

        def resolveMainActivityFromManifest = { slurpedAndroidManifest ->
            def mainActivity = parseMainActivityFromManifest(slurpedAndroidManifest)

            if (!StringExtensions.isNullOrEmpty(mainActivity)) {
                mainActivity = mainActivity.replace(".", "/")
                mainActivity = mainActivity.replaceFirst("^/", "")
                mainActivity = mainActivity + ".java"
                mainActivity = "**/" + mainActivity

                Shared.Log.debug("Searching for main activity:  ${mainActivity}")

                theAppVariant.sourceSets.java.srcDirs.each { srcDirs ->
                    srcDirs.each { srcDir ->
                        if (srcDir.exists()) {
                            Shared.Log.debug("Source dir:  ${srcDir}")
                            def srcTree = theProject.fileTree(dir: srcDir)
                            srcTree.include(mainActivity)
                            srcTree.each { srcFile ->
                                Shared.Log.debug("Found main activity:  ${srcFile}")
                                // Each match in each source dir is appended.
                                main_activities << AndroidFile.process(srcFile)
                            }
                        }
                    }
                }
            }
        }

        def resolveApplicationFromManifest = { slurpedAndroidManifest ->
            def mainApplication = parseApplicationFromManifest(slurpedAndroidManifest)

            if (!StringExtensions.isNullOrEmpty(mainApplication)) {
                // Same glob conversion as for the main activity.
                mainApplication = mainApplication.replace(".", "/")
                mainApplication = mainApplication.replaceFirst("^/", "")
                mainApplication = mainApplication + ".java"
                mainApplication = "**/" + mainApplication

                Shared.Log.debug("Searching for main application:  ${mainApplication}")

                theAppVariant.sourceSets.java.srcDirs.each { srcDirs ->
                    srcDirs.each { srcDir ->
                        if (srcDir.exists()) {
                            Shared.Log.debug("Source dir:  ${srcDir}")
                            def srcTree = theProject.fileTree(dir: srcDir)
                            srcTree.include(mainApplication)
                            srcTree.each { srcFile ->
                                Shared.Log.debug("Found main application:  ${srcFile}")
                                // Each match overwrites the field, so with several matches the
                                // last one visited wins.
                                application = AndroidFile.process(srcFile)
                            }
                        }
                    }
                }
            }
        }

        // A manifest without a `package` attribute keeps the name of an earlier one.
        def resolvePackageNameFromManifest = { slurpedAndroidManifest ->
            def packageName = getXmlNodeText(slurpedAndroidManifest.@"package")
            if (!StringExtensions.isNullOrEmpty(packageName)) {
                package_name = packageName
            }
            Shared.Log.debug("Searching for package name: ${package_name}")
        }

        // get the android manifests of the variant's source sets
        def androidManifests = theAppVariant.sourceSets.manifest.srcFile

        // The order of the source sets decides which manifest's values win for the overwritten
        // fields.
        androidManifests.each { androidManifest ->
            if (androidManifest.exists()) {
                Shared.Log.debug("Parsing Android Manifest: " + androidManifest)
                // A new parser per file, built with the entity restrictions above.
                def slurpedAndroidManifest = createSafeXmlSlurper().parse(androidManifest)

                // The resolve steps are independent of one another; each reads the same parsed
                // manifest.
                resolveAndroidLabel(slurpedAndroidManifest)
                resolveAndroidIconFromManifest(slurpedAndroidManifest)
                resolveMainActivityFromManifest(slurpedAndroidManifest)
                resolveApplicationFromManifest(slurpedAndroidManifest)
                resolvePackageNameFromManifest(slurpedAndroidManifest)

                // append to 'manifests' list
                manifests << AndroidFile.process(androidManifest)
            }
        }
    }

    private void processOutputs(def theAppVariant) {
        // Outputs for which `ApplicationVariantOutput.process` returns null are skipped.
        theAppVariant.outputs.each { output ->
            def parsedOutput = ApplicationVariantOutput.process(output)
            if (parsedOutput != null) {
                outputs << parsedOutput
            }
        }
    }
}
