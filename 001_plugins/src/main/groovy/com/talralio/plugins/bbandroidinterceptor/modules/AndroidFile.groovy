/*
 * Copies a file's name, absolute path and parent path into plain string fields, turning null input
 * into null.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

class AndroidFile {
  String name
  String absolute_path
  String parent
  /**
   * The argument is duck-typed: any object with getAbsolutePath, getName and getParent works, such
   * as a java.io.File.
   */
  static AndroidFile process(def theAndroidFile) {
    if (theAndroidFile == null) {
      return null
    }
    AndroidFile myAndroidFile = new AndroidFile()
    myAndroidFile.absolute_path = theAndroidFile.getAbsolutePath()
    myAndroidFile.name = theAndroidFile.getName()
    myAndroidFile.parent = theAndroidFile.getParent()
    return myAndroidFile
  }
}
