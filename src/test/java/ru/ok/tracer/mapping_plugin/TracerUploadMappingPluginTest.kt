/*
 * Checks, on modules that are evaluated but not built, what the plugin adds to an Android module:
 * compileOnly dependencies, resource values, manifest models, task names and task wiring. module
 * writes and evaluates a build script from the tracer and android text given. resValues and
 * manifest read back what the plugin set on a variant's tasks. Only the last test runs tasks: it
 * runs both manifest generators and compiles their Java output.
 */
package ru.ok.tracer.mapping_plugin

import com.android.build.gradle.tasks.GenerateResValues
import evaluateModule
import execute
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.UUID
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.ok.tracer.manifest.BaseTracerManifestModel
import ru.ok.tracer.manifest.GenerateTracerManifestResourcesTask
import ru.ok.tracer.manifest.TracerLiteManifestModel

/**
 * Each call makes a new temp folder, so modules never share build output; version 2.0 is what the
 * library test expects as versionName.
 */
fun module(tracer: String, android: String = "", plugin: String = "com.android.application"): Project {
    val dir = Files.createTempDirectory("module").toFile()
    File(dir, "build.gradle").writeText(
        """
        apply plugin: 'ru.ok.tracer'
        apply plugin: '$plugin'
        version = '2.0'
        android {
            namespace 'com.example.app'
            compileSdk 34
            buildTypes { release { minifyEnabled true } }
            $android
        }
        tracer {
            $tracer
        }
        """
    )
    return evaluateModule(dir, "")
}

/**
 * Keys are resource names without their type, such as tracer_app_token.
 */
fun resValues(project: Project, variant: String): Map<String, String> =
    (project.tasks.getByName("generate${variant}ResValues") as GenerateResValues).items.get()
        .entries.associate { it.key.name to it.value.value }

fun manifest(project: Project, variant: String): BaseTracerManifestModel =
    (project.tasks.getByName("generateTracerManifestResourcesFor$variant") as GenerateTracerManifestResourcesTask)
        .manifest.get()

class TracerUploadMappingPluginTest {

    @Test
    fun applicationGetsResourcesManifestAndUploadTasks() {
        // Only release turns on native symbols. Test fixtures are enabled so the test can check
        // that no tracer task is made for them.
        val project = module("defaultConfig { appToken = 'app' }\n release { uploadNativeSymbols = true }", "testFixtures { enable true }")
        assertNotNull(project.extensions.findByName("tracer"))
        assertEquals(
            listOf("ru.ok.tracer:tracer-manifest:1.0.0", "androidx.annotation:annotation:1.3.0"),
            project.configurations.getByName("compileOnly").dependencies.map { "${it.group}:${it.name}:${it.version}" }
        )
        val release = resValues(project, "Release")
        assertEquals("false", release["tracer_is_disabled"])
        assertEquals("app", release["tracer_app_token"])
        assertEquals("", release["tracer_environment"])
        assertEquals(1, UUID.fromString(release["tracer_mapping_uuid"]).version())
        assertEquals("00000000-0000-0000-0000-000000000000", resValues(project, "Debug")["tracer_mapping_uuid"])

        val uploads = listOf("uploadTracerMappingForRelease", "generateTracerNativeSymbolsForRelease")
        val tasks = project.tasks.names
        assertFalse(tasks.any { it.contains("TestFixtures") })
        assertTrue(tasks.containsAll(uploads + "generateTracerManifestResourcesForRelease" + "generateTracerManifestSourcesForRelease"))
        assertFalse(tasks.contains("uploadTracerMappingForDebug") || tasks.contains("generateTracerNativeSymbolsForDebug"))
        // Direct dependencies only, by name: assembling must trigger both uploads, and Java
        // compilation and Java resource processing must wait for the generators.
        fun dependencies(name: String) = project.tasks.getByName(name).let { it.taskDependencies.getDependencies(it).map { it.name } }
        assertTrue(dependencies("assembleRelease").containsAll(uploads))
        assertTrue(dependencies("compileReleaseJavaWithJavac").contains("generateTracerManifestSourcesForRelease"))
        assertTrue(dependencies("processReleaseJavaRes").contains("generateTracerManifestResourcesForRelease"))
    }

    @Test
    fun settingsComeFromTheMostSpecificBlock() {
        // Each variant's environment shows which block won: FreeDebug and FreeRelease take free
        // over release, PaidDebug takes its own block, and PaidRelease falls back to release.
        val project = module(
            """
            defaultConfig { appToken = 'app'; environment = 'default' }
            release { environment = 'release' }
            free { environment = 'free' }
            paidDebug { environment = 'paidDebug' }
            """,
            "flavorDimensions 'tier'\n productFlavors { free {}\n paid {} }"
        )
        assertEquals(
            listOf("free", "free", "paidDebug", "release"),
            listOf("FreeDebug", "FreeRelease", "PaidDebug", "PaidRelease").map { manifest(project, it).environment }
        )
        // appToken is set only in defaultConfig, yet it reaches PaidRelease, so settings are
        // merged one by one.
        assertEquals("app", manifest(project, "PaidRelease").appToken)
    }

    @Test
    fun enabledVariantNeedsAppTokenAndDisabledOneDoesNot() {
        // An empty tracer block leaves appToken null and evaluation fails. The message is searched
        // along the cause chain because Gradle wraps the plugin's exception.
        val failure = assertThrows(Exception::class.java) { module("") }
        assertTrue(generateSequence<Throwable>(failure) { it.cause }.any { it.message == "appToken is null" })

        // When the module is disabled, the same missing token is accepted, no buildUuid is made
        // and no mapping upload task exists.
        val project = module("defaultConfig { disabled = true }")
        assertEquals("true", resValues(project, "Release")["tracer_is_disabled"])
        assertEquals(null, manifest(project, "Release").buildUuid)
        assertFalse(project.tasks.names.contains("uploadTracerMappingForRelease"))
    }

    @Test
    fun libraryGetsLiteManifestWithProjectVersion() {
        // The library plugin yields the lite model, whose versionName is the project version from
        // the build script.
        val project = module("defaultConfig { appToken = 'lib' }", plugin = "com.android.library")
        val manifest = manifest(project, "Release") as TracerLiteManifestModel
        assertEquals("2.0", manifest.versionName)
        assertTrue(project.tasks.names.contains("uploadTracerMappingForRelease"))
    }

    @Test
    fun manifestTasksWriteResourceAndCompilableSource() {
        // Quotes in the environment make the compile below prove that literal escapes them.
        val project = module("defaultConfig { appToken = 'app'; environment = 'qa \"1\"' }", "defaultConfig { versionName '1.2'; versionCode 3 }")
        execute(project.tasks.getByName("generateTracerManifestResourcesForRelease"))
        execute(project.tasks.getByName("generateTracerManifestSourcesForRelease"))
        val build = project.layout.buildDirectory.get().asFile
        val properties = Properties().apply {
            // Found by path suffix anywhere under build, since the plugin chooses the output
            // folder.
            build.walk().single { it.path.endsWith("tracer/com.example.app.properties") }.reader().use { load(it) }
        }
        assertEquals("app", properties["appToken"])
        assertEquals("1.2", properties["versionName"])
        assertEquals("3", properties["versionCode"])
        assertEquals(manifest(project, "Release").buildUuid, properties["buildUuid"])

        val source = build.walk().single { it.name == "TracerManifest.java" }
        // Location of the jar or folder holding androidx.annotation.Keep, the annotation the
        // generated class carries.
        val annotations = File(androidx.annotation.Keep::class.java.protectionDomain.codeSource.location.toURI()).path
        val out = Files.createTempDirectory("classes").toString()
        // Compiled alongside, since the generated class implements this interface.
        val stub = "stubs/ru/ok/tracer/manifest/TracerManifest.java"
        // run returns 0 only on success; null streams mean the standard ones.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", annotations, "-d", out, stub, source.path))
    }
}
