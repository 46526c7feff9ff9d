// Stand-in for the host's part of Gradle that ProjectBuilder lacks, for the tests and the example
// only: firing a project's afterEvaluate, running a task after its dependencies, and compiling a
// variant's generated Java as the Android build would.
package com.zenderel.stubs

import com.zenderel.engine.ProcessSlotConfig
import java.io.File
import java.net.URLClassLoader
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal

object GradleHost {
    /** Runs the afterEvaluate actions, where the Android stand-in hands out its variants. */
    fun afterEvaluate(project: Project) {
        val p = project as ProjectInternal
        p.projectEvaluationBroadcaster.afterEvaluate(p, p.state)
    }

    /** Runs [task]'s dependencies, then its actions. */
    fun run(task: Task) {
        // Unlike Gradle's scheduler, a dependency reached by two paths runs twice here, and no
        // up-to-date checks or finalizers apply.
        task.taskDependencies.getDependencies(task).forEach(::run)
        task.actions.forEach { it.execute(task) }
    }

    /** Compiles the Java files under [sources] against the runtime stand-in into [classes] and loads them. */
    fun compileJava(sources: File, classes: File): ClassLoader {
        val runtime = File(ProcessSlotConfig::class.java.protectionDomain.codeSource.location.toURI())
        val files = sources.walkTopDown().filter { it.extension == "java" }.map { it.path }.toList()
        val status = ToolProvider.getSystemJavaCompiler()
            .run(null, null, null, "-d", classes.path, "-cp", runtime.path, *files.toTypedArray())
        check(status == 0) { "javac failed on $sources" }
        return URLClassLoader(arrayOf(classes.toURI().toURL()), ProcessSlotConfig::class.java.classLoader)
    }
}
