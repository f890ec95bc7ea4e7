// Does Gradle's part for the example module: evaluates it in ProjectBuilder with the real AGP, stands in for the
// AGP tasks that the plugin reads from and runs the plugin's own tasks against the stand-in upload server.
import com.android.build.gradle.internal.tasks.MergeNativeLibsTask
import com.android.build.gradle.internal.tasks.ProguardConfigurableTask
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Evaluates the project in dir, so its variants and tasks exist on return. tracerEndpoint is set
 * before the script is applied, so the script can read it.
 */
fun evaluateModule(dir: File, endpoint: String): Project {
    System.setProperty("android.home", File("stubs/android-sdk").absolutePath)
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.extensions.extraProperties.set("tracerEndpoint", endpoint)
    // evaluate() on the next line runs the afterEvaluate work in which AGP creates the variant
    // tasks; applying the script alone doesn't.
    project.apply(mapOf("from" to File(dir, "build.gradle")))
    (project as ProjectInternal).evaluate()
    return project
}

/**
 * Runs the task's actions on this thread with no up-to-date check and without its dependencies, so
 * callers must order them, as visit does.
 */
fun execute(task: Task) {
    println("> Task ${task.path}")
    task.actions.forEach { it.execute(task) }
}

// The plugin's tasks that the named task needs run in dependency order; R8 and the native libraries merge are
// stood in for with the sample mapping and libraries.
fun runTask(project: Project, name: String, samples: File) = visit(project.tasks.getByName(name), samples, mutableSetOf())

/**
 * Depth-first: dependencies run before the task, and seen makes a task reached by two paths run
 * once.
 */
private fun visit(task: Task, samples: File, seen: MutableSet<Task>) {
    if (!seen.add(task)) return
    task.taskDependencies.getDependencies(task).forEach { visit(it, samples, seen) }
    when {
        task.name.contains("Tracer") -> execute(task)
        // Writes the sample mapping where the minify task's mapping file goes, replacing an
        // earlier copy.
        task is ProguardConfigurableTask -> samples.resolve("mapping.txt").copyTo(task.mappingFile.get().asFile, true)
        // Keeps the lib/<abi>/<name>.so layout that CollectSymbolsTask matches.
        task is MergeNativeLibsTask -> samples.resolve("lib").copyRecursively(task.outputDir.get().asFile.resolve("lib"), true)
    }
}

fun main(args: Array<String>) {
    val module = File(args[0]).absoluteFile
    // A new folder each run, so the listing below shows only this run's uploads.
    val stored = Files.createTempDirectory("uploads").toFile()
    UploadServer(0, stored).use { server ->
        val project = evaluateModule(module, server.url)
        runTask(project, args.getOrElse(1) { "assembleRelease" }, module)
        println("\nStored by the upload server:")
        stored.walk().filter { it.name.endsWith(".fields") }.forEach { println("${it.relativeTo(stored)}: ${it.readText()}") }
        project.layout.buildDirectory.get().asFile.walk()
            .filter { it.name == "TracerManifest.java" || it.parentFile.name == "tracer" && it.extension == "properties" }
            .forEach { println("\n${it.relativeTo(module)}:\n${it.readText()}") }
    }
    exitProcess(0) // Gradle's worker threads would keep the JVM alive
}
