/*
 * Holds the talralio plugin's process-wide settings as mutable statics, along with helpers built
 * on them. Fields without an initializer start as null or false until something assigns them. The
 * two manifest maps, keyed by absolute path, are registries shared by every caller. The helpers
 * look up a property or no-arg method by name, compare the running Gradle or SDK version against
 * an x.y.z string, hash strings with MD5, and edit the uses-permission entries of a parsed
 * manifest tree in place.
 */
package com.talralio.plugins

import com.talralio.plugins.model.AndroidFile

import java.security.MessageDigest
import java.util.regex.Matcher

import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.util.GradleVersion

/**
 * Shared settings, constants and helpers for the talralio plugin.
 */
class Shared {

    /**
     * A reference to the current Log, so that it can be globally accessed.
     */
    static final Logger Log = Logging.getLogger("TalraLio")

    /**
     * Path of the talralio properties file
     */
    static String TALRALIO_PROPERTIES_FILE

    /**
     * Path of the keystores file
     */
    static String TALRALIO_KEYSTORES_FILE

    /**
     * Whether the SDK should be integrated into the build
     */
    static boolean TALRALIO_INTEGRATE_SDK

    /**
     * Whether this is a test run
     */
    static boolean TALRALIO_IS_TEST

    /**
     * Whether or not to enable multidex. Set to false to disable multi-dex injection
     */
    static boolean TALRALIO_ENABLE_MULTIDEX

    /**
     * Whether or not to enable jumbo mode bypass.
     */
    static boolean TALRALIO_ENABLE_JUMBOMODE

    /**
     * Whether or not jumbomode will ALSO process java modules.
     */
    static boolean TALRALIO_PROCESS_JAVA_MODULES

    /**
    * Whether to enable lint
    */
    static boolean TALRALIO_ENABLE_LINT

    /**
     * Whether to disable lint fatal checks
     */
    static boolean TALRALIO_DISABLE_LINT_FATAL_ONLY

    /**
     * The current version of the SDK
     */
    public static String TALRALIO_ANDROID_SDK_VERSION = "0.1.3"
    /**
     * Kept as a string in the dotted form that GradleVersion.version, and so isGradleAboveVersion,
     * can parse.
     */
    public static String GRADLE_VERSION_MAJOR_CHANGES = "3.9.9"

    /**
     * The version code that talralio wants to use
     */
    static String TALRALIO_APP_VERSION_CODE

    /**
     * The tasks to not run
     */
    static String[] TALRALIO_TASKS_BLACKLIST = []

    /**
     * The application variants to enable
     */
    static String[] TALRALIO_APPLICATION_VARIANTS_WHITELIST = []

    /**
     * Directory for JUnit results
     */
    protected static String TALRALIO_JUNIT_RESULTS_DIR = "/tmp"

    /**
     * Whether JUnit interception is enabled
     */
    protected static boolean TALRALIO_ENABLE_JUNIT_INTERCEPTION

    /**
     * File the gradle environment is written to as JSON
     */
    protected static String TALRALIO_GRADLE_ENV_JSON_FILE = "/tmp/gradleEnvOutput.json"

    /**
     * Whether gradle environment interception is enabled
     */
    protected static boolean TALRALIO_ENABLE_GRADLE_ENV_INTERCEPTION

    /**
     * The default talralio assets file name.
     */
    static final String TALRALIO_ASSET_FILE_NAME = "talralio.properties"

    /**
     * The default talralio assets directory.
     */
    public static final String TALRALIO_ASSETS_DIR_NAME = "talralio"

    /**
     * The default directory that this plugin will write resources (i.e. manifest dumps) to
     */
    protected static String TALRALIO_ANDROID_DUMP_DIR = "/tmp"

    /**
     * The default encoding for all strings that the Android SDK must manipulate
     */
    protected static String UTF_8 = "UTF-8"

    /**
     * All the manifests that were discovered, accessible via the absolute path
     */
    public static HashMap<String, AndroidFile> parsedManifests = [:]

    /**
     * All the manifests that were modified, accessible via absolute path
     */
    public static HashMap<String, AndroidFile> modifiedManifests = [:]


    /**
     * Reads the named property of the instance, or invokes the named no-arg method if there is no such property.
     */
    static invokeApi(Object instance, String api) {
        // This uses Groovy truth, so null and also falsy instances such as an empty string or
        // collection return null without any lookup.
        if(!instance) return null
        // The property is tried first, so when a property and a method share the name, the
        // property's value is returned.
        if (instance.metaClass.hasProperty(instance, api)) {
            return instance."${api}"
        } else if (instance.metaClass.respondsTo(instance, api)) {
            // respondsTo matches a method of this name with any arguments, but getMetaMethod with
            // no argument types finds only a no-arg one; if only overloads with arguments exist,
            // the safe call yields null instead of throwing.
            return instance.metaClass.getMetaMethod(api)?.invoke(instance)
        } else return null
    }

    /**
     * Given a gradle version string, this method will return whether or not the current gradle version is
     * above the passed version.
     *
     * @param version The version to test (e.g.: 3.3.0)
     * @return Whether or not the passed version is under the current version
     */
    static isGradleAboveVersion(String version) {
        GradleVersion gradleVersion = GradleVersion.current()
        GradleVersion gradleTestVersion = GradleVersion.version(version)
        // The comparison is strict, so a current Gradle equal to the given version gives false.
        // For example, running 4.1 against "3.9.9" gives true.
        boolean isGradleAboveVersion = gradleVersion > gradleTestVersion
        Log.debug("Gradle comparison (${gradleVersion}, ${gradleTestVersion}) produced ${isGradleAboveVersion}")
        return isGradleAboveVersion
    }

    /**
     * Given a string version, this method will return whether the current sdk version is greater than the input.
     * Recognized input pattern is #.#.# (e.g.: 0.1.2)
     *
     * @param version the version string to compare
     * @return whether the passed version string is less than the current SDK (and false when anything can't be recognized)
     */
    static boolean isSDKAboveVersion(String version) {

        // matches() needs the whole string to be three dot-separated numbers, so inputs such as
        // "1.2", "1.2.3-beta" or null-free text with extra parts make the method return false.
        Matcher versionMatcher = version =~ /(\d+)\.(\d+)\.(\d+)/
        Matcher sdkMatcher = TALRALIO_ANDROID_SDK_VERSION =~ /(\d+)\.(\d+)\.(\d+)/
        if (!(versionMatcher.matches() && sdkMatcher.matches())) return false

        // Index [0] is the single whole match, and [1]..[3] are its major, minor and patch groups,
        // compared as integers so that 10 ranks above 9.
        boolean majorGreater = sdkMatcher[0][1].toInteger() > versionMatcher[0][1].toInteger()
        boolean minorGreater = sdkMatcher[0][2].toInteger() > versionMatcher[0][2].toInteger()
        boolean incGreater = sdkMatcher[0][3].toInteger() > versionMatcher[0][3].toInteger()
        boolean majorEqual = sdkMatcher[0][1].toInteger() == versionMatcher[0][1].toInteger()
        boolean minorEqual = sdkMatcher[0][2].toInteger() == versionMatcher[0][2].toInteger()

        // This is a lexicographic compare. With SDK 0.1.3, "0.1.2" gives true through equal major,
        // equal minor and a greater patch. "0.0.9" gives true through a greater minor, even though
        // the patch is smaller. "0.1.3" gives false because equal is not above.
        return majorGreater || (majorEqual && (minorGreater || (minorEqual && incGreater)))
    }

    /**
     * Shared method to generate the MD5 hash
     * @param str The string to convert into an md5 hash
     * @return the md5 hash
     */
    static String generateMD5(String str) {
        // str.bytes uses the platform default charset, not the UTF_8 field. The 16-byte digest
        // becomes a 32-character lowercase hex string.
        MessageDigest.getInstance("MD5").digest(str.bytes).encodeHex().toString()
    }

    /**
     * This closure accepts a manifest and removes the specific permission from it
     * @param manifestXmlRoot The manifest root node
     * @param permission The fully qualified permission name
     * @return Whether or not the permission was modified out.
     */
    static removeUserPermission = { manifestXmlRoot, permission ->
        if (manifestXmlRoot) {
            // findAll collects every matching entry, so duplicate declarations of the same
            // permission are all removed, not just the first.
            ArrayList foundNodes = manifestXmlRoot.'uses-permission'.findAll {
                it.'@android:name' == permission
            }
            if (foundNodes.size() > 0) {
                foundNodes.each {
                    foundNode ->
                        foundNode.parentNode.removeChild(foundNode)
                }
                // True means at least one entry was removed. A null root or an absent permission
                // falls through to false.
                return true
            }
        }

        return false
    }

    /**
     * This closure accepts a manifest and adds the specific permission to it if it is not present yet
     * @param manifestXmlRoot The manifest root node
     * @param permission The fully qualified permission name
     * @return Whether or not the permission was added.
     */
    static addUserPermission = { manifestXmlRoot, permission ->
        if (manifestXmlRoot) {
            // The lookup is the same as in removeUserPermission, so a permission already declared
            // is left alone. This keeps at most one added entry per call.
            ArrayList foundNodes = manifestXmlRoot.'uses-permission'.findAll {
                it.'@android:name' == permission
            }

            if (foundNodes.size() == 0) {
                // The new element is appended as a child of the root node, with a single
                // android:name attribute set to the given permission.
                manifestXmlRoot.appendNode('uses-permission', ['android:name': permission])
                return true
            }
        }

        return false
    }

}
