/*
 * Builds a record of a Gradle Android application project and, while reading it, attaches
 * configuration hooks to the Android plugin. process creates the AppProject, installs a whitelist
 * variant filter, records SDK and split settings, and runs lint, dex and SDK setup. It then walks
 * default config, signing configs, build types, product flavors, application variants and test
 * variants, appending records to the list fields while configuring the live Gradle objects. Each
 * collection is walked with all, so its closure also runs for elements added later.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.talralio.plugins.bbandroidinterceptor.ApplicationVariantValidator
import com.talralio.plugins.bbandroidinterceptor.Shared

public class AppProject extends BaseProject {
    String compile_sdk_version
    String build_tools_revision
    Splits splits

    ProductFlavor default_config

    def build_types = []
    def product_flavors = []
    def signing_configs = []
    def application_variants = []
    def test_variants = []

    /**
     * The filter is installed only when the whitelist is non-empty, so an empty whitelist keeps
     * every variant.
     */
    private static void applyApplicationVariantFilters(final theProject, final androidProp) {
        def applicationVariantValidator = ApplicationVariantValidator.process(theProject)

        if (applicationVariantValidator.getWhiteList().size() > 0) {
            androidProp.variantFilter { variant ->
                def flavors = variant.flavors.collect { it.name }.join('')
                // The variant name is the flavor names joined with no separator, then the build
                // type name: flavors free and arm with build type debug give freearmdebug.
                def testApplicationVariant = "${flavors}${variant.buildType.name}"
                if (!applicationVariantValidator.isWhiteListed(testApplicationVariant)) {
                    Shared.log.debug("Excluding application variant: $testApplicationVariant")
                    // Whitelisted variants fall through and stay active.
                    return variant.setIgnore(true)
                }
            }
        }
    }

    public static AppProject process(final theProject, final theProjectDeps) {
        AppProject project = new AppProject()
        project.init('application', theProject)

        def androidProp = theProject.properties['android']
        // The filter is registered before the variant closures below.
        applyApplicationVariantFilters(theProject, androidProp)

        // Set basic android project info
        project.compile_sdk_version = androidProp.getCompileSdkVersion()
        project.build_tools_revision = androidProp.getBuildToolsRevision()
        project.splits = Splits.process(androidProp.splits)

        // Attach android plugin hooks
        ProjectConfigurator.configureLint(theProject)
        ProjectConfigurator.configureJumboMode(theProject)
        SDKIntegrator.configureDependencies(theProject)
        SDKIntegrator.configureAssets(theProject)
        SDKIntegrator.configureSDKVersion(theProject)
        SDKIntegrator.configureDex(theProject)
        // This map feeds every configure call: its default entry goes to the default config, while
        // build types and flavors get null there.
        def signingConfigs = Shared.buildSigningConfigs(theProject)

        // Process & attach additional gradle task hooks
        if (androidProp.defaultConfig != null) {
            Shared.Log.debug(androidProp.defaultConfig.toString())
            project.default_config = ProductFlavor.process(androidProp.defaultConfig)
            ProductFlavor.configure(androidProp.defaultConfig, signingConfigs['default'], signingConfigs)
        }

        androidProp.signingConfigs.all { theSigningConfig ->
            Shared.Log.debug(theSigningConfig.toString())
            project.signing_configs << SigningConfig.process(theSigningConfig)
        }

        androidProp.buildTypes.all { theBuildType ->
            Shared.Log.debug(theBuildType.toString())
            project.build_types << BuildType.process(theBuildType)
            BuildType.configure(theBuildType, null, signingConfigs)
            SDKIntegrator.injectProguardFiles(theBuildType)
        }

        androidProp.productFlavors.all { theProductFlavor ->
            Shared.Log.debug(theProductFlavor.toString())
            project.product_flavors << ProductFlavor.process(theProductFlavor)
            ProductFlavor.configure(theProductFlavor, null, signingConfigs)
        }

        // Each variant is recorded first, then injected, with the application, SDK manifests and
        // test manifests changed in that order.
        androidProp.applicationVariants.all { theAppVariant ->
            def myApplicationVariant = ApplicationVariant.process(theProject, theAppVariant, theProjectDeps)
            project.application_variants << myApplicationVariant
            SDKIntegrator.injectApplication(myApplicationVariant)
            SDKIntegrator.injectManifests(myApplicationVariant)
            TestIntegrator.modifyManifests(myApplicationVariant)
        }

        androidProp.testVariants.all { testVariant ->
            project.test_variants << TestVariant.process(theProject, testVariant)
        }

        // The lists in the returned object can still grow, because the all closures fire for
        // elements added later.
        project
    }
}
