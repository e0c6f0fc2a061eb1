/*
 * Holds the plugin's build-wide settings as mutable statics on one class, so every part of the
 * plugin reads the same values. loadSettings copies Gradle project properties into those statics,
 * and buildAssetProperties later reads a subset back into a Properties object for the asset file.
 * loadSettings must run first, or the assets carry only defaults. Both methods reach the fields by
 * name, so each listed key must match a static field exactly.
 */
package com.talralio.plugins.androidinterceptor

import java.security.MessageDigest
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class Shared {
  static final Logger Log = Logging.getLogger('AndroidInterceptorPlugin')

  static final String TALRALIO_ASSETS_DIR_NAME = "talralio"
  static final String TALRALIO_ASSET_FILE_NAME = "talralio.properties"

  // settings filled in from the project properties by loadSettings
  static boolean TALRALIO_INTEGRATE_SDK = false
  static boolean TALRALIO_ENABLE_MULTIDEX = false
  static boolean TALRALIO_ENABLE_FEEDBACK = false
  /**
   * Nullable, so buildAssetProperties leaves these out until loadSettings runs; loadBoolean then
   * always stores true or false.
   */
  static Boolean TALRALIO_ENABLE_CRASHREPORT = null
  static Boolean TALRALIO_ENABLE_AUTOUPDATE = null

  static String TALRALIO_ANDROID_DUMP_FILE = "/tmp/androidDump.json"
  static String TALRALIO_APP_VERSION_CODE = null
  static String TALRALIO_ANDROID_SDK_VERSION = "0.0.15"

  static String TALRALIO_BUILD_ID = null
  static String TALRALIO_APP_ID = null
  static String TALRALIO_ENDPOINT = null
  static String TALRALIO_ENVIRONMENT = null

  /**
   * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, always 32
   * characters.
   */
  public static String generateMD5(String s) {
    return MessageDigest.getInstance("MD5").digest(s.bytes).encodeHex().toString()
  }

  public static Properties buildAssetProperties() {
    Properties props = new Properties()

    String[] propList = [
      'TALRALIO_BUILD_ID',
      'TALRALIO_APP_ID',
      'TALRALIO_ENDPOINT',
      'TALRALIO_ENVIRONMENT',

      'TALRALIO_ENABLE_FEEDBACK',
      'TALRALIO_ENABLE_CRASHREPORT',
      'TALRALIO_ENABLE_AUTOUPDATE',
    ]

    // copy every set static setting of the same name into the asset properties
    propList.each { propKey ->
      String propVal = Shared."${propKey}"
      // Only null is skipped, so a Boolean false becomes the string "false" and is still written.
      if(propVal != null) {
        props.setProperty(propKey, propVal)
      }
    }

    return props
  }

  public static def loadSettings(Project theProject) {
    // Without a handler, only a non-empty value replaces the field, so the default survives; with
    // a handler, the handler alone sets it.
    def loadProp = {
      final propName, propPathFunc = null ->
      String propValue = theProject.properties[propName]

      if(propPathFunc == null) {
        if (!StringExtensions.isNullOrEmpty(propValue))
          Shared."${propName}" = propValue
      }
      else {
        propPathFunc(propName, propValue)
      }

      Log.lifecycle("Project property: ${propName} is : " + Shared."${propName}")
    }

    // A missing property gives false; Groovy's toBoolean also accepts "y" or "1", so "1" yields
    // true.
    def loadBoolean = {
      final propName, propValue ->
      boolean enabled = propValue != null && propValue.toBoolean()
      Shared."${propName}" = enabled

      return enabled
    }

    loadProp('TALRALIO_INTEGRATE_SDK', loadBoolean)
    loadProp('TALRALIO_ENABLE_MULTIDEX', loadBoolean)
    loadProp('TALRALIO_ENABLE_FEEDBACK', loadBoolean)
    loadProp('TALRALIO_ENABLE_CRASHREPORT', loadBoolean)
    loadProp('TALRALIO_ENABLE_AUTOUPDATE', loadBoolean)
    loadProp('TALRALIO_APP_VERSION_CODE')
    loadProp('TALRALIO_ANDROID_DUMP_FILE')

    loadProp("TALRALIO_BUILD_ID")
    loadProp("TALRALIO_APP_ID")
    loadProp("TALRALIO_ENDPOINT")
    loadProp("TALRALIO_ENVIRONMENT")
    loadProp("TALRALIO_ANDROID_SDK_VERSION")
  }
}
