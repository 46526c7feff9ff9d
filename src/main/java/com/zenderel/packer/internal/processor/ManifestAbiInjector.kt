/*
 * Rewrites a manifest file in place so that its application element carries a meta-data entry
 * whose android:value is the given ABI version. inject parses the file with a namespace-aware DOM
 * parser and finds or creates the application element and the matching meta-data element. It then
 * sets the value and writes the whole document back to the same file with indentation. The
 * childElements helper yields only direct element children, so lookups skip text and comment nodes
 * and never reach nested elements.
 */
package com.zenderel.packer.internal.processor

import com.zenderel.packer.internal.utils.TaskLogger
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * 将构建参数中的 ABI 版本写入小程序 AndroidManifest 的
 * `<application><meta-data>` 中：
 * ```
 * <meta-data
 *     android:name="zenderel.miniapp.abiVersion"
 *     android:value="<版本号>" />
 * ```
 */
object ManifestAbiInjector {

    private const val META_ABI_VERSION = "zenderel.miniapp.abiVersion"
    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

    /**
     * Parse and write errors are not caught here, so they propagate to the caller; only a missing
     * file is tolerated.
     */
    fun inject(manifestFile: File, abiVersion: Int, logger: TaskLogger) {
        if (!manifestFile.exists()) {
            logger.log("⚠️ 未找到 AndroidManifest.xml，跳过 abiVersion 注入。")
            return
        }
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // 禁止解析外部实体与外部 DTD
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        }
        val doc = factory.newDocumentBuilder().parse(manifestFile)
        val root = doc.documentElement

        // Only direct children of the root are searched; without one, an empty application element
        // is appended as the root's last child.
        val application = root.childElements().firstOrNull { it.tagName == "application" }
            ?: doc.createElement("application").also { root.appendChild(it) }

        // 若已存在同名 meta-data 则覆盖其 value
        val existing = application.childElements().firstOrNull {
            // The name is read through the android namespace, so the first entry whose namespaced
            // name matches is reused and any later duplicates stay untouched.
            it.tagName == "meta-data" &&
                it.getAttributeNS(ANDROID_NS, "name") == META_ABI_VERSION
        }
        val abiMeta = existing ?: doc.createElement("meta-data").also {
            it.setAttributeNS(ANDROID_NS, "android:name", META_ABI_VERSION)
            application.appendChild(it)
        }
        // For abiVersion 3 this writes android:value="3", replacing any earlier value on a reused
        // entry.
        abiMeta.setAttributeNS(ANDROID_NS, "android:value", abiVersion.toString())

        val transformer = TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.INDENT, "yes")
            setOutputProperty(OutputKeys.ENCODING, "utf-8")
        }
        // The serialized output replaces the input file, so the original formatting may change.
        transformer.transform(DOMSource(doc), StreamResult(manifestFile))

        val action = if (existing != null) "覆盖" else "注入"
        logger.log("已${action} abiVersion=$abiVersion 到小程序 manifest。")
    }

    /**
     * Wraps the live NodeList in a lazy sequence indexed from 0 to length - 1.
     */
    private fun org.w3c.dom.Element.childElements(): Sequence<org.w3c.dom.Element> {
        val children = this.childNodes
        return (0 until children.length)
            .asSequence()
            .map { children.item(it) }
            .filterIsInstance<org.w3c.dom.Element>()
    }
}
