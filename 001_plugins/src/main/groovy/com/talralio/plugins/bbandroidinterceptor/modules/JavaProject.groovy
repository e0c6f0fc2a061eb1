/*
 * Creates a JavaProject and hands the type tag "java" and the given project to the inherited init.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

class JavaProject extends BaseProject {
  static JavaProject process(def theProject) {
      JavaProject myJavaProject = new JavaProject()
      myJavaProject.init("java", theProject)
      return myJavaProject
  }
}
