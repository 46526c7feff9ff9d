/*
 * Holds host slot settings as Gradle-managed abstract properties. The init block gives each
 * property a convention, which applies only until a build script sets its own value.
 */
package com.zenderel.packer

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

abstract class HostSlotsExtension {

    abstract val enabled: Property<Boolean>

    abstract val count: Property<Int>

    abstract val servicesPerSlot: Property<Int>

    abstract val enableStaticBroadcast: Property<Boolean>

    abstract val enableProvider: Property<Boolean>

    abstract val enableTaskSentinel: Property<Boolean>

    abstract val launchMode: Property<String>

    abstract val showInRecents: Property<Boolean>

    abstract val activityConfigChanges: Property<String>

    abstract val foregroundServiceTypes: ListProperty<String>

    init {
        // With no configuration, the feature is off, the slot count is zero and each slot gets two
        // services.
        enabled.convention(false)
        count.convention(0)
        servicesPerSlot.convention(2)
        enableStaticBroadcast.convention(true)
        enableProvider.convention(true)
        enableTaskSentinel.convention(true)
        launchMode.convention("standard")
        showInRecents.convention(true)
        activityConfigChanges.convention("")
        foregroundServiceTypes.convention(listOf())
    }
}
