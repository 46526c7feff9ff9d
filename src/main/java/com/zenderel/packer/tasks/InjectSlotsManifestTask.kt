/*
 * Adds the manifest declarations for the placeholder components to the merged host manifest.
 * transform() parses mergedManifest with external entity loading off and finds the first
 * application element. For each slot it appends one activity element and one or more service
 * elements, whose names, process and task affinity come from HostSlotNaming, then writes the whole
 * document to updatedManifest. activityNode and serviceNode build the elements, and setAndroidAttr
 * puts each of their attributes in the Android namespace. Each declared name refers to a class
 * that GenerateProcessSlotsTask writes for the same slot count, services per slot and flags.
 */
package com.zenderel.packer.tasks

import com.zenderel.packer.internal.HostSlotNaming
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * 在合并后的宿主 manifest 中为每个槽位注入占坑 Activity（独立进程 + 独立 taskAffinity）
 * 与 `RuntimeService` 等占坑服务。占坑组件类由 [GenerateProcessSlotsTask] 生成。
 */
abstract class InjectSlotsManifestTask : DefaultTask() {

    /**
     * Only read; the result goes to updatedManifest, so the input file is left unchanged.
     */
    @get:InputFile abstract val mergedManifest: RegularFileProperty
    @get:OutputFile abstract val updatedManifest: RegularFileProperty
    @get:Input abstract val slotCount: Property<Int>
    @get:Input abstract val servicesPerSlot: Property<Int>
    @get:Input abstract val enableStaticBroadcast: Property<Boolean>
    @get:Input abstract val enableProvider: Property<Boolean>
    @get:Input abstract val enableTaskSentinel: Property<Boolean>
    /**
     * Written verbatim as android:launchMode on every placeholder activity, without any check of
     * the value.
     */
    @get:Input abstract val launchMode: Property<String>
    /**
     * Chooses between autoRemoveFromRecents and excludeFromRecents; exactly one of the two is
     * written on each activity.
     */
    @get:Input abstract val showInRecents: Property<Boolean>
    /** 占坑 Activity 的 configChanges（如 "density|fontScale|smallestScreenSize|screenSize|screenLayout|orientation"），空串不写。 */
    @get:Input abstract val activityConfigChanges: Property<String>
    /** 占坑 RuntimeService 要声明的前台服务类型；非空项以 "|" 连接后写入 foregroundServiceType。 */
    @get:Input abstract val foregroundServiceTypes: ListProperty<String>

    @TaskAction
    fun transform() {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Namespace awareness lets setAttributeNS add android-prefixed attributes that
            // serialize under the manifest's android namespace.
            isNamespaceAware = true
            // 不解析外部实体与外部 DTD
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            isExpandEntityReferences = false
        }
        // use closes the stream even if parsing throws.
        val doc = mergedManifest.get().asFile.inputStream().use { factory.newDocumentBuilder().parse(it) }
        // Only the first application element in document order receives the new elements; a
        // manifest without one fails the task with the message below.
        val application = (doc.getElementsByTagName("application").item(0) as? Element)
            ?: error("宿主 manifest 缺少 <application> 节点，无法注入占坑组件")
        // Slot task affinities are derived from the root element's package attribute; DOM
        // getAttribute returns an empty string when it is absent.
        val appId = doc.documentElement.getAttribute("package")

        val s = servicesPerSlot.get()
        // Blank entries are dropped before joining, so ["dataSync", "", "location"] gives
        // "dataSync|location"; an empty or all-blank list gives "", and then no attribute is
        // written.
        val fgsTypes = foregroundServiceTypes.get().filter { it.isNotBlank() }.joinToString("|")
        val n = slotCount.get()
        // Slot i uses one process name for its activity and for all its services, so a slot's
        // components share that process.
        for (i in 0 until n) {
            application.appendChild(
                activityNode(doc, HostSlotNaming.proxyActivity(i), HostSlotNaming.processName(i), HostSlotNaming.taskAffinity(appId, i))
            )
            for (j in 0 until s) {
                // Only RuntimeService entries get the foreground service type; the receiver,
                // provider and sentinel services use the default empty value, so they get no such
                // attribute.
                application.appendChild(
                    serviceNode(doc, HostSlotNaming.runtimeService(i, j), HostSlotNaming.processName(i), foregroundServiceType = fgsTypes)
                )
            }
            if (enableStaticBroadcast.get()) {
                application.appendChild(serviceNode(doc, HostSlotNaming.receiverService(i), HostSlotNaming.processName(i)))
            }
            if (enableProvider.get()) {
                application.appendChild(serviceNode(doc, HostSlotNaming.providerService(i), HostSlotNaming.processName(i)))
            }
            if (enableTaskSentinel.get()) {
                application.appendChild(serviceNode(doc, HostSlotNaming.sentinelService(i), HostSlotNaming.processName(i)))
            }
        }

        val out = updatedManifest.get().asFile
        out.parentFile.mkdirs()
        // The default transformer serializes the DOM without adding indentation, and the new
        // elements come after the last existing child of application.
        TransformerFactory.newInstance().newTransformer().transform(DOMSource(doc), StreamResult(out))
    }

    private fun activityNode(doc: Document, simpleName: String, process: String, taskAffinity: String): Element =
        doc.createElement("activity").apply {
            // The fully qualified class name joins HostSlotNaming.PACKAGE and the generated simple
            // name.
            setAndroidAttr("name", "${HostSlotNaming.PACKAGE}.$simpleName")
            setAndroidAttr("process", process)
            // Not exported, so other apps cannot start these placeholder components directly.
            setAndroidAttr("exported", "false")
            setAndroidAttr("launchMode", launchMode.get())
            setAndroidAttr("taskAffinity", taskAffinity)
            if (showInRecents.get()) {
                // 显示在最近任务：任务结束后自动从最近列表移除。
                setAndroidAttr("autoRemoveFromRecents", "true")
            } else {
                // 不显示在最近任务。
                setAndroidAttr("excludeFromRecents", "true")
            }
            // 把业务声明的 configChanges 写进占坑 Activity。空字符串 = 不写。
            activityConfigChanges.get().takeIf { it.isNotBlank() }?.let { setAndroidAttr("configChanges", it) }
        }

    private fun serviceNode(doc: Document, simpleName: String, process: String, foregroundServiceType: String = ""): Element =
        doc.createElement("service").apply {
            setAndroidAttr("name", "${HostSlotNaming.PACKAGE}.$simpleName")
            setAndroidAttr("process", process)
            setAndroidAttr("exported", "false")
            // 空字符串 = 不写 foregroundServiceType。
            foregroundServiceType.takeIf { it.isNotBlank() }?.let { setAndroidAttr("foregroundServiceType", it) }
        }

    /**
     * Sets the attribute with the android prefix bound to ANDROID_NS, overwriting any earlier
     * value of the same name.
     */
    private fun Element.setAndroidAttr(name: String, value: String) =
        setAttributeNS(ANDROID_NS, "android:$name", value)

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}
