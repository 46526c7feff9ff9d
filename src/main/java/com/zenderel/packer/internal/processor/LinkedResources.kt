package com.zenderel.packer.internal.processor

import java.io.File

/**
 * The outcome of linking resources. Both fields refer to locations on disk.
 *
 * @property unsignedApk unsigned APK produced by the resource linker.
 * @property rJavaSourcesDir directory containing the generated `R` Java sources.
 */
data class LinkedResources(
    val unsignedApk: File,
    val rJavaSourcesDir: File,
)
