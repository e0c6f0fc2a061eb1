/*
 * Builds a library-module record: it configures SDK dependencies and jumbo mode, initialises the
 * record as library, then collects one LibraryVariant for each Android library variant.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

public class LibraryProject extends BaseProject {
  def library_variants = []
  
  public static LibraryProject process(final theProject, final theProjectDeps) {
    // handle android sdk integration
    SDKIntegrator.configureDependencies(theProject)
    ProjectConfigurator.configureJumboMode(theProject)
    LibraryProject myLibraryProject = new LibraryProject()
    myLibraryProject.init("library", theProject)
    def androidProp = theProject.properties["android"]
    // The all callback also runs for variants created later, so library_variants keeps growing as
    // the plugin adds them.
    androidProp.libraryVariants.all { theLibraryVariant ->
      myLibraryProject.library_variants << LibraryVariant.process(theProject, theLibraryVariant, theProjectDeps)
    }
    return myLibraryProject
  }
}
