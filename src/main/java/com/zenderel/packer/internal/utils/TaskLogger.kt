/*
 * Wraps a Gradle Logger so the processor helpers report through one call, whose flag, false by
 * default, picks the level.
 */
package com.zenderel.packer.internal.utils

import org.gradle.api.logging.Logger

/**
 * Task output for the processor helpers: warnings go to [Logger.warn], everything else is
 * logged at lifecycle level.
 */
class TaskLogger(private val logger: Logger) {

    fun log(message: String, isWarning: Boolean = false) {
        if (isWarning) logger.warn(message) else logger.lifecycle(message)
    }
}
