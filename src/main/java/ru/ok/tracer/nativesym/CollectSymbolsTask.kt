/*
 * Gzips each native library found as lib/<abi>/<name>.so, keeps it as <abi>/<name>.so.gz in the
 * output directory and posts it with the plugin token to the endpoint's /api/sym/upload as a
 * multipart form. Libraries go one at a time over one shared client. dontFailOnUploadFailure
 * decides whether a failed upload stops the task.
 */
package ru.ok.tracer.nativesym

import java.io.File
import java.io.IOException
import org.apache.http.HttpStatus
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import ru.ok.tracer.util.executeWithRetry
import ru.ok.tracer.util.getGzip

abstract class CollectSymbolsTask : DefaultTask() {
    @get:Input
    abstract val pluginToken: Property<String>

    @get:Input
    abstract val pluginEndpoint: Property<String>

    @get:Input
    abstract val dontFailOnUploadFailure: Property<Boolean>

    @get:Input
    abstract val retryCount: Property<Int>

    @get:InputFiles
    abstract val nativeLibraries: ConfigurableFileCollection

    @get:OutputDirectory
    abstract val outputDirectory: DirectoryProperty

    @TaskAction
    fun collectAndUpload() {
        // use closes the client after the last upload; useSystemProperties applies JVM settings
        // such as proxies.
        HttpClientBuilder.create().useSystemProperties().build().use { client ->
            nativeLibraries.asFileTree.matching { include("lib/*/*.so") }.visit {
                // The visitor also reports the directories on the way, such as lib/<abi>.
                if (!isDirectory) {
                    // Segment 0 is lib, so lib/x86_64/libexample.so gives x86_64.
                    val abi = relativePath.segments[1]
                    val gzip = outputDirectory.file("$abi/$name.gz").get().asFile
                    gzip.parentFile.mkdirs()
                    gzip.writeBytes(getGzip(file))
                    // The archive is written first, so it stays on disk when the upload fails.
                    upload(client, abi, name, gzip)
                }
            }
        }
    }

    private fun upload(client: HttpClient, abi: String, name: String, gzip: File) {
        val entity = MultipartEntityBuilder.create()
            .addTextBody("token", pluginToken.get())
            .addTextBody("abi", abi)
            .addTextBody("name", name)
            .addBinaryBody("file", gzip, ContentType.create("application/gzip"), gzip.name)
            .build()
        val request = RequestBuilder.post("${pluginEndpoint.get()}/api/sym/upload").setEntity(entity).build()
        try {
            val response = executeWithRetry(client, request, retryCount.get()) {
                logger.warn("Upload failed", it)
            }
            val answer = EntityUtils.toString(response.entity)
            // Only network errors were retried; any other status fails at once, thrown as
            // IOException so the catch below treats both alike.
            if (response.statusLine.statusCode != HttpStatus.SC_OK) {
                throw IOException("Can't upload $abi/$name. Reason: ${response.statusLine} : $answer")
            }
            logger.debug(answer)
        } catch (ex: IOException) {
            // With the flag set, the failure is logged and the next library is still uploaded.
            if (!dontFailOnUploadFailure.get()) throw ex
            logger.warn("Native symbols upload failed", ex)
        }
    }
}
