// Stand-in for the Android plug-in's `android { }` extension, as far as 001_plugins and its build
// scripts read or change it.
package com.android.build.gradle

import com.android.build.gradle.api.AndroidSourceSet
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.internal.dsl.BuildType
import com.android.build.gradle.internal.dsl.ProductFlavor
import com.android.build.gradle.internal.dsl.SigningConfig
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project

class AppExtension {
    private final Project project
    private def compileSdk
    String buildToolsVersion
    ProductFlavor defaultConfig = new ProductFlavor(name: 'main')
    NamedDomainObjectContainer<BuildType> buildTypes = new NamedDomainObjectContainer<>({ new BuildType(name: it) })
    NamedDomainObjectContainer<ProductFlavor> productFlavors = new NamedDomainObjectContainer<>({ new ProductFlavor(name: it) })
    NamedDomainObjectContainer<SigningConfig> signingConfigs = new NamedDomainObjectContainer<>({ new SigningConfig(name: it) })
    NamedDomainObjectContainer<AndroidSourceSet> sourceSets
    NamedDomainObjectContainer<ApplicationVariant> applicationVariants = new NamedDomainObjectContainer<>({ throw new IllegalStateException(it) })

    AppExtension(Project project) {
        this.project = project
        sourceSets = new NamedDomainObjectContainer<>({ new AndroidSourceSet(it, project.projectDir) })
        sourceSets.maybeCreate('main')
        buildTypes.maybeCreate('debug').debuggable = true
        buildTypes.maybeCreate('release')
    }

    void compileSdkVersion(Object version) {
        compileSdk = version
    }

    String getCompileSdkVersion() {
        return compileSdk instanceof Number ? "android-${compileSdk}" : compileSdk
    }

    void buildToolsVersion(String version) {
        buildToolsVersion = version
    }

    String getBuildToolsRevision() {
        return buildToolsVersion
    }

    void defaultConfig(Closure action) {
        Project.configure(defaultConfig, action)
    }

    void buildTypes(Closure action) {
        Project.configure(buildTypes, action)
    }

    void productFlavors(Closure action) {
        Project.configure(productFlavors, action)
    }

    void signingConfigs(Closure action) {
        Project.configure(signingConfigs, action)
    }

    void sourceSets(Closure action) {
        Project.configure(sourceSets, action)
    }

    /** One variant per build type and flavor, as the Android plug-in makes them after evaluation. */
    void createVariants() {
        // Each variant here takes at most one flavor, unlike the Android plug-in, which builds a
        // variant from one flavor of each flavor dimension.
        List<ProductFlavor> flavors = productFlavors.collect() ?: [null]
        buildTypes.each { BuildType buildType ->
            flavors.each { ProductFlavor flavor ->
                String name = flavor ? flavor.name + buildType.name.capitalize() : buildType.name
                String task = name.capitalize()
                def sourceSetNames = ['main', flavor?.name, buildType.name, flavor ? name : null].findAll().unique()
                def variant = new ApplicationVariant(
                        name: name,
                        buildType: buildType,
                        mergedFlavor: flavor ? flavor.mergeOver(defaultConfig) : defaultConfig.mergeOver(new ProductFlavor()),
                        sourceSets: sourceSetNames.collect { sourceSets.maybeCreate(it) },
                        assemble: project.task("assemble${task}"),
                        mergeAssets: project.task("merge${task}Assets"))
                variant.mergeAssets.outputDir = new File(project.buildDir, "intermediates/assets/${name}")
                // The APK name never gets an -unsigned suffix here, while the Android plug-in adds
                // one for a variant that is not signing-ready.
                variant.outputs << new ApplicationVariant.Output(name: name,
                        outputFile: new File(project.buildDir, "outputs/apk/${project.name}-${[flavor?.name, buildType.name].findAll().join('-')}.apk"),
                        assemble: variant.assemble)
                applicationVariants.add(variant)
            }
        }
    }
}
