// Stand-in for the mini-app engine's slot configuration, for the tests and the example only: it
// keeps the five constructor arguments that GeneratedProcessSlots passes.
package com.zenderel.engine

class ProcessSlotConfig(
    val activity: Class<*>,
    val services: List<Class<*>>,
    val receiver: Class<*>?,
    val provider: Class<*>?,
    val sentinel: Class<*>?,
)
