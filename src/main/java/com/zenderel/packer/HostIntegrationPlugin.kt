/*
 * Creates the zendeRelHost extension once the Android application plugin is applied, then adds two
 * independent per-variant steps through the Variant API. Process-slot setup registers a task that
 * generates slot component source, which is added to the variant's Java sources, and a task that
 * rewrites the merged manifest. Mini-app packaging registers a copy task that depends on a
 * root-project aggregate build task, and its output directory is added to the variant's assets.
 * Both steps read extension values inside onVariants callbacks.
 */
package com.zenderel.packer

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.zenderel.packer.tasks.GenerateProcessSlotsTask
import com.zenderel.packer.tasks.InjectSlotsManifestTask
import com.zenderel.packer.tasks.PrepareMiniAppAssetsTask
import org.gradle.api.Plugin
import org.gradle.api.Project

class HostIntegrationPlugin : Plugin<Project> {
	override fun apply(project: Project) {
		// Everything waits for the application plugin; if it is never applied, no extension is
		// created and no tasks are registered.
		project.plugins.withId("com.android.application") {
			val host = project.extensions.create(
				"zendeRelHost",
				ZendeRelHostExtension::class.java,
			)
			val miniApps = host.miniApps

			val androidComponents = project.extensions.getByType(
				AndroidComponentsExtension::class.java,
			)

			// 1) 占坑进程：生成占坑组件 + 注入合并 manifest
			androidComponents.onVariants { variant ->
				configureProcessSlots(project, variant, host.slots)
			}

			// 2) 打包小程序：生成中间 asset 目录并接入宿主输入
			androidComponents.onVariants { variant ->
				if (!miniApps.enabled.getOrElse(false)) return@onVariants

				// buildType has no fallback, so leaving it unset while mini-apps are enabled fails
				// here.
				val packageBuildType = miniApps.buildType.get()
				// The exhaustive when picks the aggregate task by build type, e.g. RELEASE looks
				// up buildAllReleaseMiniApps.
				val rootBuildTaskName = when (packageBuildType) {
					PackageBuildType.DEBUG -> "buildAllDebugMiniApps"
					PackageBuildType.RELEASE -> "buildAllReleaseMiniApps"
				}

				// A missing root task only logs a warning and skips packaging for this variant;
				// the build itself continues.
				val rootBuildTask = project.rootProject.tasks.findByName(rootBuildTaskName)
				if (rootBuildTask == null) {
					project.logger.warn(
						"警告：在根项目中未找到任务 '$rootBuildTaskName'。" +
							"请确保已在根项目 build.gradle.kts 应用 zenderel-packer 并在 zenderelPacker.modules 中声明小程序模块。",
					)
					return@onVariants
				}

				// For example, DEBUG becomes "debug", so packages are read from the root build's
				// outputs/mini-app-packages/debug.
				val buildTypeName = packageBuildType.name.lowercase()
				// Variant "freeDebug" becomes "FreeDebug", which keeps task names unique per
				// variant.
				val capitalizedVariantName = variant.name.replaceFirstChar { it.uppercase() }
				val taskName = "packageMiniAppsToIntermediateAssetsFor$capitalizedVariantName"

				val packageTask = project.tasks.register(taskName, PrepareMiniAppAssetsTask::class.java) {
					group = "MiniApp Packaging"
					description = "将 [${packageBuildType.name}] 小程序包注入 '$capitalizedVariantName' 构建的中间 assets 目录"
					dependsOn(rootBuildTask)
					sourceDir.set(
						project.rootProject.layout.buildDirectory.dir(
							"outputs/mini-app-packages/$buildTypeName",
						),
					)
					outputDir.set(
						project.layout.buildDirectory.dir(
							"intermediates/packaged_miniapps_for_assets/${variant.name}",
						),
					)
					targetDirName.set(miniApps.dir)
				}

				// 小程序产物合并进宿主 assets
				variant.sources.assets?.addGeneratedSourceDirectory(
					packageTask,
					PrepareMiniAppAssetsTask::outputDir,
				)
			}
		}
	}

	/**
	 * 占坑进程自动化：参数化生成占坑组件类模板 + 注入合并 manifest。
	 * 以 Variant API 的 MERGED_MANIFEST transform 方式把占坑组件声明注入。
	 */
	private fun configureProcessSlots(
		project: Project,
		variant: Variant,
		ext: HostSlotsExtension,
	) {
		// When enabled is unset or false, no slot tasks are registered for this variant.
		if (!ext.enabled.getOrElse(false)) return
		// An unset count counts as 0, so enabling slots without a positive count warns and skips
		// the variant.
		if (ext.count.getOrElse(0) <= 0) {
			project.logger.warn("zendeRelHost.slots.enabled=true 但 count<=0，跳过占坑槽位自动生成。")
			return
		}
		val capitalizedVariantName = variant.name.replaceFirstChar { it.uppercase() }

		// 生成占坑组件源码
		val generateTask = project.tasks.register(
			"generateProcessSlotsFor$capitalizedVariantName",
			GenerateProcessSlotsTask::class.java,
		) {
			group = "MiniApp Host"
			description = "生成 '$capitalizedVariantName' 的宿主占坑进程槽位源码（占坑组件子类 + slots 清单）"
			// The generator and the manifest task get the same count and component flags, so the
			// generated classes and the manifest entries come from one configuration.
			slotCount.set(ext.count)
			servicesPerSlot.set(ext.servicesPerSlot)
			enableStaticBroadcast.set(ext.enableStaticBroadcast)
			enableProvider.set(ext.enableProvider)
			enableTaskSentinel.set(ext.enableTaskSentinel)
			outputDir.set(
				project.layout.buildDirectory.dir("generated/zenderel/slots/${variant.name}"),
			)
		}
		variant.sources.java?.addGeneratedSourceDirectory(
			generateTask,
			GenerateProcessSlotsTask::outputDir,
		)

		// 注入合并 manifest 的占坑组件声明
		val manifestTask = project.tasks.register(
			"injectProcessSlotsManifestFor$capitalizedVariantName",
			InjectSlotsManifestTask::class.java,
		) {
			group = "MiniApp Host"
			description = "把生成的占坑组件声明注入 '$capitalizedVariantName' 合并 manifest"
			slotCount.set(ext.count)
			servicesPerSlot.set(ext.servicesPerSlot)
			enableStaticBroadcast.set(ext.enableStaticBroadcast)
			enableProvider.set(ext.enableProvider)
			enableTaskSentinel.set(ext.enableTaskSentinel)
			launchMode.set(ext.launchMode)
			showInRecents.set(ext.showInRecents)
			activityConfigChanges.set(ext.activityConfigChanges)
			foregroundServiceTypes.set(ext.foregroundServiceTypes)
		}
		// AGP feeds its merged manifest into mergedManifest and uses updatedManifest in its place,
		// so every later consumer of MERGED_MANIFEST sees the injected slot declarations.
		variant.artifacts.use(manifestTask)
			.wiredWithFiles(
				InjectSlotsManifestTask::mergedManifest,
				InjectSlotsManifestTask::updatedManifest,
			)
			.toTransform(SingleArtifact.MERGED_MANIFEST)
	}
}
