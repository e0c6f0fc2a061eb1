/*
 * Drives the plugin end to end: each test writes a one-module Android project into a temporary
 * folder, runs it through Main.run with project properties and task names, and then checks what
 * came back. The checks cover the returned Project objects, the files on disk, the captured
 * console output, or the JSON that dumpAndroid writes. Shared keeps the plugin's settings in
 * static fields that outlive a run, so tests read them straight from Shared after run returns, and
 * createProject clears the two that tests set. Every run passes the dump file's path, so dump()
 * and the dumpAndroid test find the JSON in a known place.
 */
package com.talralio.plugins.androidinterceptor

import groovy.json.JsonSlurper
import org.gradle.api.Project
import org.gradle.launcher.Main
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class AndroidInterceptorPluginTest {
    // A fresh folder for each test, so files written or injected by one test never reach the next.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    File root
    File dumpFile

    // The activity's label points at a string that only a resValue defines, while the
    // application's label points at a string in strings.xml; the label tests depend on both.
    static final String MANIFEST = '''<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.app">
    <application android:name=".App" android:label="@string/app_name" android:icon="@mipmap/ic_launcher">
        <activity android:name=".Main" android:label="@string/launcher_name">
            <intent-filter>
                <action android:name="android.intent.action.MAIN"/>
                <category android:name="android.intent.category.LAUNCHER"/>
            </intent-filter>
        </activity>
    </application>
</manifest>'''

    // compileSdkVersion is a number so the recorded value shows the android- prefix; the release
    // signing config names a keystore that is never written; the free flavor overrides the default
    // launcher_name resValue.
    static final String APP_BUILD = '''apply plugin: 'com.android.application'
android {
    compileSdkVersion 25
    buildToolsVersion '25.0.2'
    defaultConfig {
        applicationId 'com.example.app'
        versionCode 3
        resValue 'string', 'launcher_name', 'Launcher Default'
    }
    signingConfigs {
        release {
            storeFile file('missing.jks')
        }
    }
    buildTypes {
        release {
            signingConfig signingConfigs.release
        }
    }
    productFlavors {
        free {
            signingConfig signingConfigs.release
            resValue 'string', 'launcher_name', 'Launcher Free'
        }
    }
}
'''

    @Before
    void createProject() {
        // Cleared because Shared keeps these in static fields across runs in the same JVM, and
        // other tests set them.
        Shared.TALRALIO_APP_VERSION_CODE = null
        Shared.TALRALIO_BUILD_ID = null
        root = tmp.root
        dumpFile = new File(root, 'dump.json')
        new File(root, 'build.gradle').text = 'apply plugin: com.talralio.plugins.androidinterceptor.AndroidInterceptorPlugin\n'
        write('app/build.gradle', APP_BUILD)
        write('app/src/main/AndroidManifest.xml', MANIFEST)
        write('app/src/main/res/values/strings.xml', '<resources><string name="app_name">@string/real_name</string><string name="real_name">My App</string></resources>')
        write('app/src/main/res/mipmap-hdpi/ic_launcher.png', '')
        // Each onCreate calls super.onCreate so the SDK start call has a place to go; App passes
        // no argument, Main passes b.
        write('app/src/main/java/com/example/app/App.java', 'class App { void onCreate() {\n super.onCreate();\n } }')
        write('app/src/main/java/com/example/app/Main.java', 'class Main { void onCreate(Bundle b) {\n super.onCreate(b);\n } }')
    }

    void write(String path, String text) {
        File file = new File(root, path)
        file.parentFile.mkdirs()
        file.text = text
    }

    // Main.run takes the first argument without a dash as the project dir, so root.path must come
    // first; later bare arguments are task names.
    Project run(String... args) {
        return Main.run(([root.path, "-PTALRALIO_ANDROID_DUMP_FILE=${dumpFile}"] + args.toList()) as String[])
    }

    // The runner's loggers print through System.out, so swapping it catches their output; finally
    // restores the console even when the run throws.
    String captureOut(Closure action) {
        PrintStream out = System.out
        ByteArrayOutputStream buffer = new ByteArrayOutputStream()
        System.out = new PrintStream(buffer, true)
        try {
            action()
        } finally {
            System.out = out
        }
        return buffer.toString()
    }

    // Runs dumpAndroid and parses the file that run named in TALRALIO_ANDROID_DUMP_FILE.
    Map dump() {
        run('dumpAndroid')
        return new JsonSlurper().parse(dumpFile) as Map
    }

    @Test
    void settingsFromProjectPropertiesLandInSharedAndAreLogged() {
        // '1' must read as true, 'no' as false, an unset flag as false, and an empty SDK version
        // as the 0.0.15 default.
        String log = captureOut {
            run('-PTALRALIO_ENABLE_FEEDBACK=1', '-PTALRALIO_ENABLE_AUTOUPDATE=no', '-PTALRALIO_BUILD_ID=b42', '-PTALRALIO_ANDROID_SDK_VERSION=')
        }
        assertTrue(Shared.TALRALIO_ENABLE_FEEDBACK)
        assertFalse(Shared.TALRALIO_ENABLE_AUTOUPDATE)
        assertFalse(Shared.TALRALIO_ENABLE_CRASHREPORT)
        assertEquals('b42', Shared.TALRALIO_BUILD_ID)
        assertEquals('0.0.15', Shared.TALRALIO_ANDROID_SDK_VERSION)
        assertTrue(log.contains('Project property: TALRALIO_BUILD_ID is : b42'))
        // The asset properties hold booleans in their text form.
        assertEquals('true', Shared.buildAssetProperties().getProperty('TALRALIO_ENABLE_FEEDBACK'))
    }

    @Test
    void recordsEachAndroidApplicationModule() {
        // The app module comes first in projects; compile_sdk_version gets its android- prefix
        // from the numeric compileSdkVersion 25.
        Map app = dump().projects[0]
        assertEquals('app', app.name)
        assertFalse(app.is_root_project)
        assertEquals('android-25', app.compile_sdk_version)
        assertEquals('25.0.2', app.build_tools_revision)
        assertEquals(new File(root, 'app/build.gradle').absolutePath, app.build_file.absolute_path)
        assertEquals(Shared.generateMD5(new File(root, 'app/build.gradle').path), app.hash)
        assertEquals('com.example.app', app.default_config.application_id)
        // debug and release both appear though APP_BUILD declares only release.
        assertEquals(['debug', 'release'], app.build_types.name)
        assertEquals(['free'], app.product_flavors.name)
        assertEquals(['release'], app.signing_configs.name)
        // Not ready because missing.jks is never written and no passwords or alias are set.
        assertFalse(app.signing_configs[0].is_signing_ready)
    }

    @Test
    void readsVariantsFromManifestsAndResources() {
        // a debug manifest without a package, and a round icon that shares the icon's name prefix
        write('app/src/debug/AndroidManifest.xml', '<manifest><application/></manifest>')
        write('app/src/debug/res/mipmap-hdpi/ic_launcher_round.png', '')
        // For freeDebug the label comes from the free flavor's resValue, the icon from main's
        // ic_launcher.png rather than the round one, and the package from main's manifest since
        // the debug one has none.
        Map variant = dump().application_variants.find { it.name == 'freeDebug' }
        assertEquals('Launcher Free', variant.android_label)
        assertEquals(new File(root, 'app/src/main/res/mipmap-hdpi/ic_launcher.png').absolutePath, variant.android_icon)
        assertEquals(['Main.java'], variant.main_activities.name)
        assertEquals('App.java', variant.application.name)
        assertEquals('com.example.app', variant.package_name)
        // The APK name joins the module, flavor and build type with dashes.
        assertEquals('app-free-debug.apk', variant.outputs[0].file_name)
        assertEquals('assembleFreeDebug', variant.assemble_name)
        assertEquals('free', variant.product_flavor.name)
        assertEquals('debug', variant.build_type.name)
    }

    @Test
    void labelFollowsStringReferencesWhenNoResValueIsNeeded() {
        // Only the activity's label is removed, so every variant falls back to the application's
        // @string/app_name, which points on to real_name and so to My App.
        write('app/src/main/AndroidManifest.xml', MANIFEST.replace(' android:label="@string/launcher_name"', ''))
        assertEquals(['My App'], dump().application_variants.android_label.unique())
    }

    @Test
    void adjustsSigningConfigsAndVersionCode() {
        // Unready signing configs are dropped from the release build type and the free flavor;
        // freeRelease reads its version code from its merged flavor copy, so 7 there shows the
        // value reached the variant too.
        def android = run('-PTALRALIO_APP_VERSION_CODE=7').subprojects[0].extensions.android
        assertNull(android.buildTypes.release.signingConfig)
        assertNull(android.productFlavors.free.signingConfig)
        assertEquals(7, android.defaultConfig.versionCode)
        assertEquals(7, android.applicationVariants.freeRelease.versionCode)
        // A version code that is not an integer makes the whole run throw NumberFormatException.
        try {
            run('-PTALRALIO_APP_VERSION_CODE=1.2')
            fail('a non-numeric version code must fail')
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    void dumpAndroidWritesTheJsonToTheLogAndTheDumpFile() {
        String log = captureOut { run('dumpAndroid') }
        String json = dumpFile.text
        // build_types must be the first key written to the JSON.
        assertTrue(json.startsWith('{"build_types":'))
        assertTrue(log.contains(json))
        Map dump = new JsonSlurper().parseText(json) as Map
        assertEquals(dump.projects[0].build_types, dump.build_types)
        // The top-level build_types mirror the app module's; one flavor times debug and release
        // gives two variants.
        assertEquals(2, dump.application_variants.size())
    }

    @Test
    void integratesTheSdkOnlyWhenAskedTo() {
        File main = new File(root, 'app/src/main/java/com/example/app/Main.java')
        File manifest = new File(root, 'app/src/main/AndroidManifest.xml')
        // Without TALRALIO_INTEGRATE_SDK nothing may change: no dependency, no build dir (so no
        // asset file written or copied), the manifest as written, and multiDexEnabled left unset
        // rather than false.
        Project off = run('mergeFreeDebugAssets')
        def offApp = off.subprojects[0]
        assertEquals([:], offApp.dependencies.configurations)
        assertFalse(offApp.buildDir.exists())
        assertEquals(MANIFEST, manifest.text)
        assertNull(offApp.extensions.android.defaultConfig.multiDexEnabled)

        def app = run('-PTALRALIO_INTEGRATE_SDK=true', '-PTALRALIO_ENABLE_MULTIDEX=true', '-PTALRALIO_BUILD_ID=b7', 'mergeFreeDebugAssets').subprojects[0]
        // A second integrating run, so the counts below prove the start call and permissions are
        // injected only once.
        run('-PTALRALIO_INTEGRATE_SDK=true')
        assertEquals(['com.talralio:android-sdk:0.0.15'], app.dependencies.configurations.compile*.toString())
        assertTrue(app.extensions.android.defaultConfig.multiDexEnabled)
        assertTrue(app.extensions.android.buildTypes.release.proguardFiles[0].text.contains('-keep class com.talralio.**'))
        // mergeFreeDebugAssets copied the asset file into its merge output under
        // talralio/talralio.properties, carrying the build ID from the command line.
        assertTrue(new File(app.buildDir, 'intermediates/assets/freeDebug/talralio/talralio.properties').text.contains('TALRALIO_BUILD_ID=b7'))
        // Exactly one start call, right after super.onCreate(b), after two integrating runs.
        assertEquals(1, main.text.count('super.onCreate(b); com.talralio.sdk.Talralio.start(this);'))
        assertEquals(1, new File(root, 'app/src/main/java/com/example/app/App.java').text.count('Talralio.start(this);'))
        assertEquals(1, manifest.text.count('android.permission.INTERNET'))
        assertEquals(1, manifest.text.count('android.permission.ACCESS_NETWORK_STATE'))
    }
}
