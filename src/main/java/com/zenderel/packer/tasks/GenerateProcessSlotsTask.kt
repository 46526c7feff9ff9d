/*
 * Writes Java sources for the per-slot placeholder components and for one aggregator class that
 * lists them. generate() reads the five inputs once and wipes and recreates the output directory.
 * For each slot index it then writes one Activity subclass and servicesPerSlot RuntimeService
 * subclasses, plus an optional receiver, provider and sentinel subclass depending on the three
 * flags. writeSlotsAggregator then emits a static list with one ProcessSlotConfig per slot, and
 * that list refers to those same classes through the same HostSlotNaming names. Because generate()
 * passes its own locals to both steps, the files and the list agree on the flags.
 */
package com.zenderel.packer.tasks

import com.zenderel.packer.internal.HostSlotNaming
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * 根据 `N` 生成 0..N-1 各槽位的占坑 Activity / Service 子类与 `GeneratedProcessSlots.java`（占坑组件清单，用作 `ZendeRelConfig.slots`）。
 * 生成的是 **Java 源**。
 */
abstract class GenerateProcessSlotsTask : DefaultTask() {

    /**
     * Slots are indexed 0 until slotCount, so 0 or a negative value writes no subclasses and
     * produces an empty SLOTS list.
     */
    @get:Input abstract val slotCount: Property<Int>
    /**
     * With 3, slot 0 gets runtimeService(0, 0), (0, 1) and (0, 2), and its config lists those
     * three in that order.
     */
    @get:Input abstract val servicesPerSlot: Property<Int>
    @get:Input abstract val enableStaticBroadcast: Property<Boolean>
    @get:Input abstract val enableProvider: Property<Boolean>
    @get:Input abstract val enableTaskSentinel: Property<Boolean>
    /**
     * generate() deletes this directory first, so any file put here by hand is lost on every run.
     */
    @get:OutputDirectory abstract val outputDir: DirectoryProperty

    @TaskAction
    fun generate() {
        val n = slotCount.get()
        val s = servicesPerSlot.get()
        val withReceiver = enableStaticBroadcast.get()
        val withProvider = enableProvider.get()
        val withSentinel = enableTaskSentinel.get()
        val dir = outputDir.get().asFile
        // Deleting first removes classes left over from a larger slotCount or from a flag now
        // turned off, which would otherwise stay in the output.
        dir.deleteRecursively()
        // The dotted package name becomes a nested folder path, so a.b.c becomes a/b/c under dir.
        val pkg = dir.resolve(HostSlotNaming.PACKAGE.replace('.', '/'))
        pkg.mkdirs()

        for (i in 0 until n) {
            writeSubclass(pkg, HostSlotNaming.proxyActivity(i), "com.zenderel.runtime.proxy.ProxyActivity")
            for (j in 0 until s) {
                writeSubclass(pkg, HostSlotNaming.runtimeService(i, j), "com.zenderel.runtime.proxy.RuntimeService")
            }
            if (withReceiver) {
                writeSubclass(pkg, HostSlotNaming.receiverService(i), "com.zenderel.runtime.proxy.RuntimeReceiverService")
            }
            if (withProvider) {
                writeSubclass(pkg, HostSlotNaming.providerService(i), "com.zenderel.runtime.proxy.RuntimeProviderService")
            }
            if (withSentinel) {
                writeSubclass(pkg, HostSlotNaming.sentinelService(i), "com.zenderel.runtime.proxy.RuntimeTaskSentinelService")
            }
        }

        // Runs after the loop but depends only on the same parameters, not on the files written
        // above.
        writeSlotsAggregator(pkg, n, s, withReceiver, withProvider, withSentinel)
    }

    /**
     * Overwrites simpleName.java with an empty final class extending superFqcn; the superclass is
     * written fully qualified, so no import is needed.
     */
    private fun writeSubclass(pkg: File, simpleName: String, superFqcn: String) {
        // trimMargin strips leading whitespace up to and including each leading '|', so the
        // generated lines start at column zero apart from any indentation written after the bar.
        pkg.resolve("$simpleName.java").writeText(
            """
            |$LICENSE
            |package com.zenderel.generated;
            |
            |/** 生成的占坑组件，请勿手动修改。 */
            |public final class $simpleName extends $superFqcn {
            |}
            |
            """.trimMargin()
        )
    }

    private fun writeSlotsAggregator(
        pkg: File,
        n: Int,
        s: Int,
        withReceiver: Boolean,
        withProvider: Boolean,
        withSentinel: Boolean,
    ) {
        // Builds one list.add line per slot, joined by newlines, and inserted where slotsSnippet
        // sits in the build() body.
        val slotsSnippet = (0 until n).joinToString("\n") { i ->
            val services = (0 until s).joinToString(", ") { j -> "${HostSlotNaming.runtimeService(i, j)}.class" }
            // The explicit type witness keeps the element type Class<? extends RuntimeService>
            // although each argument is a different subclass; with s = 0 this becomes asList()
            // with no arguments, an empty list.
            val svcArgs = "java.util.Arrays.<Class<? extends com.zenderel.runtime.proxy.RuntimeService>>asList($services)"
            // A disabled component kind passes Java null, so ProcessSlotConfig receives null in
            // that position instead of a class.
            val rcvArg = if (withReceiver) "${HostSlotNaming.receiverService(i)}.class" else "null"
            val prvArg = if (withProvider) "${HostSlotNaming.providerService(i)}.class" else "null"
            val sentinelArg = if (withSentinel) "${HostSlotNaming.sentinelService(i)}.class" else "null"
            "        list.add(new com.zenderel.engine.ProcessSlotConfig(${HostSlotNaming.proxyActivity(i)}.class, $svcArgs, $rcvArg, $prvArg, $sentinelArg));"
        }
        // SLOTS is filled once by the static initializer and wrapped unmodifiable, so callers
        // cannot add or remove slots at runtime.
        pkg.resolve("${HostSlotNaming.SLOTS_CLASS}.java").writeText(
            """
            |$LICENSE
            |package com.zenderel.generated;
            |
            |import java.util.ArrayList;
            |import java.util.Collections;
            |import java.util.List;
            |import com.zenderel.engine.ProcessSlotConfig;
            |
            |/** 生成的占坑进程槽位清单，请勿手动修改。直接用作 {@code ZendeRelConfig.slots}。 */
            |public final class GeneratedProcessSlots {
            |    private GeneratedProcessSlots() {}
            |
            |    /** 全部占坑进程槽位配置（数量 = 可同时运行的小程序上限）。 */
            |    public static final List<ProcessSlotConfig> SLOTS = build();
            |
            |    private static List<ProcessSlotConfig> build() {
            |        List<ProcessSlotConfig> list = new ArrayList<ProcessSlotConfig>();
            |$slotsSnippet
            |        return Collections.unmodifiableList(list);
            |    }
            |}
            |
            """.trimMargin()
        )
    }

    private companion object {
        /**
         * The second header line starts at column zero and has no '|', so trimMargin leaves it as
         * is and both header lines come out flush left.
         */
        const val LICENSE = """// Copyright (c) 2025, Example Corp. Licensed under the Apache License, Version 2.0.
// 本文件由 zenderel-packer 自动生成，请勿手动修改。"""
    }
}
