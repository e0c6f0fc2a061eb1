/*
 * Builds a LibraryVariant by running init, then manifest processing, then output processing on the
 * Android library variant, and adds a nested TestVariant when one exists.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

public class LibraryVariant extends BaseVariant {
  TestVariant test_variant

  public static LibraryVariant process(final theProject, final theLibraryVariant, final theProjectDeps) {
    LibraryVariant myLibraryVariant = new LibraryVariant()
    myLibraryVariant.init(theProject, theLibraryVariant)
    myLibraryVariant.processManifests(theProject, theLibraryVariant, theProjectDeps)
    myLibraryVariant.processOutputs(theLibraryVariant)
    // When there is no test variant, test_variant stays null.
    if (theLibraryVariant.getTestVariant()) {
      myLibraryVariant.test_variant = TestVariant.process(theProject, theLibraryVariant.getTestVariant())
    }
    return myLibraryVariant
  }
}
