package com.zenderel.packer

import javax.inject.Inject

/**
 * One mini-app module declared in [ModuleConfigContainer], identified by its Gradle path.
 */
abstract class PackagingOptions @Inject constructor(
    val path: String,
)
