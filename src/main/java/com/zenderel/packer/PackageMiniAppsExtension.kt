/*
 * Mini-app packaging settings held as @Input properties. Unless a build script overrides them,
 * packaging is off, uses the DEBUG build type and reads the "miniapps" directory.
 */
package com.zenderel.packer

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class PackageMiniAppsExtension {

    @get:Input
    abstract val enabled: Property<Boolean>

    @get:Input
    abstract val buildType: Property<PackageBuildType>

    @get:Input
    abstract val dir: Property<String>

    init {
        enabled.convention(false)
        buildType.convention(PackageBuildType.DEBUG)
        dir.convention("miniapps")
    }
}
