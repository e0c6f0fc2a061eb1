/*
 * Turns an Android application variant into a plain record: process builds the instance, runs the
 * inherited init, manifest and output steps, then fills a missing application or empty main
 * activity list from library dependencies, and finally copies signing and version values from the
 * variant.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.android.build.gradle.LibraryPlugin
import com.talralio.plugins.bbandroidinterceptor.Shared

class ApplicationVariant extends BaseVariant {
  boolean is_signing_ready
  SigningConfig signing_config
  String version_name
  String version_code

  private void mergeDependencies(def theAppVariant, def theProjectDeps) {
    // Skip merging when an application and main activities are already set
    if (this.application && this.main_activities.size() > 0) {
      return
    }

    theProjectDeps.each { projectDep ->
      def project = projectDep.getDependencyProject()

      if (project.plugins.hasPlugin(LibraryPlugin.class)) {
        LibraryProject libraryProject = LibraryProject.process(project, theProjectDeps)
        // Only the first variant of each library is consulted, and libraries with no variants are
        // skipped.
        if (libraryProject.library_variants.size() > 0) {
          def libraryVariant = libraryProject.library_variants[0]
          // Each value comes from the first library that supplies it: if library A has no main
          // activities but B does, B's list is used.
          if (!this.application) {
            Shared.Log.debug("Merging library dependency application: ${libraryVariant.application}")
            this.application = libraryVariant.application
          }

          if (this.main_activities.size() == 0) {
            Shared.Log.debug("Merging library dependency main activities: ${libraryVariant.main_activities}")
            this.main_activities = libraryVariant.main_activities
          }
        }
      }
    }
  }

  static ApplicationVariant process(def theProject, def theAppVariant, def theProjectDeps) {
    ApplicationVariant myAppVariant = new ApplicationVariant()
    myAppVariant.init(theProject, theAppVariant)
    myAppVariant.processManifests(theProject, theAppVariant, theProjectDeps)
    myAppVariant.processOutputs(theAppVariant)

    // Here we need to merge in the main_activities and the application manifest. We will pick the first
    // one that we come across.
    myAppVariant.mergeDependencies(theAppVariant, theProjectDeps)

    myAppVariant.signing_config = SigningConfig.process(theAppVariant.getSigningConfig())
    myAppVariant.version_code = theAppVariant.getVersionCode()
    myAppVariant.version_name = theAppVariant.getVersionName()
    myAppVariant.is_signing_ready = theAppVariant.isSigningReady()

    return myAppVariant
  }
}
