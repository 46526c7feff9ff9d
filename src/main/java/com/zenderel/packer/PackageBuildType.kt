/*
 * Debug or release variant, picked through PackageMiniAppsExtension.buildType, which defaults to
 * DEBUG.
 */
package com.zenderel.packer

enum class PackageBuildType {
    DEBUG,
    RELEASE
}
