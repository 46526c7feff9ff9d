// Stand-in for the Android Gradle plugin (plugin id com.android.application), for the tests and
// the example only: AGP can't run here. It answers only what HostIntegrationPlugin calls; every
// other member throws UnsupportedOperationException naming itself.
package com.zenderel.stubs

import com.android.build.api.artifact.Artifacts
import com.android.build.api.artifact.InAndOutFileOperationRequest
import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.artifact.TaskBasedOperation
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.SourceDirectories
import com.android.build.api.variant.Sources
import com.android.build.api.variant.Variant
import com.android.build.api.variant.VariantSelector
import java.lang.reflect.Proxy
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/** What the plugin handed to one variant: the directories added to its Java sources and assets. */
class StandInVariant(val name: String) {
    val javaDirs = mutableListOf<Provider<Directory>>()
    val assetDirs = mutableListOf<Provider<Directory>>()
}

@Suppress("UNCHECKED_CAST")
class AndroidApplicationStandIn : Plugin<Project> {
    /** The variants made after evaluation, by name. */
    val variants = linkedMapOf<String, StandInVariant>()

    override fun apply(project: Project) {
        val callbacks = mutableListOf<Any>()
        lateinit var selector: VariantSelector
        selector = standIn(VariantSelector::class.java, mapOf("all" to { _ -> selector }))
        // onVariants keeps only its callback and ignores the selector, so every callback gets
        // every variant; AGP runs a callback only for the variants its selector matches.
        val components = standIn(
            AndroidComponentsExtension::class.java,
            mapOf(
                "selector" to { _ -> selector },
                "onVariants" to { args -> callbacks.add(args[1]!!) },
            ),
        )
        project.extensions.add(AndroidComponentsExtension::class.java, "androidComponents", components)

        // As AGP does, the variants exist only once the project is evaluated.
        project.afterEvaluate {
            // There are always exactly debug and release, whatever the project configures; AGP
            // derives variants from its build types and product flavors.
            for (name in listOf("debug", "release")) {
                val recorded = StandInVariant(name).also { variants[name] = it }
                val variant = variant(project, recorded)
                for (callback in callbacks) {
                    if (callback is Action<*>) (callback as Action<Variant>).execute(variant)
                    else (callback as (Variant) -> Unit)(variant)
                }
            }
        }
    }

    private fun variant(project: Project, recorded: StandInVariant): Variant = standIn(
        Variant::class.java,
        mapOf(
            "getName" to { _ -> recorded.name },
            "getSources" to { _ ->
                standIn(
                    Sources::class.java,
                    mapOf(
                        "getJava" to { _ -> directories(SourceDirectories.Flat::class.java, recorded.javaDirs) },
                        "getAssets" to { _ -> directories(SourceDirectories.Layered::class.java, recorded.assetDirs) },
                    ),
                )
            },
            "getArtifacts" to { _ -> artifacts(project, recorded.name) },
        ),
    )

    private fun <T : SourceDirectories> directories(type: Class<T>, into: MutableList<Provider<Directory>>): T = standIn(
        type,
        mapOf(
            "addGeneratedSourceDirectory" to { args ->
                val wiredWith = args[1] as (Task) -> DirectoryProperty
                // Only records the directory provider; AGP also sets the task's DirectoryProperty
                // to a location under the build directory, which this stub never sets.
                into.add((args[0] as TaskProvider<Task>).flatMap { wiredWith(it) })
            },
        ),
    )

    /** `use(task).wiredWithFiles(input, output).toTransform(MERGED_MANIFEST)`, wired to the module's own manifest. */
    private fun artifacts(project: Project, variantName: String): Artifacts = standIn(
        Artifacts::class.java,
        mapOf(
            "use" to { useArgs ->
                standIn(
                    TaskBasedOperation::class.java,
                    mapOf(
                        "wiredWithFiles" to { wireArgs ->
                            standIn(
                                InAndOutFileOperationRequest::class.java,
                                mapOf(
                                    "toTransform" to { args ->
                                        if (args[0] != SingleArtifact.MERGED_MANIFEST) throw UnsupportedOperationException("toTransform(${args[0]})")
                                        val input = wireArgs[0] as (Task) -> RegularFileProperty
                                        val output = wireArgs[1] as (Task) -> RegularFileProperty
                                        (useArgs[0] as TaskProvider<Task>).configure {
                                            // The transform reads the module's own source
                                            // manifest, where AGP feeds it the manifest produced
                                            // by its merger.
                                            input(this).set(project.file("src/main/AndroidManifest.xml"))
                                            output(this).set(
                                                project.layout.buildDirectory.file("intermediates/merged_manifest/$variantName/AndroidManifest.xml"),
                                            )
                                        }
                                    },
                                ),
                            )
                        },
                    ),
                )
            },
        ),
    )
}

/** An implementation of [type] whose [answers] members work; any other member throws UnsupportedOperationException. */
internal fun <T> standIn(type: Class<T>, answers: Map<String, (Array<out Any?>) -> Any?>): T =
    type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name to method.parameterCount) {
                "equals" to 1 -> proxy === args[0]
                "hashCode" to 0 -> System.identityHashCode(proxy)
                "toString" to 0 -> "${type.simpleName} stand-in"
                else -> (answers[method.name] ?: throw UnsupportedOperationException(method.name))(args ?: emptyArray())
            }
        },
    )
