// The example's runner: does the host's part (the root build, the app build, Gradle's scheduling)
// through ProjectBuilder and the stand-ins in stubs/, then prints what the plugin made.
package com.zenderel.example

import com.zenderel.packer.ModuleConfigContainer
import com.zenderel.packer.ZendeRelHostExtension
import com.zenderel.packer.internal.processor.ManifestAbiInjector
import com.zenderel.packer.internal.processor.MiniAppKeepRules
import com.zenderel.packer.internal.utils.TaskLogger
import com.zenderel.stubs.AndroidApplicationStandIn
import com.zenderel.stubs.GradleHost
import java.io.File
import kotlin.system.exitProcess
import org.gradle.testfixtures.ProjectBuilder

/**
 * Sets up by hand what a Gradle run would do: a root project with the mini-app builder, an app
 * applying the Android and host plugins, then evaluation and the debug tasks in order. Afterwards
 * it reads back the generated slots, the rewritten manifest and the assets, and finally runs the
 * two processor helpers on their own.
 */
fun main(args: Array<String>) {
    // The first argument names the example's root directory, with relative paths resolving against
    // the working directory; that directory must hold app/src/main/AndroidManifest.xml and
    // hello/src/main.
    val dir = File(args.firstOrNull() ?: "example").absoluteFile
    val root = ProjectBuilder.builder().withProjectDir(dir).build()
    root.plugins.apply("zenderel-packer")
    // The root gets the mini-app builder and module ":hello" before the app is set up; without
    // them the host plugin warns and registers no packaging task.
    root.extensions.getByType(ModuleConfigContainer::class.java).module(":hello")

    val app = ProjectBuilder.builder().withName("app").withParent(root).withProjectDir(dir.resolve("app")).build()
    app.plugins.apply("com.android.application")
    app.plugins.apply("zenderel-host")
    app.extensions.getByType(ZendeRelHostExtension::class.java).apply {
        miniApps { enabled.set(true) }
        slots {
            enabled.set(true)
            count.set(2)
        }
    }
    // The debug and release variants, and with them the ForDebug tasks fetched below, appear only
    // now; getByName before this would throw.
    GradleHost.afterEvaluate(app)
    for (name in listOf("generateProcessSlotsForDebug", "injectProcessSlotsManifestForDebug", "packageMiniAppsToIntermediateAssetsForDebug")) {
        // Each run executes the task's dependencies first, so running the packaging task also
        // builds the root's debug mini-app packages.
        GradleHost.run(app.tasks.getByName(name))
    }

    val debug = app.plugins.getPlugin(AndroidApplicationStandIn::class.java).variants.getValue("debug")
    val classes = GradleHost.compileJava(debug.javaDirs.single().get().asFile, app.file("build/intermediates/javac/debug"))
    // SLOTS is static, hence get(null); with count 2 it holds two slot entries.
    val slots = classes.loadClass("com.zenderel.generated.GeneratedProcessSlots").getField("SLOTS").get(null) as List<*>
    println("GeneratedProcessSlots.SLOTS.size() = ${slots.size}")
    println("\n== build/intermediates/merged_manifest/debug/AndroidManifest.xml")
    println(app.file("build/intermediates/merged_manifest/debug/AndroidManifest.xml").readText())
    println("\n== debug assets")
    for (assets in debug.assetDirs) {
        val assetsDir = assets.get().asFile
        assetsDir.walkTopDown().filter { it.isFile }.forEach { println(it.relativeTo(assetsDir)) }
    }

    // The helpers, on a copy of the mini-app's manifest.
    val logger = TaskLogger(root.logger)
    // overwrite = true lets repeated runs replace the copy; the helpers then rewrite this copy,
    // leaving the module's source manifest untouched.
    val manifest = dir.resolve("hello/src/main/AndroidManifest.xml").copyTo(root.file("build/helpers/AndroidManifest.xml"), overwrite = true)
    ManifestAbiInjector.inject(manifest, 3, logger)
    println("\n== ManifestAbiInjector.inject(abiVersion = 3)")
    println(manifest.readText())
    // With no extra rule files, the output holds the built-in rules plus keeps for the classes the
    // manifest declares.
    val rules = MiniAppKeepRules.writeConfig(manifest, emptyList(), root.file("build/helpers/keep-rules.pro"), logger)
    println("\n== MiniAppKeepRules.writeConfig")
    println(rules.readText())
    // ProjectBuilder leaves non-daemon threads behind.
    exitProcess(0)
}
