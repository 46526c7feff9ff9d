package com.zenderel.packer

import javax.inject.Inject

import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.tasks.Internal

/**
 * Container for per-module packaging configuration.
 */
abstract class ModuleConfigContainer {

    /**
     * List of configured modules.
     */
    @get:Internal
    val modules: MutableList<PackagingOptions> = mutableListOf()

    /**
     * Gradle supplies this abstract getter, so the container itself must be created by Gradle.
     */
    @get:Inject
    protected abstract val objectFactory: ObjectFactory

    /**
     * Configures a module with the given path.
     *
     * @param path Module path
     * @param action Configuration action
     */
    fun module(path: String, action: Action<PackagingOptions>) {
        // The path is passed as the PackagingOptions constructor argument.
        val options = objectFactory.newInstance(PackagingOptions::class.java, path)
        action.execute(options)
        // The entry is added only after the action returns, so a throwing action adds nothing. The
        // same path given twice makes two entries.
        modules.add(options)
    }

    /**
     * Configures a module with default settings.
     */
    fun module(path: String) {
        val options = objectFactory.newInstance(PackagingOptions::class.java, path)
        modules.add(options)
    }
}
