/*
 * Helpers for the upload tasks: retrying a request after an IOException and gzipping a whole file
 * in memory.
 */
package ru.ok.tracer.util

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.GZIPOutputStream
import org.apache.http.HttpResponse
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpUriRequest

fun executeWithRetry(
    client: HttpClient,
    request: HttpUriRequest,
    retryCount: Int,
    onFailure: (IOException) -> Unit
): HttpResponse {
    var retries = 0
    while (true) {
        try {
            return client.execute(request)
        } catch (ex: IOException) {
            // retryCount 1 gives two tries: 0 >= 1 is false, so onFailure runs and it loops, then
            // 1 >= 1 throws. Any reply returns, whatever its status.
            if (retries++ >= retryCount) throw ex
            onFailure(ex)
        }
    }
}

fun getGzip(file: File): ByteArray {
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { it.write(file.readBytes()) }
    return out.toByteArray()
}
