// Stand-in for the Android plug-in's source set: src/<name>/ with its manifest, java, res and assets.
package com.android.build.gradle.api

class AndroidSourceSet {
    String name
    SourceFile manifest
    SourceDirectories java
    SourceDirectories res
    SourceDirectories assets

    AndroidSourceSet(String name, File projectDir) {
        this.name = name
        File root = new File(projectDir, "src/${name}")
        manifest = new SourceFile(srcFile: new File(root, 'AndroidManifest.xml'))
        java = new SourceDirectories(srcDirs: [new File(root, 'java')] as LinkedHashSet)
        res = new SourceDirectories(srcDirs: [new File(root, 'res')] as LinkedHashSet)
        assets = new SourceDirectories(srcDirs: [new File(root, 'assets')] as LinkedHashSet)
    }

    static class SourceFile {
        File srcFile
    }

    static class SourceDirectories {
        Set<File> srcDirs

        /**
         * A relative path is kept as is in this stub, while Android's srcDir resolves it against
         * the project dir.
         */
        void srcDir(Object dir) {
            srcDirs << (dir as File)
        }
    }
}
