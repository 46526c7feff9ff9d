/*
 * Keystore path, alias and passwords as @Input properties. None of them has a convention, so each
 * must be set before its value is read.
 */
package com.zenderel.packer

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

abstract class SigningConfig {
    @get:Input
    abstract val keystorePath: Property<String>

    @get:Input
    abstract val keystorePassword: Property<String>

    @get:Input
    abstract val keyAlias: Property<String>

    @get:Input
    abstract val keyPassword: Property<String>
}
