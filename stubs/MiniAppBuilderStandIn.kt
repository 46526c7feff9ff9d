// Stand-in for the root project's mini-app builder (plugin id zenderel-packer), for the tests and
// the example only: the real builder would outgrow all its callers. Each buildAll<Type>MiniApps
// task zips every declared module's src/main tree into outputs/mini-app-packages/<type>.
package com.zenderel.stubs

import com.zenderel.packer.ModuleConfigContainer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.Plugin
import org.gradle.api.Project

class MiniAppBuilderStandIn : Plugin<Project> {
    override fun apply(project: Project) {
        val packer = project.extensions.create("zenderelPacker", ModuleConfigContainer::class.java)
        for (buildType in listOf("debug", "release")) {
            project.tasks.register("buildAll${buildType.replaceFirstChar { it.uppercase() }}MiniApps") {
                doLast {
                    val out = project.layout.buildDirectory.dir("outputs/mini-app-packages/$buildType").get().asFile
                    out.deleteRecursively()
                    out.mkdirs()
                    for (module in packer.modules) {
                        // ":a:b" lives in <root>/a/b, as Gradle lays out projects by default.
                        val moduleDir = project.projectDir.resolve(module.path.trim(':').replace(':', '/'))
                        val sources = moduleDir.resolve("src/main")
                        ZipOutputStream(out.resolve("${moduleDir.name}.zip").outputStream()).use { zip ->
                            for (file in sources.walkTopDown().filter { it.isFile }) {
                                zip.putNextEntry(ZipEntry(file.relativeTo(sources).invariantSeparatorsPath))
                                file.inputStream().use { it.copyTo(zip) }
                                zip.closeEntry()
                            }
                        }
                    }
                }
            }
        }
    }
}
