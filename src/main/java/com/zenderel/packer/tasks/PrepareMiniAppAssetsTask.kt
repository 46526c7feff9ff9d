/*
 * Runs as a single Gradle task action. The annotated properties are its inputs and output, so
 * Gradle reruns it only when the packages or the directory name change.
 */
package com.zenderel.packer.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * 把根项目打好的小程序包（[sourceDir]）复制到 `outputDir/targetDirName`，
 * 由 Variant API 作为生成的 assets 目录并入宿主 APK。
 */
abstract class PrepareMiniAppAssetsTask : DefaultTask() {

    @get:InputDirectory abstract val sourceDir: DirectoryProperty
    @get:OutputDirectory abstract val outputDir: DirectoryProperty
    /** assets 下的目录名，即 `zendeRelHost.miniApps.dir`。 */
    @get:Input abstract val targetDirName: Property<String>

    @TaskAction
    fun prepare() {
        val out = outputDir.get().asFile
        // Clears earlier output first, so packages removed from the root build are not left in
        // the assets.
        out.deleteRecursively()
        // With targetDirName "miniapps" and a source holding hello.zip, the output becomes
        // miniapps/hello.zip, which is what the assets test expects.
        sourceDir.get().asFile.copyRecursively(out.resolve(targetDirName.get()))
    }
}
