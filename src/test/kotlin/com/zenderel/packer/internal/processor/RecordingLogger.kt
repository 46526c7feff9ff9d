/*
 * Backs TaskLogger with a dynamic proxy of Gradle's Logger that records each call's method name
 * and first argument, in call order. Boolean methods such as isWarnEnabled answer false, and all
 * other methods return null.
 */
package com.zenderel.packer.internal.processor

import com.zenderel.packer.internal.utils.TaskLogger
import java.lang.reflect.Proxy
import org.gradle.api.logging.Logger

/** A TaskLogger over a Gradle Logger that records "<level>: <message>" for each call. */
class RecordingLogger {
    val lines = mutableListOf<String>()

    val taskLogger = TaskLogger(
        Proxy.newProxyInstance(Logger::class.java.classLoader, arrayOf(Logger::class.java)) { _, method, args ->
            lines.add("${method.name}: ${args?.firstOrNull()}")
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as Logger,
    )
}
