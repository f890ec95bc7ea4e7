/*
 * Runs the upload tasks end to end against a local server and checks what arrives and what stays
 * on disk. release makes a module whose pluginEndpoint is the server. runTask runs each task's
 * dependencies first, using sample files from the example folder. Failures come from a server that
 * closes each connection unanswered and from UploadServer refusing an empty token.
 */
package ru.ok.tracer.mapping_plugin

import UploadServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import runTask

class UploadTest {
    @TempDir
    lateinit var stored: File

    /**
     * A relative path, so the tests must run from the folder that holds example.
     */
    private val samples = File("example")

    private fun release(endpoint: String, settings: String) = module(
        "defaultConfig { appToken = 'app'; pluginEndpoint = '$endpoint'; $settings }",
        "defaultConfig { versionName '1.2'; versionCode 3 }"
    )

    @Test
    fun mappingIsStoredUnderTheVariantsUuid() = UploadServer(0, stored).use { server ->
        val project = release(server.url, "pluginToken = 'plugin'")
        runTask(project, "uploadTracerMappingForRelease", samples)
        val uuid = resValues(project, "Release")["tracer_mapping_uuid"]
        // The file name is the same UUID the app gets as tracer_mapping_uuid, and the form fields
        // are kept beside it.
        assertEquals(samples.resolve("mapping.txt").readText(), stored.resolve("mapping/$uuid").readText())
        assertEquals(
            "{mappingToken=plugin, versionName=1.2, versionCode=3, buildUuid=$uuid, package=com.example.app}",
            stored.resolve("mapping/$uuid.fields").readText()
        )
        assertEquals(setOf("mapping.form-data", "README.txt"), project.file("build/outputs/tracer/release/mapping").list()!!.toSet())
    }

    @Test
    fun failedOrRefusedUploadFailsUnlessDontFailOnUploadFailure() {
        val attempts = AtomicInteger()
        val dropping = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Reads the request and closes without any response, so every try ends in an IOException
        // on the client.
        dropping.createContext("/") { it.requestBody.readAllBytes(); attempts.incrementAndGet(); it.close() }
        dropping.start()
        val endpoint = "http://127.0.0.1:${dropping.address.port}"
        assertThrows(Exception::class.java) { runTask(release(endpoint, "uploadRetryCount = 1"), "uploadTracerMappingForRelease", samples) }
        // uploadRetryCount 1 means two attempts.
        assertEquals(2, attempts.get())
        val tolerant = release(endpoint, "uploadRetryCount = 1; dontFailOnUploadFailure = true")
        runTask(tolerant, "uploadTracerMappingForRelease", samples)
        // The form is kept even when the failure is tolerated.
        assertTrue(tolerant.file("build/outputs/tracer/release/mapping/mapping.form-data").isFile)
        dropping.stop(0)

        UploadServer(0, stored).use { server ->
            val refused = assertThrows(Exception::class.java) {
                runTask(release(server.url, "pluginToken = ''"), "uploadTracerMappingForRelease", samples)
            }
            // UploadServer answers 400 to an empty token, and the failure's message carries that
            // status.
            assertTrue(refused.message!!.contains("400"))
            runTask(release(server.url, "pluginToken = ''; dontFailOnUploadFailure = true"), "uploadTracerMappingForRelease", samples)
        }
    }

    @Test
    fun nativeLibrariesAreGzippedAndStored() = UploadServer(0, stored).use { server ->
        val project = release(server.url, "uploadNativeSymbols = true")
        runTask(project, "generateTracerNativeSymbolsForRelease", samples)
        for (abi in listOf("arm64-v8a", "x86_64")) {
            assertTrue(project.file("build/outputs/tracer/release/nativeSymbols/$abi/libexample.so.gz").isFile)
            // The server unpacks what it stores, so the stored file matches the original library.
            assertEquals(samples.resolve("lib/$abi/libexample.so").readText(), stored.resolve("sym/$abi/libexample.so").readText())
        }
    }
}
