/*
 * Checks MiniAppKeepRules.writeConfig, which turns a manifest's declared classes and extra rule
 * files into one keep-rules file. keepLines picks out the generated whole-class keeps and leaves
 * out the built-in kotlin.Metadata keep.
 */
package com.zenderel.packer.internal.processor

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MiniAppKeepRulesTest {

    @TempDir
    lateinit var dir: File

    private fun keepLines(config: String) = config.lines().filter { it.startsWith("-keep class ") && it.endsWith(" { *; }") }
        .filterNot { it.startsWith("-keep class kotlin.Metadata") }

    @Test
    fun `keeps each declared entry once with user rules appended in order`() {
        val manifest = dir.resolve("AndroidManifest.xml")
        // ".Main" and bare "Main" both gain the package, becoming com.a.Main, which is kept once
        // although declared twice. x.Main and com.b.Provider stay as written, and .Receiver
        // becomes com.a.Receiver. The blank entryClass, the empty activity name and the unrelated
        // meta-data add nothing.
        manifest.writeText(
            """
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.a">
                <application>
                    <meta-data android:name="zenderel.miniapp.entryClass" android:value=".Main"/>
                    <meta-data android:name="zenderel.miniapp.entryClass" android:value=" "/>
                    <meta-data android:name="other" android:value="com.b.Ignored"/>
                    <activity android:name="Main"/>
                    <service android:name="x.Main"/>
                    <receiver android:name=".Receiver"/>
                    <provider android:name="com.b.Provider"/>
                    <activity android:name=""/>
                </application>
            </manifest>
            """.trimIndent(),
        )
        val first = dir.resolve("first.pro").apply { writeText("-keep class first.Rule") }
        val second = dir.resolve("second.pro").apply { writeText("-keep class second.Rule") }
        // out/ does not exist yet, so writeConfig must create the parent directory.
        val output = dir.resolve("out/keep.pro")

        // User rule files follow the generated keeps in list order, second before first. The
        // missing file is skipped, and its name never appears in the output.
        MiniAppKeepRules.writeConfig(manifest, listOf(second, dir.resolve("missing.pro"), first), output, RecordingLogger().taskLogger)

        val config = output.readText()
        assertTrue(config.startsWith("# ZendeRel 打包器内置默认混淆规则\n"))
        assertTrue(config.contains("-ignorewarnings"))
        assertEquals(
            listOf("-keep class com.a.Main { *; }", "-keep class x.Main { *; }", "-keep class com.a.Receiver { *; }", "-keep class com.b.Provider { *; }"),
            keepLines(config),
        )
        assertTrue(config.indexOf("-keep class second.Rule") > config.indexOf("-keep class com.b.Provider"))
        assertTrue(config.indexOf("-keep class first.Rule") > config.indexOf("-keep class second.Rule"))
        assertFalse(config.contains("missing.pro"))
    }

    @Test
    fun `unparsable manifest gives the default rules and a warning`() {
        // A truncated manifest can't be parsed. writeConfig still writes the built-in rules with
        // no class keeps and logs a warning instead of throwing.
        val manifest = dir.resolve("AndroidManifest.xml").apply { writeText("<manifest") }
        val output = dir.resolve("keep.pro")
        val logger = RecordingLogger()

        MiniAppKeepRules.writeConfig(manifest, emptyList(), output, logger.taskLogger)

        assertEquals(emptyList<String>(), keepLines(output.readText()))
        assertTrue(output.readText().contains("-ignorewarnings"))
        assertTrue(logger.lines.any { it.startsWith("warn: ") })
    }
}
