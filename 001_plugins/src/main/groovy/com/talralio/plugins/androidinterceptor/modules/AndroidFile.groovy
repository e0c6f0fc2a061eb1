/*
 * Copies a file-like object's name, absolute path and parent path into a plain record of three
 * strings.
 */
package com.talralio.plugins.androidinterceptor.modules

class AndroidFile {
  String name
  String absolute_path
  String parent

  /**
   * The untyped argument only needs getAbsolutePath, getName and getParent, which Groovy resolves
   * at runtime.
   */
  static AndroidFile process(theAndroidFile) {
    def androidFile = new AndroidFile()
    androidFile.absolute_path = theAndroidFile.getAbsolutePath()
    androidFile.name = theAndroidFile.getName()
    androidFile.parent = theAndroidFile.getParent()
    return androidFile
  }
}
