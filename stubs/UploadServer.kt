// Stands in for the upload service behind pluginEndpoint: takes the plugin's multipart uploads on 127.0.0.1 and
// stores each un-gzipped file with its fields under a folder.
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.GZIPInputStream
import org.apache.commons.fileupload.MultipartStream

class UploadServer(port: Int, private val dir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/mapping/upload") { store(it, "mappingToken") { f -> "mapping/${f["buildUuid"]}" } }
        server.createContext("/api/sym/upload") { store(it, "token") { f -> "sym/${f["abi"]}/${f["name"]}" } }
        server.start()
    }

    private fun store(exchange: HttpExchange, tokenField: String, path: (Map<String, String>) -> String) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").substringBefore(";")
        val form = MultipartStream(exchange.requestBody, boundary.toByteArray(), 4096, null)
        val fields = mutableMapOf<String, String>()
        var file = ByteArray(0)
        var next = form.skipPreamble()
        while (next) {
            val name = Regex(" name=\"([^\"]*)\"").find(form.readHeaders())!!.groupValues[1]
            val body = ByteArrayOutputStream().also { form.readBodyData(it) }.toByteArray()
            if (name == "file") file = body else fields[name] = String(body)
            next = form.readBoundary()
        }
        val (code, answer) = if (fields[tokenField].isNullOrEmpty() || file.isEmpty()) {
            400 to "$tokenField and file are required"
        } else {
            val target = dir.resolve(path(fields))
            target.parentFile.mkdirs()
            target.writeBytes(GZIPInputStream(file.inputStream()).readBytes())
            File("$target.fields").writeText(fields.toString())
            200 to "stored ${target.relativeTo(dir)} ${target.length()} bytes ${fields - tokenField}"
        }
        println(answer)
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = UploadServer(args[0].toInt(), File(args[1]))
    println("Upload server at ${server.url}, storing into ${args[1]}")
}
