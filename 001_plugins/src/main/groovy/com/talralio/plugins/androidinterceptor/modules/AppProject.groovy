/*
 * Builds a serializable summary of one Android application module and, at the same time, modifies
 * that module through SDKIntegrator. process reads the project's android extension and fills an
 * AppProject with SDK settings, a hash of the build file, and processed build types, flavors,
 * signing configs and variants. Each processed item is stored on this object and also appended to
 * the matching list on theAndroid. SDKIntegrator calls come before and inside each collection
 * callback, so the module's dependencies, assets, ProGuard files and variant sources are altered
 * as they are recorded.
 */
package com.talralio.plugins.androidinterceptor.modules

import com.talralio.plugins.androidinterceptor.Shared

public class AppProject {

    boolean is_root_project
    String name
    String compile_sdk_version
    String build_tools_revision
    /**
     * MD5 of the build file's path, so it stays the same from run to run.
     */
    String hash
    AndroidFile build_file
    ProductFlavor default_config
    def build_types = []
    def product_flavors = []
    def signing_configs = []
    def application_variants = []

    static AppProject process(def theAndroid, def theProject) {
        def myAppProject = new AppProject()

        myAppProject.build_file = AndroidFile.process(theProject.buildFile)
        myAppProject.hash = Shared.generateMD5(theProject.buildFile.toString())

        // Gradle's android extension; if the module has none this is null and the debug calls
        // below throw.
        def androidProp = theProject.properties['android']

        Shared.Log.debug(androidProp.getCompileSdkVersion().toString())
        Shared.Log.debug(androidProp.getBuildToolsRevision().toString())

        myAppProject.name = theProject.getName()
        // Only a module whose directory is the build's root directory is marked root; the field
        // otherwise keeps its default false.
        if (theProject.rootDir == theProject.projectDir) {
            myAppProject.is_root_project = true
        }

        myAppProject.compile_sdk_version = androidProp.getCompileSdkVersion()
        myAppProject.build_tools_revision = androidProp.getBuildToolsRevision()

        /**
         * Configure dependencies
         */
        SDKIntegrator.configureDependencies(theProject)

        /**
         * Include the required assets
         */
        SDKIntegrator.configureAssets(theProject)

        /**
         * Configure the SDK
         */
        SDKIntegrator.configureSDK(theProject)

        /**
         * Configure multi dex
         */
        SDKIntegrator.configureMultiDex(theProject)

        if (androidProp.defaultConfig != null){
            Shared.Log.debug(androidProp.defaultConfig.toString())
            myAppProject.default_config = ProductFlavor.process(androidProp.defaultConfig)
            ProductFlavor.configure(androidProp.defaultConfig)
        }

        // Gradle's all runs the closure for each element present now and for any added later, so
        // these lists can keep growing after process returns.
        androidProp.buildTypes.all { def theBuildType ->
            Shared.Log.debug(theBuildType.toString())
            myAppProject.build_types << BuildType.process(theBuildType)
            // The element just appended is shared by both lists rather than processed twice.
            theAndroid.build_types << myAppProject.build_types.last()
            BuildType.configure(theBuildType)
            /**
            * Inject the proguard files
            */
            SDKIntegrator.injectProguardFiles(theBuildType)
        }

        androidProp.productFlavors.all { def theProductFlavor ->
            Shared.Log.debug(theProductFlavor.toString())
            myAppProject.product_flavors << ProductFlavor.process(theProductFlavor)
            theAndroid.product_flavors << myAppProject.product_flavors.last()
            ProductFlavor.configure(theProductFlavor)
        }

        androidProp.signingConfigs.all { def theSigningConfig ->
            Shared.Log.debug(theSigningConfig.toString())
            myAppProject.signing_configs << SigningConfig.process(theSigningConfig)
            theAndroid.signing_configs << myAppProject.signing_configs.last()
        }

        // Variants are usually created late in configuration, so they may arrive through this
        // callback only after the project is already registered below.
        androidProp.applicationVariants.all { def theAppVariant ->
            def myApplicationVariant = ApplicationVariant.process(theProject, theAppVariant)
            myAppProject.application_variants << myApplicationVariant
            theAndroid.application_variants << myApplicationVariant

            SDKIntegrator.injectApplication(myApplicationVariant)
            SDKIntegrator.injectManifests(myApplicationVariant)
            SDKIntegrator.injectMainActivities(myApplicationVariant)
            SDKIntegrator.injectAssets(theAppVariant)

        }

        /**
        * Now save our Android project in the projects list
        */
        theAndroid.projects << myAppProject
        return myAppProject
    }

}
