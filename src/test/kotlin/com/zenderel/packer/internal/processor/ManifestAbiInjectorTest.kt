/*
 * Exercises ManifestAbiInjector.inject on a manifest file in a temporary directory. Results are
 * read back with a namespace-aware parser that keeps only the meta-data whose android:name is
 * zenderel.miniapp.abiVersion. RecordingLogger captures the level and message of each log call.
 */
package com.zenderel.packer.internal.processor

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element

class ManifestAbiInjectorTest {

    @TempDir
    lateinit var dir: File

    private val android = "http://schemas.android.com/apk/res/android"

    private fun abiMetas(manifest: File): List<Element> {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val nodes = factory.newDocumentBuilder().parse(manifest).getElementsByTagName("meta-data")
        return (0 until nodes.length).map { nodes.item(it) as Element }
            .filter { it.getAttributeNS(android, "name") == "zenderel.miniapp.abiVersion" }
    }

    @Test
    fun `second run overwrites the value and keeps one meta-data`() {
        val manifest = dir.resolve("AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="$android" package="com.a"><application android:label="x"/></manifest>""",
        )
        val logger = RecordingLogger()

        // Injecting 2 and then 3 must update one element in place. One meta-data remains with
        // value 3, still under application, and both log lines are lifecycle level, the second
        // using the overwrite wording.
        ManifestAbiInjector.inject(manifest, 2, logger.taskLogger)
        ManifestAbiInjector.inject(manifest, 3, logger.taskLogger)

        val metas = abiMetas(manifest)
        assertEquals(1, metas.size)
        assertEquals("3", metas.single().getAttributeNS(android, "value"))
        assertEquals("application", (metas.single().parentNode as Element).tagName)
        assertEquals(listOf("lifecycle: 已注入 abiVersion=2 到小程序 manifest。", "lifecycle: 已覆盖 abiVersion=3 到小程序 manifest。"), logger.lines)
    }

    @Test
    fun `manifest without application gets one appended`() {
        val manifest = dir.resolve("AndroidManifest.xml")
        // The manifest has no <application>, so inject must create one under <manifest> to hold
        // the meta-data.
        manifest.writeText("""<manifest xmlns:android="$android" package="com.a"/>""")

        ManifestAbiInjector.inject(manifest, 1, RecordingLogger().taskLogger)

        val meta = abiMetas(manifest).single()
        assertEquals("1", meta.getAttributeNS(android, "value"))
        val application = meta.parentNode as Element
        assertEquals("application", application.tagName)
        assertEquals("manifest", (application.parentNode as Element).tagName)
    }

    @Test
    fun `missing manifest is logged and left missing`() {
        val manifest = dir.resolve("AndroidManifest.xml")
        val logger = RecordingLogger()

        // A missing file is not created. inject reports it in one lifecycle line rather than a
        // warning, and does not throw.
        ManifestAbiInjector.inject(manifest, 1, logger.taskLogger)

        assertFalse(manifest.exists())
        assertTrue(logger.lines.single().startsWith("lifecycle: "))
    }
}
