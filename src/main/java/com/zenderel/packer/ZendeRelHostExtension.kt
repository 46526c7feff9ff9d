/*
 * Top-level extension that creates one PackageMiniAppsExtension and one HostSlotsExtension through
 * the injected ObjectFactory. The miniApps and slots functions run each build-script action on
 * those same instances, so repeated blocks build up one configuration.
 */
package com.zenderel.packer

import javax.inject.Inject

import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.tasks.Internal

abstract class ZendeRelHostExtension @Inject constructor(objects: ObjectFactory) {

    fun miniApps(action: Action<PackageMiniAppsExtension>) {
        action.execute(miniApps)
    }

    fun slots(action: Action<HostSlotsExtension>) {
        action.execute(slots)
    }

    @get:Internal
    val miniApps: PackageMiniAppsExtension = objects.newInstance(PackageMiniAppsExtension::class.java)

    @get:Internal
    val slots: HostSlotsExtension = objects.newInstance(HostSlotsExtension::class.java)
}
