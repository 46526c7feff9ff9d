/*
 * Builds per-slot names for generated component classes, processes and task affinities under the
 * fixed package. For slot 3, the process is ":mp3" and the affinity is "<applicationId>.mp3".
 */
package com.zenderel.packer.internal

internal object HostSlotNaming {
    const val PACKAGE = "com.zenderel.generated"
    const val SLOTS_CLASS = "GeneratedProcessSlots"

    fun proxyActivity(slot: Int): String = "ProxyActivity_$slot"
    /**
     * Slot 1 with index 0 gives "RuntimeService_1_0".
     */
    fun runtimeService(slot: Int, index: Int): String =
        "RuntimeService_${slot}_$index"
    fun receiverService(slot: Int): String = "RuntimeReceiverService_$slot"
    fun providerService(slot: Int): String = "RuntimeProviderService_$slot"
    fun sentinelService(slot: Int): String = "RuntimeSentinelService_$slot"

    fun processName(slot: Int): String = ":mp$slot"
    fun taskAffinity(applicationId: String, slot: Int): String = "$applicationId.mp$slot"
}
