/*
 * Integrates the talralio SDK into an Android application module while AppProject records it:
 * the SDK dependency, the asset file with Shared.buildAssetProperties(), multidex, the ProGuard
 * rules, the SDK permissions in the manifests and one SDK start call after super.onCreate in the
 * Application and main activity sources. Each step does nothing when its setting is off.
 */
package com.talralio.plugins.androidinterceptor.modules

import com.talralio.plugins.androidinterceptor.Shared

import groovy.xml.DOMBuilder
import groovy.xml.XmlUtil
import groovy.xml.dom.DOMCategory

class SDKIntegrator {
    static final String SDK_START_CALL = "com.talralio.sdk.Talralio.start(this);"
    static final String PROGUARD_RULES_FILE_NAME = "talralio-proguard-rules.pro"
    static final List<String> SDK_PERMISSIONS = ["android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"]
    // The asset file's path inside an assets dir.
    static final String ASSET_PATH = "${Shared.TALRALIO_ASSETS_DIR_NAME}/${Shared.TALRALIO_ASSET_FILE_NAME}"

    private static File assetsDir(theProject) {
        return new File(theProject.buildDir, "talralio/assets")
    }

    static void configureDependencies(theProject) {
        if (!Shared.TALRALIO_INTEGRATE_SDK) return
        theProject.dependencies.add("compile", "com.talralio:android-sdk:${Shared.TALRALIO_ANDROID_SDK_VERSION}")
    }

    static void configureAssets(theProject) {
        if (!Shared.TALRALIO_INTEGRATE_SDK) return
        theProject.properties['android'].sourceSets.main.assets.srcDir(assetsDir(theProject))
    }

    static void configureSDK(theProject) {
        if (!Shared.TALRALIO_INTEGRATE_SDK) return
        File file = new File(assetsDir(theProject), ASSET_PATH)
        file.parentFile.mkdirs()
        file.withWriter('UTF-8') { w -> Shared.buildAssetProperties().store(w, null) }
    }

    static void configureMultiDex(theProject) {
        if (!Shared.TALRALIO_ENABLE_MULTIDEX) return
        theProject.properties['android'].defaultConfig.multiDexEnabled = true
    }

    static void injectProguardFiles(theBuildType) {
        if (!Shared.TALRALIO_INTEGRATE_SDK) return
        File rules = new File(System.getProperty("java.io.tmpdir"), PROGUARD_RULES_FILE_NAME)
        rules.text = SDKIntegrator.getResource("/${PROGUARD_RULES_FILE_NAME}").text
        if (!theBuildType.proguardFiles.contains(rules)) {
            theBuildType.proguardFile(rules)
        }
    }

    // Inserts the start call after the first super.onCreate(...); of the file, unless it is there.
    private static void injectStartCall(theAndroidFile) {
        File sourceFile = new File(theAndroidFile.absolute_path)
        String source = sourceFile.getText('UTF-8')
        if (source.contains(SDK_START_CALL)) return

        String injected = source.replaceFirst(/(super\.onCreate\([^)]*\);)/, '$1 ' + SDK_START_CALL)
        if (injected != source) {
            Shared.Log.debug("Injecting talralio SDK start call into: ${theAndroidFile.absolute_path}")
            sourceFile.write(injected, 'UTF-8')
        }
    }

    static void injectApplication(theProcessedAppVariant) {
        if (!Shared.TALRALIO_INTEGRATE_SDK || theProcessedAppVariant.application == null) return
        injectStartCall(theProcessedAppVariant.application)
    }

    static void injectMainActivities(theProcessedAppVariant) {
        if (!Shared.TALRALIO_INTEGRATE_SDK) return
        theProcessedAppVariant.main_activities.each { injectStartCall(it) }
    }

    static void injectManifests(theProcessedAppVariant) {
        if (!Shared.TALRALIO_INTEGRATE_SDK) return
        use(DOMCategory) {
            theProcessedAppVariant.manifests.each { theManifest ->
                File manifestFile = new File(theManifest.absolute_path)
                def manifestXmlRoot = DOMBuilder.parse(new StringReader(manifestFile.getText('UTF-8'))).documentElement

                boolean modified = false
                SDK_PERMISSIONS.each { permission ->
                    if (manifestXmlRoot.'uses-permission'.findAll { it.'@android:name' == permission }.size() == 0) {
                        manifestXmlRoot.appendNode('uses-permission', ['android:name': permission])
                        modified = true
                    }
                }

                if (modified) {
                    Shared.Log.debug("Injecting talralio SDK manifest permissions for manifest: ${theManifest.absolute_path}")
                    manifestFile.write(XmlUtil.serialize(manifestXmlRoot), 'UTF-8')
                }
            }
        }
    }

    // Copies the asset file from the variant's asset dirs (configureAssets added its dir to main)
    // into the merged assets once mergeAssets has run.
    static void injectAssets(theAppVariant) {
        if (!Shared.TALRALIO_INTEGRATE_SDK) return
        def mergeAssets = theAppVariant.mergeAssets
        mergeAssets.doLast {
            theAppVariant.sourceSets.assets.srcDirs.flatten().collect { new File(it, ASSET_PATH) }.findAll { it.exists() }.each { file ->
                File target = new File(mergeAssets.outputDir, ASSET_PATH)
                target.parentFile.mkdirs()
                target.bytes = file.bytes
            }
        }
    }
}
