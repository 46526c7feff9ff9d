/*
 * Builds an R8 configuration file for a mini app from three sources: fixed default rules, one
 * whole-class keep rule per class named in the manifest, and the text of each existing user
 * proguard file. writeConfig calls parseReflectiveEntries first and then writes everything in that
 * order. parseReflectiveEntries reads the entryClass meta-data and the activity, service, receiver
 * and provider tags. It collects their names into a set, so each class yields one rule, and
 * normalize completes relative names against the manifest package. A missing or unparsable
 * manifest gives an empty set, so the file still holds the defaults and the user rules.
 */
package com.zenderel.packer.internal.processor

import com.zenderel.packer.internal.utils.TaskLogger
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * 为小程序产物自动生成 R8 keep 配置。
 *
 * 内容包含三部分：
 * 1. ZendeRel 内置的通用保底规则（保留属性 + 注解 keep + native keep 等）；
 * 2. 从小程序 manifest 的**声明入口**（`entryClass` meta-data + activity/service/receiver/provider）
 *    解析出的全限定类名并整类 keep（`{ *; }`）；
 * 3. 开发者可选的自定义 proguard 规则文件内容追加在末尾。
 */
object MiniAppKeepRules {

    private const val META_ENTRY_CLASS = "zenderel.miniapp.entryClass"
    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

    /** ZendeRel 内置通用规则 */
    private val DEFAULT_RULES = """
        # ZendeRel 打包器内置默认混淆规则
        -keepattributes *Annotation*,Signature,InnerClasses,EnclosingMethod,Exceptions,SourceFile,LineNumberTable
        -renamesourcefileattribute SourceFile

        # Kotlin 元数据与内建注解
        -keep class kotlin.Metadata { *; }
        -dontwarn kotlin.**

        # @Keep 注解标注的类型/成员
        -keep @androidx.annotation.Keep class * { *; }
        -keepclassmembers class * {
            @androidx.annotation.Keep *;
        }

        # 枚举
        -keepclassmembers enum * {
            public static **[] values();
            public static ** valueOf(java.lang.String);
        }

        # Parcelable
        -keepclassmembers class * implements android.os.Parcelable {
            public static final ** CREATOR;
        }

        # native 方法
        -keepclasseswithmembernames class * {
            native <methods>;
        }

        # 宿主提供的类可能存在编译期可选引用，容忍告警而非失败
        -ignorewarnings
    """.trimIndent()

    /**
     * 生成合并后的 keep 配置文件写入 [outputFile]，返回该文件。
     *
     * @param manifestFile 小程序 manifest，用于解析声明入口
     * @param userProguardFiles 开发者声明的自定义 proguard 规则文件集合（存在的文件内容追加到末尾）
     */
    fun writeConfig(
        manifestFile: File,
        userProguardFiles: Collection<File>,
        outputFile: File,
        logger: TaskLogger
    ): File {
        // A missing or broken manifest gives an empty set here, which leaves only the default and
        // user rules.
        val reflectiveClasses = parseReflectiveEntries(manifestFile, logger)

        logger.log("  R8 自动 keep 反射入口 ${reflectiveClasses.size} 个: $reflectiveClasses")

        val sb = StringBuilder()
        sb.appendLine(DEFAULT_RULES)
        sb.appendLine()
        sb.appendLine("# 自动 keep：manifest 声明的入口类与四大组件（宿主按名字反射加载）")
        // The set keeps insertion order: entryClass values come first, then activity, service,
        // receiver and provider names, each in document order.
        for (fqcn in reflectiveClasses) {
            // For the name ".MainActivity" and the package com.example.app, this emits "-keep
            // class com.example.app.MainActivity { *; }".
            sb.appendLine("-keep class $fqcn { *; }")
        }
        // Files that do not exist are skipped without a log entry. Each remaining file is appended
        // in collection order after a header naming it.
        for (pf in userProguardFiles.filter { it.exists() }) {
            sb.appendLine()
            sb.appendLine("# 开发者自定义规则：${pf.name}")
            sb.appendLine(pf.readText())
        }

        // The parent directories are created so that writeText does not fail on a fresh output
        // path. A bare relative file name has no parent, so nothing is created.
        outputFile.parentFile?.mkdirs()
        outputFile.writeText(sb.toString())
        return outputFile
    }

    /** 解析 manifest 中声明入口类的全限定名，解析失败时返回空集合 */
    private fun parseReflectiveEntries(manifestFile: File, logger: TaskLogger): Set<String> {
        // Unlike a parse failure, a missing manifest returns without logging.
        if (!manifestFile.exists()) return emptySet()
        return try {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                // 禁止解析外部实体与外部 DTD
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            }
            val doc = factory.newDocumentBuilder().parse(manifestFile)
            val root = doc.documentElement
            // The package attribute is read without a namespace, because manifests write it
            // unprefixed.
            val packageName = root.getAttribute("package")
            val classes = mutableSetOf<String>()

            // entryClass meta-data
            val metaNodes = root.getElementsByTagName("meta-data")
            // getElementsByTagName searches every descendant in document order, so meta-data
            // anywhere in the manifest is examined.
            for (i in 0 until metaNodes.length) {
                val el = metaNodes.item(i) as? Element ?: continue
                if (el.getAttributeNS(ANDROID_NS, "name") == META_ENTRY_CLASS) {
                    val value = el.getAttributeNS(ANDROID_NS, "value")
                    // Blank values are skipped so that no empty keep rule is produced.
                    if (value.isNotBlank()) classes.add(value.normalize(packageName))
                }
            }
            // activity/service/receiver/provider
            for (tag in listOf("activity", "service", "receiver", "provider")) {
                val nodes = root.getElementsByTagName(tag)
                for (i in 0 until nodes.length) {
                    val el = nodes.item(i) as? Element ?: continue
                    val name = el.getAttributeNS(ANDROID_NS, "name")
                    if (name.isNotBlank()) classes.add(name.normalize(packageName))
                }
            }
            classes
        } catch (e: Exception) {
            // This catch covers parser setup as well as parsing, and the fallback means that no
            // extra keep rules are added.
            logger.log("  ⚠️ 解析 manifest 反射入口失败，退化为不额外 keep: ${e.message}", true)
            emptySet()
        }
    }

    /** 将以 "." 开头或不含包名的类名补全为全限定名 */
    private fun String.normalize(packageName: String): String = when {
        // With the package com.app, ".ui.Main" becomes "com.app.ui.Main".
        startsWith(".") -> "$packageName$this"
        // A name without a dot, such as "Main", becomes "com.app.Main". A dotted name such as
        // "ui.Main" is treated as fully qualified and kept as it is.
        !contains(".") -> "$packageName.$this"
        else -> this
    }
}
