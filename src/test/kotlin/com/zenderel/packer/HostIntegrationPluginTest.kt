/*
 * Drives the zenderel-host plugin end to end in an in-memory Gradle build. Each test builds a root
 * project with the mini-app builder and an app that applies the Android plugin class, configures
 * ZendeRelHostExtension, and fires afterEvaluate so that variants and their tasks appear. It then
 * runs the per-variant tasks through GradleHost. Slot tests compile and load the generated Java or
 * parse the rewritten manifest, and packaging tests list the variant's generated assets. Warnings
 * are captured by swapping Gradle's log listener while configuration runs.
 */
package com.zenderel.packer

import com.zenderel.engine.ProcessSlotConfig
import com.zenderel.packer.tasks.InjectSlotsManifestTask
import com.zenderel.packer.tasks.PrepareMiniAppAssetsTask
import com.zenderel.stubs.AndroidApplicationStandIn
import com.zenderel.stubs.GradleHost
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory
import org.w3c.dom.Element

class HostIntegrationPluginTest {

    /**
     * JUnit gives each test a fresh temporary directory, and evaluatedApp places every project
     * under it.
     */
    @TempDir
    lateinit var dir: File

    /** A root project (with the mini-app builder and module ":hello" when [withBuilder]) and its app, evaluated after [configure]. */
    private fun evaluatedApp(
        name: String = "host",
        withBuilder: Boolean = true,
        manifest: String = APP_MANIFEST,
        configure: ZendeRelHostExtension.() -> Unit,
    ): Project {
        // Each call gets its own subdirectory, so one test can build two apps
        // ("configured"/"defaults", "debug"/"release") without sharing outputs.
        val rootDir = dir.resolve(name)
        val root = ProjectBuilder.builder().withProjectDir(rootDir).build()
        if (withBuilder) {
            root.plugins.apply("zenderel-packer")
            root.extensions.getByType(ModuleConfigContainer::class.java).module(":hello")
            // The module needs files on disk, because the builder zips hello/src/main into
            // hello.zip; a lone manifest is enough.
            rootDir.resolve("hello/src/main/AndroidManifest.xml").apply { parentFile.mkdirs() }.writeText("<manifest/>")
        }
        val app = ProjectBuilder.builder().withName("app").withParent(root).withProjectDir(rootDir.resolve("app")).build()
        // The app manifest is written before the plugins are applied; the manifest transform reads
        // this file as its input.
        app.file("src/main/AndroidManifest.xml").apply { parentFile.mkdirs() }.writeText(manifest)
        app.plugins.apply("com.android.application")
        app.plugins.apply("zenderel-host")
        // configure runs before afterEvaluate, so its settings are the ones the plugin sees when
        // the variants are handed out.
        app.extensions.getByType(ZendeRelHostExtension::class.java).configure()
        GradleHost.afterEvaluate(app)
        return app
    }

    /**
     * Only the debug variant is inspected, matching the ForDebug tasks the tests run.
     */
    private fun debugVariant(app: Project) = app.plugins.getPlugin(AndroidApplicationStandIn::class.java).variants.getValue("debug")

    /** The warnings Gradle's loggers receive while [block] runs. */
    private fun warningsOf(block: () -> Unit): List<String> {
        // The cast relies on Gradle's own SLF4J binding being installed. The previous listener
        // still receives every event, and the finally block restores it even when block throws.
        val context = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val previous = context.outputEventListener
        val warnings = mutableListOf<String>()
        context.setOutputEventListener { event ->
            if (event is LogEvent && event.logLevel == LogLevel.WARN) warnings += event.message
            previous.onOutput(event)
        }
        try {
            block()
        } finally {
            context.setOutputEventListener(previous)
        }
        return warnings
    }

    /**
     * invariantSeparatorsPath always uses '/', so path assertions read the same on every platform.
     */
    private fun files(root: File) = root.walkTopDown().filter { it.isFile }.map { it.relativeTo(root).invariantSeparatorsPath }.toList()

    @Test
    fun `slot classes compile and list each slot's classes`() {
        val app = evaluatedApp {
            slots {
                enabled.set(true)
                count.set(2)
                servicesPerSlot.set(1)
                enableProvider.set(false)
            }
        }
        GradleHost.run(app.tasks.getByName("generateProcessSlotsForDebug"))

        val sources = debugVariant(app).javaDirs.single().get().asFile
        // Compiles the generated sources against the runtime classes and loads
        // GeneratedProcessSlots; each SLOTS entry is a ProcessSlotConfig.
        val slots = GradleHost.compileJava(sources, dir.resolve("classes"))
            .loadClass("com.zenderel.generated.GeneratedProcessSlots").getField("SLOTS").get(null) as List<*>
        // With count 2 and servicesPerSlot 1, slot i holds ProxyActivity_i, one
        // RuntimeService_i_0, RuntimeReceiverService_i and RuntimeSentinelService_i, and
        // enableProvider false leaves provider null. The services list is compared through its
        // toString, for example "[RuntimeService_0_0]".
        assertEquals(
            (0..1).map { i -> listOf("ProxyActivity_$i", "[RuntimeService_${i}_0]", "RuntimeReceiverService_$i", null, "RuntimeSentinelService_$i") },
            slots.map { it as ProcessSlotConfig }.map {
                listOf(it.activity.simpleName, it.services.map { s -> s.simpleName }.toString(), it.receiver?.simpleName, it.provider?.simpleName, it.sentinel?.simpleName)
            },
        )
    }

    @Test
    fun `slots with count 0 warn and register no slot tasks`() {
        // lateinit because the project is assigned inside the warningsOf lambda.
        lateinit var app: Project
        val warnings = warningsOf { app = evaluatedApp { slots { enabled.set(true) } } }

        // Slots are enabled with count never set. After evaluation there are two variants, debug
        // and release, and the test expects exactly two count<=0 warnings.
        assertEquals(2, warnings.count { "count<=0" in it })
        assertNull(app.tasks.findByName("generateProcessSlotsForDebug"))
        assertNull(app.tasks.findByName("injectProcessSlotsManifestForDebug"))
    }

    /** The application's children as their android attributes plus "tag". */
    private fun injectedComponents(app: Project): List<Map<String, String>> {
        // Runs the manifest transform and parses its updatedManifest, the merged-manifest path.
        // Parsing is namespace-aware, so localName drops the android: prefix.
        val task = app.tasks.getByName("injectProcessSlotsManifestForDebug") as InjectSlotsManifestTask
        GradleHost.run(task)
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val application = factory.newDocumentBuilder().parse(task.updatedManifest.get().asFile).getElementsByTagName("application").item(0)
        // Only element children count, so whitespace text nodes are skipped. Each element becomes
        // a map from attribute local name to value, plus its tag, in document order.
        return (0 until application.childNodes.length).map { application.childNodes.item(it) }.filterIsInstance<Element>().map { element ->
            (0 until element.attributes.length).map { element.attributes.item(it) }.associate { it.localName to it.nodeValue } + ("tag" to element.tagName)
        }
    }

    @Test
    fun `manifest declares each slot's components in its process with the configured attributes`() {
        val configured = evaluatedApp("configured") {
            slots {
                enabled.set(true)
                count.set(2)
                servicesPerSlot.set(1)
                enableStaticBroadcast.set(false)
                enableProvider.set(false)
                launchMode.set("singleTask")
                showInRecents.set(false)
                activityConfigChanges.set("orientation|screenSize")
                // The blank entry is dropped and the rest are joined with '|', which gives
                // foregroundServiceType "dataSync|specialUse" below.
                foregroundServiceTypes.set(listOf("dataSync", " ", "specialUse"))
            }
        }
        // Expected components of slot i, in order: the activity, one service and the sentinel,
        // with no receiver (static broadcast off) and no provider. The process is ":mp<i>",
        // taskAffinity is the package plus ".mp<i>", and showInRecents false appears as
        // excludeFromRecents "true".
        fun slot(i: Int) = listOf(
            mapOf(
                "tag" to "activity", "name" to "$GENERATED.ProxyActivity_$i", "process" to ":mp$i", "exported" to "false",
                "launchMode" to "singleTask", "taskAffinity" to "com.example.host.mp$i", "excludeFromRecents" to "true",
                "configChanges" to "orientation|screenSize",
            ),
            mapOf(
                "tag" to "service", "name" to "$GENERATED.RuntimeService_${i}_0", "process" to ":mp$i", "exported" to "false",
                "foregroundServiceType" to "dataSync|specialUse",
            ),
            mapOf("tag" to "service", "name" to "$GENERATED.RuntimeSentinelService_$i", "process" to ":mp$i", "exported" to "false"),
        )
        // The injected components follow the manifest's existing MainActivity, slot after slot.
        assertEquals(listOf(MAIN_ACTIVITY) + slot(0) + slot(1), injectedComponents(configured))

        // With defaults, launchMode is "standard" and autoRemoveFromRecents replaces
        // excludeFromRecents. A blank activityConfigChanges adds no configChanges attribute, and a
        // disabled sentinel adds no sentinel service.
        val defaults = evaluatedApp("defaults") {
            slots {
                enabled.set(true)
                count.set(1)
                servicesPerSlot.set(1)
                enableStaticBroadcast.set(false)
                enableProvider.set(false)
                enableTaskSentinel.set(false)
                activityConfigChanges.set(" ")
            }
        }
        assertEquals(
            listOf(
                MAIN_ACTIVITY,
                mapOf(
                    "tag" to "activity", "name" to "$GENERATED.ProxyActivity_0", "process" to ":mp0", "exported" to "false",
                    "launchMode" to "standard", "taskAffinity" to "com.example.host.mp0", "autoRemoveFromRecents" to "true",
                ),
                mapOf("tag" to "service", "name" to "$GENERATED.RuntimeService_0_0", "process" to ":mp0", "exported" to "false"),
            ),
            injectedComponents(defaults),
        )
    }

    @Test
    fun `manifest without application fails with the plugin's message`() {
        // The manifest has a package but no <application>; running the task must throw
        // IllegalStateException with exactly this message instead of creating the node.
        val app = evaluatedApp(manifest = "<manifest package=\"com.example.host\"/>") {
            slots {
                enabled.set(true)
                count.set(1)
            }
        }
        val failure = assertThrows(IllegalStateException::class.java) { injectedComponents(app) }
        assertEquals("宿主 manifest 缺少 <application> 节点，无法注入占坑组件", failure.message)
    }

    @Test
    fun `mini-app packages of the chosen build type land in the variant's assets`() {
        // Without a buildType, running the debug packaging task also runs its root build
        // dependency, so hello.zip reaches the assets under miniapps/.
        val debugApp = evaluatedApp("debug") { miniApps { enabled.set(true) } }
        GradleHost.run(debugApp.tasks.getByName("packageMiniAppsToIntermediateAssetsForDebug"))
        assertEquals(listOf("miniapps/hello.zip"), files(debugVariant(debugApp).assetDirs.single().get().asFile))

        // With RELEASE chosen, even the debug variant's task reads the release packages, and the
        // debug package directory is never built.
        val releaseApp = evaluatedApp("release") {
            miniApps {
                enabled.set(true)
                buildType.set(PackageBuildType.RELEASE)
            }
        }
        val task = releaseApp.tasks.getByName("packageMiniAppsToIntermediateAssetsForDebug") as PrepareMiniAppAssetsTask
        GradleHost.run(task)
        assertEquals(releaseApp.rootProject.file("build/outputs/mini-app-packages/release"), task.sourceDir.get().asFile)
        assertFalse(releaseApp.rootProject.file("build/outputs/mini-app-packages/debug").exists())
        assertEquals(listOf("miniapps/hello.zip"), files(task.outputDir.get().asFile))
    }

    @Test
    fun `mini-apps without the root build task warn and register no packaging task`() {
        lateinit var app: Project
        // withBuilder = false leaves the root without buildAllDebugMiniApps; the warning names
        // that task twice, and no packaging task is registered.
        val warnings = warningsOf { app = evaluatedApp(withBuilder = false) { miniApps { enabled.set(true) } } }

        assertEquals(2, warnings.count { "'buildAllDebugMiniApps'" in it })
        assertNull(app.tasks.findByName("packageMiniAppsToIntermediateAssetsForDebug"))
    }

    private companion object {
        const val GENERATED = "com.zenderel.generated"
        /**
         * APP_MANIFEST declares only MainActivity, so every expected component list starts with
         * it, and its relative name ".MainActivity" must come back unchanged.
         */
        val MAIN_ACTIVITY = mapOf("tag" to "activity", "name" to ".MainActivity")
        val APP_MANIFEST = """
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.host">
                <application>
                    <activity android:name=".MainActivity"/>
                </application>
            </manifest>
        """.trimIndent()
    }
}
