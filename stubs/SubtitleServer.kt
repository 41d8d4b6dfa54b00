// A stand-in for the subtitle search service, which can't be reached here. It runs in-process on a
// free loopback port and serves the .srt files in stubs/subtitles/, each named
// "<movie name> (<year>).srt":
// GET /search/query-<text>/sublanguageid-eng answers one line, a JSON array of the files whose movie
// name contains <text> in any case; GET on a result's SubDownloadLink answers that file gzip'd and
// counts the download. Anything else is 404.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread

class SubtitleServer(catalogue: File = File("stubs/subtitles")) {
    private val files = catalogue.listFiles { file -> file.name.endsWith(".srt") }!!.sortedBy { it.name }
    private val downloads = IntArray(files.size)
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val address = "http://" + socket.inetAddress.hostAddress + ":" + socket.localPort

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                client.use { serve(it) }
            }
        }
    }

    fun close() = socket.close()

    private fun serve(client: Socket) {
        val input = client.getInputStream().bufferedReader()
        val requestLine = input.readLine() ?: return
        while (!input.readLine().isNullOrEmpty()) { }
        // The path runs up to the last " HTTP/".
        val path = requestLine.removePrefix("GET ").substringBeforeLast(" HTTP/")
        val search = Regex("/search/query-(.*)/sublanguageid-eng").matchEntire(path)
        val download = Regex("/download/(\\d+)").matchEntire(path)?.groupValues?.get(1)?.toInt()
        val body = when {
            !requestLine.startsWith("GET ") -> null
            search != null -> search(URLDecoder.decode(search.groupValues[1], "UTF-8")).toByteArray()
            download != null && download < files.size -> gzip(download)
            else -> null
        }
        val status = if (body == null) "404 Not Found" else "200 OK"
        client.getOutputStream().apply {
            write("HTTP/1.1 $status\r\nContent-Length: ${body?.size ?: 0}\r\nConnection: close\r\n\r\n".toByteArray())
            body?.let { write(it) }
            flush()
        }
    }

    private fun search(text: String): String {
        val results = files.indices.mapNotNull { i ->
            val (name, year) = Regex("(.*) \\((\\d+)\\)\\.srt").matchEntire(files[i].name)!!.destructured
            if (!name.contains(text, ignoreCase = true)) null
            else JSONObject().put("MovieName", name).put("MovieYear", year)
                    .put("SubDownloadsCnt", downloads[i].toString()).put("SubDownloadLink", "$address/download/$i")
        }
        return JSONArray(results).toString()
    }

    private fun gzip(i: Int): ByteArray {
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(files[i].readBytes()) }
        downloads[i]++
        return bytes.toByteArray()
    }
}
