import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

fun evaluateModule(dir: File, endpoint: String = "http://127.0.0.1:1"): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.extensions.extraProperties.set("tracerEndpoint", endpoint)
    project.apply(mapOf("from" to File(dir, "build.gradle")))
    (project as ProjectInternal).evaluate()
    return project
}

fun execute(task: Task) {
    println("> Task ${task.path}")
    task.actions.forEach { it.execute(task) }
}

fun main(args: Array<String>) {
}
